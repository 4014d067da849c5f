/*
 * Receives every event a BleDeviceManager reports to its page: link state, raw read, write and
 * discovery results, parsed device info, protocol data and status messages, each with the
 * reporting manager.
 */
package app.ble.device;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.SyncState;

import java.util.List;

public interface BleDeviceListener {

    void onDeviceWrite(String result, BleDeviceManager manager);

    void onDeviceRead(String result, BleDeviceManager manager);

    void onServicesDiscovered(List<BluetoothGattCharacteristic> services, BleDeviceManager manager);

    void onStateChanged(SyncState state, BleDeviceManager manager);

    void onDataParsed(Object parsedData, BleDeviceManager manager);

    void onProtocolData(Object data, int key, BleDeviceManager manager);

    void onStatusMessage(String message, BleDeviceManager manager);


}
