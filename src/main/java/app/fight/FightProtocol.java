package app.fight;

import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;

/**
 * Handler of the fight sensor. Only the standard characteristics are known for it, so it adds
 * nothing to the base handler.
 */
public class FightProtocol extends BaseDeviceHandler {

    public FightProtocol(DeviceCallback callback) {
        this.callback = callback;
    }
}
