/*
 * Decodes the standard characteristics for every device, so each subclass reports them without
 * code of its own. Each decoded value goes to callback with a ResultType ordinal as key and this
 * handler as sender. The subclass constructors assign callback, and while it is null nothing is
 * reported.
 */
package app.device;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;

import app.wearable.ResultType;
import ble.BleConstants;
import ecg.analysis.BleUtils;

/**
 * Base of the per-device protocol handlers. It decodes the standard characteristics that
 * DeviceController reads (battery level, the revision strings, model, serial, manufacturer,
 * system ID) for every device; subclasses call super first and add their own.
 */
public abstract class BaseDeviceHandler {

    protected DeviceCallback callback;

    /**
     * A command from the app; key is the ordinal of the device's command enum.
     */
    public void handleCommand(int key, Object data) {
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // A null value or a missing callback drops the notification, since there is nothing to
        // decode or nobody to tell.
        if (value == null || callback == null) {
            return;
        }
        if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.POWER)) {
            if (value.length > 0) {
                // Only the first byte counts, read unsigned: 0x64 reports 100 and 0xC8 reports
                // 200. An empty value reports nothing.
                callback.onProtocolData(value[0] & 0xff, ResultType.ResultPower.ordinal(), this);
            }
        } else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.SYSTEM_DATA)) {
            // The system ID is passed on as the raw bytes, not as text.
            callback.onProtocolData(value, ResultType.ResultSystemData.ordinal(), this);
        } else {
            // Any other UUID is matched against the string characteristics, which are decoded as
            // UTF-8 text. An unknown UUID yields null, so subclass characteristics pass through
            // here without a report.
            ResultType type = stringResult(characteristic);
            if (type != null) {
                callback.onProtocolData(new String(value, StandardCharsets.UTF_8), type.ordinal(), this);
            }
        }
    }

    private static ResultType stringResult(BluetoothGattCharacteristic characteristic) {
        if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.FIRMWARE_VERSION)) {
            return ResultType.ResultFirmVersion;
        } else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.HARDWARE_VERSION)) {
            return ResultType.ResultHardVersion;
        } else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.SOFTWARE_VERSION)) {
            return ResultType.ResultSoftVersion;
        } else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.MODEL_STRING)) {
            return ResultType.ResultModelString;
        } else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.SERIAL_NUMBER)) {
            return ResultType.ResultSerialNumber;
        } else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.MANUFACTURER_NAME)) {
            return ResultType.ResultManufacturerName;
        }
        return null;
    }
}
