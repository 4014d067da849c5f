/*
 * Receives the adapter-off notice and each updated result list.
 */
package app.ble2;

import app.ble.ScanResult;

import java.util.List;

public interface ScanCallback {
    void onBluetoothState(Boolean enabled, Object scanner);

    void onScanResult(List<ScanResult> list, Object scanner);
}
