/*
 * Reports only what the base handler decodes, through the callback set here. Commands are ignored
 * because handleCommand is not overridden.
 */
package app.kettlebell;

import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;

/**
 * Handler of the kettlebell. Only the standard characteristics are known for it, so it adds
 * nothing to the base handler.
 */
public class KettleBellProtocol extends BaseDeviceHandler {

    public KettleBellProtocol(DeviceCallback callback) {
        this.callback = callback;
    }
}
