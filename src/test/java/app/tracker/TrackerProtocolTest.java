/*
 * Feeds the tracker protocol directly and checks its writes, results, sync states and
 * subscriptions through a Recorder. Every test runs with the default zone at GMT+8, restored
 * afterwards, because device times are read and written as local time. The tests cover the frames
 * made for each command and the real-time results decoded from notified frames. They also cover
 * subscription to the heart-rate characteristic, record frames with their sync states, and the
 * device-version frame that starts a time sync, after which acknowledged packets are answered.
 */
package app.tracker;

import static app.device.Recorder.bytes;
import static app.device.Recorder.frame;
import static app.device.Recorder.msg;
import static app.device.Recorder.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.device.Recorder;
import app.model.NoticeInfo;
import app.model.ReminderInfo;
import app.model.SleepInfo;
import app.model.UserInfo;
import app.music.MusicCommand;
import app.wearable.ResultType;
import ble.BleConstants;
import ble.SyncState;

@RunWith(RobolectricTestRunner.class)
public class TrackerProtocolTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final Recorder rec = new Recorder();
    private final TrackerProtocol tracker = new TrackerProtocol(rec);

    @Before
    public void eightHoursEast() {
        // Each test runs eight hours east so that the local-time offsets in the frames are known;
        // restoreZone puts the zone back.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static ReminderInfo reminder(boolean on, int startHour, int interval) {
        ReminderInfo info = new ReminderInfo();
        info.setEnabled(on);
        info.setStartHour(startHour);
        // The end hour is always 20 here, which appears as 0014 in the reminder frames.
        info.setEndHour(20);
        info.setInterval(interval);
        return info;
    }

    @Test
    public void eachCommandGivesItsFrames() {
        UserInfo user = new UserInfo();
        user.setMale(true);
        user.setAge(30);
        user.setHeight(175);
        user.setWeight(70);
        SleepInfo sleep = new SleepInfo();
        sleep.setStartHour(22);
        sleep.setStartMinute(30);
        sleep.setEndHour(7);
        NoticeInfo notice = new NoticeInfo();
        notice.setCallEnabled(true);
        // The array is indexed by command ordinal; commands past its end are given null.
        Object[] args = {new Date(0), user, sleep, reminder(true, 8, 60), reminder(true, 9, 45), notice,
                Arrays.asList(reminder(true, 7, 0), reminder(false, 6, 0)), 2.096, 190, 2, true, true, false, true};
        for (int i = 0; i < TrackerCommand.values().length; i++) {
            tracker.handleCommand(i, i < args.length ? args[i] : null);
        }
        // Date(0) becomes 0x7080 = 28800 = 8 × 3600, which is epoch 0 in local time. The first
        // reminder gives 08, then 0014 = 20, then 003C = 60.
        assertEquals(Arrays.asList("050001010400007080", "0500020104011EAF46", "0500030104161E0700",
                "0500040105080014003C", "05000601020001", "0500050105090014002D", "05000601020101",
                "05000701020100", "050008010400010700", "050008010401000600", "05000901020830", "05000A0101BE",
                "05000B010102", "010001010101", "020002010101", "010002010100", "020004010101", "0300010100",
                "0300020100", "0400010100", "0400020100", "0400030100", "0400040100", "0400050100", "0400060100",
                "0400070100"), rec.sent());
    }

    @Test
    public void notifiedFramesGiveRealTimeResults() {
        String data = BleConstants.DATA_NOTIFY;
        // Three-byte big-endian fields: 0x00012C = 300 steps, 0x000064 = 100 and 0x00000A = 10.
        push(tracker, data, msg(1, 1, 0, 1, 0x2C, 0, 0, 0x64, 0, 0, 0x0A));
        Map<?, ?> steps = (Map<?, ?>) rec.last(ResultType.ResultRealTimeSteps);
        assertEquals(Arrays.asList("300", "100", "10"), Arrays.asList(steps.get("steps"), steps.get("distance"), steps.get("calories")));

        push(tracker, data, msg(3, 3, 2, 10, 0, 50, 0x04, 0xD2, 0, 5, 0, 40, 0, 60));
        Map<?, ?> hrv = (Map<?, ?>) rec.last(ResultType.ResultHRVData);
        // pnn50 is read from 0x04D2 = 1234 and reported divided by 100, as 12.34.
        assertEquals(Arrays.asList("50", "12.34", "40", "60"), Arrays.asList(hrv.get("rmssd"), hrv.get("pnn50"), hrv.get("sdnn"), hrv.get("hrv")));

        push(tracker, data, msg(2, 1, 1));
        push(tracker, data, msg(2, 3, 5));
        push(tracker, data, msg(2, 2));
        // 8 h of device local time is midnight UTC
        push(tracker, data, msg(3, 2, 0, 0, 0x70, 0x80));
        assertEquals(true, rec.last(ResultType.ResultFindPhone));
        assertEquals(MusicCommand.MusicNext.ordinal(), rec.last(ResultType.ResultMusicStatus));
        assertEquals(true, rec.last(ResultType.ResultTakePhoto));
        assertEquals("1970-01-01 08:00:00", rec.last(ResultType.ResultLastSyncTime));
    }

    @Test
    public void heartRateModeSubscribesTheHeartRateCharacteristic() {
        tracker.handleCommand(TrackerCommand.NTrackerCmdOpenHRMode.ordinal(), true);
        assertEquals(Arrays.asList(BleConstants.HEART_RATE + " true"), rec.notifies);
        // Two intervals follow the heart rate, each read low byte first: 0x0320 = 800 and 0x03E8 =
        // 1000.
        push(tracker, BleConstants.HEART_RATE, bytes(0x10, 72, 0x20, 0x03, 0xE8, 0x03));
        Map<?, ?> hr = (Map<?, ?>) rec.last(ResultType.ResultRealTimeHR);
        assertEquals("72", hr.get("heartRate"));
        assertEquals(Arrays.asList("800", "1000"), hr.get("interval"));

        tracker.handleCommand(TrackerCommand.NTrackerCmdOpenHRMode.ordinal(), false);
        // Switching the mode off adds a second entry that unsubscribes the same characteristic.
        assertEquals(BleConstants.HEART_RATE + " false", rec.notifies.get(1));
    }

    @Test
    public void recordFramesGiveSyncStateThenRecords() {
        // Two 5-byte records: time 0x7080 with 72, then time 0x7082 with 75.
        push(tracker, BleConstants.DATA_NOTIFY, msg(4, 4, 0, 0, 0x70, 0x80, 72, 0, 0, 0x70, 0x82, 75));
        push(tracker, BleConstants.DATA_NOTIFY, msg(4, 4));
        // Two frames yield three states, ending with BleSyncOver. All the records arrive in a
        // single ResultRecordData.
        assertEquals(Arrays.asList(SyncState.Blesynchronizing, SyncState.Blesynchronizing, SyncState.BleSyncOver), rec.states);
        List<?> records = (List<?>) ((Map<?, ?>) rec.last(ResultType.ResultRecordData)).get("hr2SRecord");
        assertEquals(2, records.size());
        Map<?, ?> second = (Map<?, ?>) records.get(1);
        // 0x7082 minus the 8 h offset is 2 s after epoch, which gives timeStamps 2 and prints as
        // 08:00:02 in GMT+8.
        assertEquals(Arrays.asList("2", "1970-01-01 08:00:02", "75"),
                Arrays.asList(second.get("timeStamps"), second.get("createTime"), second.get("heartRateNum")));
        assertEquals(1, rec.types.size());
    }

    @Test
    public void deviceVersionStartsTimeSyncAndAcksAreAnswered() {
        push(tracker, BleConstants.DATA_NOTIFY, msg(5, 1, 0));
        List<String> sent = rec.sent();
        assertEquals(1, sent.size());
        // version 1 in the packet from now on, and the phone's clock
        assertTrue(sent.get(0), sent.get(0).startsWith("0501010104"));
        // The sent time is local, so 8 h are subtracted to compare it with the phone's UTC clock.
        long seconds = Long.parseLong(sent.get(0).substring(10), 16) - 8 * 3600;
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 5);

        // packet 0x1234 asks for an ack: it is answered with its number and still decoded
        push(tracker, BleConstants.DATA_NOTIFY, frame(0, 0x12, 0x34, 2, 0, 1, 1, 1, 1));
        // The ack is the second write, after the time-sync packet.
        assertEquals("ACK1234", rec.sent().get(1));
        assertEquals(true, rec.last(ResultType.ResultFindPhone));
    }
}
