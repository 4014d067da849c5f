/*
 * Drives a heart-rate band through a BleDeviceManager. Commands go out as a MineLixCommand ordinal
 * plus a payload. Every decoded reply comes back through bleCallback, which first hands it to the
 * inherited onResponse and then routes it by ResultType to one BleListener method. While HRV
 * collection is on, each real-time heart-rate reply also adds to a running sum, a count and an
 * RR-interval list. A call to enterHrv(false), or a disconnect, turns these into one onHrvResult
 * map. The listener is also the base class's responseHandler, so it gets both the generic and the
 * device-specific callbacks.
 */
package ble.heartrate;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import app.ble.device.BleDeviceListener;
import app.ble.device.BleDeviceManager;
import app.minelix.MineLixCommand;
import app.wearable.ResultType;
import ble.BleDeviceType;
import ble.SyncState;
import bledevice.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Heart-rate device controller (BleHeartRate, served by the old-tracker handler): shock, light
 * switch, max heart rate, record sync, and heart rate and RR intervals gathered while HRV mode is
 * on.
 */
public class HeartRateApi extends DeviceController {

    /**
     * RR intervals appended in arrival order from each real-time reply's "interval" list; only a
     * start or a disconnect clears them.
     */
    private List<String> rrIntervals = new ArrayList<>();
    /**
     * True from enterHrv(true) until enterHrv(false) or a disconnect; heart-rate replies
     * accumulate only while it is set.
     */
    private boolean collecting = false;
    private int heartRateSum = 0;
    private int heartRateCount = 0;
    protected BleListener listener;

    public HeartRateApi(Context context, BleListener listener) {
        // bleCallback is a field initializer, so it is already assigned when the constructor body
        // runs and can be handed to the manager here.
        bleClient = new BleDeviceManager(context, bleCallback);
        bleClient.setDeviceType(BleDeviceType.BleHeartRate);
        this.listener = listener;
        responseHandler = listener;
    }

    protected BleDeviceListener bleCallback = new BleDeviceListener() {

        @Override
        public void onStatusMessage(String message, BleDeviceManager client) {
            listener.onBleConnectError(message, HeartRateApi.this);
        }

        @Override
        public void onProtocolData(Object obj, int type, BleDeviceManager client) {
            // onResponse runs for every reply type before the device-specific dispatch below, so
            // generic handling never depends on the branch taken.
            onResponse(obj, type, listener);

            // type must be a valid ResultType ordinal; any other value makes values()[type] throw
            // ArrayIndexOutOfBoundsException.
            ResultType tp = ResultType.values()[type];
            if (tp == ResultType.ResultRealTimeHR) {
                Map<String, Object> data = (Map<String, Object>) obj;
                if (collecting) {
                    // "heartRate" arrives as a decimal string; for example, replies of 60, 70 and
                    // 80 leave the sum at 210 and the count at 3.
                    heartRateSum += Integer.valueOf((String) data.get("heartRate"));
                    heartRateCount++;
                    List<String> millis = (List<String>) data.get("interval");
                    if (millis != null) {
                        rrIntervals.addAll(millis);
                    }
                }
                // The real-time reply reaches the listener whether or not collection is on.
                listener.onRealTimeHeartRate(obj, HeartRateApi.this);
            } else if (tp == ResultType.ResultRecordData) {
                listener.onHeartRateRecord(obj, HeartRateApi.this);
            } else if (tp == ResultType.ResultRealTimeSteps) {
                listener.onDataChanged(obj, HeartRateApi.this);
            } else if (tp == ResultType.ResultSetShock) {
                // These acknowledgement types always report true, each to the listener method it
                // is mapped to here.
                listener.onSensorStatus(true, HeartRateApi.this);
            } else if (tp == ResultType.ResultCloseShock) {
                listener.onAlarmChanged(true, HeartRateApi.this);
            } else if (tp == ResultType.ResultSetMaxInterval) {
                listener.onMeasureStatus(true, HeartRateApi.this);
            } else if (tp == ResultType.ResultSetLightSwitch) {
                listener.onLightSwitchChanged(true, HeartRateApi.this);
            }
        }

        @Override
        public void onServicesDiscovered(List<BluetoothGattCharacteristic> characteristics, BleDeviceManager client) {
        }

        @Override
        public void onDataParsed(Object data, BleDeviceManager client) {
            handleKeyedData((Map<String, String>) data, listener);
        }

        @Override
        public void onDeviceRead(String data, BleDeviceManager client) {
            listener.onOtaMacString(data, HeartRateApi.this);
        }

        @Override
        public void onDeviceWrite(String data, BleDeviceManager client) {
            listener.onMacString(data, HeartRateApi.this);
        }

        @Override
        public void onStateChanged(SyncState state, BleDeviceManager client) {
            // started is recomputed on every state change, not only on connect and disconnect.
            started = isConnected(state);
            // A drop during collection delivers the partial data with status false.
            if (state == SyncState.BleDisconnected && collecting) {
                listener.onHrvResult(false, hrvData(), HeartRateApi.this);
                collecting = false;
                rrIntervals.clear();
            }
            // The state reaches the listener after any partial HRV result, so the listener sees
            // the data before the disconnect.
            listener.onConnectionState(state, HeartRateApi.this);
        }
    };

    private Map<String, Object> hrvData() {
        // Integer division truncates: a sum of 215 over 3 replies gives 71. A count of 0 yields 0
        // instead of dividing by zero.
        int avgHeartRate = heartRateCount == 0 ? 0 : heartRateSum / heartRateCount;
        Map<String, Object> data = new HashMap<>();
        data.put("heartRate", String.valueOf(avgHeartRate));
        // The list is copied, so a later clear or append does not change the map that was
        // delivered.
        data.put("RRIInterval", new ArrayList<>(rrIntervals));
        return data;
    }

    public void setShock(int count) {
        // The payload type varies by command: an int count here, an empty string for commands with
        // no argument, a boolean for the light switch.
        bleClient.sendProtocolData(MineLixCommand.OTrackerCmdSetShock.ordinal(), count);
    }

    public void closeShock() {
        bleClient.sendProtocolData(MineLixCommand.OTrackerCmdCloseShock.ordinal(), "");
    }

    public void setMaxHr(int maxHr) {
        bleClient.sendProtocolData(MineLixCommand.OTrackerCmdMaxInterval.ordinal(), maxHr);
    }

    public void setLightSwitch(boolean open) {
        bleClient.sendProtocolData(MineLixCommand.OTrackerCmdLightSwitch.ordinal(), open);
    }

    public void requestSyncRecord() {
        bleClient.sendProtocolData(MineLixCommand.MineLixCmdGetTotalRecord.ordinal(), "");
    }

    /**
     * Starting resets the average and intervals; stopping delivers them through onHrvResult.
     * Nothing is sent to the device.
     */
    public void enterHrv(boolean start) {
        // Starting again while already collecting discards the earlier data without delivering it.
        if (start) {
            heartRateSum = 0;
            heartRateCount = 0;
            rrIntervals.clear();
            collecting = true;
        } else if (collecting) {
            listener.onHrvResult(true, hrvData(), HeartRateApi.this);
            collecting = false;
        }
    }
}
