/*
 * Decodes the ECG device's own two characteristics after the base handler has reported the
 * standard ones. Sample frames are checked against their checksum, then passed to both the
 * callback and the heart-rate estimator. Capability frames become a DeviceCapabilities. Values
 * shorter than three bytes are ignored here.
 */
package app.ecg;

import android.bluetooth.BluetoothGattCharacteristic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;
import app.wearable.ResultType;
import ble.BleConstants;
import devicefunction.DeviceCapabilities;
import devicefunction.FunctionType;
import ecg.analysis.BleUtils;
import ecg.analysis.EcgHeartRateEstimator;

/**
 * Handles the ECG device and the function device (a device whose kind is not yet known).
 * <p>ECG samples, on ECG_UUID, in the 0xA2 frame of this device family: 0xA2, the frame length,
 * the samples as big-endian 16-bit values from byte 2, and a last byte equal to the sum of all
 * earlier bytes modulo 256. Each frame is reported as a sample list (ResultECGData) and fed to the
 * heart-rate estimator, whose result, once it has a full window, is reported as ResultRealTimeHR.
 * <p>Capabilities, on DATA_UUID: 0xD2, the frame length, 0x83, a flag byte (bit 0 heart rate,
 * bit 1 ECG, bit 2 HRV, bit 3 stored records) and the FunctionType ordinal; reported as a
 * DeviceCapabilities (ResultDeviceCapabilities).
 */
public class EcgProtocol extends BaseDeviceHandler {
    /**
     * Each handler has its own estimator, so its window is built only from this device's frames.
     */
    private EcgHeartRateEstimator estimator = new EcgHeartRateEstimator();

    public EcgProtocol(DeviceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(characteristic);
        byte[] data = characteristic.getValue();
        if (data == null || data.length < 3) {
            return;
        }
        if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.ECG_UUID)) {
            handleSamples(data);
        } else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.DATA_UUID)) {
            handleCapabilities(data);
        }
    }

    private void handleSamples(byte[] data) {
        int sum = 0;
        // The checksum covers every byte but the last. For A2 07 01 02 03 04 the sum is 179, so
        // the last byte must be 0xB3.
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i] & 0xff;
        }
        if ((data[0] & 0xff) != 0xA2 || (data[data.length - 1] & 0xff) != sum % 256) {
            return;
        }
        // The length byte counts the whole frame, head and checksum included, and is capped at the
        // array size. Tracing A2 07 01 02 03 04 B3: length is 7, i = 2 gives 0x0102 = 258, i = 4
        // gives 0x0304 = 772, and i = 6 stops before the checksum.
        int length = Math.min(data[1] & 0xff, data.length);
        List<String> samples = new ArrayList<>();
        for (int i = 2; i + 1 < length - 1; i += 2) {
            samples.add(String.valueOf(((data[i] & 0xff) << 8) + (data[i + 1] & 0xff)));
        }
        callback.onProtocolData(samples, ResultType.ResultECGData.ordinal(), this);

        Map<String, Object> heartRate = estimator.estimateHeartRate(samples);
        if (heartRate != null) {
            // The timestamp is in whole seconds; createTime formats the same instant in the
            // device's default time zone.
            long time = System.currentTimeMillis() / 1000;
            heartRate.put("timeStamps", String.valueOf(time));
            heartRate.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000)));
            callback.onProtocolData(heartRate, ResultType.ResultRealTimeHR.ordinal(), this);
        }
    }

    private void handleCapabilities(byte[] data) {
        // data.length is at least 3 here, so data[2] can be read before the length check. The type
        // byte at index 4 must be a valid FunctionType ordinal.
        if ((data[0] & 0xff) != 0xD2 || (data[2] & 0xff) != 0x83 || data.length < 5
                || (data[4] & 0xff) >= FunctionType.values().length) {
            return;
        }
        int flags = data[3] & 0xff;
        DeviceCapabilities capabilities = new DeviceCapabilities();
        // Each getBits(flags, n, n) call reads one bit. For flags 0x05, heart rate and HRV are on,
        // and ECG and records are off.
        capabilities.setHR(BleUtils.getBits(flags, 0, 0) == 1);
        capabilities.setECG(BleUtils.getBits(flags, 1, 1) == 1);
        capabilities.setHRV(BleUtils.getBits(flags, 2, 2) == 1);
        capabilities.setHaveRecord(BleUtils.getBits(flags, 3, 3) == 1);
        capabilities.setDevType(FunctionType.values()[data[4] & 0xff]);
        callback.onProtocolData(capabilities, ResultType.ResultDeviceCapabilities.ordinal(), this);
    }
}
