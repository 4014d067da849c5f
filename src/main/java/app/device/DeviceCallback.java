/*
 * The owner's side of a device handler. Every call names the handler as sender, so one owner can
 * serve several handlers.
 */
package app.device;

import ble.SyncState;

/**
 * What a device handler hands back to its owner: states, subscriptions, writes and decoded
 * results (key is a ResultType ordinal).
 */
public interface DeviceCallback {

    void onStateChanged(SyncState state, BaseDeviceHandler sender);

    void onNotifyChanged(String uuid, boolean subscribing, BaseDeviceHandler sender);

    void onWriteData(byte[] data, BaseDeviceHandler sender);

    void onProtocolData(Object parsedData, int key, BaseDeviceHandler sender);

    /**
     * Unlike onWriteData, this call names the characteristic to write to.
     */
    void onWriteUuid(byte[] data, String writeUuid, BaseDeviceHandler sender);
}
