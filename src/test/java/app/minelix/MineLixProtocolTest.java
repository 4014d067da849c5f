/*
 * Drives MineLixProtocol through the Recorder it is built over, with commands going in through
 * handleCommand and device frames through onCharacteristicChanged. The asserts then read back the
 * bytes written, the notifications asked for, the sync states and the results reported. The record
 * helper gives each frame a valid sum so it reaches the decoder, while the raw frames near the end
 * of each test show what gets dropped. JUnit makes a new instance for each test, so every test
 * starts with its own Recorder and protocol and counts such as writes.size() start from zero.
 */
package app.minelix;

import static handlers.Recorder.bytes;
import static handlers.Recorder.characteristic;
import static handlers.Recorder.summed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SleepInfo;
import app.model.UserInfo;
import app.wearable.ResultType;
import ble.BleConstants;
import ble.SyncState;
import handlers.Recorder;

@RunWith(RobolectricTestRunner.class)
public class MineLixProtocolTest {
    private final Recorder r = new Recorder();
    private final MineLixProtocol tracker = new MineLixProtocol(r);

    /**
     * Wraps the frame with summed before delivering it, so it carries a matching sum; a frame sent
     * without it, as at 103, gets no reply.
     */
    private void record(int... frame) {
        tracker.onCharacteristicChanged(characteristic(BleConstants.RECORD_NOTIFY, summed(frame)));
    }

    @Test
    public void commandsWriteTheirBytes() {
        // The only effect checked here is that notifications on RECORD_NOTIFY are asked for.
        tracker.handleCommand(MineLixCommand.MineLixCmdGetTotalRecord.ordinal(), null);
        assertEquals(Arrays.asList(BleConstants.RECORD_NOTIFY), r.notifies);
        // The rename writes the name's bytes unchanged to DEVICE_NAME; that write is
        // writeUuids[0], which is why the loop's writes are checked at i + 1.
        tracker.handleCommand(MineLixCommand.MineLixCmdResetName.ordinal(), "Band");
        assertArrayEquals("Band".getBytes(), r.lastWrite());
        assertEquals(BleConstants.DEVICE_NAME, r.writeUuids.get(0));
        Object[] args = {5, null, null, 30, true, false, 4, null};
        // The second byte counts the whole frame with its sum: {0xA2, 5, 0x09, 5} has four bytes
        // and summed adds one, giving 5, while the argument-less frames give 4. The booleans go
        // out as 1 (true, under 0x11) and 0 (false, under 0x0E).
        int[][] frames = {{0xA2, 5, 0x09, 5}, {0xA2, 4, 0x0A}, {0xA2, 4, 0x0B}, {0xA2, 5, 0x0C, 30},
                {0xA2, 5, 0x11, 1}, {0xA2, 5, 0x0E, 0}, {0xA2, 5, 0x0F, 4}, {0xA2, 4, 0x10}};
        for (int i = 0; i < frames.length; i++) {
            // Commands are chosen by ordinal from OTrackerCmdSetShock on; the assert message names
            // values()[5 + i], so a failing frame shows which command it was.
            tracker.handleCommand(MineLixCommand.OTrackerCmdSetShock.ordinal() + i, args[i]);
            assertArrayEquals(MineLixCommand.values()[5 + i].name(), bytes(summed(frames[i])), r.lastWrite());
            assertEquals(BleConstants.PELRILOR_WRITE, r.writeUuids.get(i + 1));
        }
    }

    @Test
    public void recordNotificationsAreAnsweredAndDecoded() {
        // before any user or sleep info, asks for them get the plain reply of their sequence number
        record(0xAA, 1, 9);
        record(0xAA, 7, 10);
        assertArrayEquals(bytes(summed(0x55, 9)), r.writes.get(0));
        assertArrayEquals(bytes(summed(0x55, 10)), r.writes.get(1));

        UserInfo user = new UserInfo();
        user.setMale(true);
        user.setAge(30);
        user.setHeight(180);
        user.setWeight(75);
        SleepInfo sleep = new SleepInfo();
        sleep.setStartHour(22);
        sleep.setEndHour(7);
        sleep.setEndMinute(30);
        // Setting user, sleep and bike info writes nothing at once, since the write count stays at
        // the two earlier replies; the values wait until the device asks for them.
        tracker.handleCommand(MineLixCommand.MineLixCmdSetUserInfo.ordinal(), user);
        tracker.handleCommand(MineLixCommand.MineLixCmdSetSleepInfo.ordinal(), sleep);
        tracker.handleCommand(MineLixCommand.MineLixCmdSetBikeInfo.ordinal(), 2.1);
        assertEquals(2, r.writes.size());
        record(0xAA, 1, 11);
        // The reply to ask type 1 is sequence 11, then male as 1, age 30, height 180 and weight
        // 75.
        assertArrayEquals(bytes(summed(0x55, 11, 1, 30, 180, 75)), r.lastWrite());
        record(0xAA, 7, 12);
        // The reply to ask type 7 holds a 22:00 start (the unset start minute gives 0) and a 7:30
        // end. It then holds 2.1 as 2100, high byte first: 2100 >> 8 = 8 and 2100 & 0xff = 52.
        assertArrayEquals(bytes(summed(0x55, 12, 22, 0, 7, 30, 2100 >> 8, 2100 & 0xff)), r.lastWrite());
        record(0xAA, 2, 13);
        // Type 2 gets a nine-byte reply whose second byte is the sequence 13; its other bytes are
        // not checked.
        assertEquals(9, r.lastWrite().length);
        assertEquals(13, r.lastWrite()[1]);
        // heart rate: the plain reply, then heart-rate notifications are asked for
        record(0xAA, 6, 14);
        assertArrayEquals(bytes(summed(0x55, 14)), r.lastWrite());
        assertEquals(Arrays.asList(BleConstants.HEART_RATE), r.notifies);

        // two records over two frames: 1700000000 s, 300 steps, 72 bpm; 1700000060 s, 5 steps, 80
        record(0xAA, 3, 0, 0x65, 0x53, 0xF1, 0x00, 0x01, 0x2C, 72, 0x65, 0x53);
        assertNull(r.last(ResultType.ResultRecordData.ordinal()));
        // The second frame's 0xF1, 0x3C complete the time 0x6553F13C = 1700000060, followed by
        // steps 0x0005 = 5 and 80 bpm.
        record(0xAA, 3, 1, 0xF1, 0x3C, 0, 5, 80);
        // Decoded records come as a list of string-valued maps under heartRateRecord in the
        // ResultRecordData result.
        List<?> records = (List<?>) ((Map<?, ?>) r.last(ResultType.ResultRecordData.ordinal())).get("heartRateRecord");
        assertEquals(2, records.size());
        Map<?, ?> first = (Map<?, ?>) records.get(0), second = (Map<?, ?>) records.get(1);
        assertEquals("1700000000", first.get("timeStamps"));
        assertEquals("300", first.get("steps"));
        assertEquals("72", first.get("heartRateNum"));
        assertEquals("1700000060", second.get("timeStamps"));
        assertEquals("80", second.get("heartRateNum"));
        // every record notification reports synchronizing; the last one then sync-over
        assertEquals(SyncState.BleSyncOver, r.states.get(r.states.size() - 1));
        assertEquals(SyncState.Blesynchronizing, r.states.get(r.states.size() - 2));

        // a wrong sum or head is dropped
        int writes = r.writes.size();
        tracker.onCharacteristicChanged(characteristic(BleConstants.RECORD_NOTIFY, 0xAA, 1, 15, 0));
        record(0xAB, 1, 15);
        assertEquals(writes, r.writes.size());
    }

