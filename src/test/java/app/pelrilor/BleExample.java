/*
 * Runs the README example as a Robolectric test, which main can also launch from a command line. A
 * single DartSide printing to System.out plays the Dart end, while the Bluetooth shadows and
 * GattDevice play the adapter and the devices. GattDevice.idle advances the main looper so the
 * plug-in's posted work and delayed steps run between calls. The steps follow an app's order:
 * adapter, scan, connect, device channels, then reminders.
 */
package app.pelrilor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.ble.GattDevice;
import ble.BleConstants;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/**
 * The README's example: the host's part under Robolectric. It attaches the plug-in with a
 * PluginBinding and a messenger, sends method calls as the Dart side would, plays the devices with
 * the Bluetooth shadows, and prints each call ("->", its reply below) and each call the plug-in
 * sends back ("<=").
 */
@RunWith(RobolectricTestRunner.class)
// instrumented so that BleScanner reads the looper's clock for its 10 s minimum scan
@Config(instrumentedPackages = "app.ble2")
public class BleExample {

    /**
     * Runs the test class through JUnitCore, prints each failure's trace and exits with 0 only
     * when everything passed, so a script can check the status.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(BleExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts off, so ble_status has false to report and open_ble has something to
        // turn on.
        shadowOf(adapter).setEnabled(false);
        DartSide dart = new DartSide(app, System.out);
        dart.call("ble_status", null);
        dart.call("open_ble", null);

        dart.call("start_scan", null);
        BluetoothDevice strap = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(strap).setName("HR-Strap");
        // Delivers the strap's advertisement through the single LE scan callback that start_scan
        // registered with the shadow adapter.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(strap, -58, new byte[0]);
        GattDevice.idle(1000);
        dart.call("stop_scan", null);
        // Ten seconds of looper time carry the scanner past its minimum scan, so any stop held
        // back by it has run before the connect.
        GattDevice.idle(10000);

        String mac = "AA:BB:CC:DD:EE:02";
        GattDevice sensor = new GattDevice(mac, BleConstants.DATA_UUID, BleConstants.NOTIFY_UUID);
        shadowOf(sensor.device).setName("Function-1");
        dart.call("connect", mac);
        // The plug-in is asked to connect first, then the device side connects; the frame below is
        // sent only once the plug-in has subscribed to DATA_UUID.
        sensor.connect();
        GattDevice.await(() -> sensor.subscribed(BleConstants.DATA_UUID));
        // its capability frame: heart rate, ECG and HRV; FunctionTypeECG
        sensor.notify(BleConstants.DATA_UUID, (byte) 0xD2, (byte) 5, (byte) 0x83, (byte) 0b0111, (byte) 2);
        GattDevice.idle(0);

        // Type 2 makes the ECG channel, whose Dart end dart.channel("ecg-1") opens on the same
        // name.
        dart.call("createChannel", Map.of("name", "ecg-1", "type", 2));
        // one call of each device channel: the ECG filter, a strap that connects, and a band
        // whose battery read is refused because it is not connected
        dart.call(dart.channel("ecg-1"), "filter", List.of(2048.0, 2050.0, 2047.0));
        dart.call("createChannel", Map.of("name", "strap-1", "type", 0));
        GattDevice hrStrap = new GattDevice("AA:BB:CC:DD:EE:03", BleConstants.DATA_UUID, BleConstants.NOTIFY_UUID);
        dart.call(dart.channel("strap-1"), "connect", "AA:BB:CC:DD:EE:03");
        hrStrap.connect();
        GattDevice.idle(0);
        dart.call("createChannel", Map.of("name", "band-1", "type", 1));
        dart.call(dart.channel("band-1"), "battery", null);
        GattDevice.idle(0);
        // Type 5 shows how a type outside 0 to 2 is answered; the reply is printed.
        dart.call("createChannel", Map.of("name", "other", "type", 5));
        // A reminder one hour (3,600,000 ms) ahead is cancelled at once by its request code, so no
        // alarm outlives the run.
        dart.call("setNotification", Map.of("requestCode", 1, "time", System.currentTimeMillis() + 3_600_000L));
        dart.call("cancelNotification", 1);
    }
}
