/*
 * Gathers multi-part device data across calls. Records, the FIT file list and a FIT file's bytes
 * each build up in a field until a sub-packet holding only its key arrives; that hands the
 * gathered object to Callbacks and starts a fresh one. Sub-packets must arrive in device order,
 * since nothing here reorders them. Step, heart-rate and weight records share the one records map,
 * so an end from either decodeFitSync or decodeWeightFrame reports every kind gathered so far.
 */
package app.wearable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ecg.analysis.TimeUtil;

/**
 * Decodes the sub-packets that FrameReceiver hands on as [key] + body and that span several
 * sub-packets: each one adds to what its key gathers, and one with an empty body ends it and
 * reports it. Numbers are big-endian; device times are 32-bit seconds shifted by
 * TimeUtil.getUtcOffsetSeconds(), as FrameReceiver reads them.
 * - Records, command 4, key = the record kind that BikeComputerEncoder asks for: key 2 step
 *   records (time, then 24-bit steps, distance and calories), key 4 heart-rate records (time, then
 *   one heart-rate byte); other kinds are skipped. Stored weights, command 6 key 2: time, then the
 *   9 bytes of a live weight record. The end reports one map of "stepRecord", "hr2SRecord" and
 *   "weightRecord" lists of string maps through onRecordData.
 * - Fit files, command 7: key 1 lists files, each a name-length byte, the UTF-8 name and a 32-bit
 *   size (onFitList: "fileName", "fileSize"); key 2 carries a file's bytes (onFitData).
 */
public class FrameCodec {

    public interface Callbacks {
        void onFitList(List<Map<String, Object>> list, FrameCodec codec);

        void onRecordData(Object data, FrameCodec codec);

        void onFitData(byte[] data, FrameCodec codec);
    }

    /**
     * Widths are in bytes. With the 4-byte time, an entry is 13 bytes for steps, 5 for heart rate
     * and 13 for weight.
     */
    private static final String[] STEP_FIELDS = {"steps", "distance", "calories"};
    private static final int[] STEP_WIDTHS = {3, 3, 3};
    private static final String[] HR_FIELDS = {"heartRateNum"};
    private static final int[] HR_WIDTHS = {1};
    private static final String[] WEIGHT_FIELDS = {"weight", "units", "ohm", "encryptOhm", "deviceType"};
    private static final int[] WEIGHT_WIDTHS = {2, 1, 2, 3, 1};

    private Callbacks callbacks;
    private Map<String, Object> records = new HashMap<>();
    private List<Map<String, Object>> fitList = new ArrayList<>();
    private ByteArrayOutputStream fitData = new ByteArrayOutputStream();

    public FrameCodec(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void decodeFitSync(byte[] subData) {
        // subData[0] is read first, so an empty array throws here and in decodeFitRecord.
        int key = subData[0] & 0xff;
        // The end test comes before the key test, so an empty body of any key, even one that is
        // not decoded, reports the records.
        if (subData.length == 1) {
            endRecords();
        } else if (key == 2) {
            addRecords("stepRecord", subData, STEP_FIELDS, STEP_WIDTHS);
        } else if (key == 4) {
            addRecords("hr2SRecord", subData, HR_FIELDS, HR_WIDTHS);
        }
    }

    public void decodeWeightFrame(byte[] subData) {
        if (subData.length == 1) {
            endRecords();
        } else {
            addRecords("weightRecord", subData, WEIGHT_FIELDS, WEIGHT_WIDTHS);
        }
    }

    /**
     * The two keys gather separately, so a file list and a file's bytes can be in progress at the
     * same time.
     */
    public void decodeFitRecord(byte[] subData) {
        int key = subData[0] & 0xff;
        if (key == 1) {
            if (subData.length == 1) {
                callbacks.onFitList(fitList, this);
                // The reported list goes to the callback and a new one takes its place, so the
                // receiver keeps what it got.
                fitList = new ArrayList<>();
                return;
            }
            int i = 1;
            // An entry needs 5 + name length bytes: the length byte, the name and the 4 size
            // bytes. Body 03 'a' 'b' 'c' 00 00 10 00 gives "abc" with size 4096. A truncated tail
            // ends the loop and is dropped.
            while (i < subData.length && i + 5 + (subData[i] & 0xff) <= subData.length) {
                int nameLength = subData[i] & 0xff;
                Map<String, Object> file = new HashMap<>();
                file.put("fileName", new String(subData, i + 1, nameLength, StandardCharsets.UTF_8));
                // The size is stored as a Long.
                file.put("fileSize", value(subData, i + 1 + nameLength, 4));
                fitList.add(file);
                i += 5 + nameLength;
            }
        } else if (key == 2) {
            if (subData.length == 1) {
                // toByteArray returns a copy, so the reset that follows does not touch the
                // delivered bytes and the next file starts empty.
                callbacks.onFitData(fitData.toByteArray(), this);
                fitData.reset();
            } else {
                fitData.write(subData, 1, subData.length - 1);
            }
        }
    }

    /**
     * Reports even when nothing was gathered, which gives an empty map.
     */
    private void endRecords() {
        callbacks.onRecordData(records, this);
        records = new HashMap<>();
    }

    /**
     * Reads whole entries of a 4-byte time and the given fields; a partial entry at the end is
     * dropped.
     */
    private void addRecords(String name, byte[] subData, String[] fields, int[] widths) {
        // The list for this kind is created on first use and then extended by each later
        // sub-packet until the end.
        List<Map<String, String>> list = (List<Map<String, String>>) records.get(name);
        if (list == null) {
            list = new ArrayList<>();
            records.put(name, list);
        }
        int size = 4;
        for (int width : widths) {
            size += width;
        }
        // SimpleDateFormat uses the JVM's default time zone, so createTime is the UTC instant
        // written in that zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A heart-rate body of 10 bytes after the key gives two entries; with 11, the last byte is
        // dropped.
        for (int i = 1; i + size <= subData.length; i += size) {
            // Subtracting the offset turns the device's local seconds back into UTC seconds.
            long seconds = value(subData, i, 4) - TimeUtil.getUtcOffsetSeconds();
            Map<String, String> item = new HashMap<>();
            item.put("timeStamps", String.valueOf(seconds));
            item.put("createTime", sdf.format(new Date(seconds * 1000L)));
            int index = i + 4;
            for (int f = 0; f < fields.length; f++) {
                item.put(fields[f], String.valueOf(value(subData, index, widths[f])));
                index += widths[f];
            }
            list.add(item);
        }
    }

    private static long value(byte[] data, int from, int width) {
        long result = 0;
        for (int i = from; i < from + width; i++) {
            // Unsigned big-endian: width 3 over 01 02 03 gives 66051.
            result = (result << 8) + (data[i] & 0xff);
        }
        return result;
    }
}
