/*
 * Bridges a Flutter MethodChannel and a BLE heart-rate device API. Flutter calls arrive in
 * onMethodCall and become HeartRateApi requests. Device callbacks come back through BleListener
 * and either answer a pending call or push an event to Flutter with invokeMethod. Pending replies
 * are kept in map under the method name, and a callback removes its entry so each call is answered
 * once. Callbacks that reply or send events do so through a Handler on the main looper. infoCache
 * holds version strings and is shared between the "version" call and the version callbacks.
 */
package app.pelrilor

import android.content.Context
import android.os.Handler
import android.util.Log
import bledevice.DeviceController
import bledevice.DeviceInfo
import ble.heartrate.BleListener
import ble.heartrate.HeartRateApi
import ble.SyncState
import ecg.analysis.SportRecordBuilder
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class HeartRateChannel(private val context: Context, channelName: String, messenger: BinaryMessenger) :
    MethodChannel.MethodCallHandler, BleListener {
    private val TAG: String? = "HRChannel"
    lateinit var channel: MethodChannel
    /**
     * Every incoming call is stored here, even ones answered at once; a repeat call of the same
     * method replaces the earlier Result, which is then no longer reachable by callbacks.
     */
    lateinit var map: HashMap<String, MethodChannel.Result>
    lateinit var hrApi: HeartRateApi
    /**
     * Filled by onHardwareVersion and onSoftwareVersion under "hardwareVersion" and
     * "softwareVersion"; the "version" call replies with this same map object.
     */
    private val infoCache = HashMap<String, String>()
    lateinit var handle: Handler

    init {
        channel = MethodChannel(messenger, channelName)
        channel.setMethodCallHandler(this)
        this.hrApi = HeartRateApi(context, this)
        // Device callbacks can arrive off the main thread, and Flutter channel calls must run on
        // it, so replies and events are posted here.
        handle = Handler(context.mainLooper)
        map = HashMap()
    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i(TAG, "${call.method} -> ${call.arguments} ")
        // Stored before the request is sent so that a callback triggered by the request can
        // already find the pending result.
        map[call.method] = result
        when (call.method) {
            "setShock" -> hrApi.setShock(call.arguments as Int)
            "enterOTA" -> {
                hrApi.enterOta()
                result.success(null)
            }
            "maxHR" -> hrApi.setMaxHr(call.arguments as Int)
            "battery" -> hrApi.requestPower()
            "closeShock" -> hrApi.closeShock()
            "setLightSwitch" -> hrApi.setLightSwitch(call.arguments as Boolean)
            "otaMac" -> {
                hrApi.requestMacAddress()
                // Falls back to a null reply after 3000 ms; remove makes sure only one of this and
                // onMapInfo answers.
                handle.postDelayed({
                    map.remove("otaMac")?.success(null)
                }, 3000)
            }
            "syncRecord" -> {
                Log.i(TAG, "onMethodCall: 获取历史记录")
                hrApi.requestSyncRecord()
            }
            "connect" -> {
                val macAddress = call.arguments as String
                // The receiver is registered before connecting; "distconnect" undoes this in the
                // reverse order.
                hrApi.registerReceiver()
                hrApi.connect(macAddress)
                result.success(null)
            }
            "distconnect" -> {
                hrApi.disconnect()
                hrApi.unregisterReceiver()
                result.success(null)
            }
            "version" -> {
                // With an empty cache, the three version requests go out and the reply waits 3500
                // ms, carrying whatever arrived by then; once anything is cached, later calls
                // answer immediately.
                if (infoCache.isEmpty()) {
                    hrApi.requestVersionInfo()
                    hrApi.requestSoftwareVersion()
                    hrApi.requestHardwareVersion()
                    handle.postDelayed({
                        result.success(infoCache)
                    }, 3500)
                } else {
                    result.success(infoCache)
                }
            }
            "enterHRV" -> {
                hrApi.enterHrv(call.arguments as Boolean)
                result.success(null)
            }
        }
    }

    override fun onSensorStatus(status: Boolean, api: HeartRateApi?) {
    }

    override fun onBleConnectError(error: String?, controller: DeviceController?) {
        Log.e(TAG, "bleConnectError: $error")
        // A connection error is reported with the same "connectStatus" event as a normal
        // disconnect, sent as the SyncState ordinal.
        handle.post { channel.invokeMethod("connectStatus", SyncState.BleDisconnected.ordinal) }
    }

    override fun onAlarmChanged(enabled: Boolean, api: HeartRateApi?) {
    }

    override fun onModelString(info: String?, controller: DeviceController?) {

    }

    override fun onHrvResult(status: Boolean, data: Any?, api: HeartRateApi?) {
        Log.d(TAG, "HRHrvResultData() called with: p0 = $status, p1 = $data, p2 = $api")
        // The map from the API is cast and modified in place, with "status" added before it is
        // posted.
        val data = data as HashMap<String, Any>
        data["status"] = status
        handle.post {
            channel.invokeMethod("hrvResult", data)
        }
    }

    override fun onMacString(name: String?, controller: DeviceController?) {

    }

    override fun onHrvEnabledChanged(enabled: Boolean, api: HeartRateApi?) {

    }

    override fun onFirmwareVersion(version: String?, controller: DeviceController?) {

    }

    override fun onWearStatusChanged(status: Boolean, api: HeartRateApi?) {

    }

    override fun onMapInfo(map: MutableMap<String, String>?, controller: DeviceController?) {
        Log.d(TAG, "privateMacAddress() called with: p0 = $map, p1 = $controller")
        // Removing the entry before posting means the 3000 ms fallback finds nothing and sends no
        // second reply.
        val result = this.map.remove("otaMac")
        handle.post { result?.success(map) }
    }

    override fun onSwitchChanged(enabled: Boolean, api: HeartRateApi?) {

    }

    override fun onVersionInfo(map: MutableMap<String, String>?, controller: DeviceController?) {
        Log.d(TAG, "privateVersion() called with: p0 = $map, p1 = $controller")

    }

    override fun onHardwareVersion(version: String?, controller: DeviceController?) {
        Log.i(TAG, "hardwareVersion() called with: p0 = $version, p1 = $controller")
        // A null version throws here because of the non-null assertion.
        infoCache["hardwareVersion"] = version!!
    }

    override fun onSerialNumber(serialNumber: String?, controller: DeviceController?) {

    }

    override fun onManufacturerName(info: String?, controller: DeviceController?) {

    }

    override fun onLightSwitchChanged(enabled: Boolean, api: HeartRateApi?) {

    }

    override fun onSystemData(bytes: ByteArray?, controller: DeviceController?) {

    }

    override fun onDataChanged(data: Any?, api: HeartRateApi?) {

    }

    override fun onMeasureStatus(status: Boolean, api: HeartRateApi?) {

    }

    override fun onOtaMacString(status: String?, controller: DeviceController?) {

    }

    override fun onBattery(level: Int, controller: DeviceController?) {
        // With no pending "battery" call, remove returns null and the level is dropped.
        val result = map.remove("battery")
        handle.post { result?.success(level) }
    }

    override fun onHeartRateRecord(data: Any?, api: HeartRateApi?) {
        Log.d(TAG, "heartRateRecord() : p0 = " + data)
        handle.post {
            // Sending the record takes two steps: first ask Flutter for "userInfo", then build
            // sport records from the device data plus the user's fields and send them as
            // "heartRateRecord".
            channel.invokeMethod("userInfo", "", object : MethodChannel.Result {

                override fun success(value: Any?) {
                    value as HashMap<String, Any>
                    data as Map<String, Any>
                    // Each field must be present with exactly this type, or the cast throws inside
                    // the reply callback.
                    val isMale = value["isMale"] as Boolean
                    val age = value["age"] as Int
                    val weight = value["weight"] as Int
                    val maxHr = value["maxHr"] as Int
                    val userId = value["userId"] as Int
                    val buildSportRecords =
                        SportRecordBuilder.buildSportRecords(data, false, isMale, age, weight, maxHr, userId)
                    channel.invokeMethod("heartRateRecord", buildSportRecords)
                    return
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Log.e(TAG, "flutter $errorCode \n $errorMessage\n $errorDetails")
                }

                override fun notImplemented() {
                    Log.e(TAG, "flutter 没有实现这个给方法")
                }

            })
        }
    }

    override fun onSoftwareVersion(version: String?, controller: DeviceController?) {
        Log.i(TAG, "softwareVersion: $version")
        // Same rule as the hardware version: a null value throws, and a non-null value replaces
        // any earlier cached string.
        infoCache["softwareVersion"] = version!!
    }

    override fun onDeviceInfo(info: DeviceInfo?, controller: DeviceController?) {
    }

    override fun onConnectionState(status: SyncState, controller: DeviceController?) {
        // Every state change reaches Flutter as its ordinal. On BleConnected, the version requests
        // prefill infoCache, so a later "version" call can answer without the 3500 ms wait.
        handle.post { channel.invokeMethod("connectStatus", status.ordinal) }
        if (status == SyncState.BleConnected) {
            hrApi.requestVersionInfo()
            hrApi.requestHardwareVersion()
            hrApi.requestSoftwareVersion()
        }
    }

    override fun onRealTimeHeartRate(data: Any?, api: HeartRateApi?) {
        // The data is cast to HashMap and has "createTime" and "dataLength" removed in place
        // before being sent as "realTimeHR".
        data as HashMap<Any, Any>
        data.remove("createTime")
        data.remove("dataLength")
        handle.post { channel.invokeMethod("realTimeHR", data) }
    }
}
