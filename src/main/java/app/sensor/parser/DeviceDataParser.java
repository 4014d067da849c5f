/*
 * Decodes power-meter notification frames into string maps for a listener: calibration responses,
 * real-time power and cadence, and calibration status. parseCalibrationStatus only updates the
 * powerCalibrated flag, which later real-time frames use to scale power, so a status frame must be
 * parsed before the real-time frames it should affect. Frames that are too short or carry another
 * header are ignored without a callback.
 */
package app.sensor.parser;

import app.wearable.ResultType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DeviceDataParser {
    private DeviceDataListener listener;
    /**
     * Set once both calibration status values read zero; nothing in this class resets it.
     */
    private boolean powerCalibrated = false;

    public DeviceDataParser(DeviceDataListener listener) {
        this.listener = listener;
    }

    public void parseCalibrationResponse(byte[] data) {

        if(data.length >= 3) {
            int frameType = data[0] & 0XFF;
            int command = data[1] & 0XFF;
            int status = data[2] & 0XFF;
            if(frameType == 0x20 && command == 0x0C) {
                Map<String, String> results = new HashMap<>();
                results.put("status", "0");
                results.put("value", "0");

                // Status 0x04, and any status other than 0x01, report status "0" and value "0"; so
                // does 0x01 when the frame has fewer than five bytes.
                if(status == 0x04) {
                    results.put("status", "0");
                    results.put("value", "0");
                } else if(status == 0x01) {
                    if(data.length >= 5) {

                        // Little-endian: bytes 34 12 give 0x1234, or 4660.
                        int value = (data[3] & 0XFF) + ((data[4] & 0XFF) << 8);
                        results.put("status", "1");
                        results.put("value", String.valueOf(value));
                    }


                }
                this.listener.onDataParsed(results, ResultType.PowerResultCalibration, this);
            }
        }

    }

    public void parseRealTimeData(byte[] data) {
        if(data.length >= 8) {
            int frameType = data[0] & 0XFF;
            int intCommand = data[1] & 0XFF;
            if(frameType == 0x20 && intCommand == 0x08) {
                Map<String, String> results = new HashMap<>();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Seconds since the epoch; createTime is built from these truncated seconds in the
                // default time zone.
                long timestamps = System.currentTimeMillis() / 1000L;
                String createTime = dateFormat.format(new Date(timestamps * 1000L));
                // Raw power is little-endian: bytes 10 01 give 272.
                int power1 = (data[2] & 0XFF) + ((data[3] & 0XFF) << 8);
                double power = power1;
                if(this.powerCalibrated) {
                    // When calibrated, power is scaled by 1025/1471 and rounded, so 272 becomes
                    // 190. power1 always keeps the raw value.
                    power = Math.round(power * 1025.0 / 1471.0);
                }

                int cadencePart1 = data[4] & 0XFF;
                int cadencePart2 = ((data[5] & 0XFF) << 8);
                long cadenceCount = cadencePart1 + cadencePart2;
                // Cadence count and cadence time are also two-byte little-endian values.
                long cadenceTime = (data[6] & 0XFF) + ((data[7] & 0XFF) << 8);
                results.put("timestamps", String.valueOf(timestamps));
                results.put("createTime", createTime);
                results.put("power", String.format("%.0f", power));
                results.put("power1", String.valueOf(power1));
                results.put("cadenceCount", String.valueOf(cadenceCount));
                results.put("cadenceTime", String.valueOf(cadenceTime));
                this.listener.onDataParsed(results, ResultType.PowerResultRealTime, this);
            }
        }

    }

    public void parseCalibrationStatus(byte[] data) {
        if(data.length >= 7) {
            int id = data[0] & 0XFF;
            int packetSize = data[2] & 0XFF;
            // A status frame has header 0xDB at index 0 and length byte 3 at index 2.
            if(id == 0xDB && packetSize == 3) {
                int part1 = data[3] & 0XFF;
                int part2 = data[4] & 0XFF;
                // Unlike the other frames, these two values are big-endian: bytes 01 02 give 258.
                int value1 = part2 + (part1 << 8);
                int part3 = data[5] & 0XFF;
                int part4 = data[6] & 0XFF;
                int value2 = part4 + (part3 << 8);
                if(value1 == 0 && value2 == 0) {
                    this.powerCalibrated = true;
                }
            }
        }
    }
}
