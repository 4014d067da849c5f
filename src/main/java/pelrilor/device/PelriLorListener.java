/*
 * Callback contract for PelriLorDevice. Each method receives one kind of decoded device result
 * together with the device that produced it, so a single implementation can tell several devices
 * apart. Payloads typed Object carry the device manager's parsed value as is, while int and
 * boolean arguments are unboxed by the device before the call.
 */
package pelrilor.device;

import bledevice.ResponseHandler;

import java.util.List;

/**
 * Receives pelrilor results from PelriLorDevice; the same object is also its ResponseHandler, so it
 * gets the generic responses too.
 */
public interface PelriLorListener extends ResponseHandler {

    void onSettingData(Object setting, PelriLorDevice device);
    void onRecordData(Object record, PelriLorDevice device);
    void onAccelerationData(List accList, PelriLorDevice device);
    void onAllVersion(Object allVersion, PelriLorDevice device);
    void onMacAddress(Object addressList, PelriLorDevice device);
    void onStepFrequency(Object stepFrequency, PelriLorDevice device);
    /**
     * Receives the map already converted to string values.
     */
    void onTemperatureData(Object temperature, PelriLorDevice device);
    void onRealTimeHeartRate(Object heartRate, PelriLorDevice device);
    void onSpo2Data(Object spo2, PelriLorDevice device);
    /**
     * isRealTime is true for a device HRV result or a local stop and false for a partial report
     * sent when the connection drops; data is a map holding heartRate as a string and RRIInterval
     * as a list of strings.
     */
    void onHrvData(boolean isRealTime, Object data, PelriLorDevice device);
    void onMaxOxygen(int maxOxygen, PelriLorDevice device);

    /**
     * PelriLorDevice always passes true to the *Set callbacks; rejected commands arrive through
     * onInvalidCommand instead.
     */
    void onAgeSet(boolean success, PelriLorDevice device);
    void onAgeGet(int age, PelriLorDevice device);
    void onShockSet(boolean shock, PelriLorDevice device);
    void onGetShock(Object shockInfo, PelriLorDevice device);
    void onCloseShock(boolean closeShock, PelriLorDevice device);
    void onColorShockSet(boolean shock, PelriLorDevice device);

    void onMaxIntervalSet(boolean maxInterval, PelriLorDevice device);
    void onMaxIntervalGet(int maxInterval, PelriLorDevice device);

    void onLightSwitchSet(boolean lightSwitch, PelriLorDevice device);
    void onLightSwitchGet(int lightSwitch, PelriLorDevice device);
    void onClearRecord(boolean clearRecord, PelriLorDevice device);

    void onFiveZoneSet(boolean fiveZone, PelriLorDevice device);
    void onOpenShowSet(boolean openShow, PelriLorDevice device);
    void onCloseShowSet(boolean closeShow, PelriLorDevice device);

    /**
     * Called for each rejection the device reports, with the rejected command code mapped to an
     * InvalidCommandType.
     */
    void onInvalidCommand(InvalidCommandType invalidCommand, PelriLorDevice device);
    void onColorIntervalSet(boolean success, PelriLorDevice device);

}
