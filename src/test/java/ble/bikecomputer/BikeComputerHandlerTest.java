/*
 * Sends each BikeComputerCmd through BikeComputerHandler and compares the outgoing messages, in
 * hex, with the expected ones. It then pushes notifications on the bike computer notify
 * characteristic and reads back the decoded fit list and fit file. The Recorder catches both
 * directions, so no device is involved.
 */
package ble.bikecomputer;

import static app.device.Recorder.msg;
import static app.device.Recorder.push;
import static org.junit.Assert.assertArrayEquals;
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
public class BikeComputerHandlerTest {
    private final Recorder rec = new Recorder();
    private final BikeComputerHandler bike = new BikeComputerHandler(rec);

    @Test
    public void eachCommandGivesItsFrames() {
        TimeZone zone = TimeZone.getDefault();
        // The clock is set to UTC so the date encodes the same way on every machine, and the old
        // zone is restored in finally so other tests keep theirs; Date(256000) is 256 seconds,
        // which appears as 00000100 in the first message.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            bike.handleCommand(BikeComputerCmd.BikeComputerCmdSetTime.ordinal(), new Date(256000));
        } finally {
            TimeZone.setDefault(zone);
        }
        bike.handleCommand(BikeComputerCmd.BikeComputerCmdGetFitList.ordinal(), null);
        bike.handleCommand(BikeComputerCmd.BikeComputerCmdGetFitFile.ordinal(), "ride-0501.fit");
        bike.handleCommand(BikeComputerCmd.BikeComputerCmdDeleteFit.ordinal(), "a.fit");
        bike.handleCommand(BikeComputerCmd.BikeComputerCmdDeleteFitHis.ordinal(), "a.fit");
        bike.handleCommand(BikeComputerCmd.BikeComputerCmdDeleteFitAll.ordinal(), "");
        bike.handleCommand(BikeComputerCmd.BikeComputerCmdSetZone.ordinal(), 3);
        // the file name makes a 20-byte payload: two fragments
        assertEquals(8, rec.writes.size());
        // In the file messages the byte before the name is a length: 0D is the 13 characters of
        // ride-0501.fit, while 06 counts a sub-command byte plus the 5 characters of a.fit.
        assertEquals(Arrays.asList("050001010400000100", "0700010100", "070002010D726964652D303530312E666974",
                "070003010601612E666974", "070003010602612E666974", "070003010103", "05000C010103"), rec.sent());
    }

    @Test
    public void fitListAndFitData() {
        String data = BleConstants.BIKE_COMPUTER_NOTIFY_UUID;
        // Each list entry is a name length, the name and a 4-byte big-endian size: the size of
        // a.fit is 0,0,1,0, which is 256, and the size of b is 9.
        push(bike, data, msg(7, 1, 5, 'a', '.', 'f', 'i', 't', 0, 0, 1, 0, 1, 'b', 0, 0, 0, 9));
        // A message with no entries closes the list, after which one ResultFitList holds both
        // files.
        push(bike, data, msg(7, 1));
        List<?> list = (List<?>) rec.last(ResultType.ResultFitList);
        assertEquals(2, list.size());
        Map<?, ?> first = (Map<?, ?>) list.get(0);
        assertEquals(Arrays.asList("a.fit", 256L), Arrays.asList(first.get("fileName"), first.get("fileSize")));
        assertEquals("b", ((Map<?, ?>) list.get(1)).get("fileName"));

        push(bike, data, msg(7, 2, 1, 2, 3));
        push(bike, data, msg(7, 2, 4));
        // The empty data message closes the file, and the chunks 1,2,3 and 4 are joined.
        push(bike, data, msg(7, 2));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, (byte[]) rec.last(ResultType.ResultFitData));
        // There are only two results in all, so neither the list chunks nor the data chunks are
        // reported one by one.
        assertEquals(2, rec.types.size());
    }
}
