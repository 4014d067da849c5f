/*
 * Feeds HubConfigProtocol hub messages through app.device.Recorder's framing and checks the
 * decoded hub results and the confirmations written back. hubMessage builds a command-8 payload
 * with a big-endian packet number and an ack flag, wraps it as an unfragmented frame and pushes it
 * on DATA_NOTIFY. A message that asks for an ack gets one write echoing its packet number, and one
 * that doesn't gets none.
 */
package app.hubconfig;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.Recorder;
import app.wearable.ResultType;
import ble.BleConstants;

@RunWith(RobolectricTestRunner.class)
public class HubConfigProtocolTest {
    private final Recorder rec = new Recorder();
    private final HubConfigProtocol hub = new HubConfigProtocol(rec);

    /** a hub message (command 8): packet number, key, whether an ack is asked, body */
    private void hubMessage(int packetNo, int key, int ack, int... body) {
        // Layout: packet number high and low at 0 and 1, command 8 at 2, key at 4, ack flag at 5,
        // body length at 6, then the body.
        int[] payload = new int[7 + body.length];
        payload[0] = packetNo >> 8;
        payload[1] = packetNo & 0xff;
        payload[2] = 8;
        payload[4] = key;
        payload[5] = ack;
        payload[6] = body.length;
        System.arraycopy(body, 0, payload, 7, body.length);
        Recorder.push(hub, BleConstants.DATA_NOTIFY, Recorder.frame(0, payload));
    }

    @Test
    public void hubMessagesGiveHubResultsAndAreAcked() {
        // Packet 0x1234, key 1, ack asked, body 1: gives login status 1 and a confirmation read
        // back as ACK1234.
        hubMessage(0x1234, 1, 1, 1);
        assertEquals(Collections.singletonMap("status", "1"), rec.last(ResultType.ResultHubLoginStatus));
        assertEquals(Arrays.asList("ACK1234"), rec.sent());

        // Key 4's body is two length-prefixed strings: 2 'h' 'i' is the SSID and 3 'p' 'w' 'd' is
        // the password.
        hubMessage(2, 4, 0, 2, 'h', 'i', 3, 'p', 'w', 'd');
        Map<?, ?> sta = (Map<?, ?>) rec.last(ResultType.ResultHubWifiSTA);
        assertEquals("hi", sta.get("ssid"));
        assertEquals("pwd", sta.get("password"));
        // Key 13's twelve bytes read as three dotted quads: address, mask and gateway.
        hubMessage(3, 13, 0, 192, 168, 1, 20, 255, 255, 255, 0, 192, 168, 1, 1);
        Map<?, ?> ip = (Map<?, ?>) rec.last(ResultType.FBKAnalyticalHubIPV4);
        assertEquals("192.168.1.20", ip.get("ip"));
        assertEquals("255.255.255.0", ip.get("mask"));
        assertEquals("192.168.1.1", ip.get("gateway"));
        // Only the first message asked for an ack, so there is still one write.
        assertEquals(1, rec.writes.size());

        // a confirmation of a packet is taken by the transport and reaches no result
        Recorder.push(hub, BleConstants.DATA_NOTIFY, Recorder.frame(0x20, 0, 5));
        // The confirmation frame added no type, so the list holds just the three hub results.
        assertEquals(Arrays.asList(ResultType.ResultHubLoginStatus, ResultType.ResultHubWifiSTA,
                ResultType.FBKAnalyticalHubIPV4), rec.types);
    }
}
