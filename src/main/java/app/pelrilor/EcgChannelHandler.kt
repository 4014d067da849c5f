/*
 * Bridges a Flutter method channel to an ECG BLE device controller. Dart calls arrive in
 * onMethodCall and become controller requests, and device events come back through the BleListener
 * callbacks, which are posted to the main-looper handler and forwarded to Dart with invokeMethod.
 * Replies to "battery" and "otaMac" are deferred: their Result is kept in map by method name and
 * later removed and completed by the matching callback. "enterECG" opens a 3-second calibration
 * window in which onEcgWave buffers samples for the filter, and after that it streams them.
 * deviceInfo is filled by version callbacks and returned by "version".
 */
package app.pelrilor

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import bledevice.DeviceController
import bledevice.DeviceInfo
import ble.SyncState
import com.belnolix.fitblekit.Tools.FBKECGFilter
import ecgdevice.BleListener
import ecgdevice.EcgDeviceController
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Registers itself as the channel's call handler and as the listener of a new EcgDeviceController,
 * so every Dart call and every device event passes through this object.
 */
class EcgChannelHandler(private val context: Context, channelName: String, messenger: BinaryMessenger) : MethodChannel.MethodCallHandler, BleListener {
    private val logTag = "ECGChannel"
    lateinit var channel: MethodChannel
    lateinit var ecgApi: EcgDeviceController
    lateinit var handle: Handler
    /**
     * Latest Result per method name, stored for every call; a repeated call replaces the older
     * entry. Only the "battery" and "otaMac" entries are ever removed and completed.
     */
    lateinit var map: HashMap<String, MethodChannel.Result>
    /**
     * Read by onEcgWave: samples are dropped unless ecgRecording is set, and calibrating decides
     * between buffering and streaming them.
     */
    private var ecgRecording = false
    private var calibrating = true
    private val ecgFilter = FBKECGFilter()
    init {
        channel = MethodChannel(messenger, channelName)
        channel.setMethodCallHandler(this)
        ecgApi = EcgDeviceController(context, this)
        // Channel calls and deferred replies are posted here so that they run on the main thread.
        handle = Handler(context.mainLooper)
        map = HashMap()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        if (call.method != "filter") {
            Log.i(logTag, "${call.method} -> ${call.arguments} ")
        }
        // Stored before dispatch, so a callback can find the Result under the method name.
        map[call.method] = result
        when (call.method) {
            "connect" -> {
                // The cast throws if Dart sends anything other than a String.
                val macAddress: String = call.arguments as String
                // The receiver is registered before connecting, and "distconnect" unregisters it
                // only after disconnecting.
                ecgApi.registerReceiver()
                ecgApi.connect(macAddress);
                result.success(null)
            }

            "enterECG" -> {
                val enable = call.arguments as Boolean

                // Enabling resets the buffer and restarts calibration. Disabling stops both
                // buffering and streaming in onEcgWave.
                if(enable) {
                    ecgRecording = true;
                    calibrationData.clear()
                    calibrating = true
                    // The end of an earlier calibration that is still pending is dropped first.
                    handle.removeCallbacksAndMessages(this)
                    // Samples of the first 3 s are collected and handed to the filter as calibration data.
                    handle.postAtTime({
                        calibrating = false
                        val ds = calibrationData.map{it.toDouble()}.toDoubleArray()
                        Log.i(logTag, "校准数据： ${ds.size}")
                        // The filtered output is not used here.
                        ecgFilter.filterEcg(ds)
                    }, this, SystemClock.uptimeMillis() + 3000)
                }
                else {
                    ecgRecording = false;
                    calibrationData.clear()
                    calibrating = false
                }

                // Local flags are set before the device is told, so the first samples already see
                // the new state.
                ecgApi.setEcgEnabled(enable)
                result.success(null)
            }
            "enterHRV" -> {
                val enable = call.arguments as Boolean
                ecgApi.setHrvEnabled(enable)
                result.success(null)
            }
            "enterOTA" -> {
                ecgApi.enterOta()
                result.success(null)
            }
            "battery" -> {
                // No reply here. onBattery removes the stored Result and answers with the level.
                ecgApi.requestPower()
            }
            "version" -> {
                // If any version field is already cached, for example from the requests in
                // onConnectionState, the reply is immediate. Otherwise the reply comes 3500 ms
                // after the requests, with whatever fields have arrived, which may be none.
                if (deviceInfo.isEmpty()) {
                    ecgApi.requestVersionInfo()
                    ecgApi.requestSoftwareVersion()
                    ecgApi.requestHardwareVersion()

                    handle.postDelayed({
                        result.success(deviceInfo)
                    }, 3500)
                }
                else {
                    result.success(deviceInfo)
                }
            }
            "otaMac" -> {
                ecgApi.requestMacAddress()
                // Replies null after 3000 ms unless onMapInfo has already taken the Result. The
                // remove lets only one of the two reply.
                handle.postDelayed({
                    val r = map.remove("otaMac")
                    r?.success(null)
                }, 3000)

            }
            "distconnect" -> {
                // Disconnects before unregistering the receiver, the reverse of the "connect"
                // order.
                ecgApi.disconnect()
                ecgApi.unregisterReceiver()
                result.success(null)
            }
            "filter" -> {
                // Stateless use of the same filter: Dart sends doubles and gets the filtered array
                // back.
                val array = call.arguments as List<Double>
                result.success(ecgFilter.filterEcg(array.toDoubleArray()))
            }
        }
    }

