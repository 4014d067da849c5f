/*
 * Drives DeviceConnection scanning through Robolectric's Bluetooth adapter shadow, which hands
 * back the registered LE scan callback so the test can inject advertisements by hand. The listener
 * records each reported list as name@rssi strings and records each Bluetooth state. With the
 * adapter off, startScan reports false. With it on, advertisers below the minimum RSSI or without
 * a name are dropped, and an address seen again updates its entry in place. A stop requested
 * during the minimum scan time waits for the main looper's clock.
 */
package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import app.ble.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Scanning through DeviceConnection and BleScanner, the advertisers played by the adapter shadow. */
@RunWith(RobolectricTestRunner.class)
// instrumented so that BleScanner reads the looper's clock for its 10 s minimum scan
@Config(instrumentedPackages = "app.ble2")
public class DeviceConnectionTest {

    /**
     * One entry per onScanResult call, each a snapshot of the names at that moment.
     */
    final List<List<String>> reports = new ArrayList<>();
    final List<Boolean> bluetoothStates = new ArrayList<>();
    /**
     * Keeps the list object that was passed, so entries the connection adds later without
     * reporting still show in its size.
     */
    List<ScanResult> last;

    final ConnectionListener listener = new ConnectionListener() {
        public void onScanResult(List<ScanResult> list, DeviceConnection from) {
            last = list;
            List<String> names = new ArrayList<>();
            for (ScanResult r : list) names.add(r.getDeviceName() + "@" + r.getRssi());
            reports.add(names);
        }
        public void onBluetoothState(Boolean result, DeviceConnection from) { bluetoothStates.add(result); }
    };

    /**
     * Gives the shadowed device a name, and null is allowed so a nameless advertiser can be
     * played.
     */
    static BluetoothDevice device(BluetoothAdapter adapter, String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void scanReportsTwoAdvertisersOncePerAddressAndFiltersTheRest() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        DeviceConnection connection = new DeviceConnection();
        shadowOf(adapter).setEnabled(false);
        connection.startScan(RuntimeEnvironment.getApplication(), listener);
        assertEquals(List.of(false), bluetoothStates);

        shadowOf(adapter).setEnabled(true);
        // With -90 as the floor, HR-1 at -60 and DfuTarg at -70 pass and HR-3 at -95 is dropped.
        connection.setMinRssi(-90);
        connection.startScan(RuntimeEnvironment.getApplication(), listener);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();

        // flags, then manufacturer data (company 0x0059)
        byte[] advertising = {2, 0x01, 0x06, 5, (byte) 0xFF, 0x59, 0x00, (byte) 0xAB, (byte) 0xCD, 0, 0};
        // a 128-bit DFU service UUID, 00001530-1212-efde-1523-785feabcd123, little-endian
        byte[] dfu = {17, 0x07, 0x23, (byte) 0xd1, (byte) 0xbc, (byte) 0xea, 0x5f, 0x78, 0x23, 0x15,
                (byte) 0xde, (byte) 0xef, 0x12, 0x12, 0x30, 0x15, 0x00, 0x00};
        scan.onLeScan(device(adapter, "AA:00:00:00:00:01", "HR-1"), -60, advertising);
        scan.onLeScan(device(adapter, "AA:00:00:00:00:02", "DfuTarg"), -70, dfu);
        scan.onLeScan(device(adapter, "AA:00:00:00:00:03", "HR-3"), -95, advertising);
        scan.onLeScan(device(adapter, "AA:00:00:00:00:04", null), -40, advertising);
        // Same address as HR-1 with a stronger -55, so the third report changes HR-1 in place and
        // adds no new entry.
        scan.onLeScan(adapter.getRemoteDevice("AA:00:00:00:00:01"), -55, advertising);

        // Five callbacks give three reports: the -95 advertiser and the nameless one trigger none.
        assertEquals(List.of(List.of("HR-1@-60"), List.of("HR-1@-60", "DfuTarg@-70"),
                List.of("HR-1@-55", "DfuTarg@-70")), reports);
        // Both kept entries are connectable, whether they came with manufacturer data or with a
        // 128-bit service UUID.
        assertTrue(last.get(0).isConnectable());
        assertTrue(last.get(1).isConnectable());

        // a stop within the first 10 s is deferred: results still enter the list but are not reported
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        connection.stopScan();
        // A null scan record is still accepted into the list, raising its size to three without a
        // report.
        scan.onLeScan(device(adapter, "AA:00:00:00:00:05", "HR-5"), -50, null);
        assertEquals(3, reports.size());
        assertEquals(3, last.size());
        // The LE callback stays registered while the stop is deferred.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        // Moving the looper clock past the 10 s mark lets the deferred stop run and unregister the
        // callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
