/*
 * Builds outgoing bytes for the old tracker. Every method except encodeName goes through reply,
 * which writes the head, type and payload and then appends the checksum, so each frame is the
 * payload length plus three bytes.
 */
package app.minelix.codec;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import app.model.SleepInfo;
import app.model.UserInfo;

/**
 * The phone's replies to the old tracker: 0x55, the sequence number of the device frame being
 * answered, the payload, then the sum of all earlier bytes modulo 256. The name is the exception:
 * plain UTF-8 for the device-name characteristic.
 */
public class OldCommandEncoder {

    public byte[] encodeName(String name) {
        return name.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A reply with no payload: only confirms the frame.
     */
    public byte[] encodeDefault(int type) {
        return reply(type);
    }

    public byte[] encodeUserInfo(UserInfo info, int type) {
        return reply(type, info.isMale() ? 1 : 0, info.getAge(), info.getHeight(), info.getWeight());
    }

    /**
     * Local time: year from 2000, month from 1, day, hour, minute, second.
     */
    public byte[] encodeTime(Date date, int type) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return reply(type, c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /**
     * The sleep window, then the wheel circumference (metres) in big-endian millimetres.
     */
    public byte[] encodeSleepInfo(SleepInfo info, double strideLength, int type) {
        // The value is rounded to whole thousandths, then split high byte first: 0.75 gives 750,
        // sent as 0x02 0xEE.
        int millimetres = (int) Math.round(strideLength * 1000);
        return reply(type, info.getStartHour(), info.getStartMinute(), info.getEndHour(), info.getEndMinute(),
                millimetres >> 8, millimetres & 0xff);
    }

    private static byte[] reply(int type, int... payload) {
        byte[] data = new byte[payload.length + 3];
        data[0] = 0x55;
        data[1] = (byte) type;
        for (int i = 0; i < payload.length; i++) {
            // Each payload value keeps only its low eight bits, so a height of 300 would be sent
            // as 44.
            data[2 + i] = (byte) payload[i];
        }
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i] & 0xff;
        }
        // The checksum is the sum of every byte before the last, truncated to one byte: reply(5)
        // with no payload gives 55 05 5A.
        data[data.length - 1] = (byte) sum;
        return data;
    }
}
