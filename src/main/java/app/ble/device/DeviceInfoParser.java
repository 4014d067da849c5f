/*
 * Decodes the device-info replies that arrive on the NOTIFY characteristic into string maps for
 * the page. A frame is recognised when its first byte is 0xD2, and its third byte selects the MAC
 * address, version or customer-name layout. Each result map carries a "key" naming the layout it
 * came from. Frames that fail the type or length checks give null, which the caller drops.
 */
package app.ble.device;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoParser {
    /**
     * origins of BytesInfo_t struct field
     */
    private static final int BytesInfo_BLEDeviceMAC_OIRIGINS = 4;
    /**
     * Byte offsets inside a reply: the MAC runs from index 4 up to but not including index 10, the
     * three versions start at 4, and the name starts at 3.
     */
    private static final int BytesInfo_CRC_OIRIGINS = 10;
    private static final int BytesVersion_1_OIRIGINS = 4;
    private static final int BytesInfo_CustomerName_OIRIGINS = 3;

    /**
     * parse DeviceInfo
     *
     * @param bytes bytes
     * @return result, or null if the frame is not recognised
     */
    public Map<String, String> parseDeviceInfo(byte[] bytes) {

        // Needs a non-empty frame, and at least three bytes once the first byte is 0xD2, since
        // index 2 is read before any length check.
        int protocolVersion = bytes[0] & 0XFF;
        if (protocolVersion == 0xD2) {
            // 0x80: MAC address, 0x81: versions, 0x82: customer name
            int type = bytes[2] & 0XFF;
            if (type == 0x80) {
                // At least 11 bytes, so indices 4 through 9 hold the six MAC bytes.
                if (bytes.length > BytesInfo_CRC_OIRIGINS) {
                    String macString = "";
                    String OTAmacString = "";
                    // Each byte becomes two lowercase hex digits with no separators, so bytes 0A
                    // 1B give "0a1b".
                    for (int i = BytesInfo_BLEDeviceMAC_OIRIGINS; i < BytesInfo_CRC_OIRIGINS; i++) {
                        int mac1 = bytes[i] & 0XFF;

                        String macHex = Integer.toHexString(mac1 & 0xFF);
                        if (macHex.length() == 1) {
                            macHex = "0" + macHex;
                        }
                        macString += macHex;

                        // the OTA address is the MAC with its last byte incremented
                        if (i == 9) {

                            // Only the last MAC byte changes, and 0xFF wraps to 0x00 without
                            // carrying into the byte before it, so a MAC ending 12 FF gives an OTA
                            // string ending "1200".
                            mac1 = (mac1 == 0xFF) ? 0x00 : mac1 + 1;

                            String mac1Hex = Integer.toHexString(mac1 & 0xFF);
                            if (mac1Hex.length() == 1) {
                                mac1Hex = "0" + mac1Hex;
                            }
                            OTAmacString += mac1Hex;
                        } else {
                            OTAmacString += macHex;
                        }

                    }
                    Map<String, String> results = new HashMap<>();
                    results.put("key", "1");
                    results.put("macString", macString);
                    results.put("OTAMacString", OTAmacString);
                    return results;
                }

            } else if (type == 0x81) {

                //Version Information
                if (bytes.length > BytesVersion_1_OIRIGINS + 8) {
                    // At least 13 bytes, covering indices 4 to 12: three groups of three bytes,
                    // for hardware, firmware and software versions in that order.
                    Map<String, String> results = new HashMap<>();
                    for (int verPart = 0; verPart < 3; verPart++) {
                        int originVersion = verPart * 3;

                        int major = bytes[BytesVersion_1_OIRIGINS + originVersion + 0] & 0XFF;
                        int minor = bytes[BytesVersion_1_OIRIGINS + originVersion + 1] & 0XFF;
                        int revision = bytes[BytesVersion_1_OIRIGINS + originVersion + 2] & 0XFF;

                        // Each group becomes "V" plus its parts in decimal, so bytes 01 02 0A give
                        // "V1.2.10".
                        String name = "V" + String.valueOf(major) + "." + String.valueOf(minor) + "." + String.valueOf(revision);
                        switch (verPart) {
                            case 0:
                                results.put("hardwareVersion", name);
                                break;

                            case 1:
                                results.put("firmwareVersion", name);
                                break;

                            case 2:
                                results.put("softwareVersion", name);
                                break;
                            default:

                                break;
                        }
                    }
                    results.put("key", "0");
                    return results;

                }
            } else if (type == 0x82) {
                // Five bytes or more leave at least one name byte between the header at indices 0
                // to 2 and the final byte.
                if(bytes.length >= 5) {
                    Map<String, String> results = new HashMap<>();
                    results.put("key", "2");
                    byte[] bytes1 = new byte[bytes.length - 4];
                    // Copies indices 3 through length minus 2, exactly length minus 4 bytes, so
                    // the last byte of the frame is left out of the name.
                    for(int i = BytesInfo_CustomerName_OIRIGINS, j = 0; i < bytes.length - 1; i++) {
                        bytes1[j] = bytes[i];
                        j++;
                    }
                    // Decoded with the platform default charset.
                    String customerName = new String(bytes1);
                    results.put("customerName", customerName);

                    return results;

                }
            }
        }

        return null;
    }
}
