/*
 * Manages one BLE peripheral connection and a serialized queue of GATT operations against it.
 * connect(address) tears down any prior link, starts a 20 ms command timer and scans (or picks a
 * bonded device) for a peripheral whose address equals the target or whose name ends with it, then
 * opens GATT under a 7-second watchdog that retries before falling back to a new scan. After the
 * link comes up, service discovery runs 600 ms later, the characteristics are cached, the state
 * becomes BleConnected and the listener receives the list. Reads, writes, notify toggles and MTU
 * requests are queued and sent one at a time from the timer thread; the busy flag is set on each
 * send and cleared by the matching GATT callback or by a timeout. A broadcast receiver turns ACL
 * disconnects and adapter power changes into rescans or teardowns; gatt and the cached lists are
 * shared across threads and cleared under the lock.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import ecg.analysis.BleUtils;

import command.BleCommand;
import command.BleCommandType;
import ble.BleDeviceType;
import ble.SyncState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleManager {

    private Context appContext = null;
    private BleManagerCallback listener = null;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null means no open GATT handle; the scan and bonded-device paths only start a connection
     * while it is null, and resetConnection and disconnect null it under the lock.
     */
    volatile BluetoothGatt gatt;
    /**
     * Created by connect through startCommandTimer and cancelled by disconnect, which connect
     * calls first so two timers do not run at once.
     */
    private Timer commandTimer;
    /**
     * Holds the pending 7-second connect watchdog so cancelConnectTimer can remove it once
     * services are found or a new connection starts.
     */
    private Handler connectTimer;
    /**
     * connectDevice increments connectAttempts before the watchdog compares against this, so with
     * 3 the device gets three GATT attempts before a rescan.
     */
    private int maxConnectRetries = 3;
    /**
     * shouldResendCommand increments the retry count before comparing, so with 1 a command whose
     * count starts at 0 reaches 1 on its first timeout and is dropped instead of resent.
     */
    private int maxCommandRetries = 1;
    private int connectAttempts = 0;
    private int discoverRetries = 0;
    /**
     * True while a sent GATT operation awaits its callback; the timer does not dequeue the next
     * command while it is set.
     */
    volatile boolean busy = false;
    volatile BluetoothDevice device = null;
    /**
     * Target of the scan; an empty value never matches by name because of the length check in the
     * scan callback.
     */
    private String deviceAddress = "";
    /**
     * Set by disconnect(isUser); while true, connectDevice returns at once and the receiver does
     * not auto-reconnect. connect clears it through disconnect(false).
     */
    private boolean userDisconnected = false;
    private CommandQueue commandQueue = new CommandQueue();
    /**
     * The last dequeued command, kept while busy so it can be stamped and resent on timeout.
     */
    private BleCommand currentCommand = null;
    /**
     * BleKTBBQ peripherals are only reported as disconnected on an ACL drop; every other type is
     * rescanned.
     */
    private BleDeviceType trackerType =  BleDeviceType.BleNewTracker;
    private SyncState bleState = SyncState.BleTurnOff;
    private List<BluetoothGattService> services = new ArrayList<>();
    private List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
    /**
     * These three are built in field initializers and reach the manager's fields when invoked, so
     * they must not run before construction finishes.
     */
    BluetoothAdapter.LeScanCallback scanCallback = createScanCallback();
    BluetoothGattCallback gattCallback = createGattCallback();
    BroadcastReceiver bleReceiver = createReceiver();
    private Lock lock = new ReentrantLock();
    public int maxRssiRetry = 8;
    public int maxScanRetry = 5;
    public int rssiLimit = -90;
    /**
     * When true the scan callback records advertisements from the target instead of connecting;
     * connect sets it back to false.
     */
    private boolean collectingAdvertisements = false;
    private int scanCounter = 0;
    private List<ScanResult> scanResults = new ArrayList<>();
    /**
     * Keeps the application context, which connectGatt and the receiver registration use.
     */
    public BleManager(Context context, BleManagerCallback listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Each call counts as an attempt even if it then returns early for a missing adapter, disabled
     * adapter or null device.
     */
    private void connectDevice(final BluetoothDevice device) {

        if (userDisconnected) {
            return;
        }
        connectAttempts++;

        if (bluetoothAdapter == null) {
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            return;
        }

        if (device == null) {
            return;
        }

        // The cache refresh and the close of any old handle both run before a new handle is
        // opened, so the peripheral is not left with two GATT clients from this app.
        refreshGattCache();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }

        if (gatt != null && gatt.getDevice() != null && gatt.getDevice().equals(device)) {
            listener.logInfo("connectDevice: Trying to use an existing mBluetoothGatt for connection.",this);
            listener.logDebug("connectDevice: Trying to use an existing mBluetoothGatt for connection.", this);
            gatt.connect();
        } else {
            listener.logInfo("connectDevice: Trying to create a new connection.",this);
            listener.logDebug("connectDevice: Trying to create a new connection.", this);
            //设置连接BLE从设备优先使用低功耗传输模式
            gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }

        // The watchdog runs on the calling thread's Looper. Example: attempts 1 and 2 time out
        // with 1 and 2 below 3 and retry; attempt 3 times out with 3 not below 3, so the counter
        // is zeroed and a fresh scan starts.
        Handler handler = connectTimer = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only reaching BleConnected in onServicesDiscovered stops this path; a link that
                // connects but never yields services is still treated as failed.
                if (bleState != SyncState.BleConnected) {
                    resetConnection();

                    if (connectAttempts < maxConnectRetries) {
                        listener.logInfo("connectBleDevice Failed，Start again.", BleManager.this);
                        listener.logDebug("connectBleDevice Failed，Start again.", BleManager.this);
                        connectDevice(device);
                    } else {
                        listener.logInfo("connectBleDevice Failed，Start to scan device .", BleManager.this);
                        listener.logDebug("connectBleDevice Failed，Start to scan device .", BleManager.this);
                        connectAttempts = 0;
                        resetConnection();
                        BleManager.this.startScan();
                    }
                }
            }
        }, 7000);
    }

    /**
     * Posts to the main Looper so discovery starts 600 ms after the connect callback; the caches
     * are emptied first under the lock so sendCommand cannot match stale characteristics, and
     * results arrive in onServicesDiscovered.
     */
    private void discoverServicesDelayed(final BluetoothGatt gatt) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                discoverRetries++;
                services.clear();
                characteristics.clear();
                lock.unlock();
                boolean success = gatt.discoverServices();
                listener.logInfo("gatt.discoverServices is : "+success, BleManager.this);
                listener.logDebug("gatt.discoverServices is : "+success, BleManager.this);
            }
        }, 600);


    }

    /**
     * Written under the lock so it is ordered with the list clears that also take it; the field is
     * volatile for the timer thread's unlocked reads.
     */
    private void setBusy(boolean busyStatus) {

        listener.logInfo("editBleBusyStatus ------:" + busyStatus, this);
        lock.lock();
        busy = busyStatus;
        lock.unlock();
    }

    private BluetoothGattCallback createGattCallback() {
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);

            }

            @Override
            public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                super.onPhyRead(gatt, txPhy, rxPhy, status);

            }

            // Rebuilds the characteristic cache that sendCommand searches; characteristics is
            // appended to here, relying on discoverServicesDelayed having cleared it.
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {

                    services = gatt.getServices();
                    for (int i = 0; i < services.size(); i++) {
                        BluetoothGattService service = services.get(i);
                        List<BluetoothGattCharacteristic> temp = service.getCharacteristics();
                        for (int j = 0; j < temp.size(); j++) {
                            BluetoothGattCharacteristic characteristic = temp.get(j);
                            listener.logInfo("onServicesDiscovered characteristic uuid --- " + characteristic.getUuid().toString(), BleManager.this);
                            listener.logDebug("onServicesDiscovered characteristic uuid --- " + characteristic.getUuid().toString(), BleManager.this);
                            //  Read 0x02
                            //  Indicate 0x20
                            //  Notify 0x10
                            characteristics.add(characteristic);
                        }
                    }
                    // With zero services nothing changes, so the connect watchdog is left to
                    // retry.
                    if (services.size() > 0) {
                        listener.logInfo("onServicesDiscovered succeed", BleManager.this);
                        listener.logDebug("onServicesDiscovered succeed", BleManager.this);
                        cancelConnectTimer();
                        setState(SyncState.BleConnected);
                        listener.onServicesDiscovered(characteristics, BleManager.this);
                    }
                } else {
                    listener.logInfo("onServicesDiscovered Failed", BleManager.this);
                    listener.logDebug("onServicesDiscovered Failed", BleManager.this);
                }

            }

            // A disconnect is only logged here; reconnection is driven by the ACL broadcast
            // handled in the receiver.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                //连接状态发生改变
                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    listener.logInfo("onConnectionStateChange start discovered services", BleManager.this);
                    listener.logDebug("onConnectionStateChange start discovered services", BleManager.this);
                    discoverServicesDelayed(gatt);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    listener.logInfo("onConnectionStateChange bluetooth disconnected", BleManager.this);
                    listener.logDebug("onConnectionStateChange bluetooth disconnected", BleManager.this);
                }
            }

            // Unsolicited notifications do not touch busy, since no queued command waits for them.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                listener.logInfo("onCharacteristicChanged  ------" + characteristic.getUuid().toString() + "---" + BleUtils.toHexString(characteristic.getValue()), BleManager.this);
                listener.onCharacteristicChanged(characteristic, BleManager.this);

            }

            // Read results go through the same listener method as notifications. On failure busy
            // stays set until shouldResendCommand times the command out.
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);

                if (BluetoothGatt.GATT_SUCCESS == status) {
                    setBusy(false);
                    listener.logInfo("onCharacteristicRead : " + BleUtils.toHexString(characteristic.getValue()), BleManager.this);
                    listener.onCharacteristicChanged(characteristic, BleManager.this);
                } else {
                    listener.logInfo("onCharacteristicRead : errorStatus" + status, BleManager.this);
                    listener.logDebug("onCharacteristicRead : errorStatus" + status, BleManager.this);
                }

            }

            // A failed write leaves busy set, so the queue stalls until the command timeout clears
            // it.
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                if (BluetoothGatt.GATT_SUCCESS == status) {
                    setBusy(false);
                    listener.logInfo("onCharacteristicWrite : " + BleUtils.toHexString(characteristic.getValue()), BleManager.this);
                } else {
                    listener.logInfo("onCharacteristicWrite : errorStatus" + status, BleManager.this);
                    listener.logDebug("onCharacteristicWrite : errorStatus" + status, BleManager.this);
                }
            }

            // Clears busy whatever the status, ending a notify command sent by sendCommand.
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                setBusy(false);
            }

            // Clears busy whatever the status, ending the MTU request sent by sendCommand.
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                setBusy(false);
                listener.logInfo("onMtuChanged ------------ " +mtu, BleManager.this);
                listener.logDebug("onMtuChanged ------------ " +mtu, BleManager.this);
            }
        };

        return callback;
    }

    /**
     * ACL events are acted on only for the current device; adapter power events apply regardless
     * of device.
     */
    private BroadcastReceiver createReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                BluetoothDevice cnnDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null && device.equals(cnnDevice)) {

                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        listener.logInfo("BroadcastReceiver BLE is connected", BleManager.this);
                        listener.logDebug("BroadcastReceiver BLE is connected", BleManager.this);
                    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        listener.logInfo("BroadcastReceiver BLE is disconnected", BleManager.this);
                        listener.logDebug("BroadcastReceiver BLE is disconnected", BleManager.this);
                        // Automatic recovery happens only for drops the user did not ask for; the
                        // non-KTBBQ path tears down the handle and scans again, and the scan
                        // reconnects when the target is found.
                        if (!userDisconnected && device != null) {
                            if (trackerType == BleDeviceType.BleKTBBQ) {
                                setState(SyncState.BleDisconnected);
                            } else {
                                setState(SyncState.BleReconnect);
                                resetConnection();
                                BleManager.this.startScan();
                            }
                        }
                    }
                }

                // Turning off or off calls disconnect(true), which sets userDisconnected, so
                // nothing reconnects until connect is called again; turning on only reports the
                // state.
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            listener.logInfo("BroadcastReceiver BleTurnOff", BleManager.this);
                            listener.logDebug("BroadcastReceiver BleTurnOff", BleManager.this);
                            setState(SyncState.BleTurnOff);
                            disconnect(true);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            listener.logInfo("BroadcastReceiver BleTurningOff", BleManager.this);
                            listener.logDebug("BroadcastReceiver BleTurningOff", BleManager.this);
                            setState(SyncState.BleTurningOff);
                            disconnect(true);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            listener.logInfo("BroadcastReceiver BleTurnOn", BleManager.this);
                            listener.logDebug("BroadcastReceiver BleTurnOn", BleManager.this);
                            setState(SyncState.BleTurnOn);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            listener.logInfo("BroadcastReceiver BleTurningOn", BleManager.this);
                            listener.logDebug("BroadcastReceiver BleTurningOn", BleManager.this);
                            setState(SyncState.BleTurningOn);
                            break;
                    }
                }
            }
        };

        return receiver;
    }

    /**
     * Runs for every advertisement while an LE scan started by startScan is active.
     */
    private BluetoothAdapter.LeScanCallback createScanCallback() {
        BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {

                // In collection mode only advertisements from the exact target address whose
                // manufacturer data parses to a non-null map are kept, and no connection is
                // started.
                if (collectingAdvertisements) {

                    if (deviceAddress.equals(bluetoothDevice.getAddress())) {
                        ScanResult result = new ScanResult(bluetoothDevice, rssi, bytes);
                        Map<String, Object> data = BleUtils.parseAdvertisement(BleUtils.extractManufacturerData(bytes));
                        if (data != null) {
                            result.setHasAdvertisement(true);
                            result.setAdvertisementData(data);
                            scanResults.add(result);
                        }
                    }
                    return;
                }

                String bleName = bluetoothDevice.getName();
                boolean isBleNameMatch = false;
                if (bleName != null) {
                    // Matches a peripheral that advertises the target string as its name suffix;
                    // its real address then replaces deviceAddress so later scans and bonded
                    // lookups match by address.
                    if (deviceAddress.length() > 0 && bleName.endsWith(deviceAddress)) {
                        isBleNameMatch = true;
                    }
                }

                // The null check keeps repeated advertisements from starting a second connection
                // once one is under way; scanning stops before connecting.
                if ((deviceAddress.equals(bluetoothDevice.getAddress()) || isBleNameMatch) && gatt == null) {

                    listener.logInfo("RealDevice is : " + bluetoothDevice.getName(), BleManager.this);
                    listener.logDebug("RealDevice is : " + bluetoothDevice.getName(), BleManager.this);
                    stopScan();
                    device = bluetoothDevice;
                    deviceAddress = device.getAddress();
                    cancelConnectTimer();
                    connectDevice(device);
                }
            }

        };

        return callback;
    }

    /**
     * Every state transition is reported to the listener, including repeats of the same state.
     */
    private void setState(SyncState bleState) {
        this.bleState = bleState;
        listener.onStateChanged(bleState, this);
    }

    /**
     * The task runs on the Timer's own thread every 20 ms after a 20 ms delay, so sendCommand and
     * the callbacks run on different threads.
     */
    private void startCommandTimer() {

        commandTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        };

        commandTimer.schedule(timerTask, 20, 20);
    }

    /**
     * A command that has timed out with retries left is resent as it stands; otherwise a new
     * command is dequeued only when busy is false. Retries exhausted clears busy inside
     * shouldResendCommand, so the next command goes out on that same tick.
     */
    private void onTimerTick() {
        if (shouldResendCommand()) {
            // resend the current command
        } else {
            if (!busy) {
                currentCommand = commandQueue.dequeue();
                if (currentCommand == null) {
                    return;
                }
            } else {
                return;
            }
        }
        // Stamped before sending so the timeout measures from this attempt, resends included.
        currentCommand.setSendTime(System.currentTimeMillis());
        sendCommand();
    }

    private void cancelConnectTimer() {
        if (connectTimer != null) {
            connectTimer.removeCallbacksAndMessages(null);
            connectTimer = null;
        }
    }

    /**
     * Times out only a command still marked busy. Example: a timeout of 1000 and a send at time t,
     * with the tick at t+1020, gives an elapsed 1020 > 1000, so the retry count is incremented and
     * checked.
     */
    private boolean shouldResendCommand() {
        if ((currentCommand != null) && busy) {

            long timeElapsed = System.currentTimeMillis() - currentCommand.getSendTime();
            if (timeElapsed > currentCommand.getTimeout()) {
                currentCommand.setRetryCount(currentCommand.getRetryCount() + 1);
                int retryCount = currentCommand.getRetryCount();
                if (retryCount < maxCommandRetries) {
                    listener.logInfo("cmdSendAgain ------ type:" + currentCommand.getType(), this);

                    return true;
                } else {
                    setBusy(false);
                    listener.logInfo("cmdSend time out", this);
                }
            }
        }
        return false;
    }

    /**
     * deviceAddress must be non-null. A call for the address already connected or connecting is
     * ignored; any other call tears down with isUser false, so auto-reconnect stays allowed.
     */
    public void connect(String deviceAddress) {

        if ((bleState == SyncState.BleConnected || bleState == SyncState.BleConnecting) && deviceAddress.equals(this.deviceAddress)) {
            return;
        }

        disconnect(false);
        collectingAdvertisements = false;
        this.deviceAddress = deviceAddress;
        startCommandTimer();
        setState(SyncState.BleConnecting);
        startScan();
    }

    /**
     * isUser true reports BleDisconnected and blocks reconnection; false tears down silently for
     * connect to reuse. Queued commands are not cleared here.
     */
    public void disconnect(boolean isUser) {
        listener.logInfo("DisconnectBle --- --- --- isUser:" + isUser, BleManager.this);
        listener.logDebug("DisconnectBle --- --- --- isUser:" + isUser, BleManager.this);
        userDisconnected = isUser;

        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        if (commandTimer != null) {
            commandTimer.cancel();
        }

        this.stopScan();
        this.refreshGattCache();
        cancelConnectTimer();

        // Clearing under the lock keeps sendCommand's characteristic search from seeing the lists
        // change mid-loop.
        lock.lock();
        commandTimer = null;
        gatt = null;
        connectAttempts = 0;
        discoverRetries = 0;
        services.clear();
        characteristics.clear();
        lock.unlock();

        if (userDisconnected) {
            setState(SyncState.BleDisconnected);
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Only enqueues; the timer sends it once the matching characteristic is cached.
     */
    public void queueRead(String uuid) {
        BleCommand command = new BleCommand();
        command.setKey("");
        command.setUuid(uuid);
        command.setType(BleCommandType.BleCmdTypeRead);

        commandQueue.enqueue(command);
    }

    /**
     * Invokes a method named refresh on the handle through reflection; no handle or any lookup or
     * invocation failure returns false.
     */
    public boolean refreshGattCache() {

        BluetoothGatt localBluetoothGatt = gatt;
        //Gatt连接没有连接，则返回false,表示刷新失败
        if (localBluetoothGatt == null) {
            return false;
        }
        try {
            final Method method = localBluetoothGatt.getClass().getMethod("refresh");
            if (method != null) {
                final boolean result = ((Boolean) method.invoke(localBluetoothGatt)).booleanValue();
                return result;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Must be called for the receiver's reconnect and power handling to run; pair it with
     * unregisterReceiver.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        appContext.registerReceiver(bleReceiver, filter);
    }


    public void sendCommand() {
        // Read once, so a disconnect on another thread cannot null it between a check and a call.
        BluetoothGatt gatt = this.gatt;
        listener.logInfo("sendBleCommand--" + currentCommand.getUuid() + "--" + currentCommand.getType(), this);

        // The MTU request of 512 keeps busy set until onMtuChanged; with no handle this type falls
        // through and ends with no operation sent.
        if (currentCommand.getType() == BleCommandType.BleCmdTypeMTU && gatt != null) {
            setBusy(true);
            gatt.requestMtu(512);
            return;
        }

        // Returning here, or below when no cached characteristic matches or there is no handle,
        // leaves busy false, so the command is dropped and the next tick dequeues another.
        if (currentCommand.getUuid().length() <= 0) {
            return;
        }

        BluetoothGattCharacteristic characteristic = null;

        // Under the lock that disconnect and discovery take to clear the list.
        lock.lock();
        for (int i = 0; i < characteristics.size(); i++) {
            BluetoothGattCharacteristic val = characteristics.get(i);
            if (BleUtils.isSameUuid(val.getUuid(), currentCommand.getUuid())) {
                characteristic = val;
                break;
            }
        }
        lock.unlock();

        if (characteristic == null)
            return;

        // The command value must be a Boolean; the local enable routes incoming values to
        // onCharacteristicChanged, and the descriptor write tells the peripheral. If the local
        // call fails, busy stays set until the timeout.
        if (currentCommand.getType() == BleCommandType.BleCmdTypeNotify) {

            if (gatt == null) {
                return;
            }
            setBusy(true);
            boolean result = gatt.setCharacteristicNotification(characteristic, (Boolean) currentCommand.getValue()); //Enabled locally
            if (result) {
                listener.logInfo("setCharacteristicNotification OK------ " + currentCommand.getUuid(), BleManager.this);

                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

                if (descriptors != null) {

                    // Only the client characteristic configuration descriptor is written.
                    for (BluetoothGattDescriptor dp : descriptors) {
                        if (dp != null && BleUtils.isSameUuid(dp.getUuid(), "00002902-0000-1000-8000-00805f9b34fb")) {
                            // Disabling writes the disable value; enabling prefers notify over
                            // indicate when the characteristic supports both.
                            if (!(Boolean) currentCommand.getValue())
                                dp.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                                dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            }
                            // Enabling a characteristic with neither notify nor indicate still
                            // writes the descriptor with its value unchanged.
                            gatt.writeDescriptor(dp);
                        }
                    }
                }

            }
            return;
        }

        if (currentCommand.getType() == BleCommandType.BleCmdTypeRead) {

            if (gatt == null) {
                return;
            }

            setBusy(true);
            boolean result = gatt.readCharacteristic(characteristic);
            if (result) {
                listener.logInfo("BleCmdTypeRead OK------ " + currentCommand.getUuid(), BleManager.this);
            }
            return;
        }

        // The value must be a byte array; the default write type expects a response, which
        // onCharacteristicWrite uses to clear busy.
        if (currentCommand.getType() == BleCommandType.BleCmdTypeWrite) {

            if (gatt == null) {
                return;
            }

            setBusy(true);
            byte[] data = (byte[]) currentCommand.getValue();
            characteristic.setValue(data);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            boolean result = gatt.writeCharacteristic(characteristic);
            if (result) {
                listener.logInfo("writeToBle------true---" + BleUtils.toHexString(data), BleManager.this);
            } else {
                listener.logInfo("writeToBle------false---" + BleUtils.toHexString(data), BleManager.this);
            }

            return;
        }
    }

    /**
     * The Boolean is cast back in sendCommand to choose the descriptor value.
     */
    public void queueNotify(String uuid, boolean enabled) {
        BleCommand command = new BleCommand();
        command.setKey("");
        command.setUuid(uuid);
        command.setValue(enabled);
        command.setType(BleCommandType.BleCmdTypeNotify);

        commandQueue.enqueue(command);
    }

    public void setTrackerType(BleDeviceType trackerType) {
        this.trackerType = trackerType;
    }

    /**
     * Needs a thread with a Looper, since new Handler binds to the caller's; the 200 ms delay
     * follows the stop, and a bonded match is tried before falling back to an LE scan.
     */
    public void startScan() {
        stopScan();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    if (bleState != SyncState.BleConnected) {
                        if (!connectBondedDevice()) {
                            bluetoothAdapter.startLeScan(scanCallback);
                            listener.logInfo("startScan Devices --- --- ---", BleManager.this);
                            listener.logDebug("startScan Devices --- --- ---", BleManager.this);
                        }
                    }
                }
            }
        }, 200);
    }

    /**
     * A disabled adapter makes this a no-op.
     */
    public void stopScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.stopLeScan(scanCallback);
            listener.logInfo("stopScan Devices --- --- ---", BleManager.this);
            listener.logDebug("stopScan Devices --- --- ---", BleManager.this);
        }
    }

    /**
     * Relies on bluetoothAdapter being non-null, which startScan checks before calling; returns
     * true only when it started a connection.
     */
    public boolean connectBondedDevice() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                if (deviceAddress.equals(bluetoothDevice.getAddress())) {
                    if (gatt == null) {
                        listener.logInfo("SystemDevice --- --- ---" + bluetoothDevice.getName(), BleManager.this);
                        listener.logDebug("SystemDevice --- --- ---" + bluetoothDevice.getName(), BleManager.this);
                        device = bluetoothDevice;
                        deviceAddress = device.getAddress();
                        cancelConnectTimer();
                        connectDevice(device);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Unregistering a receiver that was never registered throws, which is logged here rather than
     * propagated.
     */
    public void unregisterReceiver() {
        lock.lock();
        try {
            if (appContext != null && bleReceiver != null) {
                appContext.unregisterReceiver(bleReceiver);
            }
        } catch (Exception e) {
            listener.logInfo("unregisterBleListenerReceiver:" + e.toString(), BleManager.this);
            listener.logDebug("unregisterBleListenerReceiver:" + e.toString(), BleManager.this);
        }
        lock.unlock();
    }

    /**
     * The array is stored in the command and passed to setValue when sent.
     */
    public void queueWrite(String uuid, byte[] data) {
        BleCommand command = new BleCommand();
        command.setKey("");
        command.setUuid(uuid);
        command.setValue(data);
        command.setType(BleCommandType.BleCmdTypeWrite);
        commandQueue.enqueue(command);
    }

    /**
     * Drops the handle and caches but leaves the state, connectAttempts, the command timer and
     * userDisconnected untouched, so the watchdog and receiver can reconnect right after.
     */
    public void resetConnection() {

        stopScan();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }

        lock.lock();
        services.clear();
        characteristics.clear();
        scanResults.clear();
        gatt = null;
        lock.unlock();
    }

}
