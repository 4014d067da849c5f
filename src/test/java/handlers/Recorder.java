/*
 * Records every DeviceCallback call into public lists that tests read back in order. keys and
 * results grow together, as do writes and writeUuids, so one index names one call in both lists.
 * The static helpers build notified characteristics and checksummed frames for feeding to
 * handlers.
 */
package handlers;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;
import ble.SyncState;

/** A DeviceCallback that records what a handler hands back, and a maker of notified characteristics. */
public class Recorder implements DeviceCallback {
    public final List<Integer> keys = new ArrayList<>();
    public final List<Object> results = new ArrayList<>();
    public final List<byte[]> writes = new ArrayList<>();
    /** the characteristic of each write; null for onWriteData */
    public final List<String> writeUuids = new ArrayList<>();
    public final List<String> notifies = new ArrayList<>();
    public final List<SyncState> states = new ArrayList<>();

    public static BluetoothGattCharacteristic characteristic(String uuid, int... bytes) {
        // Properties and permissions are 0; only the value is set.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
        c.setValue(bytes(bytes));
        return c;
    }

    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // Each int keeps only its low 8 bits, so 0xd4 fits and 256 would become 0.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** values followed by their sum modulo 256 */
    public static int[] summed(int... values) {
        int[] out = java.util.Arrays.copyOf(values, values.length + 1);
        // summed(0xa2, 4, 0x01) adds up to 167 and ends in 0xa7; the int sum can pass 255 and is
        // masked on the next line.
        for (int v : values) out[values.length] += v;
        out[values.length] &= 0xff;
        return out;
    }

    public Object last(int key) {
        // Searches from the end so the latest result for a key wins; null means the key was never
        // reported, or its result was null.
        for (int i = keys.size() - 1; i >= 0; i--) if (keys.get(i) == key) return results.get(i);
        return null;
    }

    public byte[] lastWrite() {
        // Throws when nothing has been written.
        return writes.get(writes.size() - 1);
    }

    @Override public void onStateChanged(SyncState state, BaseDeviceHandler sender) { states.add(state); }
    @Override public void onNotifyChanged(String uuid, boolean on, BaseDeviceHandler sender) { notifies.add(uuid); }
    /**
     * Both write callbacks add to writes, so lastWrite sees either path, and the null keeps
     * writeUuids aligned.
     */
    @Override public void onWriteData(byte[] data, BaseDeviceHandler sender) { writes.add(data); writeUuids.add(null); }
    @Override public void onProtocolData(Object data, int key, BaseDeviceHandler sender) { keys.add(key); results.add(data); }
    @Override public void onWriteUuid(byte[] data, String uuid, BaseDeviceHandler sender) { writes.add(data); writeUuids.add(uuid); }
}
