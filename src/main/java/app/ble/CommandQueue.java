/*
 * A first-in-first-out list of commands guarded by a lock: callers' queue methods add to the end,
 * the manager's timer thread removes from the front, and dequeue returns null when empty.
 */
package app.ble;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import command.BleCommand;

public class CommandQueue {

    volatile List<BleCommand> commands = new ArrayList<BleCommand>();
    private Lock lock = new ReentrantLock();

    public void enqueue(BleCommand command) {
        lock.lock();
        commands.add(command);
        lock.unlock();
    }

    public BleCommand dequeue() {
        lock.lock();

        BleCommand command = null;
        if (commands.size() > 0) {
            command = commands.get(0);
            commands.remove(0);
        }
        lock.unlock();

        return command;
    }
}
