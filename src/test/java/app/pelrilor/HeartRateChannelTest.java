/*
 * Drives the heart-rate strap channel through the test messenger, with a shadow Bluetooth strap
 * that answers reads and sends notifications. connect() creates the channel as FunctionTypeOld,
 * asks it to connect and raises the shadow link before every test. The tests check version and
 * battery replies, the otaMac reply built from a notified frame, and the command frames written to
 * each characteristic. They also check real-time heart rate, HRV collection across a disconnect,
 * and record sync, which waits until Dart supplies the user.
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

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The heart-rate channel through the messenger, the strap played by the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateChannelTest {

    static final String MAC = "AA:BB:CC:DD:EE:06";
    /**
     * The strap serves the heart-rate characteristic and a separate PELRILOR_WRITE characteristic
     * that receives the strap commands, alongside the usual data, notify, write, battery and
     * version characteristics.
     */
    final GattDevice strap = new GattDevice(MAC, DATA_UUID, TRACKER_UUID, NOTIFY_UUID, WRITE_UUID, HEART_RATE,
            PELRILOR_WRITE, POWER, HARDWARE_VERSION, SOFTWARE_VERSION);
    final Dart dart = new Dart();
    MethodChannel channel;

    @Before
    public void connect() throws Exception {
        channel = dart.create("strap", FunctionType.FunctionTypeOld);
        assertEquals(Collections.singletonList(null), invoke(channel, "connect", MAC).got);
        strap.connect();
        assertEquals(SyncState.BleConnected.ordinal(), dart.await("connectStatus"));
    }

    void written(String uuid, String hex) throws InterruptedException {
        // The null check comes first, so hex is never given a characteristic that has not been
        // written yet; the wait then needs an exact match.
        Dart.await(() -> strap.characteristic(uuid).getValue() != null
                && Recorder.hex(strap.characteristic(uuid).getValue(), 0).equals(hex));
    }

    @Test
    public void versionBatteryAndOtaMac() throws Exception {
        // Both answers are queued before version is invoked, so the reply can be awaited directly.
        strap.answerRead(HARDWARE_VERSION, "H2".getBytes());
        strap.answerRead(SOFTWARE_VERSION, "S2".getBytes());
        assertEquals(Map.of("hardwareVersion", "H2", "softwareVersion", "S2"), invoke(channel, "version", null).await());

        Dart.Reply battery = invoke(channel, "battery", null);
        strap.answerRead(POWER, (byte) 64);
        assertEquals(64, battery.await());

        Dart.Reply otaMac = invoke(channel, "otaMac", null);
        written(WRITE_UUID, "A2048026");
        // The reply frame holds the address 01 02 03 04 05 06. The OTA address in the expected map
        // is the same with its last byte plus one: 06 becomes 07.
        strap.notify(NOTIFY_UUID, (byte) 0xD2, (byte) 11, (byte) 0x80, (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4,
                (byte) 5, (byte) 6, (byte) 0);
        assertEquals(Map.of("macString", "010203040506", "OTAMacString", "010203040507"), otaMac.await());
    }

    @Test
    public void commandsReachTheStrap() throws Exception {
        invoke(channel, "setShock", 3);
        // The last byte of each frame is the low byte of the sum of the others, e.g. A2 + 05 + 09
        // + 03 = B3.
        written(PELRILOR_WRITE, "A2050903B3");
        invoke(channel, "closeShock", null);
        written(PELRILOR_WRITE, "A2040BB1");
        invoke(channel, "setLightSwitch", false);
        written(PELRILOR_WRITE, "A2051100B8");
        invoke(channel, "maxHR", 180);
        // 180 is 0xB4, and A2 + 05 + 0C + B4 = 0x167, whose low byte 67 ends the frame.
        written(PELRILOR_WRITE, "A2050CB467");
        assertEquals(Collections.singletonList(null), invoke(channel, "enterOTA", null).got);
        // enterOTA goes to WRITE_UUID, not to PELRILOR_WRITE like the commands above.
        written(WRITE_UUID, "A20401A7");
    }

    @Test
    public void realTimeHeartRateAndHrvAlsoWhenTheLinkDrops() throws Exception {
        // The interval bytes 0x20, 0x03 are read low byte first: 0x0320 = 800.
        strap.notify(HEART_RATE, (byte) 0, (byte) 58, (byte) 0x20, (byte) 0x03);
        Map<?, ?> hr = (Map<?, ?>) dart.await("realTimeHR");
        assertEquals(List.of("58", List.of("800")), List.of(hr.get("heartRate"), hr.get("interval")));
        assertFalse(hr.containsKey("createTime") || hr.containsKey("dataLength"));

        assertEquals(Collections.singletonList(null), invoke(channel, "enterHRV", true).got);
        strap.notify(HEART_RATE, (byte) 0, (byte) 58, (byte) 0x20, (byte) 0x03);
        // This reading has no interval bytes, so it adds a heart rate but no RR value: (58 + 62) /
        // 2 = 60, and the list holds only the 800 from the first reading.
        strap.notify(HEART_RATE, (byte) 0, (byte) 62);
        invoke(channel, "enterHRV", false);
        assertEquals(Map.of("heartRate", "60", "RRIInterval", List.of("800"), "status", true), dart.await("hrvResult"));

        // a drop mid-collection hands over what was gathered, with status false
        invoke(channel, "enterHRV", true);
        // The only reading before the drop is 70 with no interval, which gives heartRate 70 and an
        // empty RRIInterval.
        strap.notify(HEART_RATE, (byte) 0, (byte) 70);
        assertEquals(Collections.singletonList(null), invoke(channel, "distconnect", null).got);
        Dart.await(() -> dart.last("connectStatus").equals(SyncState.BleDisconnected.ordinal()));
        assertEquals(Map.of("heartRate", "70", "RRIInterval", List.of(), "status", false), dart.last("hrvResult"));
    }

    /** 61 stored readings of 100 bpm, 2 s apart: a record frame of the old tracker (last sequence). */
    static byte[] recordFrame() {
        // Layout: three header bytes, 61 entries of 7 bytes, and one checksum byte: 3 + 427 + 1 =
        // 431.
        byte[] f = new byte[4 + 7 * 61];
        f[0] = (byte) 0xAA;
        f[1] = 3;
        f[2] = 1;
        for (int i = 0; i < 61; i++) {
            long t = 1700000000L + 2 * i;
            // Each entry starts with a 4-byte big-endian time. Bytes 4 and 5 stay zero, and byte 6
            // is the heart rate.
            for (int k = 0; k < 4; k++) f[3 + 7 * i + k] = (byte) (t >> (24 - 8 * k));
            f[3 + 7 * i + 6] = 100;
        }
        int sum = 0;
        // The final byte is the low byte of the sum of every earlier byte, each taken as unsigned.
        for (int i = 0; i < f.length - 1; i++) sum += f[i] & 0xff;
        f[f.length - 1] = (byte) sum;
        return f;
    }

    @Test
    public void syncRecordBuildsTheRecordsOnlyOnceDartGivesTheUser() throws Exception {
        strap.characteristic(DATA_UUID).getDescriptors().get(0).setValue(null);
        invoke(channel, "syncRecord", null);
        GattDevice.await(() -> strap.subscribed(DATA_UUID));
        // a Dart side without userInfo gets no records
        strap.notify(DATA_UUID, recordFrame());
        // The channel asks Dart for userInfo with an empty-string argument.
        assertEquals("", dart.await("userInfo"));
        GattDevice.idle(100);
        // After 100 ms of idling with no userInfo answer, no heartRateRecord call has been made.
        assertNull(dart.last("heartRateRecord"));

        // From now on Dart answers userInfo with this map, so the same frame sent again yields a
        // record.
        dart.answers.put("userInfo", Map.of("isMale", false, "age", 30, "weight", 60, "maxHr", 190, "userId", 3));
        strap.notify(DATA_UUID, recordFrame());
        Map<?, ?> record = (Map<?, ?>) ((List<?>) dart.await("heartRateRecord")).get(0);
        // sumTime 122 equals the 61 readings times their 2 s spacing.
        assertEquals(List.of(122, 100, 16, 3), List.of(record.get("sumTime"), record.get("avgHeartRate"),
                record.get("calorie"), record.get("userId")));
        // 100 of 190 is under 60 %: the last zone
        assertEquals(Map.of("time", 122, "avgHr", 100L), ((List<?>) record.get("heartInterval")).get(4));
    }
}
