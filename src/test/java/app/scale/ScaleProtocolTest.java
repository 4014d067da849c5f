/*
 * Feeds the scale protocol directly and checks what it writes and reports through a Recorder.
 * Three commands must produce their packet writes. Live and final weight frames must give their
 * results at once, while stored weights are held until an empty frame of the same kind ends them.
 */
package app.scale;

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
public class ScaleProtocolTest {
    private final Recorder rec = new Recorder();
    private final ScaleProtocol scale = new ScaleProtocol(rec);

    @Test
    public void setTimeTypeAndUnit() {
        TimeZone zone = TimeZone.getDefault();
        // Setting UTC keeps the time frame fixed; the zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            scale.handleCommand(ScaleCommand.NScaleCmdSetTime.ordinal(), new Date(256000));
        } finally {
            TimeZone.setDefault(zone);
        }
        scale.handleCommand(ScaleCommand.NScaleCmdSetType.ordinal(), 3);
        scale.handleCommand(ScaleCommand.NScaleCmdSetUnit.ordinal(), 1);
        // Date(256000) is 256 s, which is the 00000100 inside the first frame.
        assertEquals(Arrays.asList("050001010400000100", "06000101020300", "06000101020801"), rec.sent());
    }

    @Test
    public void weightFramesGiveTheirResults() {
        // Big-endian fields: 0x02BC = 700 weight, 0x01F4 = 500 ohm, 0x3039 = 12345.
        push(scale, BleConstants.DATA_NOTIFY, msg(6, 1, 0x02, 0xBC, 1, 0x01, 0xF4, 0, 0x30, 0x39, 2));
        Map<?, ?> weight = (Map<?, ?>) rec.last(ResultType.ResultRecordData);
        assertEquals(Arrays.asList("700", "1", "500", "12345", "2"), Arrays.asList(weight.get("weight"),
                weight.get("units"), weight.get("ohm"), weight.get("encryptOhm"), weight.get("deviceType")));

        // 0x02C6 = 710.
        push(scale, BleConstants.DATA_NOTIFY, msg(6, 3, 0x02, 0xC6));
        assertEquals("710", ((Map<?, ?>) rec.last(ResultType.ResultRTWeight)).get("weight"));

        // stored weights: a device time before each record, reported when an empty one ends them
        push(scale, BleConstants.DATA_NOTIFY, msg(6, 2, 0x60, 0, 0, 0, 0x02, 0xBC, 1, 0x01, 0xF4, 0, 0x30, 0x39, 2));
        push(scale, BleConstants.DATA_NOTIFY, msg(6, 2));
        List<?> stored = (List<?>) ((Map<?, ?>) rec.last(ResultType.ResultRecordData)).get("weightRecord");
        assertEquals(1, stored.size());
        assertEquals("12345", ((Map<?, ?>) stored.get(0)).get("encryptOhm"));
        // Three results in total means the stored-record frame by itself reported nothing; only
        // the empty frame produced a result.
        assertEquals(3, rec.types.size());
    }
}
