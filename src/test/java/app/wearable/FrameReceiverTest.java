/*
 * Feeds fragments into a FrameReceiver and checks which results its callback reports, and in what
 * order. The fragments come from BleTransport.send, so the receiver is checked against the
 * transport's own output rather than hand-built frames. Each test starts with empty types and data
 * lists that the callback fills together, so entry i of one belongs with entry i of the other. The
 * tests cover reassembly with sub-packets, dropping broken messages, skipping a repeated command 4
 * frame, confirmation frames and hub replies.
 */
package app.wearable;

import static app.device.Recorder.frame;
import static app.device.Recorder.msg;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.device.Recorder;
import app.transport.BleTransport;

@RunWith(RobolectricTestRunner.class)
public class FrameReceiverTest {
    private final List<ResultType> types = new ArrayList<>();
    private final List<Object> data = new ArrayList<>();
    /**
     * Each reported result appends its type and its data in one step, which keeps the two lists
     * aligned; the third argument is ignored.
     */
    private final FrameReceiver receiver = new FrameReceiver((d, t, r) -> {
        types.add(t);
        data.add(d);
    });

    /**
     * Packet 7, asking for an ack, command 1 with three sub-packets: steps, step frequency, steps.
     * 38 bytes, so BleTransport sends it in three fragments.
     */
    private List<byte[]> fragments() {
        byte[] payload = Recorder.bytes(0, 7, 1, 1, 1, 1, 9, 0, 0, 10, 0, 0, 20, 0, 0, 30,
                2, 0, 7, 0, 0, 11, 90, 0, 0, 40,
                1, 0, 9, 0, 0, 12, 0, 0, 22, 0, 0, 32);
        List<byte[]> frames = new ArrayList<>();
        // The transport's sink collects each outgoing frame instead of writing it anywhere; its
        // second argument is unused.
        new BleTransport((bytes, from) -> frames.add(bytes)).send(payload);
        return frames;
    }

    /**
     * Casts the data of the result at that index to a map, so it works only for results that carry
     * one; index 0 in the first test holds the ack's Integer.
     */
    private Object field(int result, String key) {
        return ((Map<?, ?>) data.get(result)).get(key);
    }

    @Test
    public void fragmentsAreJoinedAndSubPacketsWalked() {
        List<byte[]> frames = fragments();
        assertEquals(3, frames.size());
        for (byte[] f : frames) {
            receiver.receive(f);
        }
        // One message gives the ack first, then one result per sub-packet in payload order.
        assertEquals(Arrays.asList(ResultType.ResultAck, ResultType.ResultRealTimeSteps,
                ResultType.ResultRTStepFrequency, ResultType.ResultRealTimeSteps), types);
        assertEquals(7, data.get(0));
        assertEquals("10", field(1, "steps"));
        // Decoded fields are held as strings, not numbers.
        assertEquals(Arrays.asList("11", "90", "40"), Arrays.asList(field(2, "steps"), field(2, "stepFrequency"), field(2, "calories")));
        assertEquals("32", field(3, "calories"));
    }

    @Test
    public void lostFragmentOrBadChecksumDropsTheMessage() {
        List<byte[]> frames = fragments();
        receiver.receive(frames.get(0));
        // Fragment 1 is missing, so fragments 0 and 2 never complete a message.
        receiver.receive(frames.get(2));
        byte[] bad = msg(2, 1, 1);
        // Bumping the last byte makes the message fail its checksum.
        bad[bad.length - 1]++;
        receiver.receive(bad);
        // a new first fragment drops the unfinished message before it
        receiver.receive(frames.get(0));
        receiver.receive(frames.get(0));
        receiver.receive(frames.get(1));
        receiver.receive(frames.get(2));
        // Only the last full run of three fragments reports anything: the ack plus three
        // sub-packet results.
        assertEquals(4, types.size());
        assertEquals(ResultType.ResultAck, types.get(0));
    }

    @Test
    public void repeatedCommandFourFrameIsSkippedButAcked() {
        byte[] record = frame(0, 0, 3, 4, 0, 4, 1, 5, 0, 0, 0, 0, 70);
        receiver.receive(record);
        // The second, identical record frame is acked again but gives no second ResultSyncing.
        receiver.receive(record);
        receiver.receive(msg(2, 2));
        // The repeated command 2 message is reported twice, so this test shows the skip only for
        // command 4.
        receiver.receive(msg(2, 2));
        assertEquals(Arrays.asList(ResultType.ResultAck, ResultType.ResultSyncing, ResultType.ResultAck,
                ResultType.ResultTakePhoto, ResultType.ResultTakePhoto), types);

        // a confirmation frame gives the packet number it confirms
        receiver.receive(frame(0x20, 0x01, 0x02));
        assertEquals(ResultType.ResultSendSuseed, types.get(5));
        // The two bytes after 0x20 are read big-endian: 0x01 and 0x02 give 0x0102, which is 258.
        assertEquals(0x0102, data.get(5));
    }

    @Test
    public void hubRepliesAreDecoded() {
        // The Wi-Fi reply holds length-prefixed strings: 3 then abc is the ssid, and 2 then pw is
        // the password.
        receiver.receive(msg(8, 4, 3, 'a', 'b', 'c', 2, 'p', 'w'));
        // Four address bytes and then four mask bytes are printed in dotted form, with 192, 168
        // and 255 read as unsigned values.
        receiver.receive(msg(8, 13, 192, 168, 1, 2, 255, 255, 255, 0));
        receiver.receive(msg(8, 1, 1));
        assertEquals(Arrays.asList(ResultType.ResultHubWifiSTA, ResultType.FBKAnalyticalHubIPV4, ResultType.ResultHubLoginStatus), types);
        // Copying into a TreeMap sorts the keys, so the printed form does not depend on the map's
        // own order.
        assertEquals("{password=pw, ssid=abc}", new TreeMap<>((Map<?, ?>) data.get(0)).toString());
        assertEquals("{ip=192.168.1.2, mask=255.255.255.0}", new TreeMap<>((Map<?, ?>) data.get(1)).toString());
        assertEquals("1", field(2, "status"));
    }
}
