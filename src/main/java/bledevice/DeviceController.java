/*
 * Drives one BLE device through a BleDeviceManager, forwards its answers to a ResponseHandler, and
 * can gather eleven device-info items into one DeviceInfo in a fixed sequence. requestDeviceInfo
 * resets the shared deviceInfo and syncStatus and sets waiting. requestNextInfo then sends the
 * request whose position equals the number of items already done, and arms a one-second timer for
 * it. Each answer, arriving through onResponse or handleKeyedData, fills deviceInfo, marks its
 * SyncStatus flag and calls requestNextInfo again, while the timer marks a silent step as done.
 * When all eleven flags are set, waiting is cleared and onDeviceInfo is called; outside a sync,
 * each answer goes straight to its own callback.
 */
package bledevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import app.wearable.ResultType;

import app.ble.device.BleDeviceListener;
import app.ble.device.BleDeviceManager;
import app.pelrilor.BasePlugin;
import devicefunction.DeviceCapabilities;

import ble.BleConstants;
import ble.BleDeviceType;
import ble.SyncState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceController {

    /**
     * Null after the no-argument constructor; every connect, command and characteristic read goes
     * through it.
     */
    protected BleDeviceManager bleClient;
    /**
     * Receives onDeviceInfo at the end of a sync; the two-argument constructor sets it to the
     * plug-in.
     */
    protected ResponseHandler responseHandler;
    public DeviceInfo deviceInfo;
    /**
     * Rewritten on every state change: true only for BleConnected, Blesynchronizing and
     * BleSyncOver.
     */
    public Boolean started;
    /**
     * Replaced rather than cleared by requestDeviceInfo; a timer task reads this field when it
     * fires, so it acts on whichever instance is current at that moment.
     */
    private SyncStatus syncStatus;
    /**
     * True from requestDeviceInfo until the eleventh item is marked; while true, answers fill
     * deviceInfo instead of reaching their own callbacks.
     */
    private Boolean waiting;
    /**
     * Must equal the number of flags counted in countCompletedItems; requestNextInfo finishes only
     * when the count equals this value.
     */
    private static int expectedInfoCount = 11;

    /**
     * Leaves bleClient and responseHandler null, so a subclass or caller must set them before any
     * command or sync.
     */
    public DeviceController(){
        deviceInfo = new DeviceInfo();
        syncStatus = new SyncStatus();
        started = false;
        waiting = false;
    }

    /**
     * Connects a device whose type is not yet known (BleFunction, handled as ECG) and reports the
     * capabilities that it sends to the plug-in; its other answers go to onResponse as usual.
     */
    public DeviceController(Context context, final BasePlugin plugin){
        // Starts from the same empty state as the no-argument constructor.
        this();
        bleClient = new BleDeviceManager(context, new BleDeviceListener() {
            @Override
            public void onStatusMessage(String message, BleDeviceManager client) {
                // Every status message from the manager is reported to the plug-in as a connect
                // error.
                plugin.onBleConnectError(message, DeviceController.this);
            }

            @Override
            public void onProtocolData(Object obj, int type, BleDeviceManager client) {
                // Runs before the capabilities check; onResponse has no branch for capabilities,
                // so those reach only the plug-in's onDeviceCapabilities.
                onResponse(obj, type, plugin);
                // type is an ordinal of ResultType; a value outside its range throws
                // ArrayIndexOutOfBoundsException.
                if (ResultType.values()[type] == ResultType.ResultDeviceCapabilities) {
                    plugin.onDeviceCapabilities((DeviceCapabilities) obj, DeviceController.this);
                }
            }

            @Override
            public void onServicesDiscovered(List<BluetoothGattCharacteristic> characteristics, BleDeviceManager client) {
            }

            @Override
            public void onDataParsed(Object data, BleDeviceManager client) {
                // Treated as a string map; handleKeyedData ignores it when it has no "key" entry.
                handleKeyedData((Map<String, String>) data, plugin);
            }

            @Override
            public void onDeviceRead(String data, BleDeviceManager client) {
                // Read results are reported as the OTA MAC string, and written data below as the
                // MAC string.
                plugin.onOtaMacString(data, DeviceController.this);
            }

            @Override
            public void onDeviceWrite(String data, BleDeviceManager client) {
                plugin.onMacString(data, DeviceController.this);
            }

            @Override
            public void onStateChanged(SyncState state, BleDeviceManager client) {
                // Set before the plug-in is told, so the plug-in already sees the new value of
                // started.
                started = isConnected(state);
                plugin.onConnectionState(state, DeviceController.this);
            }
        });
        // Set right after the manager is built, before any connect can happen.
        bleClient.setDeviceType(BleDeviceType.BleFunction);
        // The assignment works because BasePlugin is a ResponseHandler; the plug-in therefore also
        // receives onDeviceInfo, which requestNextInfo sends through this field.
        responseHandler = plugin;
    }

    /**
     * Returns 0 to 11. requestNextInfo uses this count as the index of the next step, which
     * matches the right step only while items complete in the order its switch lists them.
     */
    private int countCompletedItems(SyncStatus status){
        int count = 0;

        if(status.powerSet()) ++count;
        if(status.firmwareSet()) ++count;
        if(status.hardwareSet()) ++count;
        if(status.softwareSet()) ++count;
        if(status.systemDataSet()) ++count;
        if(status.modelSet()) ++count;
        if(status.serialSet()) ++count;
        if(status.manufacturerSet()) ++count;
        if(status.versionSet()) ++count;
        if(status.macSet()) ++count;
        if(status.customerSet()) ++count;

        return count;
    }

    // Requests the next missing item; once all items are in, delivers the collected info.
    private void requestNextInfo(){
        // This is a count, not a check of which flags are set: with power and firmware done the
        // count is 2, so the hardware version is asked next.
        int totalReceivedItems = countCompletedItems(syncStatus);

        // Outside a sync, timer callbacks and answers that reach here do nothing.
        if(waiting){
            Log.e("sendBaseInfoCmd", totalReceivedItems + "~~~~~~~~~~~~~~~~~~~~" + expectedInfoCount);
            // Clearing waiting before the callback means any later answer goes to its own callback
            // instead of being swallowed by an already-set flag.
            if(totalReceivedItems == expectedInfoCount){
                //done.
                waiting = false;
                responseHandler.onDeviceInfo(deviceInfo, this);
                return;
            }
            // Steps 4 to 6 are the ones whose flags handleKeyedData sets, for keys "0", "1" and
            // "2"; the flags of the other steps are set in onResponse.
            switch(totalReceivedItems){
                case 0:
                    requestPower();
                    break;
                case 1:
                    requestFirmwareVersion();
                    break;
                case 2:
                    requestHardwareVersion();
                    break;
                case 3:
                    requestSoftwareVersion();
                    break;
                case 4:
                    requestVersionInfo();
                    break;
                case 5:
                    requestMacAddress();
                    break;
                case 6:
                    requestCustomerName();
                    break;
                case 7:
                    requestSystemData();
                    break;
                case 8:
                    requestModelString();
                    break;
                case 9:
                    requestSerialNumber();
                    break;
                case 10:
                    requestManufacturerName();
                    break;
            }
            // Armed for the step just requested; the count here is always 0 to 10, because 11
            // returned above.
            scheduleRequest(totalReceivedItems);
        }
    }

    // If the step has no answer after one second, it is marked as done and the next one is requested.
    private void scheduleRequest(final int step){
        // A new Timer for each step, so each pending step has its own one-second deadline and its
        // own thread.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask(){
            @Override
            public void run() {
                // The Timer holds only this task, so its thread ends once the task has run.
                timer.cancel();
                // This step-to-flag mapping must mirror the switch in requestNextInfo; for
                // example, step 4 forces versionSet and step 7 forces systemDataSet.
                if(step == 0){
                    // An already-set flag means the answer arrived in time and has itself called
                    // requestNextInfo, so the timer must not request again.
                    if(syncStatus.powerSet()) return;
                    // Forcing the flag leaves the matching deviceInfo field at its default: null,
                    // or -1 for power.
                    syncStatus.setPowerSet(true);
                }else if(step == 1){
                    if(syncStatus.firmwareSet()) return;
                    syncStatus.setFirmwareSet(true);
                }else if(step == 2){
                    if(syncStatus.hardwareSet()) return;
                    syncStatus.setHardwareSet(true);
                }else if(step == 3){
                    if(syncStatus.softwareSet()) return;
                    syncStatus.setSoftwareSet(true);
                }else if(step == 4){
                    if(syncStatus.versionSet()) return;
                    syncStatus.setVersionSet(true);
                }else if(step == 5){
                    if(syncStatus.macSet()) return;
                    syncStatus.setMacSet(true);
                }else if(step == 6){
                    if(syncStatus.customerSet()) return;
                    syncStatus.setCustomerSet(true);
                }else if(step == 7){
                    if(syncStatus.systemDataSet()) return;
                    syncStatus.setSystemDataSet(true);
                }else if(step == 8){
                    if(syncStatus.modelSet()) return;
                    syncStatus.setModelSet(true);
                }else if(step == 9){
                    if(syncStatus.serialSet()) return;
                    syncStatus.setSerialSet(true);
                }else if(step == 10){
                    if(syncStatus.manufacturerSet()) return;
                    syncStatus.setManufacturerSet(true);
                }else{
                    // Any other step is not a sync step, so nothing is forced or requested.
                    return;
                }
                // Runs on the Timer's thread, not on the thread that delivers the BLE answers.
                requestNextInfo();
            }
        };
        // The delay is in milliseconds, so a fully silent device reaches onDeviceInfo after about
        // eleven seconds, one per step.
        timer.schedule(task, 1000);
    }

    /**
     * Each branch has two modes: during a sync it stores the value once and advances, otherwise it
     * forwards the value to the given handler. Result types without a branch are ignored.
     */
    protected void onResponse(Object value, int resultTypeIndex, ResponseHandler responseHandler){
        ResultType type = ResultType.values()[resultTypeIndex];

        if(type == ResultType.ResultPower){
            if(waiting){
                // A second answer for an item already marked, including one that arrives after its
                // timeout, is discarded without reaching any callback.
                if(!syncStatus.powerSet()){
                    // Unboxes an Integer; an answer of any other type throws ClassCastException.
                    deviceInfo.setPower((int)value);
                    syncStatus.setPowerSet(true);
                    requestNextInfo();
                }
            }else{
                // Uses the parameter, not the field; when called from the listener, both are the
                // same plug-in.
                responseHandler.onBattery((int)value, this);
            }
        }else if(type == ResultType.ResultFirmVersion){
            if(waiting){
                if(!syncStatus.firmwareSet()){
                    deviceInfo.setFirmwareVersion((String) value);
                    syncStatus.setFirmwareSet(true);
                    requestNextInfo();
                }
            }else{
                responseHandler.onFirmwareVersion((String) value, this);
            }
        }else if(type == ResultType.ResultHardVersion){
            if(waiting){
                if(!syncStatus.hardwareSet()){
                    deviceInfo.setHardwareVersion((String) value);
                    syncStatus.setHardwareSet(true);
                    requestNextInfo();
                }
            }else{
                responseHandler.onHardwareVersion((String) value,  this);
            }
        }else if(type == ResultType.ResultSoftVersion){
            if(waiting){
                if(!syncStatus.softwareSet()){
                    deviceInfo.setSoftwareVersion((String) value);
                    syncStatus.setSoftwareSet(true);
                    requestNextInfo();
                }
            }else{
                responseHandler.onSoftwareVersion((String) value, this);
            }
        }else if(type == ResultType.ResultSystemData){
            if(waiting){
                if(!syncStatus.systemDataSet()){
                    // Stored as the same array, since setSystemData keeps the reference it is
                    // given.
                    deviceInfo.setSystemData(((byte[]) value));
                    syncStatus.setSystemDataSet(true);
                    requestNextInfo();
                }
            }else{
                responseHandler.onSystemData((byte[]) value, this);
            }
        }else if(type == ResultType.ResultModelString){
            if(waiting){
                if(!syncStatus.modelSet()){
                    deviceInfo.setModelString((String) value);
                    syncStatus.setModelSet(true);
                    requestNextInfo();
                }
            }else{
                responseHandler.onModelString((String) value, this);
            }
        }else if(type == ResultType.ResultSerialNumber){
            if(waiting){
                if(!syncStatus.serialSet()){
                    deviceInfo.setSerialNumber((String) value);
                    syncStatus.setSerialSet(true);
                    requestNextInfo();
                }
            }else{
                responseHandler.onSerialNumber((String) value, this);
            }
        }else if(type == ResultType.ResultManufacturerName){
            if(waiting){
                if(!syncStatus.manufacturerSet()){
                    deviceInfo.setManufacturerName((String) value);
                    syncStatus.setManufacturerSet(true);
                    requestNextInfo();
                }
            }else{
                responseHandler.onManufacturerName((String) value, this);
            }
        }
    }

    /**
     * Maps with key "0" carry versions, "1" the MAC strings and "2" the customer name; other keys
     * and a missing key are ignored.
     */
    public void handleKeyedData(Map<String, String> data, ResponseHandler responseHandler){
        // Callbacks receive this copy without the "key" entry, so they never see the routing
        // value.
        Map<String, String> result = new HashMap<>();
        result.putAll(data);
        result.remove("key");
        String key = data.get("key");
        if(key == null) return;

        if(key.equals("0")){
            if(waiting){
                // Step 4 runs after steps 1 to 3, so these three values replace what the
                // characteristic reads stored, with null for any entry missing from the map.
                if(!syncStatus.versionSet()){
                    String version = data.get("firmwareVersion");
                    String hardwareVersion = data.get("hardwareVersion");
                    String softwareVersion = data.get("softwareVersion");

                    deviceInfo.setFirmwareVersion(version);
                    deviceInfo.setHardwareVersion(hardwareVersion);
                    deviceInfo.setSoftwareVersion(softwareVersion);
                    syncStatus.setVersionSet(true);
                    requestNextInfo();
                }
            }else{
                // Outside a sync only this map goes to onVersionInfo; maps for keys "1" and "2"
                // both go to onMapInfo.
                responseHandler.onVersionInfo(result, this);
            }
        }else if(key.equals("1")){
            if(waiting){
                if(!syncStatus.macSet()){
                    String macString = data.get("macString");
                    String otaMacString = data.get("OTAMacString");

                    deviceInfo.setMacString(macString);
                    deviceInfo.setOtaMacString(otaMacString);
                    syncStatus.setMacSet(true);
                    requestNextInfo();
                }
            }else{
                responseHandler.onMapInfo(result, this);
            }
        }else if(key.equals("2")){
            if(waiting){
                if(!syncStatus.customerSet()){
                    String customerName = data.get("customerName");

                    deviceInfo.setCustomerName(customerName);
                    syncStatus.setCustomerSet(true);
                    requestNextInfo();
                }
            }else{
                responseHandler.onMapInfo(result, this);
            }
        }
    }

    /**
     * Starts the info sync from step 0 with empty values; the result arrives through the
     * responseHandler field's onDeviceInfo.
     */
    public void requestDeviceInfo(){
        // New objects instead of cleared ones, so a DeviceInfo already passed to onDeviceInfo
        // keeps its values.
        deviceInfo = new DeviceInfo();
        syncStatus = new SyncStatus();
        // Set before requestNextInfo, which does nothing while waiting is false.
        waiting = true;
        requestNextInfo();
    }

    public void connect(String mac){
        bleClient.connect(mac);
    }

    public void disconnect(){ bleClient.disconnect(); };

    public void enterOta(){ bleClient.sendEnterOtaCommand(); };

    public BluetoothDevice getDevice(){ return bleClient.getDevice(); };

    public void requestCustomerName(){
        bleClient.sendCustomerNameCommand();
    }

    public void requestMacAddress(){
        bleClient.sendMacAddressCommand();
    }

    public void requestVersionInfo(){
        bleClient.sendVersionCommand();
    }

    /**
     * Built fresh from fixed constants on each call; nothing is read from the device.
     */
    public Map<String, Object> getAppVersionInfo(){
        Map<String, Object> info = new HashMap<>();

        info.put("versionCode", 3130);
        info.put("versionName", "3.1.30");

        return info;
    }

    /**
     * Any other state, including null, counts as not connected.
     */
    public boolean isConnected(SyncState state){
        return state == SyncState.BleConnected || state == SyncState.Blesynchronizing
                || state == SyncState.BleSyncOver;
    }

    /**
     * Only starts the read; the sync marks power done when onResponse gets a ResultPower value or
     * the step's timer fires.
     */
    public void requestPower(){
        bleClient.readCharacteristic(BleConstants.POWER);
    }

    public void requestFirmwareVersion(){
        bleClient.readCharacteristic(BleConstants.FIRMWARE_VERSION);
    }

    public void requestHardwareVersion(){
        bleClient.readCharacteristic(BleConstants.HARDWARE_VERSION);
    }

    public void requestManufacturerName(){
        bleClient.readCharacteristic(BleConstants.MANUFACTURER_NAME);
    }

    public void requestModelString(){
        bleClient.readCharacteristic(BleConstants.MODEL_STRING);
    }

    public void requestSerialNumber(){
        bleClient.readCharacteristic(BleConstants.SERIAL_NUMBER);
    }

    public void requestSoftwareVersion(){
        bleClient.readCharacteristic(BleConstants.SOFTWARE_VERSION);
    }

    public void requestSystemData(){
        bleClient.readCharacteristic(BleConstants.SYSTEM_DATA);
    }

    public void registerReceiver(){ bleClient.registerReceiver(); };

    public void unregisterReceiver(){ bleClient.unregisterReceiver(); };
}
