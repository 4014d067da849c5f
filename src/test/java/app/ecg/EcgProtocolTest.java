/*
 * Feeds EcgProtocol with frames built from a synthetic ECG and with capability frames. It checks
 * what the handler passes to handlers.Recorder, whose results and keys lists run in step. ECG
 * frames on the ECG characteristic hold 0xA2, the total length, big-endian 16-bit samples and a
 * sum byte, and a frame with a wrong sum yields nothing. Valid frames yield sample batches as
 * decimal strings and a real-time heart rate with its intervals. Capability frames on the data
 * characteristic turn bit flags and a device type into DeviceCapabilities.
 */
package app.ecg;

import static handlers.Recorder.characteristic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.wearable.ResultType;
import ble.BleConstants;
import devicefunction.DeviceCapabilities;
import devicefunction.FunctionType;
import handlers.Recorder;
import handlers.SyntheticEcg;

@RunWith(RobolectricTestRunner.class)
public class EcgProtocolTest {
    private final Recorder r = new Recorder();
    private final EcgProtocol ecg = new EcgProtocol(r);

    /** 0xA2 frame of samples from[start..start+count), big-endian, with its sum byte */
    private static int[] frame(double[] from, int start, int count) {
        // 3 bytes of header and sum plus two per sample: 125 samples give 253, which still fits
        // the one-byte length.
        int[] f = new int[3 + 2 * count];
        f[0] = 0xA2;
        f[1] = f.length;
        for (int i = 0; i < count; i++) {
            int v = (int) from[start + i];
            f[2 + 2 * i] = v >> 8;
            f[3 + 2 * i] = v & 0xff;
        }
        // Sums every byte but the last, then keeps the low 8 bits as the checksum.
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] += f[i];
        f[f.length - 1] &= 0xff;
        return f;
    }

    @Test
    public void ecgStreamGivesSamplesAndTheHeartRate() {
        double[] signal = SyntheticEcg.make(4000, SyntheticEcg.every(30, 200, 4000));
        int[] bad = frame(signal, 0, 125);
        // Flips the low bit of one sample byte, so the sum no longer matches and the frame is
        // dropped whole.
        bad[10] ^= 1;
        ecg.onCharacteristicChanged(characteristic(BleConstants.ECG_UUID, bad));
        assertEquals(0, r.results.size());

        // 32 frames of 125 samples cover the 4000-sample signal.
        for (int start = 0; start < 4000; start += 125) {
            ecg.onCharacteristicChanged(characteristic(BleConstants.ECG_UUID, frame(signal, start, 125)));
        }
        // The first result is the first frame's 125 samples, each the integer sample as a string.
        List<?> samples = (List<?>) r.results.get(0);
        assertEquals(ResultType.ResultECGData.ordinal(), (int) r.keys.get(0));
        assertEquals(125, samples.size());
        assertEquals(String.valueOf((int) signal[30]), samples.get(30));

        Map<?, ?> hr = (Map<?, ?>) r.last(ResultType.ResultRealTimeHR.ordinal());
        assertNotNull(hr);
        assertEquals("75", hr.get("heartRate"));
        assertNotNull(hr.get("createTime"));
        assertEquals("200", ((List<?>) hr.get("interval")).get(0));
    }

    @Test
    public void capabilityFrameGivesDeviceCapabilities() {
        // Command 0x83 with flags 0b1011 sets HR, ECG and record but not HRV, and device type 2
        // maps to FunctionTypeECG.
        ecg.onCharacteristicChanged(characteristic(BleConstants.DATA_UUID, 0xD2, 5, 0x83, 0b1011, 2));
        DeviceCapabilities c = (DeviceCapabilities) r.last(ResultType.ResultDeviceCapabilities.ordinal());
        assertTrue(c.isHR());
        assertTrue(c.isECG());
        assertFalse(c.isHRV());
        assertTrue(c.isHaveRecord());
        assertEquals(FunctionType.FunctionTypeECG, c.getDevType());

        // 0b0100 sets HRV alone, and type 0 maps to FunctionTypeOld.
        ecg.onCharacteristicChanged(characteristic(BleConstants.DATA_UUID, 0xD2, 5, 0x83, 0b0100, 0));
        c = (DeviceCapabilities) r.last(ResultType.ResultDeviceCapabilities.ordinal());
        assertTrue(c.isHRV());
        assertFalse(c.isHR());
        assertEquals(FunctionType.FunctionTypeOld, c.getDevType());

        // an unknown device type or another command is dropped
        ecg.onCharacteristicChanged(characteristic(BleConstants.DATA_UUID, 0xD2, 5, 0x83, 1, 3));
        ecg.onCharacteristicChanged(characteristic(BleConstants.DATA_UUID, 0xD2, 5, 0x80, 1, 1));
        // Only the two valid capability frames produced results, since each test starts with a
        // fresh Recorder.
        assertEquals(2, r.results.size());
    }
}
