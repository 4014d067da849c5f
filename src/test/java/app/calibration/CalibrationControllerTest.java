/*
 * Tests CalibrationController against handlers.Recorder, which captures each write with its target
 * characteristic UUID and each result keyed by a ResultType ordinal. Commands enter through
 * handleCommand and must yield fixed byte writes. Notifications enter through
 * onCharacteristicChanged and come back as maps of decimal strings. Calibration status frames and
 * the encryption flag are state the controller keeps between notifications, so the order of calls
 * in each test matters.
 */
package app.calibration;

import static handlers.Recorder.bytes;
import static handlers.Recorder.characteristic;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.wearable.ResultType;
import ble.BleConstants;
import handlers.Recorder;

@RunWith(RobolectricTestRunner.class)
public class CalibrationControllerTest {
    private final Recorder r = new Recorder();
    private final CalibrationController power = new CalibrationController(r);
    // power 1471, cadence count 258, cadence time 1024, little-endian
    private final int[] realTime = {0x20, 0x08, 0xBF, 0x05, 0x02, 0x01, 0x00, 0x04};

    /**
     * Takes the newest real-time result, so each assertion sees the frame pushed just before it.
     */
    private Map<?, ?> lastRealTime() {
        return (Map<?, ?>) r.last(ResultType.PowerResultRealTime.ordinal());
    }

    @Test
    public void powerMeterCommandsAndResults() {
        // PowerCalibration ignores its argument and writes the single byte 0x0C with a null UUID,
        // while GetCalibrationData writes 0xDB 0 0 to the calibration data characteristic.
        power.handleCommand(CalibrationCommand.PowerCalibration.ordinal(), null);
        power.handleCommand(CalibrationCommand.GetCalibrationData.ordinal(), "");
        assertEquals(2, r.writes.size());
        assertArrayEquals(bytes(0x0C), r.writes.get(0));
        assertNull(r.writeUuids.get(0));
        assertArrayEquals(bytes(0xDB, 0, 0), r.writes.get(1));
        assertEquals(BleConstants.CALIBRATION_DATA_CHARACTERISTIC, r.writeUuids.get(1));

        // Pairs are read little-endian from byte 2 on: 0xBF + 0x05·256 = 1471, 0x02 + 0x01·256 =
        // 258 and 0x00 + 0x04·256 = 1024.
        power.onCharacteristicChanged(characteristic(BleConstants.REAL_TIME_DATA_CHARACTERISTIC, realTime));
        assertEquals("1471", lastRealTime().get("power"));
        assertEquals("258", lastRealTime().get("cadenceCount"));
        assertEquals("1024", lastRealTime().get("cadenceTime"));

        // The value comes from bytes 3 and 4 little-endian, 0x10 + 0x02·256 = 528, and status 1
        // comes from byte 2.
        power.onCharacteristicChanged(characteristic(BleConstants.CALIBRATION_RESPONSE_CHARACTERISTIC, 0x20, 0x0C, 0x01, 0x10, 0x02));
        Map<?, ?> calibration = (Map<?, ?>) r.last(ResultType.PowerResultCalibration.ordinal());
        assertEquals("1", calibration.get("status"));
        assertEquals("528", calibration.get("value"));
        // The same frame with 4 in the status byte reports status 0 and value 0, so the value is
        // dropped whenever the status is not 1.
        power.onCharacteristicChanged(characteristic(BleConstants.CALIBRATION_RESPONSE_CHARACTERISTIC, 0x20, 0x0C, 0x04, 0x10, 0x02));
        calibration = (Map<?, ?>) r.last(ResultType.PowerResultCalibration.ordinal());
        assertEquals("0", calibration.get("status"));
        assertEquals("0", calibration.get("value"));

        // a status frame with a non-zero pair leaves the power unscaled; an all-zero pair scales it
        power.onCharacteristicChanged(characteristic(BleConstants.CALIBRATION_STATUS_CHARACTERISTIC, 0xDB, 0, 3, 0, 1, 0, 0));
        power.onCharacteristicChanged(characteristic(BleConstants.REAL_TIME_DATA_CHARACTERISTIC, realTime));
        assertEquals("1471", lastRealTime().get("power"));
        // Once the pair is all zero, the same raw frame reports 1025 as power and keeps the
        // unscaled 1471 under power1.
        power.onCharacteristicChanged(characteristic(BleConstants.CALIBRATION_STATUS_CHARACTERISTIC, 0xDB, 0, 3, 0, 0, 0, 0));
        power.onCharacteristicChanged(characteristic(BleConstants.REAL_TIME_DATA_CHARACTERISTIC, realTime));
        assertEquals("1025", lastRealTime().get("power"));
        assertEquals("1471", lastRealTime().get("power1"));
    }

    @Test
    public void encryptionSwitchesHowRealTimeDataIsRead() {
        // XOR with 0xAA on every byte, which the controller must undo when encryption is on.
        int[] encrypted = new int[realTime.length];
        for (int i = 0; i < realTime.length; i++) encrypted[i] = realTime[i] ^ 0xAA;
        power.handleCommand(CalibrationCommand.PowerEncryption.ordinal(), true);
        power.onCharacteristicChanged(characteristic(BleConstants.REAL_TIME_DATA_CHARACTERISTIC, encrypted));
        assertEquals("1471", lastRealTime().get("power"));
        // A plain frame while encryption is on produces no result, so the count stays at one.
        power.onCharacteristicChanged(characteristic(BleConstants.REAL_TIME_DATA_CHARACTERISTIC, realTime));
        assertEquals(1, r.results.size());
        power.handleCommand(CalibrationCommand.PowerEncryption.ordinal(), false);
        power.onCharacteristicChanged(characteristic(BleConstants.REAL_TIME_DATA_CHARACTERISTIC, realTime));
        assertEquals(2, r.results.size());
        // Switching encryption on or off only changes how frames are read and writes nothing to
        // the device.
        assertEquals(0, r.writes.size());
    }
}
