/*
 * Each method builds a new array on every call, so a caller may change the bytes it gets without
 * affecting later requests.
 */
package app.command;

/**
 * The power meter's calibration requests. The calibration reply that DeviceDataParser reads
 * (0x20, 0x0C, status, value) answers op code 0x0C; the calibration status frame (0xDB, command,
 * payload size, payload) is asked for with the same id and an empty payload.
 */
public class CalibrationDataSource {

    public byte[] getPowerCalibrationCommand() {
        return new byte[]{0x0C};
    }

    public byte[] getCalibrationDataCommand() {
        return new byte[]{(byte) 0xDB, 0x00, 0x00};
    }
}
