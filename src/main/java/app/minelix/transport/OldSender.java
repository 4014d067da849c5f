/*
 * Checks each frame, then either asks the listener for a reply or collects record bytes in
 * recordBytes until a batch's last frame. At that point it decodes all the collected records at
 * once and clears the buffer. The buffer is the only state and is kept between calls, so the
 * frames of one batch must arrive in order and through the same instance.
 */
package app.minelix.transport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.wearable.ResultType;

/**
 * Reads the old tracker's frames from the record characteristic: 0xAA, command id, sequence
 * number, payload, then the sum of all earlier bytes modulo 256. Short frames or a wrong head or
 * sum are dropped.
 * <p>Command id 3 carries records, 7 bytes each (big-endian UTC seconds, big-endian steps, heart
 * rate), possibly over several frames: sequence 0 means more follow (ResultSyncing), 1 is the
 * last (ResultRecordData: every record, as SportRecordBuilder reads them, in the list under
 * "heartRateRecord"). Any other command id is the device asking for the
 * reply to that command (ResultAck with the sequence number).
 */
public class OldSender {
    private static final int RECORD_COMMAND = 3;
    private static final int RECORD_SIZE = 7;

    private OldDataListener listener;
    private List<Byte> recordBytes = new ArrayList<>();

    public OldSender(OldDataListener listener) {
        this.listener = listener;
    }

    public void receive(byte[] data) {
        // Four bytes is the smallest frame: head, command, sequence and checksum with an empty
        // payload.
        if (data == null || data.length < 4 || (data[0] & 0xff) != 0xAA) {
            return;
        }
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i] & 0xff;
        }
        if ((data[data.length - 1] & 0xff) != sum % 256) {
            return;
        }
        int commandId = data[1] & 0xff;
        int sequence = data[2] & 0xff;
        if (commandId != RECORD_COMMAND) {
            listener.onResult(sequence, commandId, ResultType.ResultAck, this);
            return;
        }
        // Payload bytes go into the buffer before the sequence is checked, so the last frame's own
        // records are included in the decode.
        for (int i = 3; i < data.length - 1; i++) {
            recordBytes.add(data[i]);
        }
        // Any non-zero sequence ends the batch, not only 1.
        if (sequence == 0) {
            listener.onResult("", commandId, ResultType.ResultSyncing, this);
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Map<String, String>> records = new ArrayList<>();
        // Bytes after the last whole record are dropped when the buffer is cleared. For example,
        // 00 00 00 3C 01 F4 48 gives timeStamps 60, steps 500 and heartRateNum 72.
        for (int i = 0; i + RECORD_SIZE <= recordBytes.size(); i += RECORD_SIZE) {
            long seconds = 0;
            for (int k = 0; k < 4; k++) {
                seconds = (seconds << 8) + (recordBytes.get(i + k) & 0xff);
            }
            int steps = ((recordBytes.get(i + 4) & 0xff) << 8) + (recordBytes.get(i + 5) & 0xff);
            Map<String, String> record = new HashMap<>();
            record.put("timeStamps", String.valueOf(seconds));
            // createTime is the same instant formatted in the default time zone.
            record.put("createTime", sdf.format(new Date(seconds * 1000)));
            record.put("steps", String.valueOf(steps));
            record.put("heartRateNum", String.valueOf(recordBytes.get(i + 6) & 0xff));
            records.add(record);
        }
        recordBytes.clear();
        Map<String, Object> result = new HashMap<>();
        result.put("heartRateRecord", records);
        listener.onResult(result, commandId, ResultType.ResultRecordData, this);
    }
}
