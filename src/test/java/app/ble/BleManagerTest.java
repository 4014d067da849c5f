/*
 * Runs a real BleManager against the Robolectric shadow tracker from GattDevice and records every
 * callback in lists. The tests cover connecting and discovery, the one-at-a-time command queue
 * with its read timeout, the connect watchdog with retries and a fall-back scan, and reconnects
 * and disconnects driven by broadcasts. idle advances the main looper's clock, while await and
 * Thread.sleep wait in real time for work the queue does on its own.
 */
package app.ble;

import static app.ble.GattDevice.await;
import static app.ble.GattDevice.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;

import ble.BleConstants;
import ble.SyncState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** BleManager against Robolectric's Bluetooth shadows, which play the tracker. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    /**
     * The address the tracker answers to; each connect call names it.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let the test read them while callbacks are still appending.
     */
    final List<SyncState> states = new CopyOnWriteArrayList<>();
    final List<byte[]> data = new CopyOnWriteArrayList<>();
    final List<List<BluetoothGattCharacteristic>> discovered = new CopyOnWriteArrayList<>();
    /**
     * The tracker has three characteristics (notify, write and power), which is why discovery
     * reports 3 below.
     */
    final GattDevice tracker = new GattDevice(MAC, BleConstants.NOTIFY_UUID, BleConstants.WRITE_UUID, BleConstants.POWER);

    final BleManager manager = new BleManager(context, new BleManagerCallback() {
        public void onStateChanged(SyncState state, BleManager client) { states.add(state); }
        public void onCharacteristicChanged(BluetoothGattCharacteristic c, BleManager client) { data.add(c.getValue()); }
        public void onDeviceRead(String result, BleManager client) { }
        public void onDeviceWrite(String result, BleManager client) { }
        public void onServicesDiscovered(List<BluetoothGattCharacteristic> list, BleManager client) { discovered.add(list); }
    });

    @Test
    public void connectDiscoversServicesAndRunsTheCommandQueue() throws Exception {
        // A user-description descriptor (0x2901) beside the CCC descriptor; its value must survive
        // the notify command.
        BluetoothGattDescriptor description = new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), 0);
        description.setValue("Notify".getBytes());
        tracker.characteristic(BleConstants.NOTIFY_UUID).addDescriptor(description);
        manager.connect(MAC);
        // tracker.connect answers the scan that manager.connect started, then reports the
        // connection and discovery, so it must come second.
        ShadowBluetoothGatt gatt = tracker.connect();

        // Exactly two states, with nothing between connecting and connected.
        assertEquals(List.of(SyncState.BleConnecting, SyncState.BleConnected), states);
        assertEquals(3, discovered.get(0).size());
        // The scan is stopped once the device is found.
        assertTrue(shadowOf(tracker.adapter).getLeScanCallbacks().isEmpty());

        // notify: enabled locally, then the CCC descriptor is written
        manager.queueNotify(BleConstants.NOTIFY_UUID, true);
        await(() -> gatt.getLatestWrittenBytes() != null);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getLatestWrittenBytes());
        // The description still holds "Notify", so only the CCC descriptor was written.
        assertArrayEquals("Notify".getBytes(), description.getValue());

        // a read the device leaves unanswered holds the queue until its timeout; then the write goes
        manager.queueRead(BleConstants.POWER);
        manager.queueWrite(BleConstants.WRITE_UUID, new byte[]{1, 2});
        // 500 ms is under BleCommand's fixed 1000 ms timeout, so the write is still held and the
        // last written bytes are still the CCC value.
        Thread.sleep(500);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getLatestWrittenBytes());
        // Once the read times out, the two-byte write goes out.
        await(() -> gatt.getLatestWrittenBytes().length == 2);

        // a read answered by the device, and a notification, reach the listener
        manager.queueRead(BleConstants.POWER);
        tracker.answerRead(BleConstants.POWER, (byte) 77);
        // The answered read reaches onCharacteristicChanged, the same path as a notification.
        assertArrayEquals(new byte[]{77}, data.get(data.size() - 1));
        tracker.notify(BleConstants.NOTIFY_UUID, (byte) 5, (byte) 6);
        assertArrayEquals(new byte[]{5, 6}, data.get(data.size() - 1));

        // an unknown uuid is dropped without blocking the queue
        manager.queueWrite("0000ffff-0000-1000-8000-00805f9b34fb", new byte[]{9});
        manager.queueWrite(BleConstants.WRITE_UUID, new byte[]{3, 4, 5});
        // The three-byte write arriving shows the queue moved past the unknown uuid.
        await(() -> gatt.getLatestWrittenBytes().length == 3);
        manager.disconnect(true);
    }

    @Test
    public void watchdogRetriesABondedDeviceThenFallsBackToScanning() {
        BluetoothAdapter adapter = tracker.adapter;
        // With the tracker bonded, connect opens a gatt directly instead of scanning.
        shadowOf(adapter).setBondedDevices(Collections.singleton(tracker.device));
        manager.connect(MAC);
        idle(200);
        // One gatt after 200 ms and no scan callback.
        assertEquals(1, tracker.gatts().size());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Each 7000 ms without a connection answer brings one more gatt.
        idle(7000);
        assertEquals(2, tracker.gatts().size());
        // The stale gatt is closed before the retry opens a new one.
        assertTrue(shadowOf(tracker.gatts().get(0)).isClosed());
        idle(7000);
        assertEquals(3, tracker.gatts().size());

        // the third timeout falls back to a scan (the bond is gone by then, so the LE scan starts)
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        // The third timeout opens no new gatt; it registers one LE scan instead.
        idle(7200);
        assertEquals(3, tracker.gatts().size());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        // Retries and the fallback emit no state beyond the first BleConnecting.
        assertEquals(List.of(SyncState.BleConnecting), states);
        manager.disconnect(true);
    }

    @Test
    public void connectingAnotherTrackerDropsTheEarlierWatchdog() {
        // A second tracker with only a notify characteristic.
        GattDevice other = new GattDevice("AA:BB:CC:DD:EE:0F", BleConstants.NOTIFY_UUID);
        shadowOf(tracker.adapter).setBondedDevices(Set.of(tracker.device, other.device));
        manager.connect(MAC);
        // Three seconds into the first tracker's watchdog window, the connection switches to the
        // other tracker.
        idle(3000);
        manager.connect("AA:BB:CC:DD:EE:0F");
        idle(5000);
        // 3000 + 5000 ms is past the 7 s retry seen above, yet the first tracker still has one
        // gatt, so its watchdog was dropped. The other gatt, only 5 s old, stays open.
        assertEquals(1, tracker.gatts().size());
        assertFalse(shadowOf(other.gatts().get(0)).isClosed());
        manager.disconnect(true);
    }

    @Test
    public void aclDropReconnectsAndAdapterOffDisconnects() {
        // Broadcast handling works only between registerReceiver and the unregisterReceiver at the
        // end.
        manager.registerReceiver();
        manager.connect(MAC);
        tracker.connect();

        Intent drop = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, tracker.device);
        // An ACL disconnect for the connected tracker.
        context.sendBroadcast(drop);
        idle(0);
        // The drop produces BleReconnect and closes the old gatt.
        assertEquals(SyncState.BleReconnect, states.get(states.size() - 1));
        assertTrue(shadowOf(tracker.gatts().get(0)).isClosed());

        // the rescan finds the tracker again and a new gatt reaches BleConnected
        tracker.connect();
        assertEquals(2, tracker.gatts().size());
        assertEquals(SyncState.BleConnected, states.get(states.size() - 1));

        // The adapter turning off.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        // Adapter off gives BleTurnOff, then BleDisconnected, as the last two states.
        assertEquals(List.of(SyncState.BleTurnOff, SyncState.BleDisconnected), states.subList(states.size() - 2, states.size()));

        // after a user disconnect an ACL drop no longer reconnects
        int before = states.size();
        context.sendBroadcast(drop);
        idle(1000);
        // One second later no new state has been added.
        assertEquals(before, states.size());
        manager.unregisterReceiver();
    }
}
