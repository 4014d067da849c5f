/*
 * Wraps the BleScanner from getInstance to run a scan and relay its results and Bluetooth state to
 * one ConnectionListener, naming this object as the source. startScan must be called first, since
 * it stores the listener that the relayed callbacks use.
 */
package app.connection;

import android.content.Context;

import app.ble2.BleScanner;
import app.ble2.ScanCallback;

import java.util.List;

import app.ble.ScanResult;

public class DeviceConnection {

	private BleScanner manager;
	private ConnectionListener listener;

	private ScanCallback callback = new ScanCallback() {

		@Override
		public void onScanResult(List<ScanResult> result, Object from) {
			// The listener is null until startScan is called, so callbacks arriving earlier would
			// fail here.
			listener.onScanResult(result, DeviceConnection.this);
		}

		/*
		 * (non-Javadoc)
		 * @see app.ble2.ScanCallback#onBluetoothState(java.lang.Boolean, java.lang.Object)
		 */
		@Override
		public void onBluetoothState(Boolean result, Object from) {
			listener.onBluetoothState(result, DeviceConnection.this);
		}

	};

	public DeviceConnection(){
		manager = BleScanner.getInstance();
	}


	public  void setMinRssi(int rssi) {
		manager.setMinRssi(rssi);
	}

	public  void startScan(Context context,ConnectionListener listener){
		// A later startScan replaces the stored listener, so only the most recent one hears
		// results.
		this.listener = listener;
		manager.startScan(context, callback);
	}

	public void stopScan(){
		manager.stopScan();
	}
}
