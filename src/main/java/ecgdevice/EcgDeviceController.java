/*
 * Wraps a BleDeviceManager set to BleDeviceType.BleECG. Decoded replies arrive in bleCallback, go
 * first to the inherited onResponse, and then go by ResultType either to the ECG-wave path, gated
 * by ecgEnabled, or to the heart-rate path. While collecting, the heart-rate path also feeds a
 * running sum, a count and an RR-interval list. A disconnect or setHrvEnabled(false) turns that
 * state into one onHrvResult map. The listener also serves as the base class's responseHandler.
 */
package ecgdevice;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import app.ble.device.BleDeviceListener;
import app.ble.device.BleDeviceManager;
import app.wearable.ResultType;
import ble.BleDeviceType;
import ble.SyncState;
import bledevice.DeviceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ECG device controller (BleECG): passes the ECG stream on while ECG is on, reports the estimated
 * heart rate, and gathers heart rate and RR intervals while HRV is on. Both switches are kept here;
 * the device streams from the moment it is subscribed.
 */
public class EcgDeviceController extends DeviceController {

    /**
     * While false, incoming ECG frames are dropped and not counted.
     */
    private boolean ecgEnabled = false;
    /**
     * Advances once per forwarded frame; after enabling, frames are numbered 0, 1, 2 and so on.
     */
    private int frameIndex = 0;
    private List<String> rrIntervals = new ArrayList<>();
    private boolean collecting = false;
    private int heartRateSum = 0;
    private int heartRateCount = 0;
    protected BleListener listener;

    public EcgDeviceController(Context context, BleListener listener) {
        // bleCallback is a field initializer and is already set when the constructor body runs.
        bleClient = new BleDeviceManager(context, bleCallback);
        bleClient.setDeviceType(BleDeviceType.BleECG);
        this.listener = listener;
        responseHandler = listener;
    }

    protected BleDeviceListener bleCallback = new BleDeviceListener() {

        @Override
        public void onStatusMessage(String message, BleDeviceManager client) {
            listener.onBleConnectError(message, EcgDeviceController.this);
        }

        @Override
        public void onProtocolData(Object obj, int type, BleDeviceManager client) {
            // Generic handling runs for every reply type before the dispatch below.
            onResponse(obj, type, listener);

            // type must be a valid ResultType ordinal, or values()[type] throws.
            ResultType tp = ResultType.values()[type];
            if (tp == ResultType.ResultECGData) {
                if (ecgEnabled) {
                    // Post-increment: this frame gets the current number, then the counter moves
                    // on.
                    listener.onEcgWave((List<String>) obj, frameIndex++, EcgDeviceController.this);
                }
            } else if (tp == ResultType.ResultRealTimeHR) {
                Map<String, Object> data = (Map<String, Object>) obj;
                if (collecting) {
                    // "heartRate" is a decimal string; for example, replies of 60 and 75 give a
                    // sum of 135 and a count of 2.
                    heartRateSum += Integer.valueOf((String) data.get("heartRate"));
                    heartRateCount++;
                    List<String> millis = (List<String>) data.get("interval");
                    if (millis != null) {
                        rrIntervals.addAll(millis);
                    }
                }
                // Every real-time reply is forwarded, whether or not collection is on.
                listener.onRealTimeHr(obj, EcgDeviceController.this);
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
            listener.onOtaMacString(data, EcgDeviceController.this);
        }

        @Override
        public void onDeviceWrite(String data, BleDeviceManager client) {
            listener.onMacString(data, EcgDeviceController.this);
        }

        @Override
        public void onStateChanged(SyncState state, BleDeviceManager client) {
            // started follows isConnected for every state.
            started = isConnected(state);
            // A drop during collection delivers the partial data with status false.
            if (state == SyncState.BleDisconnected && collecting) {
                listener.onHrvResult(false, hrvData(), EcgDeviceController.this);
                collecting = false;
                rrIntervals.clear();
            }
            // The state is reported after any partial HRV result.
            listener.onConnectionState(state, EcgDeviceController.this);
        }
    };

    private Map<String, Object> hrvData() {
        // Truncating average: 135 / 2 gives 67. A count of 0 gives 0 instead of a division by
        // zero.
        int avgHeartRate = heartRateCount == 0 ? 0 : heartRateSum / heartRateCount;
        Map<String, Object> data = new HashMap<>();
        data.put("heartRate", String.valueOf(avgHeartRate));
        // A copy, so a later clear does not alter the delivered list.
        data.put("RRIInterval", new ArrayList<>(rrIntervals));
        return data;
    }

    /**
     * Turning ECG on restarts the frame count.
     */
    public void setEcgEnabled(boolean enabled) {
        if (enabled) {
            // Enabling while already on also restarts the numbering at 0; disabling leaves the
            // counter as it is until the next enable.
            frameIndex = 0;
        }
        ecgEnabled = enabled;
    }

    /**
     * Starting resets the average and intervals; stopping delivers them through onHrvResult.
     */
    public void setHrvEnabled(boolean enabled) {
        // Enabling while collecting drops the earlier data without a result.
        if (enabled) {
            heartRateSum = 0;
            heartRateCount = 0;
            rrIntervals.clear();
            collecting = true;
        } else if (collecting) {
            listener.onHrvResult(true, hrvData(), EcgDeviceController.this);
            collecting = false;
        }
    }
}
