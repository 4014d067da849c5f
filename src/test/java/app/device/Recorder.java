/*
 * Collects the callbacks of a BaseDeviceHandler into public lists for tests. It also builds and
 * checks frames in the device framing: a 0xAB head, a flag, the total length, the payload and an
 * 8-bit sum. onProtocolData appends to types and data together, so an index in one matches the
 * other, and last relies on that. sent decodes the writes back into messages and joins fragments,
 * while frame, msg, push and hex build inputs and readable output.
 */
package app.device;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.wearable.ResultType;
import ble.SyncState;

/**
 * A DeviceCallback that records what a handler hands back, and the frames a device would notify.
 */
public class Recorder implements DeviceCallback {
    public final List<byte[]> writes = new ArrayList<>();
    /**
     * Each entry is the UUID, a space and the whole write as hex.
     */
    public final List<String> uuidWrites = new ArrayList<>();
    public final List<SyncState> states = new ArrayList<>();
    public final List<ResultType> types = new ArrayList<>();
    public final List<Object> data = new ArrayList<>();
    public final List<String> notifies = new ArrayList<>();

    @Override public void onStateChanged(SyncState state, BaseDeviceHandler sender) { states.add(state); }
    @Override public void onNotifyChanged(String uuid, boolean subscribing, BaseDeviceHandler sender) {
        notifies.add(uuid + " " + subscribing);
    }
    @Override public void onWriteData(byte[] bytes, BaseDeviceHandler sender) { writes.add(bytes); }
    @Override public void onProtocolData(Object parsed, int key, BaseDeviceHandler sender) {
        // key is taken as a ResultType ordinal; a key outside the enum throws
        // ArrayIndexOutOfBoundsException.
        types.add(ResultType.values()[key]);
        data.add(parsed);
    }
    @Override public void onWriteUuid(byte[] bytes, String uuid, BaseDeviceHandler sender) {
        uuidWrites.add(uuid + " " + hex(bytes, 0));
    }

    /** The last result of this type, or null. */
    public Object last(ResultType type) {
        // lastIndexOf makes the newest result of that type win.
        int i = types.lastIndexOf(type);
        return i < 0 ? null : data.get(i);
    }

    /**
     * The messages in the written frames, fragments joined, each as hex from the command type on;
     * a confirmation frame shows as "ACK" and its packet number. Checks head, length and checksum.
     */
    public List<String> sent() {
        List<String> messages = new ArrayList<>();
        StringBuilder parts = new StringBuilder();
        for (byte[] f : writes) {
            int sum = 0;
            // Adds signed Java bytes, but the byte cast below keeps only the low 8 bits, which
            // matches the unsigned sum frame writes.
            for (int i = 0; i < f.length - 1; i++) sum += f[i];
            // The length byte counts the head and the checksum, so for frame(0x20, 0, 5) it is 6
            // and the sum 0xAB+0x20+6+0+5 gives 0xD6.
            if ((f[0] & 0xff) != 0xAB || f[2] != f.length || (byte) sum != f[f.length - 1]) {
                throw new AssertionError("bad frame " + hex(f, 0));
            }
            int flag = f[1] & 0xff;
            // Skips head, flag and length, then cuts the two hex digits of the checksum off the
            // end.
            String payload = hex(f, 3).substring(0, (f.length - 4) * 2);
            // Flag 0x20 is a confirmation whose payload is a packet number, so packet 0x1234 shows
            // as ACK1234.
            if (flag == 0x20) {
                messages.add("ACK" + payload);
            } else {
                parts.append(payload);
                // Flags from 0x80 to 0xBF mark a fragment with more to come, and any other flag
                // ends the message.
                if (flag < 0x80 || flag >= 0xC0) {
                    // Drops the first two bytes of the joined payload, the packet number, so each
                    // message starts at the command type.
                    messages.add(parts.substring(4));
                    parts.setLength(0);
                }
            }
        }
        return messages;
    }

    /** A device frame: head, flag, length, payload, checksum. */
    public static byte[] frame(int flag, int... payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) 0xAB;
        f[1] = (byte) flag;
        f[2] = (byte) f.length;
        // Starts the sum with head, flag and length, adds the payload values unmasked, and keeps
        // only the low byte at the end.
        int sum = 0xAB + flag + f.length;
        for (int i = 0; i < payload.length; i++) {
            f[i + 3] = (byte) payload[i];
            sum += payload[i];
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /** An unfragmented device frame, packet 1, no ack asked, with one sub-packet. */
    public static byte[] msg(int cmd, int key, int... body) {
        // Layout: packet number in bytes 0 and 1 (here 0 and 1), command at 2, key at 4, ack flag
        // at 5 (left 0), body length at 6, then the body.
        int[] p = new int[body.length + 7];
        p[1] = 1;
        p[2] = cmd;
        p[4] = key;
        p[6] = body.length;
        System.arraycopy(body, 0, p, 7, body.length);
        return frame(0, p);
    }

    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // Keeps only the low 8 bits, so 0xAB and -85 give the same byte.
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    public static void push(BaseDeviceHandler handler, String uuid, byte[] value) {
        // The characteristic has no properties or permissions; it only carries the value into the
        // handler as if the device had notified it.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
        c.setValue(value);
        handler.onCharacteristicChanged(c);
    }

    public static String hex(byte[] b, int from) {
        StringBuilder s = new StringBuilder();
        // Masks each byte to unsigned and prints two upper-case hex digits per byte.
        for (int i = from; i < b.length; i++) s.append(String.format("%02X", b[i] & 0xff));
        return s.toString();
    }
}
