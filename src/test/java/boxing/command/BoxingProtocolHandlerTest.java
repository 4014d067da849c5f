/*
 * Checks BoxingProtocolHandler's commands and its decoding on three channels. Time and record
 * commands go out as framed messages, listed by rec.sent(). The axis commands go straight to the
 * axis write characteristic and are listed in uuidWrites with their characteristic. Incoming data
 * arrives as scaled 4-byte samples on the axis data characteristic, raw 2-byte samples on the axis
 * notify characteristic, and punch info through the framed notify channel.
 */
package boxing.command;

import static app.device.Recorder.bytes;
import static app.device.Recorder.msg;
import static app.device.Recorder.push;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.device.Recorder;
import app.wearable.ResultType;
import ble.BleConstants;

@RunWith(RobolectricTestRunner.class)
public class BoxingProtocolHandlerTest {
    private final Recorder rec = new Recorder();
    private final BoxingProtocolHandler boxing = new BoxingProtocolHandler(rec);

    @Test
    public void commands() {
        TimeZone zone = TimeZone.getDefault();
        // UTC makes Date(256000), which is 256 seconds, encode as 00000100 on any machine; the old
        // zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            boxing.handleCommand(BoxingCmd.BoxingCmdSetTime.ordinal(), new Date(256000));
        } finally {
            TimeZone.setDefault(zone);
        }
        boxing.handleCommand(BoxingCmd.BoxingCmdGetTotalRecord.ordinal(), null);
        boxing.handleCommand(BoxingCmd.BoxingCmdSetAxisZone.ordinal(), new AxisZoneConfig());
        boxing.handleCommand(BoxingCmd.BoxingCmdSetAxisSwitch.ordinal(), true);
        assertEquals(Arrays.asList("050001010400000100", "0400010100"), rec.sent());
        // Axis frames end in the sum of the bytes before it: B3 + 05 + 02 + 01 is BB, and true is
        // sent as 01.
        assertEquals(Arrays.asList(BleConstants.AXIS_WRITE_UUID + " B30E0100010000000000000000C3",
                BleConstants.AXIS_WRITE_UUID + " B3050201BB"), rec.uuidWrites);
    }

    private static List<?> axisList(Object result) {
        return (List<?>) ((Map<?, ?>) result).get("axisDataList");
    }

    @Test
    public void axisDataAndResponses() {
        // After the sort number 5 come six 4-byte signed values: 0x3E8 is 1000 and is read as 1.0,
        // 0xFFFFFC18 is -1000 and is read as -1.0, and 0x7D0 is read as 2.0. This frame carries no
        // time, which is reported as -1.
        push(boxing, BleConstants.AXIS_DATA_UUID, bytes(0xA2, 28, 5, 0, 0, 3, 0xE8, 0xFF, 0xFF, 0xFC, 0x18,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0xD0));
        Map<?, ?> scaled = (Map<?, ?>) rec.last(ResultType.FBKResultAxisList);
        assertEquals(Arrays.asList("5", "-1"), Arrays.asList(scaled.get("sortNo"), scaled.get("timestamps")));
        AxisData sample = (AxisData) axisList(scaled).get(0);
        assertEquals(Arrays.asList(1.0, -1.0, 2.0), Arrays.asList(sample.getAx(), sample.getAy(), sample.getGz()));

        // Here a 4-byte time of 100 comes before six 2-byte signed values that are taken as they
        // are: 0xFFFE is -2, 0x0001 is 1 and 0x8000 is -32768.
        push(boxing, BleConstants.AXIS_NOTIFY_UUID, bytes(0xA2, 20, 1, 0, 0, 0, 100, 0xFF, 0xFE, 0, 1, 0, 0, 0, 0, 0, 0, 0x80, 0));
        Map<?, ?> raw = (Map<?, ?>) rec.last(ResultType.FBKResultAxisList);
        assertEquals("100", raw.get("timestamps"));
        sample = (AxisData) axisList(raw).get(0);
        assertEquals(Arrays.asList(-2.0, 1.0, -32768.0), Arrays.asList(sample.getAx(), sample.getAy(), sample.getGz()));

        push(boxing, BleConstants.AXIS_NOTIFY_UUID, bytes(0xD3, 3, 1));
        push(boxing, BleConstants.AXIS_NOTIFY_UUID, bytes(0xD3, 4, 2, 1));
        // A D3 reply with no status gives an empty-string result, and status 1 for the switch
        // gives true.
        assertEquals("", rec.last(ResultType.FBKResultBoxingAxis));
        assertEquals(true, rec.last(ResultType.FBKResultBoxingAxisSwitch));

        // a punch through the framed channel: power 01 F4 is 5.0
        push(boxing, BleConstants.FRAME_NOTIFY_UUID, msg(1, 3, 0, 7, 1, 0, 90, 0, 80, 1, 0xF4, 0, 0x0B, 0xB8, 0, 0, 0x64));
        Map<?, ?> fist = (Map<?, ?>) rec.last(ResultType.ResultRTFistInfo);
        // 0x0BB8, which is 3000, gives a speed of 3.0, and 0x64, which is 100, gives a distance of
        // 0.1.
        assertEquals(Arrays.asList("7", "5.0", "3.0", "0.1"), Arrays.asList(fist.get("fistNumber"),
                fist.get("fistPower"), fist.get("fistSpeed"), fist.get("fistDistance")));
    }
}
