package ecg.analysis;

import java.util.Arrays;
import java.util.UUID;

/**
 * Byte, bit and UUID helpers shared by the handlers and the BLE client.
 */
public class BleUtils {

    /**
     * The bits start to end (inclusive, bit 0 lowest) of value, shifted down.
     */
    public static int getBits(int value, int start, int end) {
        int width = end - start + 1;
        return (value >> start) & ((1 << width) - 1);
    }

    public static boolean isSameUuid(UUID uuid, String text) {
        return uuid != null && text != null && uuid.toString().equalsIgnoreCase(text);
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Each byte XOR-ed with the low 8 bits of key (the same call encrypts); a copy, data is kept.
     */
    public static byte[] decrypt(byte[] data, int key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key);
        }
        return out;
    }
}