    /**
     * Caches the "hardwareVersion" and "softwareVersion" replies. It is never cleared, so later
     * "version" calls reuse these values.
     */
    private val deviceInfo: HashMap<String, String> = HashMap()
    override fun onSystemData(systemData: ByteArray?, controller: DeviceController?) {}

    override fun onHardwareVersion(version: String?, controller: DeviceController?) {
        Log.i(logTag, "hardwareVersion() called with: p0 = $version, p1 = $controller")
        deviceInfo["hardwareVersion"] = version!!
    }

    override fun onBoolEvent(value: Boolean, controller: EcgDeviceController?) {

    }

    /**
     * Raw sample strings collected during calibration. It is cleared on every "enterECG".
     */
    private var calibrationData = ArrayList<String>()
    /**
     * While calibrating, batches are appended. Afterwards, each batch is sent with its sequence
     * number sn as "realTimeEcg".
     */
    override fun onEcgWave(samples: MutableList<String>?, sn: Int, controller: EcgDeviceController?) {
        if (ecgRecording) {
            if (calibrating) {
                if (samples != null) calibrationData.addAll(samples)
            }
            else {
                handle.post {
                    channel.invokeMethod("realTimeEcg", mapOf("sn" to sn, "list" to samples))
                }
            }
        }
    }

    override fun onModelString(model: String?, controller: DeviceController?) {}

    override fun onBattery(id: Int, device: DeviceController?) {
        // Removing before posting means one battery reading completes at most one pending call.
        // With no call pending, result is null and nothing is sent.
        val result = map.remove("battery")
        handle.post { result?.success(id) }
    }

    override fun onDeviceInfo(deviceInfo: DeviceInfo?, controller: DeviceController?) {}

    override fun onMapInfo(info: MutableMap<String, String>?, controller: DeviceController?) {
        Log.d(logTag, "privateMacAddress() called with: p0 = $info, p1 = $controller")

        // Whichever of this callback and the 3000 ms timeout removes the entry first sends the
        // reply. The other one finds null.
        val result = map.remove("otaMac")
        handle.post { result?.success(info) }
    }

    override fun onRealTimeHr(value: Any?, controller: EcgDeviceController?) {
        // The cast requires a HashMap. createTime and dataLength are stripped before the map goes
        // to Dart.
        val hr = value as HashMap<Any, Any>

        hr.remove("createTime")
        hr.remove("dataLength")

        Log.w(logTag, "realTimeHR: $hr")
        handle.post {
            channel.invokeMethod("realTimeHR", hr)
        }
    }

    override fun onHrvResult(status: Boolean, data: Any?, controller: EcgDeviceController?) {
        // The status flag is added to the payload under "status", so Dart receives one map.
        val data = data as HashMap<String, Any>
        data["status"] = status
        handle.post {
            channel.invokeMethod("hrvResult", data)
        }
    }

    override fun onVersionInfo(version: MutableMap<String, String>?, controller: DeviceController?) {
        Log.d(logTag, "privateVersion() called with: p0 = $version, p1 = $controller")
    }

    override fun onFirmwareVersion(version: String?, controller: DeviceController?) {
    }

    override fun onBleConnectError(message: String?, controller: DeviceController?) {
        Log.e(logTag, "bleConnectError: $message")
        handle.post {
            // Errors reuse "connectStatus" and send the ordinal of BleDisconnected, so Dart sees
            // them as an ordinary disconnect.
            channel.invokeMethod("connectStatus", SyncState.BleDisconnected.ordinal)
        }
    }

    override fun onMacString(mac: String?, controller: DeviceController?) {
    }

    override fun onSetColorResult(result: Boolean, controller: EcgDeviceController?) {
        Log.d(logTag, "setColorResult() called with: p0 = $result, p1 = $controller")
    }

    override fun onSerialNumber(number: String?, controller: DeviceController?) {
    }

    override fun onManufacturerName(manufacturer: String?, controller: DeviceController?) {
    }

    override fun onSoftwareVersion(version: String?, controller: DeviceController?) {
        Log.i(logTag, "softwareVersion: $version")
        deviceInfo["softwareVersion"] = version!!
    }

    override fun onOtaMacString(otaMac: String?, controller: DeviceController?) {
    }

    override fun onConnectionState(state: SyncState, device: DeviceController?) {

        handle.post {
            // Dart receives the enum's ordinal number, not its name.
            channel.invokeMethod("connectStatus", state.ordinal)
        }

        // Requesting versions on connect fills deviceInfo early, so a later "version" call can
        // reply at once.
        if (state == SyncState.BleConnected) {
            ecgApi.requestVersionInfo()
            ecgApi.requestHardwareVersion()
            ecgApi.requestSoftwareVersion()

        }
    }
}
