/*
 * Turns encoder payloads into frames and passes each one synchronously to the listener, in order.
 * send records the payload under the packet number in its first two bytes and then writes one
 * frame or a run of fragments. markSent drops that record once the device confirms the packet.
 * sendAck writes a confirmation frame without recording anything.
 */
package app.transport;

import java.util.HashMap;
import java.util.Map;

/**
 * Frames encoder payloads the way FrameReceiver.receive reads them and hands each frame to the
 * listener: [0] 0xAB, [1] flag, [2] frame length, [3..] payload, and a last byte that is the sum
 * of all the others modulo 256. A payload over 16 bytes (so a frame over 20) goes out in
 * fragments: flag bit 7 marks a fragment, bit 6 the last one, bits 0-3 its order. Flag 0x20
 * marks a confirmation, whose payload is the packet number it confirms.
 */
public class BleTransport {
    private static final int FRAGMENT = 16;

    private BleDataListener listener;
    /**
     * Payloads sent and not yet confirmed by the device, by packet number.
     */
    private Map<Integer, byte[]> unconfirmed = new HashMap<>();

    public BleTransport(BleDataListener listener) {
        this.listener = listener;
    }

    public void send(byte[] payload) {
        // The key is the big-endian number from BikeComputerEncoder, so a payload shorter than two
        // bytes throws. A repeated number replaces the earlier entry.
        unconfirmed.put(((payload[0] & 0xff) << 8) + (payload[1] & 0xff), payload);
        // A payload of exactly 16 bytes still goes out whole, as a 20-byte frame.
        if (payload.length <= FRAGMENT) {
            write(0, payload, 0, payload.length);
            return;
        }
        // Ceiling division: a 40-byte payload gives 3 fragments of 16, 16 and 8 bytes, with flags
        // 0x80, 0x81 and 0xC2.
        int count = (payload.length + FRAGMENT - 1) / FRAGMENT;
        for (int i = 0; i < count; i++) {
            int from = i * FRAGMENT;
            int flag = 0x80 | (i == count - 1 ? 0x40 : 0) | i;
            write(flag, payload, from, Math.min(FRAGMENT, payload.length - from));
        }
    }

    /**
     * The device confirmed this packet number.
     */
    public void markSent(int packetNo) {
        unconfirmed.remove(packetNo);
    }

    /**
     * Confirms a device packet; ack is the packet number that BikeComputerEncoder.encodeAck gives.
     */
    public void sendAck(byte[] ack) {
        write(0x20, ack, 0, ack.length);
    }

    private void write(int flag, byte[] payload, int from, int length) {
        byte[] frame = new byte[length + 4];
        frame[0] = (byte) 0xAB;
        frame[1] = (byte) flag;
        frame[2] = (byte) frame.length;
        System.arraycopy(payload, from, frame, 3, length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        // The cast keeps the low 8 bits of the signed sum, which equal those of the unsigned sum.
        frame[frame.length - 1] = (byte) sum;
        listener.onData(frame, this);
    }
}
