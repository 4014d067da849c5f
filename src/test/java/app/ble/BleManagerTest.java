package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import ble.BleConstants;
import ble.SyncState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** BleManager against Robolectric's Bluetooth shadows, which play the tracker. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    static final String MAC = "AA:BB:CC:DD:EE:01";

    final Context context = RuntimeEnvironment.getApplication();
    final List<SyncState> states = new CopyOnWriteArrayList<>();
    final List<byte[]> data = new CopyOnWriteArrayList<>();
    final List<List<BluetoothGattCharacteristic>> discovered = new CopyOnWriteArrayList<>();
    BluetoothAdapter adapter;
    BluetoothDevice device;
    BleManager manager;

    final BleManagerCallback listener = new BleManagerCallback() {
        public void onStateChanged(SyncState state, BleManager client) { states.add(state); }
        public void onCharacteristicChanged(BluetoothGattCharacteristic c, BleManager client) { data.add(c.getValue()); }
        public void onDeviceRead(String result, BleManager client) { }
        public void onDeviceWrite(String result, BleManager client) { }
        public void onServicesDiscovered(List<BluetoothGattCharacteristic> list, BleManager client) { discovered.add(list); }
    };

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        manager = new BleManager(context, listener);
    }

    static BluetoothGattService service(String... uuids) {
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int props = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        for (String uuid : uuids) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), props, 0);
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            service.addCharacteristic(c);
        }
        return service;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    List<BluetoothGatt> gatts() {
        return shadowOf(device).getBluetoothGatts();
    }

    /** Connects through the scan path (no bond): the scan hit on the target address opens the gatt. */
    ShadowBluetoothGatt connectThroughScan(BluetoothGattService service) {
        manager.connect(MAC);
        idle(200);
        new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()).get(0).onLeScan(device, -60, new byte[0]);
        ShadowBluetoothGatt gatt = shadowOf(gatts().get(gatts().size() - 1));
        gatt.addDiscoverableService(service);
        gatt.notifyConnection(MAC);
        idle(600);
        return gatt;
    }

    @Test
    public void connectDiscoversServicesAndRunsTheCommandQueue() throws Exception {
        BluetoothGattService service = service(BleConstants.NOTIFY_UUID, BleConstants.WRITE_UUID, BleConstants.POWER);
        ShadowBluetoothGatt gatt = connectThroughScan(service);

        assertEquals(List.of(SyncState.BleConnecting, SyncState.BleConnected), states);
        assertEquals(3, discovered.get(0).size());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // notify: enabled locally, then the CCC descriptor is written
        BluetoothGattCharacteristic notify = service.getCharacteristic(UUID.fromString(BleConstants.NOTIFY_UUID));
        gatt.allowCharacteristicNotification(notify);
        manager.queueNotify(BleConstants.NOTIFY_UUID, true);
        await(() -> gatt.getLatestWrittenBytes() != null);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getLatestWrittenBytes());

        // a read the device leaves unanswered holds the queue until its timeout; then the write goes
        BluetoothGattCharacteristic power = service.getCharacteristic(UUID.fromString(BleConstants.POWER));
        manager.queueRead(BleConstants.POWER);
        manager.queueWrite(BleConstants.WRITE_UUID, new byte[]{1, 2});
        Thread.sleep(500);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getLatestWrittenBytes());
        await(() -> gatt.getLatestWrittenBytes().length == 2);

        // a read answered by the device reaches the listener
        manager.queueRead(BleConstants.POWER);
        Thread.sleep(100);
        power.setValue(new byte[]{77});
        gatt.readIncomingCharacteristic(power);
        assertArrayEquals(new byte[]{77}, data.get(data.size() - 1));

        // a notification too
        notify.setValue(new byte[]{5, 6});
        gatt.getGattCallback().onCharacteristicChanged(gatts().get(0), notify);
        assertArrayEquals(new byte[]{5, 6}, data.get(data.size() - 1));

        // an unknown uuid is dropped without blocking the queue
        manager.queueWrite("0000ffff-0000-1000-8000-00805f9b34fb", new byte[]{9});
        manager.queueWrite(BleConstants.WRITE_UUID, new byte[]{3, 4, 5});
        await(() -> gatt.getLatestWrittenBytes().length == 3);
        manager.disconnect(true);
    }

    @Test
    public void watchdogRetriesABondedDeviceThenFallsBackToScanning() {
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        manager.connect(MAC);
        idle(200);
        assertEquals(1, gatts().size());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        idle(7000);
        assertEquals(2, gatts().size());
        assertTrue(shadowOf(gatts().get(0)).isClosed());
        idle(7000);
        assertEquals(3, gatts().size());

        // the third timeout falls back to a scan (the bond is gone by then, so the LE scan starts)
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        idle(7200);
        assertEquals(3, gatts().size());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertEquals(List.of(SyncState.BleConnecting), states);
        manager.disconnect(true);
    }

    @Test
    public void aclDropReconnectsAndAdapterOffDisconnects() throws Exception {
        manager.registerReceiver();
        connectThroughScan(service(BleConstants.NOTIFY_UUID));

        Intent drop = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        context.sendBroadcast(drop);
        idle(0);
        assertEquals(SyncState.BleReconnect, states.get(states.size() - 1));
        assertTrue(shadowOf(gatts().get(0)).isClosed());

        // the rescan finds the tracker again and a new gatt reaches BleConnected
        idle(200);
        new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()).get(0).onLeScan(device, -60, new byte[0]);
        assertEquals(2, gatts().size());
        ShadowBluetoothGatt second = shadowOf(gatts().get(1));
        second.addDiscoverableService(service(BleConstants.NOTIFY_UUID));
        second.notifyConnection(MAC);
        idle(600);
        assertEquals(SyncState.BleConnected, states.get(states.size() - 1));

        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        assertEquals(List.of(SyncState.BleTurnOff, SyncState.BleDisconnected), states.subList(states.size() - 2, states.size()));

        // after a user disconnect an ACL drop no longer reconnects
        int before = states.size();
        context.sendBroadcast(drop);
        idle(1000);
        assertEquals(before, states.size());
        manager.unregisterReceiver();
    }
}
