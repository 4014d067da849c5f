/*
 * Lets a BleManager report its state, characteristic values, read and write results and discovered
 * characteristics to one listener. Only the two logging methods have bodies, so an implementer
 * must supply the other five.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import ble.SyncState;

import java.util.List;

/**
 * Callbacks from BleManager. Each call passes the manager, so one listener can serve several
 * managers; the two log calls go to android.util.Log unless overridden.
 */
public interface BleManagerCallback {

    void onStateChanged(SyncState state, BleManager client);

    /**
     * Notified and read characteristics alike, with the value the device sent.
     */
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, BleManager client);

    void onDeviceRead(String result, BleManager client);

    void onDeviceWrite(String result, BleManager client);

    void onServicesDiscovered(List<BluetoothGattCharacteristic> characteristics, BleManager client);

    /**
     * The default ignores client and logs at info level under the fixed tag "BleManager".
     */
    default void logInfo(String message, BleManager client) {
        Log.i("BleManager", message);
    }

    default void logDebug(String message, BleManager client) {
        Log.d("BleManager", message);
    }
}
