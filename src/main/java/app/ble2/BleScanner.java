/*
 * Runs Bluetooth LE scans through the default adapter as one shared instance and passes a
 * filtered, deduplicated list of ScanResult objects to a ScanCallback. Each reported device goes
 * through onDeviceFound, which applies the name-prefix, address, minimum-RSSI and connectable
 * filters, then marks the result for advertisement data, a matching service UUID and bonding. The
 * idle flag is shared by startScan, stopScan, the deferred stop task and the adapter-state
 * receiver. When idle is false, a stop is pending: results are still stored but not reported.
 * startScan must run before anything else, because it stores the context that
 * registerStateReceiver uses.
 */
package app.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import app.ble.ScanResult;
import ecg.analysis.BleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BleScanner {
    private boolean connectableOnly;
    private ScanCallback callback;
    private Context context = null;
    private BluetoothAdapter bluetoothAdapter;
    BroadcastReceiver stateReceiver;
    private boolean includeBonded;
    private boolean singleResult;
    private List<ScanResult> devices;
    private int minRssi;
    private boolean idle;
    private long scanStartTime;
    private String addressFilter;
    private String nameFilter;
    BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Matched by hasServiceUuid against every UUID in a device's scan record, using full 128-bit
     * equality.
     */
    public final static UUID[] serviceUuids = new UUID[]{UUID.fromString("00001530-1212-efde-1523-785feabcd123"), UUID.fromString("0000fe59-1212-efde-1523-785feabcd123"), UUID.fromString("00001530-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb")};
    /**
     * Created eagerly, so the constructor reads the default adapter when the class is first
     * loaded.
     */
    private static final BleScanner instance = new BleScanner();

    public static BleScanner getInstance() {
        return instance;
    }

    /**
     * Returns true if any non-null advertised UUID equals any entry of serviceUuids. A null record
     * or a null UUID list gives false. The break only leaves the inner loop, which does not change
     * the result.
     */
    public static boolean hasServiceUuid(ScanRecordData scanRecordData){
        if (scanRecordData == null){
            return false;
        }
        boolean containsUuid = false;
        List<ParcelUuid> serviceUuidList = scanRecordData.getServiceUuids();
        if (serviceUuidList == null){
            return false;
        }
        for (ParcelUuid parcelUuid : serviceUuidList){
            if (parcelUuid == null || parcelUuid.getUuid() == null){
                continue;
            }
            UUID serviceUuid = parcelUuid.getUuid();
            for (UUID filterUuid : serviceUuids){
                if (serviceUuid.equals(filterUuid)){
                    containsUuid = true;
                    break;
                }
            }
        }
        return containsUuid;
    }

    /**
     * Defaults are minRssi -100 and idle true. With no adapter the constructor returns early, and
     * startScan then reports Bluetooth as off.
     */
    private BleScanner() {
        this.bluetoothAdapter = null;
        this.minRssi = -100;
        this.connectableOnly = false;
        this.includeBonded = false;
        this.singleResult = false;
        this.idle = true;
        this.scanStartTime = 0;
        this.leScanCallback = createLeScanCallback();
        devices = new ArrayList<>();
        stateReceiver = createStateReceiver();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            Log.i("FBKBleScan", "手机蓝牙开启");
        }else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF){
            Log.i("FBKBleScan", "手机蓝牙关闭");
        }
    }

    /**
     * Devices are matched by address string, so a repeat sighting replaces the earlier entry.
     * Returns -1 when the address is not in the list.
     */
    private int indexOfDevice(BluetoothDevice device, List<ScanResult> devices) {
        String deviceAddress = device.getAddress();
        for (int i = 0; i < devices.size(); i++) {
            if (deviceAddress.equals(devices.get(i).getDevice().getAddress())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * When the adapter turns on, idle becomes true. A deferred stop that was pending then does
     * nothing, and results reach the callback again.
     */
    private BroadcastReceiver createStateReceiver() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (bluetoothState == BluetoothAdapter.STATE_ON) {
                        idle = true;
                    }
                }
            }
        };
        return broadcastReceiver;
    }

    private BluetoothAdapter.LeScanCallback createLeScanCallback() {
        BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanResponse) {
                onDeviceFound(device, rssi, scanResponse);
            }
        };
        return leScanCallback;
    }

    /**
     * A device with a null name is dropped before any filter runs. With minRssi -100, an RSSI of
     * -105 is rejected and -90 is kept.
     */
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanResponse) {
        String name = device.getName();
        if (name != null) {
            if (nameFilter != null && !name.startsWith(nameFilter))
                return;
            if (addressFilter != null && !device.getAddress().equals(addressFilter))
                return;
            if (minRssi > rssi)
                return;
            ScanResult result = new ScanResult(device, rssi, scanResponse);
            Map<String, Object> advMap = BleUtils.parseAdvertisement(BleUtils.extractManufacturerData(scanResponse));
            if (advMap != null) {
                result.setHasAdvertisement(true);
                result.setAdvertisementData(advMap);
            } else {
                result.setHasAdvertisement(false);
            }
            // The service-UUID flag is only ever set here, on a match.
            if (hasServiceUuid(ScanRecordData.parse(scanResponse))) {
                result.setHasServiceUuid(true);
            }
            // bonded devices are reported with an RSSI of 128
            if (rssi == 128){
                result.setBonded(true);
            }
            // This check runs after the result is built, so a non-connectable device is discarded
            // even when it carries advertisement data.
            if (connectableOnly && !result.isConnectable()){
                return;
            }
            // In single-result mode the list holds only the latest accepted device.
            if (singleResult) {
                devices.clear();
                devices.add(result);
                // While a stop is deferred, the list keeps updating but the callback is not told.
                if (!idle) {
                    return;
                }
            } else {
                int idx = indexOfDevice(device, devices);
                if (idx == -1) {
                    devices.add(result);
                } else {
                    devices.set(idx, result);
                }
                if (!idle) {
                    return;
                }
            }
            // The callback receives the live list, which this class keeps changing.
            callback.onScanResult(devices, this);
        }
    }

    /**
     * Each bonded device is fed through onDeviceFound with RSSI 128 and no scan record, so the
     * same filters apply and the result is flagged as bonded.
     */
    public void addBondedDevices() {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        BluetoothDevice btDevice = null;
        if (bondedDevices.size() > 0) {
            Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
            while (iterator.hasNext()) {
                btDevice = iterator.next();
                onDeviceFound(btDevice, 128, null);
            }
        }
    }

    /**
     * Uses the context stored by the first startScan call.
     */
    public void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
    }


    public void setMinRssi(int minRssi) {
        this.minRssi = minRssi;
    }

    /**
     * Only the first call captures the application context and registers the state receiver. A
     * null callback returns after that step. Calling this while idle resets the list and starts
     * scanning, or reports Bluetooth off if the adapter is missing or disabled.
     */
    public void startScan(Context context, ScanCallback cb) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
            registerStateReceiver();
        }
        if (cb == null) {
            return;
        }
        this.callback = cb;
        if (idle) {
            // The stop deadline is measured from this moment, even when the scan cannot start.
            this.scanStartTime = System.currentTimeMillis();
            devices.clear();
            if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
                if (includeBonded){
                    addBondedDevices();
                }
                this.bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                callback.onBluetoothState(false, BleScanner.this);
            }
        } else {
            // Calling this while a stop is deferred clears the list and sets idle, so the pending
            // task stops nothing and the scan continues.
            devices.clear();
            this.idle = true;
        }
    }

    /**
     * Example: started at t and stopped at t+3000, idle turns false and the task reruns stopScan
     * at t+13000, when more than 10000 ms have passed, so the scan stops. A call at t+12000 stops
     * at once.
     */
    public void stopScan() {
        // a scan runs for at least 10 seconds; an earlier stop is deferred
        if (System.currentTimeMillis() - scanStartTime > 10000) {
            this.idle = true;
            if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
                this.bluetoothAdapter.stopLeScan(leScanCallback);
            }
        } else {
            if (idle) {
                this.idle = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The recheck skips the stop if startScan or the adapter turning on has
                        // set idle again in the meantime.
                        if (!BleScanner.this.idle){
                            stopScan();
                        }

                    }
                }, 10000);
            }
        }
    }

}
