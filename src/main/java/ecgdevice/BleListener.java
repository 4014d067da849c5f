/*
 * Every callback ends with the calling controller, so one listener can tell several controllers
 * apart. The HRV data map carries "heartRate" as a decimal string and "RRIInterval" as a list of
 * strings. onRealTimeHr is called for every real-time reply, whether HRV collection is on or not.
 */
package ecgdevice;

import bledevice.ResponseHandler;

import java.util.List;

/**
 * Receives ECG device results from EcgDeviceController; the same object is also its
 * ResponseHandler, so it gets the generic responses too.
 */
public interface BleListener extends ResponseHandler {

    void onBoolEvent(boolean value, EcgDeviceController controller);

    /**
     * One frame of ECG samples while ECG is on; sn counts the frames from the last setEcgEnabled(true).
     */
    void onEcgWave(List<String> samples, int sn, EcgDeviceController controller);

    /**
     * The heart rate (and RR intervals) estimated from the ECG.
     */
    void onRealTimeHr(Object heartRate, EcgDeviceController controller);

    /**
     * The HRV average and RR intervals; status is false when the link dropped mid-collection.
     */
    void onHrvResult(boolean status, Object data, EcgDeviceController controller);

    void onSetColorResult(boolean result, EcgDeviceController controller);
}
