/*
 * Plays a BLE peripheral for BleManager tests. It builds one service whose characteristics all
 * allow read, write and notify, then uses the shadow adapter, device and gatt to answer a scan,
 * connect, push notifications and answer reads, always on the newest gatt. idle advances the main
 * looper's fake clock, await polls in real time, and Calls records listener calls through a
 * dynamic proxy.
 */
package app.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a tracker played by Robolectric's Bluetooth shadows, with one service holding the
 * given characteristics (read, write and notify, each with a CCC descriptor).
 */
public class GattDevice {

    /**
     * The default adapter, switched on in the constructor.
     */
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice device;
    public final BluetoothGattService service =
            new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

    public GattDevice(String mac, String... uuids) {
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        int props = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        for (String uuid : uuids) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), props, 0);
            // Each characteristic gets a CCC descriptor (0x2902) first, so subscribed reads it at
            // index 0.
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            service.addCharacteristic(c);
        }
    }

    public List<BluetoothGatt> gatts() {
        // Every gatt the shadow device has opened; the helpers treat the last one as current.
        return shadowOf(device).getBluetoothGatts();
    }

    public ShadowBluetoothGatt gatt() {
        return shadowOf(gatts().get(gatts().size() - 1));
    }

    public BluetoothGattCharacteristic characteristic(String uuid) {
        return service.getCharacteristic(UUID.fromString(uuid));
    }

    /** After the code under test called connect: the scan finds the device, which connects and is discovered. */
    public ShadowBluetoothGatt connect() {
        // 200 ms lets the code under test start its scan before a callback is fetched.
        idle(200);
        // The first registered LE scan callback receives the device with an RSSI of -60 and an
        // empty scan record; get(0) throws if no scan was started.
        new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()).get(0).onLeScan(device, -60, new byte[0]);
        ShadowBluetoothGatt gatt = gatt();
        // The service and notifications are registered before notifyConnection, so they are in
        // place when discovery runs during the following idle.
        gatt.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            gatt.allowCharacteristicNotification(c);
        }
        gatt.notifyConnection(device.getAddress());
        // 600 ms of looper time lets the connection and discovery callbacks run.
        idle(600);
        return gatt;
    }

    public void notify(String uuid, byte... value) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        c.setValue(value);
        // Calls the gatt callback directly and synchronously on the newest gatt.
        gatt().getGattCallback().onCharacteristicChanged(gatts().get(gatts().size() - 1), c);
    }

    /** Answers the read the command queue has sent meanwhile. */
    public void answerRead(String uuid, byte... value) throws InterruptedException {
        // Waits 100 ms of real time for the queue to send the read.
        Thread.sleep(100);
        BluetoothGattCharacteristic c = characteristic(uuid);
        c.setValue(value);
        gatt().readIncomingCharacteristic(c);
    }

    public boolean subscribed(String uuid) {
        byte[] value = characteristic(uuid).getDescriptors().get(0).getValue();
        // Only the first byte of ENABLE_NOTIFICATION_VALUE (0x01) is compared, so an indication
        // value (0x02) does not count.
        return value != null && value[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0];
    }

    public static void idle(long ms) {
        // idleFor runs tasks due within the window and advances the looper clock without sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 polls, 10 ms apart (about 3 s), then the assert fails the test if the
        // condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Records the calls made on a listener interface: each as its name followed by its arguments. */
    public static class Calls implements InvocationHandler {
        public final List<List<Object>> calls = new CopyOnWriteArrayList<>();

        public <T> T listener(Class<T> type) {
            // The proxy implements only the given interface, and every call on it comes to invoke.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Object methods are answered here rather than recorded: equals and hashCode go by
            // identity, and toString gives "listener".
            if (method.getDeclaringClass() == Object.class) {
                String name = method.getName();
                return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "listener";
            }
            List<Object> call = new ArrayList<>();
            call.add(method.getName());
            // The trailing sender argument is dropped; for example, onHrvResult(true, data, c) is
            // recorded as ["onHrvResult", true, data]. A call with no arguments records only its
            // name.
            for (int i = 0; args != null && i < args.length - 1; i++) {
                call.add(args[i]);
            }
            calls.add(call);
            return null;
        }

        /** The arguments (less the trailing sender) of the last call to name, or null. */
        public List<Object> last(String name) {
            List<Object> found = null;
            for (List<Object> call : calls) {
                // Keeps scanning to the end, so the latest matching call wins.
                if (call.get(0).equals(name)) found = call;
            }
            // A view of the recorded list with the method name left off.
            return found == null ? null : found.subList(1, found.size());
        }

        public List<Object> await(String name) throws InterruptedException {
            // Waits up to about 3 s for a call to name, then returns its arguments.
            GattDevice.await(() -> last(name) != null);
            return last(name);
        }
    }
}
