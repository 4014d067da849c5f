/*
 * Checks PYTRiderHandler in both directions: every PYTRiderCmd must write one exact frame, and
 * frames notified on the rider characteristic must decode into results, read back by ResultType
 * ordinal. Frames are built with summed, which appends the sum byte; the second byte counts the
 * whole frame including that sum. The last test shows that frames with a wrong sum or too few
 * bytes report nothing.
 */
package ble.pytrider;

import static handlers.Recorder.bytes;
import static handlers.Recorder.characteristic;
import static handlers.Recorder.summed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.wearable.ResultType;
import ble.BleConstants;
import handlers.Recorder;

@RunWith(RobolectricTestRunner.class)
public class PYTRiderHandlerTest {
    private final Recorder r = new Recorder();
    private final PYTRiderHandler rider = new PYTRiderHandler(r);

    /**
     * Hands the frame straight to onCharacteristicChanged, with no GATT connection involved.
     */
    private void notify(int... frame) {
        rider.onCharacteristicChanged(characteristic(BleConstants.PYT_RIDER_NOTIFY_UUID, frame));
    }

    @Test
    public void eachCommandWritesItsFrame() {
        Map<String, String> k = new HashMap<>();
        k.put("k1", "300");
        k.put("k2", "2");
        k.put("k3", "70000");
        // Indexed by command ordinal, like frames below, so both arrays follow the enum's order;
        // only the fifth command takes the k map and only the seventh takes true.
        Object[] params = {null, null, null, null, k, null, true};
        // The k frame carries k1, k2 and k3 as 4-byte big-endian numbers: 0x12C is 300, then 2,
        // and 0x011170 is 70000; 0x10 is its 16 bytes including the sum.
        int[][] frames = {
                {0xa2, 4, 0x01}, {0xa2, 4, 0x11}, {0xa2, 4, 0x03}, {0xa2, 4, 0xf2},
                {0xa2, 0x10, 0x0f, 0, 0, 1, 0x2c, 0, 0, 0, 2, 0, 1, 0x11, 0x70},
                {0xa2, 4, 0x1c}, {0xa2, 5, 0x1b, 1}};
        for (PYTRiderCmd cmd : PYTRiderCmd.values()) {
            rider.handleCommand(cmd.ordinal(), params[cmd.ordinal()]);
            assertArrayEquals(cmd.name(), bytes(summed(frames[cmd.ordinal()])), r.lastWrite());
        }
        // Pins one sum by hand: 0xa2 + 4 + 0x01 is 0xa7.
        assertArrayEquals(bytes(0xa2, 4, 0x01, 0xa7), r.writes.get(0));
    }

    @Test
    public void resultsDecode() {
        notify(summed(0xd4, 8, 0x12));
        assertEquals("", r.last(ResultType.PYTRiderResultRacemicStart.ordinal()));
        // The 4-byte time 0x04D2, which is 1234, comes back in tenths as 123.4.
        notify(summed(0xd4, 8, 0x11, 0, 0, 0x04, 0xd2));
        assertEquals(123.4, r.last(ResultType.PYTRiderResultRacemicEnd.ordinal()));

        // The fields are read as 4-byte and 2-byte big-endian numbers: 250 gives speed 25.0, 15
        // gives acceleration 1.5, 0x12C gives temperature 30.0, 200 gives the power unchanged, and
        // 0x1388, which is 5000, gives a line speed of 18.0.
        notify(summed(0xd4, 18, 0xf1, 0, 0, 0, 250, 0, 0, 0, 15, 1, 0x2c, 0, 200, 0x13, 0x88));
        Map<?, ?> speed = (Map<?, ?>) r.last(ResultType.PYTRiderResultSpeed.ordinal());
        assertEquals(25.0, speed.get("speed"));
        assertEquals(1.5, speed.get("acceleration"));
        assertEquals(30.0, speed.get("tem"));
        assertEquals(200, speed.get("speedPower"));
        // Compared within 1e-9, as the computed line speed need not be exactly 18.0.
        assertEquals(18.0, (Double) speed.get("lineSpeed"), 1e-9);

        // The k-value reply uses the same layout as the write, so the same bytes give back 300, 2
        // and 70000.
        notify(summed(0xd5, 16, 0xf2, 0, 0, 1, 0x2c, 0, 0, 0, 2, 0, 1, 0x11, 0x70));
        Map<?, ?> kValue = (Map<?, ?>) r.last(ResultType.PYTRiderResultKvalue.ordinal());
        assertEquals(300, kValue.get("k1"));
        assertEquals(2, kValue.get("k2"));
        assertEquals(70000, kValue.get("k3"));

        notify(summed(0xd7, 5, 0x1b, 1));
        // An ERG byte of 1 reads as true, and 2 below reads as false.
        assertEquals(true, r.last(ResultType.PYTRiderResultSetErg.ordinal()));
        notify(summed(0xd7, 5, 0x1c, 2));
        assertEquals(false, r.last(ResultType.PYTRiderResultGetErg.ordinal()));
        // Six notifications give six results, so each frame was reported exactly once.
        assertEquals(6, r.results.size());
    }

    @Test
    public void badChecksumAndShortFramesAreDropped() {
        int[] frame = summed(0xd7, 5, 0x1b, 1);
        // Index 4 is the sum byte, so adding one breaks the check.
        frame[4]++;
        notify(frame);
        notify(0xd4, 0xd4);
        // a racemic end too short for its 4-byte time
        notify(summed(0xd4, 6, 0x11, 0, 0));
        assertEquals(0, r.results.size());
    }
}
