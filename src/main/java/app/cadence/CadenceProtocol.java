/*
 * Reports only what the base handler decodes, through the callback given here. Commands are
 * ignored because handleCommand is not overridden.
 */
package app.cadence;

import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;

/**
 * Handler of the cadence sensor. Only the standard characteristics are known for it, so it adds
 * nothing to the base handler.
 */
public class CadenceProtocol extends BaseDeviceHandler {

    public CadenceProtocol(DeviceCallback callback) {
        this.callback = callback;
    }
}
