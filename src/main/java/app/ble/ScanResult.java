/*
 * Holds what a scan produced for one device. The device, signal strength and record come fixed
 * from the constructor, and the scanner sets three flags afterwards through the setters. Until a
 * setter runs, every flag is false, so isConnectable returns false for a freshly built result.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

import java.util.Map;

/**
 * One scanned device with its RSSI and raw scan record, and what the scanner learned from the
 * record: the product's advertisement data, a DFU service UUID, or a bond.
 */
public class ScanResult {

    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;
    private boolean hasAdvertisement = false;
    private Map<String, Object> advertisementData = null;
    private boolean hasServiceUuid = false;
    private boolean bonded = false;

    public ScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() { return device; }

    public int getRssi() { return rssi; }

    /**
     * The name and address are read from the BluetoothDevice on each call rather than stored here.
     */
    public String getDeviceName() { return device.getName(); }

    public String getMacAddress() { return device.getAddress(); }

    public void setHasAdvertisement(boolean hasAdvertisement) { this.hasAdvertisement = hasAdvertisement; }

    public void setAdvertisementData(Map<String, Object> advertisementData) { this.advertisementData = advertisementData; }

    public void setHasServiceUuid(boolean hasServiceUuid) { this.hasServiceUuid = hasServiceUuid; }

    public void setBonded(boolean bonded) { this.bonded = bonded; }

    /**
     * A device this SDK can connect to: one advertising the product's data, one in DFU mode, or a
     * bonded one.
     */
    public boolean isConnectable() {
        // Any one flag is enough. For example, a bonded device that sent no product advertisement
        // and no DFU UUID still returns true.
        return hasAdvertisement || hasServiceUuid || bonded;
    }
}
