/*
 * Tests KtbbqProtocol's command encoding and reply decoding through handlers.Recorder, whose
 * summed appends a checksum byte to a frame. Every CommandCode, passed by ordinal to
 * handleCommand, must write exactly one expected frame. Replies on the response characteristic
 * yield BbqEvent results according to their first byte. Info frames yield MAC and version maps,
 * and a reply with a wrong checksum yields nothing. The reply helper pushes one frame and checks
 * that both the newest key and the result's own event match the expected event.
 */
package app.ktbbq;

import static handlers.Recorder.bytes;
import static handlers.Recorder.characteristic;
import static handlers.Recorder.summed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bbq.BbqEvent;
import ble.BleConstants;
import commands.CommandCode;
import handlers.Recorder;
import model.BbqResult;
import params.CommandParams;

@RunWith(RobolectricTestRunner.class)
public class KtbbqProtocolTest {
    private final Recorder r = new Recorder();
    private final KtbbqProtocol bbq = new KtbbqProtocol(r);

    private BbqResult reply(BbqEvent event, int... frame) {
        bbq.onCharacteristicChanged(characteristic(BleConstants.RESPONSE_CHARACTERISTIC_UUID, summed(frame)));
        // The key the handler reports is the BbqEvent ordinal of the reply.
        assertEquals(event.ordinal(), (int) r.keys.get(r.keys.size() - 1));
        BbqResult result = (BbqResult) r.results.get(r.results.size() - 1);
        assertEquals(event, result.getEvent());
        return result;
    }

    @Test
    public void eachCommandCodeWritesTheCommandItsReplyAnswers() {
        // Index 1, channel 2 and value 300 are what the parameterised frames below carry back, for
        // example 0x01 1 2 0x01 0x2C.
        CommandParams p = new CommandParams();
        p.setIndex(1);
        p.setChannel(2);
        p.setValue(300);
        // in CommandCode order; 300 is 0x012C
        int[][] frames = {
                {0xA2, 4, 0x80}, {0xA2, 4, 0x81}, {0xA2, 4, 0x01},
                {0x01, 1, 2, 0x01, 0x2C}, {0x03, 1, 0, 0, 0x01, 0x2C}, {0x05, 1, 0x2C}, {0x08, 1, 0x2C},
                {0x0A, 1, 2}, {0x0C, 1, 2}, {0x0E, 0x2C}, {0x10, 2, 0x01, 0x2C}, {0x10, 2, 0x01, 0x2C},
                {0x12, 0x2C}, {0x14, 1, 2}};
        // frames is indexed by ordinal, so its rows must follow CommandCode order. The first three
        // codes take an empty string and every other code takes p.
        for (CommandCode code : CommandCode.values()) {
            bbq.handleCommand(code.ordinal(), code.ordinal() < 3 ? "" : p);
            assertArrayEquals(code.name(), bytes(summed(frames[code.ordinal()])), r.lastWrite());
        }
        // One write per code, so no command writes twice or not at all.
        assertEquals(CommandCode.values().length, r.writes.size());
    }

