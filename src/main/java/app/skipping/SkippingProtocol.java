/*
 * Only sets the callback field inherited from BaseDeviceHandler; a null callback is stored as
 * given.
 */
package app.skipping;

import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;

/**
 * Handler of the skipping rope. Only the standard characteristics are known for it, so it adds
 * nothing to the base handler.
 */
public class SkippingProtocol extends BaseDeviceHandler {

    public SkippingProtocol(DeviceCallback callback) {
        this.callback = callback;
    }
}
