/*
 * Feeds the armband protocol directly, with no channel in between, and reads what it did from a
 * Recorder. The tests cover the writes made for every command, the decoding of real-time heart
 * rate, the decoding of each response frame, and acceleration samples. The Recorder keeps packet
 * writes, characteristic writes, and result types with their data in order, so one list comparison
 * checks a whole run.
 */
package app.pelrilor.ble;

import static app.device.Recorder.bytes;
import static app.device.Recorder.push;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import app.device.Recorder;
import app.wearable.ResultType;
import ble.BleConstants;
import model.AccelerationSample;

@RunWith(RobolectricTestRunner.class)
public class PelriLorProtocolTest {
    private final Recorder rec = new Recorder();
    /**
     * The protocol reports every write and every result to rec, which is what the assertions read.
     */
    private final PelriLorProtocol armband = new PelriLorProtocol(rec);

    /** The bytes with their checksum appended. */
    private static byte[] summed(int... values) {
        // Copies the values with one extra trailing slot and adds every value into it, so the last
        // entry holds the plain sum, e.g. 0xD3 + 5 + 1 + 1 = 218.
        int[] all = Arrays.copyOf(values, values.length + 1);
        for (int v : values) all[values.length] += v;
        return bytes(all);
    }

    @Test
    public void eachCommandGivesItsWrite() {
        TimeZone zone = TimeZone.getDefault();
        // UTC makes the date in the first frame independent of the machine's zone; the finally
        // block restores the zone even if a command throws.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The array is indexed by command ordinal, so it must have at least one entry per
        // PelriLorCommand. Date(256000) is 256 s, which shows up as 00000100 in the first expected
        // frame.
        Object[] args = {new Date(256000), true, 190, true, true, false, 300, null, null, null, null,
                null, 30, 5, null, null, 60, null, true, null, null, false, 10, null, null, null, null, 50,
                Arrays.asList(100, 120, 140, 160, 180), null, null};
        try {
            for (int i = 0; i < PelriLorCommand.values().length; i++) {
                armband.handleCommand(i, args[i]);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
        // These are the packet writes, in command order; the A2 and B3 frames are checked
        // separately through uuidWrites.
        assertEquals(Arrays.asList("050001010400000100", "010001010101", "05000A0101BE", "03000301020101",
                "0300FE01020201", "0300FE01020100", "030003010303012C", "0300010100", "0400010100", "0400020100",
                "0400040100"), rec.sent());
        List<String> expected = new ArrayList<>();
        for (String w : Arrays.asList("A20407AD", "A205081ECD", "A2050905B5", "A2040AB0", "A2040BB1", "A2050C3CEF",
                "A2040DB3", "A2051101B9", "A20412B8", "A20413B9", "A2050E00B5", "A2050F0AC0", "A20410B6",
                "A2048026", "A2048127", "A2048329", "A2051432ED", "B3090164788CA0B479", "B30402B9", "B30403BA")) {
            // Only the A2051432ED frame goes to the data-frequency characteristic; every other
            // frame goes to the command characteristic.
            String uuid = w.equals("A2051432ED") ? BleConstants.DATA_FREQUENCY_CHARACTERISTIC : BleConstants.COMMAND_CHARACTERISTIC;
            expected.add(uuid + " " + w);
        }
        assertEquals(expected, rec.uuidWrites);
    }

    @Test
    public void realTimeHeartRate() {
        // 0x0320 = 800. HRV is reported as 0 for this frame.
        push(armband, BleConstants.REAL_TIME_HR_CHARACTERISTIC, bytes(0x10, 80, 0x20, 0x03));
        Map<?, ?> hr = (Map<?, ?>) rec.last(ResultType.ResultRealTimeHR);
        assertEquals(Arrays.asList("80", Arrays.asList("800"), "0"), Arrays.asList(hr.get("heartRate"), hr.get("interval"), hr.get("HRV")));
    }

    @Test
    public void responseFrames() {
        String response = BleConstants.RESPONSE_CHARACTERISTIC;
        // The second byte of each frame equals its length, e.g. {0xD2, 4, 0x07, 30} has four
        // bytes.
        int[][] frames = {{0xD2, 4, 0x07, 30}, {0xD2, 3, 0x08}, {0xD2, 3, 0x09}, {0xD2, 5, 0x0A, 1, 3}, {0xD2, 3, 0x0B},
                {0xD2, 3, 0x0C}, {0xD2, 4, 0x0D, 50}, {0xD2, 3, 0x11}, {0xD2, 4, 0x12, 1}, {0xD2, 8, 0x13, 1, 120, 0, 190, 30},
                {0xD2, 11, 0x80, 0, 0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 0xFF, 0}, {0xD2, 13, 0x81, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
                {0xD2, 4, 0xFF, 7}};
        for (int[] f : frames) {
            push(armband, response, bytes(f));
        }
        push(armband, response, summed(0xD3, 5, 1, 1));
        push(armband, response, summed(0xD3, 5, 2, 0));
        byte[] bad = summed(0xD3, 5, 3, 1);
        // Index 4 is the checksum byte of this 5-byte frame, so the change makes it fail its
        // check. Only two D3 results appear below.
        bad[4]++;
        push(armband, response, bad);
        assertEquals(Arrays.asList(ResultType.ResultGetAge, ResultType.ResultSetAge, ResultType.ResultSetShock,
                ResultType.ResultGetShock, ResultType.ResultCloseShock, ResultType.ResultSetMaxInterval,
                ResultType.ResultGetMaxInterval, ResultType.ResultSetLightSwitch, ResultType.ResultGetLightSwitch,
                ResultType.ResultGetSetting, ResultType.ResultMacAddress, ResultType.ResultAllVersion,
                ResultType.ResultInvalidCmd, ResultType.FBKPelriLorResultFiveZone, ResultType.FBKPelriLorResultOpenShow), rec.types);
        List<String> values = new ArrayList<>();
        for (Object d : rec.data) {
            // The TreeMap sorts keys, so map results print in a fixed order.
            values.add(d instanceof Map ? new TreeMap<>((Map<?, ?>) d).toString() : d.toString());
        }
        assertEquals(Arrays.asList("30", "1", "1", "{shockNumber=3, switchMark=1}", "1", "1", "50", "1", "1",
                "{age=30, lightSwitch=0, maxHr=190, warmHr=120, warmSwitch=1}",
                "{OTAMacString=a1b2c3d4e500, macString=a1b2c3d4e5ff}",
                "{firmwareVersion=V4.5.6, hardwareVersion=V1.2.3, softwareVersion=V7.8.9}", "7", "true", "false"), values);
    }

    @Test
    public void accelerationSamplesWithGoodChecksum() {
        push(armband, BleConstants.ACCELERATION_CHARACTERISTIC, summed(0xA1, 1, 2, 0xFF, 0xFE, 0, 3, 0xFF, 0xFF));
        byte[] bad = summed(0xA1, 1, 2, 0xFF, 0xFE, 0, 3, 0xFF, 0xFF);
        // Index 9 is the checksum of the 10-byte frame, so this copy is dropped and one result
        // remains.
        bad[9]++;
        push(armband, BleConstants.ACCELERATION_CHARACTERISTIC, bad);
        assertEquals(Arrays.asList(ResultType.ResultAcceleration), rec.types);
        AccelerationSample s = (AccelerationSample) ((List<?>) rec.data.get(0)).get(0);
        // Axes are signed big-endian pairs: 0x0102 = 258, 0xFFFE = -2, 0x0003 = 3, 0xFFFF = -1.
        assertEquals(Arrays.asList(258, -2, 3, -1), Arrays.asList(s.getX(), s.getY(), s.getZ(), s.getW()));
    }
}
