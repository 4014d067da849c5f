package app.pelrilor

import ecg.analysis.SportRecordBuilder
import android.content.Context
import android.os.Handler
import android.util.Log
import ble.SyncState
import bledevice.DeviceController
import bledevice.DeviceInfo
import pelrilor.device.PelriLorDevice
import pelrilor.device.PelriLorListener
import pelrilor.device.InvalidCommandType
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class PelriLorChannel(
    private var context: Context,
    channelName: String,
    messenger: BinaryMessenger
) :
    MethodCallHandler, PelriLorListener {
    lateinit var pelriLor: PelriLorDevice
    private var deviceInfo = HashMap<String, String>()
    lateinit var handlers: HashMap<String, MethodChannel.Result>
    lateinit var channel: MethodChannel
    lateinit var handle: Handler
    private val tag = "PelriLorChannel"


    init {
        val channel = MethodChannel(messenger, channelName)
        channel.setMethodCallHandler(this)
        this.channel = channel
        Log.e(
            tag,
            "channelName: $channelName ,  channel: $channel ")

        pelriLor = PelriLorDevice(context, this)
        // Listener callbacks arrive off the main thread. Every channel.invokeMethod and reply is
        // posted through this main-looper Handler, because Flutter channels must be used on the
        // platform main thread.
        handle = Handler(context.mainLooper)
        // handlers and handle must be set before registerReceiver, since the device callbacks it
        // triggers use both.
        handlers = HashMap()
        pelriLor.registerReceiver()

         val version = pelriLor.appVersionInfo
        version.forEach{ (key, value) ->
            Log.i(tag, "$key:$value ")
        }
     }

    private fun notifySetting(any: Any?) {
         // The setting data must be a HashMap, or this cast throws on the main thread.
         channel.invokeMethod("onSetting", any as HashMap<String, Any>)
    }

    private fun replyDeviceInfo(result: MethodChannel.Result) {
        result.success(deviceInfo)
    }

    private fun replyOtaMac() {
        handlers.remove("otaMac")?.success(null)
    }

    private fun replyPrivateMac(result: MethodChannel.Result?, map: Map<String, String>?) {
         result?.success(map)
    }

    private fun sendRealTimeHr(map: HashMap<String, Any>) {
         channel.invokeMethod("realTimeHR", map)
    }

    private fun sendHrvResult(map: HashMap<String, Any>) {
         channel.invokeMethod("hrvResult", map)
    }


    private fun sendUserInfo(any: Any?) {
         // This asks Flutter for the user profile first. Only when that reply arrives are the
         // records built and sent back as "heartRateRecord".
         channel.invokeMethod("userInfo", "", object : MethodChannel.Result {
            override fun success(result: Any?) {
                val userInfo = result as HashMap<String, Any?>
                val sportData = any as Map<String, Any?>
                // The reply must hold isMale, age, weight, maxHr and userId with these exact
                // types. A missing key or another type throws here.
                val isMale = userInfo["isMale"] as Boolean
                val age = userInfo["age"] as Int
                val weight = userInfo["weight"] as Int
                val maxHr = userInfo["maxHr"] as Int
                val userId = userInfo["userId"]as Int

                 val sportList = SportRecordBuilder.buildSportRecords(sportData, true, isMale, age, weight, maxHr,userId)
                 channel.invokeMethod("heartRateRecord", sportList)
            }

            override fun error(errorCode: String, errorMessage: String?, details: Any?) {
                Log.e(
                    tag,
                    "flutter $errorCode \n $errorMessage\n $details")
            }

            override fun notImplemented() {
                Log.e(
                    tag, "flutter 没有实现这个给方法")
            }
        })
    }

    private fun replyBattery(result: MethodChannel.Result?, int: Int) {
        result?.success(int)
    }


    private fun sendDisconnected() {
         // Flutter gets the SyncState ordinal, not its name, so reordering SyncState changes the
         // numbers the Dart side sees.
         channel.invokeMethod("connectStatus", SyncState.BleDisconnected.ordinal)
    }

    private fun sendConnectStatus(p: SyncState) {
         channel.invokeMethod("connectStatus", p.ordinal)
    }




    override fun onAgeGet(p0: Int, p1: PelriLorDevice?) {}

    override fun onMaxIntervalGet(p0: Int, p1: PelriLorDevice?) {}

    override fun onMacString(p0: String?, p1: DeviceController?) {}

    override fun onManufacturerName(p0: String?, p1: DeviceController?) {}

    override fun onModelString(p0: String?, p1: DeviceController?) {}

    override fun onSoftwareVersion(p0: String?, p1: DeviceController?) {
        Log.i(tag, "softwareVersion: $p0")
        // This throws if the device reports a null version.
        deviceInfo["softwareVersion"] = p0!!
    }

    override fun onHardwareVersion(p0: String?, p1: DeviceController?) {
        Log.i(
            tag,
            "hardwareVersion : $p0")
        deviceInfo["hardwareVersion"] = p0!!
    }

    override fun onBattery(p0: Int, p1: DeviceController?) {
        // The handler is removed before posting, so a later battery report with no pending request
        // passes null and replyBattery skips it.
        val result = handlers.remove("battery")
        handle.post { replyBattery(result, p0) }
    }

    override fun onSerialNumber(p0: String?, p1: DeviceController?) {}

    override fun onSpo2Data(p0: Any?, p1: PelriLorDevice?) {
        Log.d(
            tag, "pelriLorSPO2() called with: p0 = $p0, p1 = $p1")
    }

    override fun onHrvData(p0: Boolean, p1: Any?, p2: PelriLorDevice?) {
        Log.d(
            tag, "HRVResultData() called with: p0 = $p0, p1 = $p1, p2 = $p2")
        var p1 = p1
        // The payload must be a non-null HashMap, or the cast throws. The HRV flag is added to it
        // as "status" before forwarding.
        p1 = p1 as HashMap<String, Any>
        (p1 as HashMap<String, Any>)["status"] = p0
        val finalP = p1
        handle.post { sendHrvResult(finalP) }
    }

    override fun onMapInfo(p0: Map<String, String>?, p1: DeviceController?) {
        Log.w(
            tag, "privateMacAddress() called with: p0 = $p0, p1 = $p1")
        // The delayed replyOtaMac also removes "otaMac", so whichever of the two runs first
        // answers and the other finds null and does nothing. Each Result is answered at most once.
        val result = handlers.remove("otaMac")
        handle.post { replyPrivateMac(result, p0) }
    }

    override fun onOtaMacString(p0: String?, p1: DeviceController?) {}

    override fun onVersionInfo(p0: Map<String, String>?, p1: DeviceController?) {
        Log.d(
            tag, "privateVersion() called with: p0 = $p0, p1 = $p1")
        p0?.apply {
            for (entry in entries) {
                Log.i(
                    tag,
                    "privateVersion: ${entry.key} : ${entry.value}")
            }
        }

    }

    override fun onRealTimeHeartRate(p0: Any, p1: PelriLorDevice?) {
        var p0 = p0
        // createTime and dataLength are removed from the device map itself before it goes to
        // Flutter.
        p0 = p0 as HashMap<String, Any>
        (p0 as HashMap<String, Any>).remove("createTime")
        (p0 as HashMap<String, Any>).remove("dataLength")
        val finalP = p0
        handle.post { sendRealTimeHr(finalP) }
    }

    override fun onRecordData(p0: Any?, p1: PelriLorDevice?) {
        Log.d(
            tag, "pelriLorRecord() ")
        handle.post { sendUserInfo(p0) }

    }

    override fun onAccelerationData(p0: List<*>?, p1: PelriLorDevice?) {}

    override fun onTemperatureData(p0: Any?, p1: PelriLorDevice?) {
        Log.d(
            tag, "pelriLorTemperature() called with: p0 = $p0, p1 = $p1")
    }

    override fun onStepFrequency(p0: Any?, p1: PelriLorDevice?) {
        Log.d(
            tag, "realTimeStepFrequency() called with: p0 = $p0, p1 = $p1")
    }

    override fun onBleConnectError(p0: String?, p1: DeviceController?) {
        Log.e(
            tag, "bleConnectError: $p0")
        // Any call here is reported to Flutter as BleDisconnected.
        handle.post {
            sendDisconnected()
        }
     }

    override fun onSystemData(p0: ByteArray?, p1: DeviceController?) {}

    override fun onCloseShock(p0: Boolean, p1: PelriLorDevice?) {
        Log.d(
            tag, "closeShockStatus() called with: p0 = $p0, p1 = $p1")
    }

    override fun onShockSet(p0: Boolean, p1: PelriLorDevice?) {
        Log.d(tag, "setShockStatus() called with: p0 = $p0, p1 = $p1")
    }

    override fun onMaxOxygen(p0: Int, p1: PelriLorDevice?) {}

    override fun onLightSwitchSet(p0: Boolean, p1: PelriLorDevice?) {
        Log.d(
            tag, "setLightSwitchStatus() called with: p0 = $p0, p1 = $p1")
    }

    override fun onLightSwitchGet(p0: Int, p1: PelriLorDevice?) {}

    override fun onInvalidCommand(p0: InvalidCommandType?, p1: PelriLorDevice?) {}

    override fun onSettingData(p0: Any?, p1: PelriLorDevice?) {
        Log.e(
            tag, "getSetting: $p0  ， ${p0?.javaClass?.name}")
        handle.post { notifySetting(p0) }

    }

    override fun onGetShock(p0: Any?, p1: PelriLorDevice?) {
        Log.d(
            tag, "getShockStatus() called with: p0 = $p0, p1 = $p1")
    }

    override fun onMaxIntervalSet(p0: Boolean, p1: PelriLorDevice?) {
        Log.d(
            tag, "setMaxIntervalStatus() called with: p0 = $p0, p1 = $p1")
    }

    override fun onOpenShowSet(p0: Boolean, p1: PelriLorDevice?) {}

    override fun onCloseShowSet(p0: Boolean, p1: PelriLorDevice?) {}

    override fun onColorIntervalSet(p0: Boolean, p1: PelriLorDevice?) {}

    override fun onFiveZoneSet(p0: Boolean, p1: PelriLorDevice?) {}

    override fun onColorShockSet(p0: Boolean, p1: PelriLorDevice?) {}

    override fun onAgeSet(p0: Boolean, p1: PelriLorDevice?) {}

    override fun onClearRecord(p0: Boolean, p1: PelriLorDevice?) {}

    override fun onFirmwareVersion(p0: String?, p1: DeviceController?) {}

    override fun onDeviceInfo(p0: DeviceInfo?, p1: DeviceController?) {

    }

    override fun onConnectionState(p: SyncState, p1: DeviceController?) {
        Log.e(
            tag,"bleConnectStatus() called with: p = $p, p1 = $p1" )
        Log.e(tag, "bleConnectStatus: ${pelriLor.started}", )
        handle.post{
            sendConnectStatus(p)
         }
        // After each new connection the sync is reset and both versions are requested again. Their
        // callbacks refill deviceInfo for the "version" call.
        if (p == SyncState.BleConnected){
            pelriLor.requestVersionInfo()
            pelriLor.requestHardwareVersion();
            pelriLor.requestSoftwareVersion();
        }
     }

    override fun onMacAddress(p0: Any?, p1: PelriLorDevice?) {
        Log.d(
            tag, "deviceMacAddress() called with: p0 = $p0, p1 = $p1")
    }

    override fun onAllVersion(p0: Any?, p1: PelriLorDevice?) {
        Log.d(
            tag, "totalVersion() called with: p0 = $p0, p1 = $p1")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
         Log.i(
            tag,
            "${call.method} -> ${call.arguments} ")
        // Only the latest Result per method name is kept, so a second call with the same name
        // before the device answers replaces the earlier one. The battery and otaMac replies take
        // theirs out of this map.
        handlers[call.method] = result;
        when (call.method) {
            "getDeviceSetting" -> {
                pelriLor.getSetting()
            }
            "syncRecord" -> {
                pelriLor.getTotalRecord()
            }
            "battery" -> {
                pelriLor.requestPower();
            }
            "distconnect" -> {
               pelriLor.disconnect();
               result.success(null)
            }
            "version" -> {
                if (deviceInfo.isEmpty()) {
                    // Ask for the versions and answer once the device had time to report them
                    pelriLor.requestSoftwareVersion()
                    pelriLor.requestHardwareVersion()
                    pelriLor.requestVersionInfo()
                    // After 3500 ms this replies with whatever versions have arrived, which may
                    // still be none.
                    handle.postDelayed({
                        replyDeviceInfo(result)
                    }, 3500);
                } else{
                    // deviceInfo keeps values from earlier reports, so once either version has
                    // been seen no new request is made here.
                    result.success(deviceInfo)
                }
            }
            "closeShock" -> {
                pelriLor.closeShock()
            }
            "connect" -> {
                val macId = call.arguments as String
                Log.e(tag, "onMethodCall: 连接mac ： $macId")
                pelriLor.connect(macId)
                result.success(null)
            }
            "enterOTA" -> {
                pelriLor.enterOta();
                result.success(null)
            }
            "otaMac" -> {
                pelriLor.requestMacAddress();
                // Answer with null if the device has not reported its address in time
                handle.postDelayed({ replyOtaMac() }, 3000);
            }
            "setDeviceAge" -> {
                val age =call.arguments as Int
                pelriLor.setAge(age)
            }
            "setShock" -> {
                val shockInterval = call.arguments as Int;
                pelriLor.setShock(shockInterval);
            }
            "setLightSwitch" -> {
                val light =call.arguments as Boolean
                pelriLor.setLightSwitch(light)
            }
            "enterHRV" -> {
                // Any argument that is not a String-to-Boolean map is dropped silently here. A
                // missing "enter" or "sendCmd" counts as false.
                runCatching {
                    val params = call.arguments as HashMap<String, Boolean>
                    val enter = params["enter"] ?: false
                    val sendCmd = params["sendCmd"] ?: false
                    pelriLor.setHrvMode(enter,sendCmd)
                    result.success(null)
                }
            }
            "maxHR" -> {
                val max =call.arguments as Int
                pelriLor.setMaxInterval(max)
                // The same value goes to both the max interval and the max heart rate.
                pelriLor.setMaxHr(max)
            }
        }
    }
 }
