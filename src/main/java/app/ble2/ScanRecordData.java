/*
 * Turns a raw BLE scan record into the list of service UUIDs it advertises. parse walks the record
 * field by field and hands each UUID-list field to addUuids, which appends to this instance's
 * list. getServiceUuids returns that same list, so a caller's changes show here.
 */
package app.ble2;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The service UUIDs that a raw scan record (advertisement and scan response) lists in its
 * 16-, 32- and 128-bit UUID fields.
 */
public class ScanRecordData {

    private static final String BASE_UUID = "-0000-1000-8000-00805f9b34fb";

    private final List<ParcelUuid> serviceUuids = new ArrayList<>();

    /**
     * Walks the length-type-data fields; a null record gives null, a truncated field ends the walk.
     */
    public static ScanRecordData parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        ScanRecordData record = new ScanRecordData();
        int i = 0;
        while (i < scanRecord.length) {
            // The length byte counts the type byte and the data but not itself, so the next field
            // begins at i + length + 1.
            int length = scanRecord[i] & 0xff;
            // A zero length marks padding at the end of the record. A field whose last byte, at i
            // + length, would fall past the array ends the walk with the UUIDs found so far.
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xff;
            // Types 0x02/0x03 hold 16-bit UUIDs, 0x04/0x05 hold 32-bit ones and 0x06/0x07 hold
            // 128-bit ones, for incomplete and complete lists alike. The data starts after the
            // type byte and runs length - 1 bytes. Other types are skipped.
            if (type == 0x02 || type == 0x03) {
                record.addUuids(scanRecord, i + 2, length - 1, 2);
            } else if (type == 0x04 || type == 0x05) {
                record.addUuids(scanRecord, i + 2, length - 1, 4);
            } else if (type == 0x06 || type == 0x07) {
                record.addUuids(scanRecord, i + 2, length - 1, 16);
            }
            i += length + 1;
        }
        return record;
    }

    /**
     * UUIDs are little-endian; short ones are placed on the Bluetooth base UUID.
     */
    private void addUuids(byte[] data, int start, int length, int size) {
        for (int offset = start; offset + size <= start + length; offset += size) {
            StringBuilder hex = new StringBuilder();
            // Bytes are read from last to first to undo the little-endian order. For example, 0x0D
            // 0x18 gives "180d", which becomes 0000180d-0000-1000-8000-00805f9b34fb.
            for (int j = offset + size - 1; j >= offset; j--) {
                hex.append(String.format("%02x", data[j] & 0xff));
            }
            String text = hex.toString();
            if (size == 2) {
                text = "0000" + text + BASE_UUID;
            } else if (size == 4) {
                text = text + BASE_UUID;
            } else {
                text = text.substring(0, 8) + "-" + text.substring(8, 12) + "-" + text.substring(12, 16)
                        + "-" + text.substring(16, 20) + "-" + text.substring(20);
            }
            serviceUuids.add(new ParcelUuid(UUID.fromString(text)));
        }
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }
}
