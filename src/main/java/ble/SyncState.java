/*
 * Ordinals run from BleTurnOn at 0 to BleSyncOver at 9, so reordering or inserting a constant
 * changes the numbers the Dart side receives.
 */
package ble;

/**
 * Connection and sync state of a device, and the adapter's power state; the channels send its
 * ordinal to the Dart side.
 */
public enum SyncState {
    BleTurnOn,
    BleTurningOn,
    BleTurnOff,
    BleTurningOff,
    BleDisconnected,
    BleConnecting,
    BleConnected,
    BleReconnect,
    Blesynchronizing,
    BleSyncOver
}
