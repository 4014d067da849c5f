package app.pelrilor;

import static app.pelrilor.Dart.invoke;
import static ble.BleConstants.*;
import static org.junit.Assert.assertEquals;

import app.ble.GattDevice;
import app.device.Recorder;
import ble.SyncState;
import devicefunction.FunctionType;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Map;

/** The armband channel through the messenger, the band played by the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class PelriLorChannelTest {

    static final String MAC = "AA:BB:CC:DD:EE:05";
    final GattDevice band = new GattDevice(MAC, DATA_UUID, AUX_UUID, PELRILOR_UUID, NOTIFY_UUID, WRITE_UUID,
            COMMAND_CHARACTERISTIC, POWER, HARDWARE_VERSION, SOFTWARE_VERSION);
    final Dart dart = new Dart();
    MethodChannel channel;
    ShadowBluetoothGatt gatt;

    @Before
    public void connect() throws Exception {
        channel = dart.create("band", FunctionType.FunctionTypeNew);
        invoke(channel, "connect", MAC);
        gatt = band.connect();
        assertEquals(SyncState.BleConnected.ordinal(), dart.await("connectStatus"));
    }

    /** Waits for the band to be written these bytes (hex). */
    void written(String hex) throws InterruptedException {
        Dart.await(() -> Recorder.hex(gatt.getLatestWrittenBytes(), 0).equals(hex));
    }

    @Test
    public void versionBatteryOtaMacAndSetting() throws Exception {
        // on connecting the channel asked for both versions
        band.answerRead(HARDWARE_VERSION, "H1".getBytes());
        band.answerRead(SOFTWARE_VERSION, "S1".getBytes());
        assertEquals(Map.of("hardwareVersion", "H1", "softwareVersion", "S1"), invoke(channel, "version", null).await());

        Dart.Reply battery = invoke(channel, "battery", null);
        band.answerRead(POWER, (byte) 77);
        assertEquals(77, battery.await());

        Dart.Reply otaMac = invoke(channel, "otaMac", null);
        written("A2048026");
        band.notify(NOTIFY_UUID, (byte) 0xD2, (byte) 11, (byte) 0x80, (byte) 0, (byte) 0xC0, (byte) 0x11, (byte) 0x22,
                (byte) 0x33, (byte) 0x44, (byte) 0xFF, (byte) 0);
        assertEquals(Map.of("macString", "c011223344ff", "OTAMacString", "c01122334400"), otaMac.await());

        invoke(channel, "getDeviceSetting", null);
        written("A20413B9");
        band.notify(NOTIFY_UUID, (byte) 0xD2, (byte) 8, (byte) 0x13, (byte) 1, (byte) 120, (byte) 0, (byte) 190, (byte) 30);
        assertEquals(Map.of("warmSwitch", "1", "warmHr", "120", "lightSwitch", "0", "maxHr", "190", "age", "30"),
                dart.await("onSetting"));
    }
}
