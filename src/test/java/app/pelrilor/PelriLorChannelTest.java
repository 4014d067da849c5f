/*
 * Drives the armband channel through the test messenger, with a shadow band that serves an
 * auxiliary heart-rate characteristic and a command characteristic. connect() creates the channel
 * as FunctionTypeNew and raises the shadow link before every test. The tests check version,
 * battery, otaMac and device settings. They check that commands are written and that commands are
 * refused after a disconnect. They check HRV collection driven by map arguments, and that record
 * sync builds a record from two data frames once Dart has supplied the user.
 */
package app.pelrilor;

import static app.pelrilor.Dart.invoke;
import static ble.BleConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The armband channel through the messenger, the band played by the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class PelriLorChannelTest {

    static final String MAC = "AA:BB:CC:DD:EE:05";
    /**
     * Compared with the strap, the band adds AUX_UUID for real-time heart rate, PELRILOR_UUID, and
     * COMMAND_CHARACTERISTIC for the A2 command frames.
     */
    final GattDevice band = new GattDevice(MAC, DATA_UUID, AUX_UUID, PELRILOR_UUID, NOTIFY_UUID, WRITE_UUID,
            COMMAND_CHARACTERISTIC, POWER, HARDWARE_VERSION, SOFTWARE_VERSION);
    final Dart dart = new Dart();
    MethodChannel channel;
    ShadowBluetoothGatt gatt;

    @Before
    public void connect() throws Exception {
        channel = dart.create("band", FunctionType.FunctionTypeNew);
        assertEquals(Collections.singletonList(null), invoke(channel, "connect", MAC).got);
        gatt = band.connect();
        assertEquals(SyncState.BleConnected.ordinal(), dart.await("connectStatus"));
    }

    /** Waits for the last value written to the characteristic to hold these bytes (hex). */
    void written(String uuid, String hex) throws InterruptedException {
        // Unlike the other channel tests, this uses contains, so the expected hex may sit anywhere
        // inside the last written value.
        Dart.await(() -> band.characteristic(uuid).getValue() != null
                && Recorder.hex(band.characteristic(uuid).getValue(), 0).contains(hex));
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
        written(WRITE_UUID, "A2048026");
        // The OTA address is the MAC with its last byte plus one, and the byte wraps: ff becomes
        // 00.
        band.notify(NOTIFY_UUID, (byte) 0xD2, (byte) 11, (byte) 0x80, (byte) 0, (byte) 0xC0, (byte) 0x11, (byte) 0x22,
                (byte) 0x33, (byte) 0x44, (byte) 0xFF, (byte) 0);
        assertEquals(Map.of("macString", "c011223344ff", "OTAMacString", "c01122334400"), otaMac.await());

        invoke(channel, "getDeviceSetting", null);
        written(COMMAND_CHARACTERISTIC, "A20413B9");
        // The five bytes after the code map in order to warmSwitch 1, warmHr 120, lightSwitch 0,
        // maxHr 190 and age 30. 190 is read as unsigned.
        band.notify(NOTIFY_UUID, (byte) 0xD2, (byte) 8, (byte) 0x13, (byte) 1, (byte) 120, (byte) 0, (byte) 190, (byte) 30);
        assertEquals(Map.of("warmSwitch", "1", "warmHr", "120", "lightSwitch", "0", "maxHr", "190", "age", "30"),
                dart.await("onSetting"));
    }

    @Test
    public void commandsReachTheBand() throws Exception {
        invoke(channel, "setDeviceAge", 30);
        // 30 is 0x1E, and the checksum is A2 + 05 + 08 + 1E = 0xCD.
        written(COMMAND_CHARACTERISTIC, "A205081ECD");
        invoke(channel, "setShock", 5);
        written(COMMAND_CHARACTERISTIC, "A2050905B5");
        invoke(channel, "closeShock", null);
        written(COMMAND_CHARACTERISTIC, "A2040BB1");
        invoke(channel, "setLightSwitch", true);
        written(COMMAND_CHARACTERISTIC, "A2051101B9");
        // the one value is both the max interval and the max heart rate
        invoke(channel, "maxHR", 190);
        // 190 is 0xBE, and A2 + 05 + 0C + BE = 0x171, whose low byte is 71.
        written(COMMAND_CHARACTERISTIC, "A2050CBE71");
        written(WRITE_UUID, "05000A0101BE");
        assertEquals(Collections.singletonList(null), invoke(channel, "enterOTA", null).got);
        // On this band, enterOTA writes A2048329 to the command characteristic; the ECG sensor and
        // the strap get A20401A7 on WRITE_UUID instead.
        written(COMMAND_CHARACTERISTIC, "A2048329");
        assertEquals(Collections.singletonList(null), invoke(channel, "distconnect", null).got);
        Dart.await(() -> dart.last("connectStatus").equals(SyncState.BleDisconnected.ordinal()));

        // while disconnected a command is refused, which Dart hears as the disconnected status
        dart.calls.clear();
        // Because dart.calls was cleared just before, the await below can only be met by a
        // connectStatus sent after this refused command.
        invoke(channel, "setShock", 5);
        assertEquals(SyncState.BleDisconnected.ordinal(), dart.await("connectStatus"));
    }

    @Test
    public void realTimeHeartRateAndHrv() throws Exception {
        // The two bytes after 60 are the interval, low byte first: 0x0320 = 800.
        band.notify(AUX_UUID, (byte) 2, (byte) 60, (byte) 0x20, (byte) 0x03);
        Map<?, ?> hr = (Map<?, ?>) dart.await("realTimeHR");
        assertEquals(List.of("60", List.of("800")), List.of(hr.get("heartRate"), hr.get("interval")));
        assertFalse(hr.containsKey("createTime") || hr.containsKey("dataLength"));

        // entering with sendCmd tells the band; leaving without it only ends the collection here
        assertEquals(Collections.singletonList(null), invoke(channel, "enterHRV", Map.of("enter", true, "sendCmd", true)).got);
        written(WRITE_UUID, "03000301020101");
        band.notify(AUX_UUID, (byte) 2, (byte) 60, (byte) 0x20, (byte) 0x03);
        // 0x0258 = 600. The average heart rate (60 + 71) / 2 = 65.5 is reported as 65.
        band.notify(AUX_UUID, (byte) 2, (byte) 71, (byte) 0x58, (byte) 0x02);
        invoke(channel, "enterHRV", Map.of("enter", false));
        assertEquals(Map.of("heartRate", "65", "RRIInterval", List.of("800", "600"), "status", true), dart.await("hrvResult"));

        // arguments that are not a map are dropped: no collection starts, so leaving reports nothing
        dart.calls.clear();
        // Because calls was cleared above, a null last hrvResult shows that neither of these two
        // enterHRV calls produced one.
        invoke(channel, "enterHRV", true);
        invoke(channel, "enterHRV", Map.of("enter", false));
        GattDevice.idle(100);
        assertNull(dart.last("hrvResult"));
    }

    /** count heart-rate records of 150 bpm, 2 s apart from start, as the codec's key-4 body. */
    static int[] records(long start, int count) {
        // Each record takes five values: a 4-byte big-endian time and then 150.
        int[] body = new int[5 * count];
        for (int i = 0; i < count; i++) {
            long t = start + 2L * i;
            // The shift and mask keep each value in 0 to 255.
            for (int k = 0; k < 4; k++) body[5 * i + k] = (int) (t >> (24 - 8 * k)) & 0xff;
            body[5 * i + 4] = 150;
        }
        return body;
    }

    @Test
    public void syncRecordAsksForTheUserThenSendsTheBuiltRecords() throws Exception {
        // The answer is set before the sync starts, so the userInfo request is met at once.
        dart.answers.put("userInfo", Map.of("isMale", true, "age", 30, "weight", 70, "maxHr", 190, "userId", 7));
        invoke(channel, "syncRecord", null);
        written(WRITE_UUID, "0400010100");
        // 61 readings over two frames, then the end of the records
        band.notify(DATA_UUID, Recorder.msg(4, 4, records(1700000000, 30)));
        // The second frame starts at 1700000000 + 2 × 30, which continues the 2 s spacing. The 61
        // readings then give sumTime 122.
        band.notify(DATA_UUID, Recorder.msg(4, 4, records(1700000060, 31)));
        // A key-4 message with no body marks the end of the records.
        band.notify(DATA_UUID, Recorder.msg(4, 4));
        assertEquals("", dart.await("userInfo"));
        List<?> built = (List<?>) dart.await("heartRateRecord");
        assertEquals(1, built.size());
        Map<?, ?> record = (Map<?, ?>) built.get(0);
        // maxHrBySet and userId come straight from the userInfo answer.
        assertEquals(List.of(122, 150, 150, 28, 7, 190), List.of(record.get("sumTime"), record.get("avgHeartRate"),
                record.get("maxHeartRate"), record.get("calorie"), record.get("userId"), record.get("maxHrBySet")));
        // 150 of 190 lies in the third zone (70 to 80 %)
        assertEquals(Map.of("time", 122, "avgHr", 150L), ((List<?>) record.get("heartInterval")).get(2));
        // Dart's last status after the records is BleSyncOver.
        assertEquals(SyncState.BleSyncOver.ordinal(), dart.last("connectStatus"));
    }
}
