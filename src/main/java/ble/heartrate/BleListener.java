/*
 * Collects the callbacks that HeartRateApi makes for a heart-rate device. Each one passes the api,
 * so a single listener can serve several devices. Acknowledgements and mode changes arrive as
 * booleans, while readings and records arrive as Object, whose shape this interface does not fix,
 * so a receiver must cast to whatever the api passes. An implementer must also write every
 * ResponseHandler method, since this interface supplies no defaults.
 */
package ble.heartrate;

import bledevice.ResponseHandler;

/**
 * Receives heart-rate device results from HeartRateApi; the same object is also its
 * ResponseHandler, so it gets the generic responses too.
 */
public interface BleListener extends ResponseHandler {

    /**
     * The device acknowledged setShock.
     */
    void onSensorStatus(boolean status, HeartRateApi api);

    /**
     * The device acknowledged closeShock.
     */
    void onAlarmChanged(boolean enabled, HeartRateApi api);

    /**
     * The HRV average and RR intervals; status is false when the link dropped mid-collection.
     */
    void onHrvResult(boolean status, Object data, HeartRateApi api);

    void onHrvEnabledChanged(boolean enabled, HeartRateApi api);

    void onWearStatusChanged(boolean status, HeartRateApi api);

    void onSwitchChanged(boolean enabled, HeartRateApi api);

    /**
     * The device acknowledged setLightSwitch.
     */
    void onLightSwitchChanged(boolean enabled, HeartRateApi api);

    /**
     * Real-time steps.
     */
    void onDataChanged(Object data, HeartRateApi api);

    /**
     * The device acknowledged setMaxHr.
     */
    void onMeasureStatus(boolean status, HeartRateApi api);

    /**
     * The stored records that requestSyncRecord fetched.
     */
    void onHeartRateRecord(Object data, HeartRateApi api);

    /**
     * A real-time heart-rate reading.
     */
    void onRealTimeHeartRate(Object data, HeartRateApi api);
}
