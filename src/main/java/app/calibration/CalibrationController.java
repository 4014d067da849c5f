/*
 * Takes numbered commands, writes the matching calibration request through the DeviceCallback, and
 * sends incoming notifications to a parser by characteristic UUID. Parsed objects come back
 * through responseListener and are forwarded to the callback with the ordinal of their ResultType.
 * The PowerEncryption command sets a flag. That flag decides whether later real-time data is
 * decrypted before parsing, so it must be sent before the data it should govern.
 */
package app.calibration;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.BleConstants;
import app.command.CalibrationDataSource;
import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;
import app.sensor.parser.DeviceDataListener;
import app.sensor.parser.DeviceDataParser;
import app.wearable.ResultType;
import ecg.analysis.BleUtils;

/**
 * Routes calibration commands to the device callback and feeds notified characteristic bytes into
 * a single DeviceDataParser.
 */
public class CalibrationController extends BaseDeviceHandler {
    private CalibrationDataSource calibrationData;
    /**
     * Set only by the PowerEncryption command. It affects only the real-time data characteristic.
     */
    private boolean encryptionEnabled = false;
    private DeviceDataParser dataParser;

    public CalibrationController(DeviceCallback callback) {
        this.callback = callback;
        this.calibrationData = new CalibrationDataSource();
        // responseListener is a field initializer, so it already exists when this body passes it
        // to the parser.
        this.dataParser = new DeviceDataParser(this.responseListener);
    }

    private DeviceDataListener responseListener = new DeviceDataListener() {
        @Override
        public void onDataParsed(Object obj, ResultType resultType, DeviceDataParser deviceDataParser) {
            // The callback gets the ResultType as its ordinal, so reordering that enum changes the
            // numbers receivers see.
            CalibrationController.this.callback.onProtocolData(obj, resultType.ordinal(), CalibrationController.this);
        }
    };

    @Override
    public void handleCommand(int i, Object obj) {
        super.handleCommand(i, obj);
        // The index must be 0 to 2. Any other value throws ArrayIndexOutOfBoundsException. For
        // example, 0 writes the power calibration command and 2 writes the calibration data
        // request.
        CalibrationCommand calibrationCommand = CalibrationCommand.values()[i];
        if (calibrationCommand == CalibrationCommand.PowerCalibration) {
            this.callback.onWriteData(this.calibrationData.getPowerCalibrationCommand(), this);
        }
        if (calibrationCommand == CalibrationCommand.GetCalibrationData) {
            this.callback.onWriteUuid(this.calibrationData.getCalibrationDataCommand(), BleConstants.CALIBRATION_DATA_CHARACTERISTIC, this);
        } else if (calibrationCommand == CalibrationCommand.PowerEncryption) {
            // obj must be a Boolean. A null value throws NullPointerException on unboxing, and any
            // other type throws ClassCastException.
            this.encryptionEnabled = ((Boolean) obj).booleanValue();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super.onCharacteristicChanged(bluetoothGattCharacteristic);
        // Notifications from characteristics other than these three are ignored after the base
        // handling.
        if (BleUtils.isSameUuid(bluetoothGattCharacteristic.getUuid(), BleConstants.REAL_TIME_DATA_CHARACTERISTIC)) {
            if (this.encryptionEnabled) {
                // encrypted payloads are decoded with key 170 before parsing
                this.dataParser.parseRealTimeData(BleUtils.decrypt(bluetoothGattCharacteristic.getValue(), 170));
            } else {
                this.dataParser.parseRealTimeData(bluetoothGattCharacteristic.getValue());
            }
        } else if (BleUtils.isSameUuid(bluetoothGattCharacteristic.getUuid(), BleConstants.CALIBRATION_RESPONSE_CHARACTERISTIC)) {
            this.dataParser.parseCalibrationResponse(bluetoothGattCharacteristic.getValue());
        } else if (BleUtils.isSameUuid(bluetoothGattCharacteristic.getUuid(), BleConstants.CALIBRATION_STATUS_CHARACTERISTIC)) {
            this.dataParser.parseCalibrationStatus(bluetoothGattCharacteristic.getValue());
        }
    }
}