    @Test
    public void eachReplyGivesItsEvent() {
        // 0x02 carries the channel in its second byte and success in its third: 0 fails, 1
        // succeeds.
        assertFalse(reply(BbqEvent.BBQTemAck, 0x02, 3, 0x00).isSuccess());
        assertEquals(3, reply(BbqEvent.BBQTemAck, 0x02, 3, 0x01).getChannel());
        assertEquals(1, reply(BbqEvent.BBQTimeAck, 0x04, 1).getChannel());
        assertEquals(1, reply(BbqEvent.BBQUnitAck, 0x06, 1).getChannel());
        assertEquals(2, reply(BbqEvent.BBQGetUnit, 0x09, 1, 2).getValue());
        // 0xFF 0x9C is read as a signed big-endian 16-bit value, 0xFF9C = -100.
        assertEquals(-100, reply(BbqEvent.BBQGetTem, 0x0b, 2, 1, 0xff, 0x9c).getValue());
        assertTrue(reply(BbqEvent.BBQDeleteTem, 0x0d, 2, 1).isSuccess());
        // A bare 0x0F reply has no channel and reports -1.
        assertEquals(-1, reply(BbqEvent.BBQReadyAlarm, 0x0F).getChannel());
        // 0x11 with 1 in the second byte is a set-alarm reply and with 0 a delete-alarm reply; the
        // value comes from the third byte either way.
        assertEquals(5, reply(BbqEvent.BBQSetAlarm, 0x11, 1, 5).getValue());
        assertEquals(5, reply(BbqEvent.BBQDeleteAlarm, 0x11, 0, 5).getValue());
        // 0x13 gives the unit from the second byte and the value from 0x012C, that is 300.
        BbqResult alarm = reply(BbqEvent.BBQGetAlarm, 0x13, 2, 0x01, 0x2c);
        assertEquals(2, alarm.getUnit());
        assertEquals(300, alarm.getValue());
        // 0x15 reports channel -2 and takes the value 300 from its last two bytes.
        BbqResult channelTime = reply(BbqEvent.BBQGetChannelTime, 0x15, 2, 0, 0, 0x01, 0x2c);
        assertEquals(-2, channelTime.getChannel());
        assertEquals(300, channelTime.getValue());

        // real data: channel 1, unit 1, output on, state 3, magnitude 20 -> -20; then channel 2 at 150
        int word = (1 << 13) | (1 << 10) | (1 << 9) | (3 << 7) | 20, word2 = (2 << 13) | 150;
        // The word is 0x2794 and word2 is 0x4096. After 0x07 come six 16-bit words (two set, four
        // zero) and a final power byte of 90, hence six values.
        bbq.onCharacteristicChanged(characteristic(BleConstants.RESPONSE_CHARACTERISTIC_UUID,
                summed(0x07, word >> 8, word & 0xff, word2 >> 8, word2 & 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 90)));
        Map<?, ?> real = (Map<?, ?>) r.last(BbqEvent.BBQRealData.ordinal());
        assertEquals("90", real.get("power"));
        List<?> values = (List<?>) real.get("value");
        assertEquals(6, values.size());
        BbqResult first = (BbqResult) values.get(0), second = (BbqResult) values.get(1);
        assertEquals(1, first.getChannel());
        assertEquals(1, first.getUnit());
        assertEquals(-20, first.getValue());
        assertTrue(first.isOutputState());
        assertEquals(2, second.getChannel());
        assertEquals(150, second.getValue());
        assertFalse(second.isOutputState());

        // Info command 0x80 carries six MAC bytes, printed as lower-case hex. The OTA form matches
        // it except for the last byte, which reads 00 here against ff.
        bbq.onCharacteristicChanged(characteristic(BleConstants.INFO_CHARACTERISTIC_UUID,
                0xd2, 0, 0x80, 0, 0xa1, 0xb2, 0xc3, 0xd4, 0xe5, 0xff, 0));
        Map<?, ?> mac = (Map<?, ?>) r.last(BbqEvent.BBQDeviceMac.ordinal());
        assertEquals("a1b2c3d4e5ff", mac.get("macString"));
        assertEquals("a1b2c3d4e500", mac.get("OTAMacString"));
        // Command 0x81 holds three byte triples, each printed as V and dotted numbers for
        // hardware, firmware and software.
        bbq.onCharacteristicChanged(characteristic(BleConstants.INFO_CHARACTERISTIC_UUID,
                0xd2, 0, 0x81, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        Map<?, ?> version = (Map<?, ?>) r.last(BbqEvent.BBQDeviceVersion.ordinal());
        assertEquals("V1.2.3", version.get("hardwareVersion"));
        assertEquals("V4.5.6", version.get("firmwareVersion"));
        assertEquals("V7.8.9", version.get("softwareVersion"));
        // a version frame too short for the third triple gives no versions
        int results = r.results.size();
        // Only seven version bytes, one short of the third triple, so the result count stays
        // unchanged.
        bbq.onCharacteristicChanged(characteristic(BleConstants.INFO_CHARACTERISTIC_UUID,
                0xd2, 0, 0x81, 0, 1, 2, 3, 4, 5, 6, 7));
        assertEquals(results, r.results.size());
    }

    @Test
    public void replyWithBadChecksumIsDropped() {
        int[] frame = summed(0x0b, 2, 1, 0, 100);
        // Flips the low bit of the sum, so the get-temperature reply is rejected and no result is
        // recorded.
        frame[frame.length - 1] ^= 1;
        bbq.onCharacteristicChanged(characteristic(BleConstants.RESPONSE_CHARACTERISTIC_UUID, frame));
        assertEquals(0, r.results.size());
    }
}
