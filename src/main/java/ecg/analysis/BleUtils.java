/*
 * Stateless static helpers for raw BLE bytes. extractManufacturerData walks a scan record and
 * feeds parseAdvertisement, which reuses toHexString for the payload.
 */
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
        // Example: value 0xD6 (214), start 2, end 4 gives a width of 3 and a mask of 7; 214 >> 2
        // is 53, and 53 & 7 is 5.
        return (value >> start) & ((1 << width) - 1);
    }

    public static boolean isSameUuid(UUID uuid, String text) {
        // Compares against UUID's full 36-character form, ignoring case, so a short 16-bit text
        // never matches. Either argument being null gives false.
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
            // Each byte becomes two uppercase hex digits; for example, {0x0A, -1} becomes "0AFF".
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * The manufacturer-specific field (type 0xFF) of a raw scan record, or null when the record is
     * null or has none.
     */
    public static byte[] extractManufacturerData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        while (i < scanRecord.length) {
            // Each AD structure is a length byte followed by a type byte and length-1 data bytes;
            // the length counts the type and the data.
            int length = scanRecord[i] & 0xff;
            // A zero length marks the trailing padding. A structure whose last byte, at index i +
            // length, would fall outside the array ends the walk instead of reading past the end.
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            if ((scanRecord[i + 1] & 0xff) == 0xFF) {
                // Example: a record 05 FF 4C 00 01 02 has length 5 at i = 0, so bytes 2 to 5 come
                // back as 4C 00 01 02.
                return Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
            }
            // Skips the length byte and the length bytes it covers.
            i += length + 1;
        }
        return null;
    }

    /**
     * Manufacturer data as "companyId" (the little-endian first two bytes) and "data" (the rest as
     * hex); null when there is no company id.
     */
    public static java.util.Map<String, Object> parseAdvertisement(byte[] manufacturerData) {
        if (manufacturerData == null || manufacturerData.length < 2) {
            return null;
        }
        java.util.Map<String, Object> result = new java.util.HashMap<>();
        // Example: leading bytes 4C 00 give 0x004C, which is 76.
        result.put("companyId", (manufacturerData[0] & 0xff) | ((manufacturerData[1] & 0xff) << 8));
        result.put("data", toHexString(Arrays.copyOfRange(manufacturerData, 2, manufacturerData.length)));
        return result;
    }

    /**
     * Each byte XOR-ed with the low 8 bits of key (the same call encrypts); a copy, data is kept.
     */
    public static byte[] decrypt(byte[] data, int key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Only the low 8 bits of key matter after the byte cast, so a key of 0x1FF acts like
            // 0xFF.
            out[i] = (byte) (data[i] ^ key);
        }
        return out;
    }
}
