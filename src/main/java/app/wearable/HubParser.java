/*
 * Turns each hub reply into a map of strings, choosing one layout helper per key and keeping no
 * state between calls. Byte 0 is the key; no method reads it, so the caller picks the method for
 * each key. Bytes are read unsigned, so 0xFF gives "255".
 */
package app.wearable;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes the hub replies (command 8) that FrameReceiver hands on as [key] + body, each into a map
 * of strings. Layouts: a status or mode is the first body byte; a text is the whole body in UTF-8;
 * several texts are each a length byte then the bytes; an IPv4 address is 4 bytes, written dotted.
 * Fields that a short body lacks are left out.
 * 1 "status", 2 "password", 3 "mode", 4 texts "ssid" and "password", 5 a "protocol" byte, a
 * 16-bit "port" and the "host" text, 6 "mode", 7 "remark", 8 "ipKey", 9 texts "ssid0", "ssid1",
 * ... and their "count", 10 "status", 11 "apn", 12 "status", 13 "ip", "mask" and "gateway",
 * 14 "status", 15 "status".
 */
public class HubParser {

    public Map<String, String> parseLoginStatus(byte[] data) {
        return number(data, "status");
    }

    public Map<String, String> parseLoginPw(byte[] data) {
        return text(data, "password");
    }

    public Map<String, String> parseWifiWorkMode(byte[] data) {
        return number(data, "mode");
    }

    public Map<String, String> parseWifiSta(byte[] data) {
        // The texts start after the key, ssid first; a missing or truncated password is simply
        // left out.
        return texts(data, 1, new HashMap<String, String>(), "ssid", "password");
    }

    public Map<String, String> parseWifiSocket(byte[] data) {
        Map<String, String> map = new HashMap<>();
        // Needs the key, the protocol byte and both port bytes; with exactly four bytes, host is
        // an empty string. Port bytes 1F 90 give 8080.
        if (data.length >= 4) {
            map.put("protocol", String.valueOf(data[1] & 0xff));
            map.put("port", String.valueOf(((data[2] & 0xff) << 8) + (data[3] & 0xff)));
            map.put("host", new String(data, 4, data.length - 4, StandardCharsets.UTF_8));
        }
        return map;
    }

    public Map<String, String> parseNetWorkMode(byte[] data) {
        return number(data, "mode");
    }

    public Map<String, String> parseRemark(byte[] data) {
        return text(data, "remark");
    }

    public Map<String, String> parseIpKey(byte[] data) {
        return text(data, "ipKey");
    }

    public Map<String, String> parseWifiList(byte[] data) {
        // With no names the reading is unbounded, and count is taken before it is added. Body 02
        // 'a' 'b' 01 'c' gives ssid0 "ab", ssid1 "c" and count 2.
        Map<String, String> map = texts(data, 1, new HashMap<String, String>());
        map.put("count", String.valueOf(map.size()));
        return map;
    }

    public Map<String, String> parseWifiStatus(byte[] data) {
        return number(data, "status");
    }

    public Map<String, String> parse4GApn(byte[] data) {
        return text(data, "apn");
    }

    public Map<String, String> parseSystemStatus(byte[] data) {
        return number(data, "status");
    }

    public Map<String, String> parseIpv4(byte[] data) {
        Map<String, String> map = new HashMap<>();
        String[] names = {"ip", "mask", "gateway"};
        // Each address needs four whole bytes after the key: ip at 1-4, mask at 5-8 and gateway at
        // 9-12. A 9-byte array gives ip and mask only.
        for (int n = 0; n < names.length && 1 + n * 4 + 4 <= data.length; n++) {
            int i = 1 + n * 4;
            map.put(names[n], (data[i] & 0xff) + "." + (data[i + 1] & 0xff) + "." + (data[i + 2] & 0xff) + "." + (data[i + 3] & 0xff));
        }
        return map;
    }

    public Map<String, String> parseSetLora(byte[] data) {
        return number(data, "status");
    }

    public Map<String, String> parseDiagnosisLora(byte[] data) {
        return number(data, "status");
    }

    private static Map<String, String> number(byte[] data, String name) {
        Map<String, String> map = new HashMap<>();
        // A key with no body gives an empty map.
        if (data.length > 1) {
            map.put(name, String.valueOf(data[1] & 0xff));
        }
        return map;
    }

    private static Map<String, String> text(byte[] data, String name) {
        Map<String, String> map = new HashMap<>();
        // Everything after the key is one text, so a key-only array gives an empty string; an
        // empty array throws.
        map.put(name, new String(data, 1, data.length - 1, StandardCharsets.UTF_8));
        return map;
    }

    /**
     * Length-prefixed texts from index i under names, or with no names under "ssid0", "ssid1", ...
     */
    private static Map<String, String> texts(byte[] data, int i, Map<String, String> map, String... names) {
        // With names, the loop stops after the last name; without them, it runs until a text does
        // not fit.
        for (int n = 0; names.length == 0 || n < names.length; n++) {
            // A length byte that points past the end stops the reading, and texts already read are
            // kept.
            if (i >= data.length || i + 1 + (data[i] & 0xff) > data.length) {
                break;
            }
            int length = data[i] & 0xff;
            map.put(names.length == 0 ? "ssid" + n : names[n], new String(data, i + 1, length, StandardCharsets.UTF_8));
            i += 1 + length;
        }
        return map;
    }
}
