/*
 * Callbacks through which DeviceController reports to its owner, each naming the controller that
 * produced it, so one handler can serve several devices. onDeviceInfo fires once per completed
 * sync; the single-item callbacks get values that arrive while no sync is running.
 */
package bledevice;

import java.util.Map;

import ble.SyncState;

public interface ResponseHandler {

    void onSystemData(byte[] systemData, DeviceController controller);
    void onHardwareVersion(String version, DeviceController controller);
    void onModelString(String model, DeviceController controller);
    void onBattery(int power, DeviceController controller);
    void onDeviceInfo(DeviceInfo deviceInfo, DeviceController controller);
    /**
     * Receives the maps for keys "1" and "2" with their "key" entry removed.
     */
    void onMapInfo(Map<String, String> info, DeviceController controller);
    void onVersionInfo(Map<String, String> version, DeviceController controller);
    void onFirmwareVersion(String version, DeviceController controller);
    void onBleConnectError(String message, DeviceController controller);
    void onMacString(String mac, DeviceController controller);
    void onSerialNumber(String number, DeviceController controller);
    void onManufacturerName(String manufacturer, DeviceController controller);
    void onSoftwareVersion(String version, DeviceController controller);
    void onOtaMacString(String otaMac, DeviceController controller);
    void onConnectionState(SyncState state, DeviceController controller);

}
