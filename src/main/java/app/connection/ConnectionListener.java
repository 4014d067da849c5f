package app.connection;

import java.util.List;

import app.ble.ScanResult;

/**
 * Receives scan results and the Bluetooth on/off state from DeviceConnection.
 */
public interface ConnectionListener {
	void onListResult(List<ScanResult> list,DeviceConnection from);
	void onBooleanResult(Boolean result, DeviceConnection from);
}
