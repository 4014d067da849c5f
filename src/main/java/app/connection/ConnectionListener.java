/*
 * Callback contract through which DeviceConnection reports scan results and Bluetooth state,
 * passing itself as the source.
 */
package app.connection;

import java.util.List;

import app.ble.ScanResult;

public interface ConnectionListener {
	void onScanResult(List<ScanResult> list,DeviceConnection from);
	void onBluetoothState(Boolean result, DeviceConnection from);
}
