/*
 * Eighteen constants with ordinals 0 to 17; BleConstants.getUuid also takes one, next to its write
 * flag.
 */
package ble;

/**
 * The kinds of device; BleDeviceManager picks each one's handler and subscriptions.
 */
public enum BleDeviceType {
    BleNewTracker,
    BleNewScale,
    BleBikeComputer,
    BlePelriLor,
    BleKettleBell,
    BleHubConfig,
    BleBoxing,
    BleCadence,
    BleSkipping,
    BleMineLix,
    BleHeartRate,
    BleKTBBQ,
    BlePower,
    BleECG,
    BleFunction,
    BleRunning,
    BleDeviceFight,
    BleDeviceTrider
}
