/*
 * Only sets the callback field inherited from BaseDeviceHandler; a null callback is stored as
 * given.
 */
package app.running;

import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;

/**
 * Handler of the running sensor. Only the standard characteristics are known for it, so it adds
 * nothing to the base handler.
 */
public class RunningProtocol extends BaseDeviceHandler {

    public RunningProtocol(DeviceCallback callback) {
        this.callback = callback;
    }
}
