/*
 * Turns each armband command into one self-contained byte frame, keeping no state between calls.
 * The public methods only choose the head, code and payload, and build lays out the bytes and
 * checksum. Every frame is therefore its payload length plus four bytes, and each int in a payload
 * keeps only its low 8 bits.
 */
package app.pelrilor.ble;

import java.util.List;

/**
 * Builds armband commands in the form of app.ble.device.CommandBuilder: 0xA2, the total length,
 * the command code, the payload, then the low 8 bits of the sum of all earlier bytes. The device
 * answers on the response characteristic with 0xD2 and the same code (see
 * PelriLorProtocol.handleResponse and PelriLorDevice's invalid-command table). The five-zone and
 * show commands, answered with 0xD3, take head 0xB3, as the boxing axis commands do. Entering OTA
 * and the data frequency, which no reply names, take codes of their own: 0x83 and 0x14.
 */
public class PelriLorCommandBuilder {

    public byte[] buildGetAge() { return build(0xA2, 0x07); }

    /**
     * The age goes out as one byte, so 300 becomes 0x2C (300 - 256 = 44).
     */
    public byte[] buildSetAge(int age) { return build(0xA2, 0x08, age); }

    public byte[] buildSetShock(int seconds) { return build(0xA2, 0x09, seconds); }

    public byte[] buildGetShock() { return build(0xA2, 0x0A); }

    public byte[] buildCloseShock() { return build(0xA2, 0x0B); }

    public byte[] buildSetMaxInterval(int value) { return build(0xA2, 0x0C, value); }

    public byte[] buildGetMaxInterval() { return build(0xA2, 0x0D); }

    public byte[] buildColorShock(boolean open) { return build(0xA2, 0x0E, open ? 1 : 0); }

    public byte[] buildColorInterval(int value) { return build(0xA2, 0x0F, value); }

    public byte[] buildClearRecord() { return build(0xA2, 0x10); }

    public byte[] buildSetLightSwitch(boolean open) { return build(0xA2, 0x11, open ? 1 : 0); }

    public byte[] buildGetLightSwitch() { return build(0xA2, 0x12); }

    public byte[] buildGetSetting() { return build(0xA2, 0x13); }

    public byte[] buildDataFrequency(int frequency) { return build(0xA2, 0x14, frequency); }

    public byte[] buildGetMacAddress() { return build(0xA2, 0x80); }

    public byte[] buildGetVersion() { return build(0xA2, 0x81); }

    public byte[] buildEnterOta() { return build(0xA2, 0x83); }

    /**
     * One byte per zone value, in list order.
     */
    public byte[] buildFiveZone(List<Integer> zones) {
        // Each Integer is unboxed, so a null element throws; an empty list gives a four-byte frame
        // with no payload.
        int[] payload = new int[zones.size()];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = zones.get(i);
        }
        return build(0xB3, 0x01, payload);
    }

    public byte[] buildOpenShow() { return build(0xB3, 0x02); }

    public byte[] buildCloseShow() { return build(0xB3, 0x03); }

    private static byte[] build(int head, int code, int... payload) {
        // The length byte counts the head, the length byte itself, the code and the checksum, so a
        // command with no payload carries 4; only the low 8 bits of the total are kept.
        byte[] data = new byte[payload.length + 4];
        data[0] = (byte) head;
        data[1] = (byte) data.length;
        data[2] = (byte) code;
        for (int i = 0; i < payload.length; i++) {
            data[3 + i] = (byte) payload[i];
        }
        // Signed byte values do not change the low 8 bits of the sum. For A2 04 07 the signed sum
        // is -83, which is kept as 0xAD, the same as 162 + 4 + 7 = 173.
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i];
        }
        data[data.length - 1] = (byte) (sum % 0x100);
        return data;
    }
}