    @Test
    public void heartRateStepsFindPhoneAndShockReplies() {
        // A 0x10 flag byte and 72 bpm are followed by two-byte intervals, low byte first: 0x0320 =
        // 800 and 0x031A = 794, both reported as strings.
        tracker.onCharacteristicChanged(characteristic(BleConstants.HEART_RATE, 0x10, 72, 0x20, 0x03, 0x1A, 0x03));
        Map<?, ?> hr = (Map<?, ?>) r.last(ResultType.ResultRealTimeHR.ordinal());
        assertEquals("72", hr.get("heartRate"));
        assertEquals(Arrays.asList("800", "794"), hr.get("interval"));
        // Only one byte follows the rate, which is too short for an interval, so the result has no
        // interval entry.
        tracker.onCharacteristicChanged(characteristic(BleConstants.HEART_RATE, 0x10, 65, 0x20));
        hr = (Map<?, ?>) r.last(ResultType.ResultRealTimeHR.ordinal());
        assertEquals("65", hr.get("heartRate"));
        assertNull(hr.get("interval"));

        // The expected values come back as decimal strings ("1.0", "25.0") in the
        // ResultRealTimeSteps map.
        tracker.onCharacteristicChanged(characteristic(BleConstants.REAL_TIME_STEPS, 0, 0, 0, 1, 0x2C, 0x01, 0x86, 0xA0, 0, 0, 250));
        Map<?, ?> steps = (Map<?, ?>) r.last(ResultType.ResultRealTimeSteps.ordinal());
        assertEquals("300", steps.get("steps"));
        assertEquals("1.0", steps.get("distance"));
        assertEquals("25.0", steps.get("calories"));
        // This frame is cut off after four bytes; the test only needs it to be handled without an
        // exception.
        tracker.onCharacteristicChanged(characteristic(BleConstants.REAL_TIME_STEPS, 0, 0, 0, 1));

        tracker.onCharacteristicChanged(characteristic(BleConstants.FIND_PHONE, 1));
        assertEquals(true, r.last(ResultType.ResultFindPhone.ordinal()));

        // Head 0xd2 and command 0x0a, the code the get-shock write uses, are followed by its two
        // bytes: switch mark 1 and shock number 3.
        tracker.onCharacteristicChanged(characteristic(BleConstants.PELRILOR_NOTIFY, 0xd2, 0, 0x0a, 1, 3));
        Map<?, ?> shock = (Map<?, ?>) r.last(ResultType.ResultGetShock.ordinal());
        assertEquals("1", shock.get("switchMark"));
        assertEquals("3", shock.get("shockNumber"));
        // Each ack repeats a command code in its third byte and is reported under the ResultType
        // at the same index, with result 1.
        int[] acks = {0x09, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10};
        ResultType[] types = {ResultType.ResultSetShock, ResultType.ResultCloseShock, ResultType.ResultSetMaxInterval,
                ResultType.ResultSetLightSwitch, ResultType.ResultColorShock, ResultType.ResultColorInterval,
                ResultType.ResultClearRecord};
        for (int i = 0; i < acks.length; i++) {
            tracker.onCharacteristicChanged(characteristic(BleConstants.PELRILOR_NOTIFY, 0xd2, 0, acks[i]));
            assertEquals(types[i].ordinal(), (int) r.keys.get(r.keys.size() - 1));
            assertEquals(1, r.results.get(r.results.size() - 1));
        }
        // another head, or a get-shock reply without its two bytes, is dropped
        int results = r.results.size();
        tracker.onCharacteristicChanged(characteristic(BleConstants.PELRILOR_NOTIFY, 0xd3, 0, 0x09));
        tracker.onCharacteristicChanged(characteristic(BleConstants.PELRILOR_NOTIFY, 0xd2, 0, 0x0a, 1));
        assertEquals(results, r.results.size());
    }
}
