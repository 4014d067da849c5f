/*
 * Drives PelriLorDevice against a fake band built on Robolectric's Bluetooth shadows and checks
 * what reaches its listener. The listener comes from GattDevice.Calls, and the tests query it by
 * callback name. Going by the assertions, last gives the argument list of the latest call, or null
 * when there was none, and await waits for a call. The connect helper sets the order every
 * connected test needs: the device starts connecting, the band accepts, and the test blocks until
 * NOTIFY is subscribed, before any read is answered or any frame is sent.
 */
package pelrilor.device;

import static ble.BleConstants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.GattDevice;
import ble.SyncState;
import bledevice.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** PelriLorDevice over BleDeviceManager, the band played by the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class PelriLorDeviceTest {

    static final String MAC = "AA:BB:CC:DD:EE:02";
    /**
     * The band offers every characteristic the device touches. JUnit builds a new test instance
     * for each method, so the band, calls and device are fresh in every test.
     */
    final GattDevice band = new GattDevice(MAC, DATA_UUID, AUX_UUID, PELRILOR_UUID, NOTIFY_UUID, WRITE_UUID,
            COMMAND_CHARACTERISTIC, POWER, FIRMWARE_VERSION, HARDWARE_VERSION, SOFTWARE_VERSION, SYSTEM_DATA,
            MODEL_STRING, SERIAL_NUMBER, MANUFACTURER_NAME);
    final GattDevice.Calls calls = new GattDevice.Calls();
    final PelriLorDevice pelriLor = new PelriLorDevice(RuntimeEnvironment.getApplication(), calls.listener(PelriLorListener.class));

    ShadowBluetoothGatt connect() throws InterruptedException {
        pelriLor.connect(MAC);
        ShadowBluetoothGatt gatt = band.connect();
        // Returns only after the NOTIFY subscription, because the frame assertions depend on it.
        GattDevice.await(() -> band.subscribed(NOTIFY_UUID));
        return gatt;
    }

    /**
     * getDeclaredField searches only the runtime class, so a field declared on a superclass would
     * throw NoSuchFieldException.
     */
    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void connectSubscribesThenBatteryAndVersionReadsReachTheListener() throws Exception {
        connect();
        assertEquals(List.of(SyncState.BleConnected), calls.last("onConnectionState"));
        assertTrue(pelriLor.started);
        for (String uuid : new String[]{DATA_UUID, AUX_UUID, PELRILOR_UUID}) {
            assertTrue(uuid, band.subscribed(uuid));
        }

        pelriLor.requestPower();
        band.answerRead(POWER, (byte) 77);
        assertEquals(List.of(77), calls.await("onBattery"));
        pelriLor.requestFirmwareVersion();
        band.answerRead(FIRMWARE_VERSION, "2.0.1".getBytes());
        assertEquals(List.of("2.0.1"), calls.await("onFirmwareVersion"));

        // a device-info frame on the NOTIFY characteristic arrives as keyed data "1"
        band.notify(NOTIFY_UUID, (byte) 0xD2, (byte) 11, (byte) 0x80, (byte) 0, (byte) 0xC0, (byte) 0x11, (byte) 0x22,
                (byte) 0x33, (byte) 0x44, (byte) 0xFF, (byte) 0);
        // The MAC is the six bytes after 0x80 and 0. The OTA string keeps the first five of them
        // and ends in 00.
        assertEquals(Map.of("macString", "c011223344ff", "OTAMacString", "c01122334400"),
                calls.last("onMapInfo").get(0));
        // a version frame too short for its three triples is dropped
        band.notify(NOTIFY_UUID, (byte) 0xD2, (byte) 11, (byte) 0x81, (byte) 0, (byte) 1, (byte) 2, (byte) 3,
                (byte) 4, (byte) 5, (byte) 6, (byte) 0);
        // This frame is eleven bytes long with six data bytes, while the accepted version frame in
        // the next test is fourteen long with nine.
        assertEquals(null, calls.last("onVersionInfo"));
    }

    @Test
    public void infoSyncDeliversAFilledDeviceInfo() throws Exception {
        ShadowBluetoothGatt gatt = connect();
        // The band answers in the order the sync asks: power, three version reads, three command
        // exchanges, then four more reads.
        pelriLor.requestDeviceInfo();
        band.answerRead(POWER, (byte) 64);
        band.answerRead(FIRMWARE_VERSION, "F".getBytes());
        band.answerRead(HARDWARE_VERSION, "H".getBytes());
        band.answerRead(SOFTWARE_VERSION, "S".getBytes());
        // steps 4 to 6 write a command and the device answers with a frame on NOTIFY
        GattDevice.await(() -> Arrays.equals(gatt.getLatestWrittenBytes(), new byte[]{(byte) 0xA2, 4, (byte) 0x81, 0x27}));
        // The nine bytes form the triples 1.2.3, 4.5.6 and 7.8.9. The asserts show hardware taking
        // the first and firmware the second, which replaces the F read earlier.
        band.notify(NOTIFY_UUID, (byte) 0xD2, (byte) 14, (byte) 0x81, (byte) 0, (byte) 1, (byte) 2, (byte) 3,
                (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 0);
        GattDevice.await(() -> Arrays.equals(gatt.getLatestWrittenBytes(), new byte[]{(byte) 0xA2, 4, (byte) 0x80, 0x26}));
        band.notify(NOTIFY_UUID, (byte) 0xD2, (byte) 11, (byte) 0x80, (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4,
                (byte) 5, (byte) 6, (byte) 0);
        GattDevice.await(() -> Arrays.equals(gatt.getLatestWrittenBytes(), new byte[]{(byte) 0xA2, 4, (byte) 0x82, 0x28}));
        // In this frame the name Acme follows 0x82 directly and is followed by one final byte.
        band.notify(NOTIFY_UUID, (byte) 0xD2, (byte) 8, (byte) 0x82, (byte) 'A', (byte) 'c', (byte) 'm', (byte) 'e', (byte) 0);
        band.answerRead(SYSTEM_DATA, (byte) 1, (byte) 2);
        band.answerRead(MODEL_STRING, "M1".getBytes());
        band.answerRead(SERIAL_NUMBER, "SN9".getBytes());
        band.answerRead(MANUFACTURER_NAME, "Maker".getBytes());

        DeviceInfo info = (DeviceInfo) calls.await("onDeviceInfo").get(0);
        assertEquals(64, field(info, "power"));
        assertEquals("V4.5.6", field(info, "firmwareVersion"));
        assertEquals("V1.2.3", field(info, "hardwareVersion"));
        assertEquals("010203040506", field(info, "macString"));
        assertEquals("Acme", field(info, "customerName"));
        assertArrayEquals(new byte[]{1, 2}, (byte[]) field(info, "systemData"));
        assertEquals(List.of("M1", "SN9", "Maker"), List.of(field(info, "modelString"), field(info, "serialNumber"),
                field(info, "manufacturerName")));
        // during the sync the single-value callbacks stay silent
        assertEquals(null, calls.last("onBattery"));
    }

    @Test
    public void heartRateFramesReachTheListenerAndHrvModeAveragesThem() throws Exception {
        connect();
        pelriLor.setHrvMode(true, false);
        // After the leading 2 come the heart rate and a little-endian interval: 0x20, 0x03 is 800,
        // and 0x58, 0x02 is 600.
        band.notify(AUX_UUID, (byte) 2, (byte) 60, (byte) 0x20, (byte) 0x03);
        assertEquals("60", ((Map<?, ?>) calls.last("onRealTimeHeartRate").get(0)).get("heartRate"));
        band.notify(AUX_UUID, (byte) 2, (byte) 71, (byte) 0x58, (byte) 0x02);
        pelriLor.setHrvMode(false, false);
        // The rate is the mean with the fraction dropped, (60 + 71) / 2 = 65, and the intervals
        // keep their arrival order, all as strings.
        assertEquals(List.of(true, Map.of("heartRate", "65", "RRIInterval", List.of("800", "600"))), calls.last("onHrvData"));

        // a drop mid-collection hands over the partial data, intervals intact
        pelriLor.setHrvMode(true, false);
        band.notify(AUX_UUID, (byte) 2, (byte) 90, (byte) 0xE8, (byte) 0x03);
        pelriLor.disconnect();
        // A normal stop flags true and this one flags false; the single frame gives rate 90 and
        // interval 0x03E8 = 1000.
        assertEquals(List.of(false, Map.of("heartRate", "90", "RRIInterval", List.of("1000"))), calls.last("onHrvData"));
        assertEquals(List.of(SyncState.BleDisconnected), calls.last("onConnectionState"));
    }

    @Test
    public void commandsAndReadsWhileDisconnectedAreRefusedWithTheStatusMessage() {
        pelriLor.setShock(3);
        pelriLor.requestPower();
        // There are two calls in all for the two refused requests, so nothing else reaches the
        // listener.
        assertEquals(2, calls.calls.size());
        assertEquals(List.of("Bluetooth is disconnected"), calls.last("onBleConnectError"));
    }
}
