/*
 * Gives a DeviceController listener no-op bodies for the version, battery, device-info, map,
 * firmware, software and connection-error callbacks of ResponseHandler. Those events are dropped
 * silently unless a subclass overrides them. Every subclass must still write onDeviceCapabilities.
 */
package app.pelrilor

import bledevice.DeviceController
import bledevice.DeviceInfo
import bledevice.ResponseHandler
import devicefunction.DeviceCapabilities

/**
 * The listener that DeviceController(context, listener) takes: ResponseHandler with empty bodies
 * for the callbacks that BlePlugin leaves out, plus the capabilities a function device reports.
 */
abstract class BasePlugin : ResponseHandler {

    /**
     * The one callback every subclass must implement; controller may be null, as in all the
     * callbacks here.
     */
    abstract fun onDeviceCapabilities(capabilities: DeviceCapabilities, controller: DeviceController?)

    override fun onHardwareVersion(version: String?, controller: DeviceController?) {}

    override fun onBattery(power: Int, controller: DeviceController?) {}

    override fun onDeviceInfo(deviceInfo: DeviceInfo?, controller: DeviceController?) {}

    override fun onMapInfo(info: MutableMap<String, String>?, controller: DeviceController?) {}

    override fun onVersionInfo(version: MutableMap<String, String>?, controller: DeviceController?) {}

    override fun onFirmwareVersion(version: String?, controller: DeviceController?) {}

    /**
     * A failed connection is also swallowed here, so a subclass that must react to it has to
     * override this.
     */
    override fun onBleConnectError(message: String?, controller: DeviceController?) {}

    override fun onSoftwareVersion(version: String?, controller: DeviceController?) {}
}
