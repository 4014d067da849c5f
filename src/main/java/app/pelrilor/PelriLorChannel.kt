/*
 * Bridges a Flutter method channel to a PelriLorDevice in both directions. Calls from Dart land in
 * onMethodCall. It stores the pending Result in handlers under the method name and then issues the
 * matching device command. Some commands answer at once; others are answered later by a device
 * callback or a delayed task that removes that Result. Device callbacks arrive through the
 * PelriLorListener methods and are posted to the main-looper handler, which either completes a
 * stored Result or pushes an event to Dart with invokeMethod.
 */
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
    /**
     * Filled only by onSoftwareVersion and onHardwareVersion, under the keys softwareVersion and
     * hardwareVersion. The version call treats an empty map as not yet fetched.
     */
    private var deviceInfo = HashMap<String, String>()
    /**
     * Pending replies keyed by Dart method name. A callback answers at most once because it
     * removes the entry before replying. A repeated call of the same method overwrites the
     * earlier, still unanswered Result.
     */
    lateinit var handlers: HashMap<String, MethodChannel.Result>
    lateinit var channel: MethodChannel
    /**
     * Bound to the main looper, so every channel call and Result reply below runs on the Android
     * main thread, which Flutter platform channels require. Device callbacks are not assumed to
     * arrive on that thread.
     */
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
        handle = Handler(context.mainLooper)
        // handlers and handle must be set before registerReceiver, since the device callbacks it
        // triggers use both.
        handlers = HashMap()
        pelriLor.registerReceiver()

         // Logs each entry of the device library's version map once at startup; nothing else here
         // reads it.
         val version = pelriLor.appVersionInfo
        version.forEach{ (key, value) ->
            Log.i(tag, "$key:$value ")
        }
     }

    /**
     * Pushes device settings to Dart as onSetting; the cast requires the payload to be a HashMap
     * with String keys.
     */
    private fun notifySetting(any: Any?) {
         channel.invokeMethod("onSetting", any as HashMap<String, Any>)
    }

    private fun replyDeviceInfo(result: MethodChannel.Result) {
        result.success(deviceInfo)
    }

    /**
     * Runs from the 3000 ms otaMac timeout. If onMapInfo already removed the entry, remove returns
     * null and nothing is sent; otherwise Dart receives null.
     */
    private fun replyOtaMac() {
        handlers.remove("otaMac")?.success(null)
    }

    /**
     * result is null when the timeout already answered otaMac, so an address that arrives late is
     * dropped.
     */
    private fun replyPrivateMac(result: MethodChannel.Result?, map: Map<String, String>?) {
         result?.success(map)
    }

    private fun sendRealTimeHr(map: HashMap<String, Any>) {
         channel.invokeMethod("realTimeHR", map)
    }

    private fun sendHrvResult(map: HashMap<String, Any>) {
         channel.invokeMethod("hrvResult", map)
    }


    /**
     * Two-step round trip: asks Dart for userInfo, then builds sport records from the device
     * record plus that profile and sends them back as heartRateRecord. Dart must answer with a map
     * holding isMale as Boolean and age, weight, maxHr and userId as Int.
     */
    private fun sendUserInfo(any: Any?) {
         channel.invokeMethod("userInfo", "", object : MethodChannel.Result {
            override fun success(result: Any?) {
                val userInfo = result as HashMap<String, Any?>
                val sportData = any as Map<String, Any?>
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

            // If Dart has no userInfo handler, the record is only logged here and no
            // heartRateRecord is sent.
            override fun notImplemented() {
                Log.e(
                    tag, "flutter 没有实现这个给方法")
            }
        })
    }

    /**
     * result is null when no battery request was pending, for example a battery report nobody
     * asked for; then nothing is answered.
     */
    private fun replyBattery(result: MethodChannel.Result?, level: Int) {
        result?.success(level)
    }


    private fun sendDisconnected() {
         channel.invokeMethod("connectStatus", SyncState.BleDisconnected.ordinal)
    }

    /**
     * Dart receives the enum ordinal, not its name, so reordering SyncState changes the numbers
     * Dart sees.
     */
    private fun sendConnectStatus(state: SyncState) {
         channel.invokeMethod("connectStatus", state.ordinal)
    }




    override fun onAgeGet(age: Int, device: PelriLorDevice?) {}

    override fun onMaxIntervalGet(maxInterval: Int, device: PelriLorDevice?) {}

    override fun onMacString(mac: String?, controller: DeviceController?) {}

    override fun onManufacturerName(manufacturer: String?, controller: DeviceController?) {}

    override fun onModelString(model: String?, controller: DeviceController?) {}

    override fun onSoftwareVersion(version: String?, controller: DeviceController?) {
        Log.i(tag, "softwareVersion: $version")
        deviceInfo["softwareVersion"] = version!!
    }

    override fun onHardwareVersion(version: String?, controller: DeviceController?) {
        Log.i(
            tag,
            "hardwareVersion : $version")
        deviceInfo["hardwareVersion"] = version!!
    }

    override fun onBattery(level: Int, controller: DeviceController?) {
        // The entry is removed on the callback thread before posting, so a second report arriving
        // before the post runs finds no pending Result.
        val result = handlers.remove("battery")
        handle.post { replyBattery(result, level) }
    }

    override fun onSerialNumber(number: String?, controller: DeviceController?) {}

    override fun onSpo2Data(spo2: Any?, device: PelriLorDevice?) {
        Log.d(
            tag, "pelriLorSPO2() called with: p0 = $spo2, p1 = $device")
    }

    override fun onHrvData(isRealTime: Boolean, data: Any?, device: PelriLorDevice?) {
        Log.d(
            tag, "HRVResultData() called with: p0 = $isRealTime, p1 = $data, p2 = $device")
        // The incoming map is changed in place. status records whether the data is real-time
        // before the map goes out as hrvResult.
        val hrvData = data as HashMap<String, Any>
        hrvData["status"] = isRealTime
        handle.post { sendHrvResult(hrvData) }
    }

    override fun onMapInfo(info: Map<String, String>?, controller: DeviceController?) {
        Log.w(
            tag, "privateMacAddress() called with: p0 = $info, p1 = $controller")
        // This callback and the otaMac timeout remove the same entry. Whichever runs first
        // answers, and the other finds null.
        val result = handlers.remove("otaMac")
        handle.post { replyPrivateMac(result, info) }
    }

    override fun onOtaMacString(otaMac: String?, controller: DeviceController?) {}

    /**
     * Version details are only logged. They do not enter deviceInfo, so the version call never
     * returns them.
     */
    override fun onVersionInfo(version: Map<String, String>?, controller: DeviceController?) {
        Log.d(
            tag, "privateVersion() called with: p0 = $version, p1 = $controller")
        version?.apply {
            for (entry in entries) {
                Log.i(
                    tag,
                    "privateVersion: ${entry.key} : ${entry.value}")
            }
        }

    }

    override fun onRealTimeHeartRate(heartRate: Any, device: PelriLorDevice?) {
        val data = heartRate as HashMap<String, Any>
        // Strips createTime and dataLength from the map in place before it is sent as realTimeHR.
        data.remove("createTime")
        data.remove("dataLength")
        handle.post { sendRealTimeHr(data) }
    }

    override fun onRecordData(record: Any?, device: PelriLorDevice?) {
        Log.d(
            tag, "pelriLorRecord() ")
        handle.post { sendUserInfo(record) }

    }

    override fun onAccelerationData(accList: List<*>?, device: PelriLorDevice?) {}

    override fun onTemperatureData(temperature: Any?, device: PelriLorDevice?) {
        Log.d(
            tag, "pelriLorTemperature() called with: p0 = $temperature, p1 = $device")
    }

    override fun onStepFrequency(stepFrequency: Any?, device: PelriLorDevice?) {
        Log.d(
            tag, "realTimeStepFrequency() called with: p0 = $stepFrequency, p1 = $device")
    }

    override fun onBleConnectError(message: String?, controller: DeviceController?) {
        Log.e(
            tag, "bleConnectError: $message")
        // Any connect error reaches Dart as connectStatus with the BleDisconnected ordinal, on the
        // same method onConnectionState uses.
        handle.post {
            sendDisconnected()
        }
     }

    override fun onSystemData(systemData: ByteArray?, controller: DeviceController?) {}

    override fun onCloseShock(closeShock: Boolean, device: PelriLorDevice?) {
        Log.d(
            tag, "closeShockStatus() called with: p0 = $closeShock, p1 = $device")
    }

    override fun onShockSet(shock: Boolean, device: PelriLorDevice?) {
        Log.d(tag, "setShockStatus() called with: p0 = $shock, p1 = $device")
    }

    override fun onMaxOxygen(maxOxygen: Int, device: PelriLorDevice?) {}

    override fun onLightSwitchSet(lightSwitch: Boolean, device: PelriLorDevice?) {
        Log.d(
            tag, "setLightSwitchStatus() called with: p0 = $lightSwitch, p1 = $device")
    }

    override fun onLightSwitchGet(lightSwitch: Int, device: PelriLorDevice?) {}

    override fun onInvalidCommand(invalidCommand: InvalidCommandType?, device: PelriLorDevice?) {}

    override fun onSettingData(setting: Any?, device: PelriLorDevice?) {
        Log.e(
            tag, "getSetting: $setting  ， ${setting?.javaClass?.name}")
        handle.post { notifySetting(setting) }

    }

    override fun onGetShock(shockInfo: Any?, device: PelriLorDevice?) {
        Log.d(
            tag, "getShockStatus() called with: p0 = $shockInfo, p1 = $device")
    }

    override fun onMaxIntervalSet(maxInterval: Boolean, device: PelriLorDevice?) {
        Log.d(
            tag, "setMaxIntervalStatus() called with: p0 = $maxInterval, p1 = $device")
    }

    override fun onOpenShowSet(openShow: Boolean, device: PelriLorDevice?) {}

    override fun onCloseShowSet(closeShow: Boolean, device: PelriLorDevice?) {}

    override fun onColorIntervalSet(success: Boolean, device: PelriLorDevice?) {}

    override fun onFiveZoneSet(fiveZone: Boolean, device: PelriLorDevice?) {}

    override fun onColorShockSet(shock: Boolean, device: PelriLorDevice?) {}

    override fun onAgeSet(success: Boolean, device: PelriLorDevice?) {}

    override fun onClearRecord(clearRecord: Boolean, device: PelriLorDevice?) {}

    override fun onFirmwareVersion(version: String?, controller: DeviceController?) {}

    override fun onDeviceInfo(deviceInfo: DeviceInfo?, controller: DeviceController?) {

    }

    override fun onConnectionState(state: SyncState, controller: DeviceController?) {
        Log.e(
            tag,"bleConnectStatus() called with: p = $state, p1 = $controller" )
        Log.e(tag, "bleConnectStatus: ${pelriLor.started}", )
        handle.post{
            sendConnectStatus(state)
         }
        // Every transition to BleConnected requests all three versions, so a version call made
        // afterwards usually finds deviceInfo already filled.
        if (state == SyncState.BleConnected){
            pelriLor.requestVersionInfo()
            pelriLor.requestHardwareVersion();
            pelriLor.requestSoftwareVersion();
        }
     }

    override fun onMacAddress(addressList: Any?, device: PelriLorDevice?) {
        Log.d(
            tag, "deviceMacAddress() called with: p0 = $addressList, p1 = $device")
    }

    override fun onAllVersion(allVersion: Any?, device: PelriLorDevice?) {
        Log.d(
            tag, "totalVersion() called with: p0 = $allVersion, p1 = $device")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
         Log.i(
            tag,
            "${call.method} -> ${call.arguments} ")
        // Stored before dispatch so that callbacks triggered by the command can find it. A method
        // name not matched by the when below is stored but never answered.
        handlers[call.method] = result;
        when (call.method) {
            "getDeviceSetting" -> {
                // The reply comes through onSettingData as an onSetting push to Dart, not by
                // completing this Result.
                pelriLor.getSetting()
            }
            "syncRecord" -> {
                // Records come back through onRecordData and reach Dart as heartRateRecord, not
                // through this Result.
                pelriLor.getTotalRecord()
            }
            "battery" -> {
                pelriLor.requestPower();
            }
            "distconnect" -> {
               // Answered at once; the resulting state change reaches Dart separately through
               // connectStatus.
               pelriLor.disconnect();
               result.success(null)
            }
            "version" -> {
                // Any cached entry counts as fetched. For example, with only hardwareVersion
                // present, the map is returned at once without softwareVersion.
                if (deviceInfo.isEmpty()) {
                    // Ask for the versions and answer once the device had time to report them
                    pelriLor.requestSoftwareVersion()
                    pelriLor.requestHardwareVersion()
                    pelriLor.requestVersionInfo()
                    // After 3500 ms the same map is sent with whatever entries have arrived by
                    // then, and it may still be empty.
                    handle.postDelayed({
                        replyDeviceInfo(result)
                    }, 3500);
                } else{
                    result.success(deviceInfo)
                }
            }
            "closeShock" -> {
                pelriLor.closeShock()
            }
            "connect" -> {
                // The argument is the MAC address string. Success only means the connect attempt
                // started; the outcome arrives through onConnectionState.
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
                // Missing enter or sendCmd keys default to false. If the arguments are not a map,
                // runCatching catches the exception and Dart gets no reply.
                runCatching {
                    val params = call.arguments as HashMap<String, Boolean>
                    val enter = params["enter"] ?: false
                    val sendCmd = params["sendCmd"] ?: false
                    pelriLor.setHrvMode(enter,sendCmd)
                    result.success(null)
                }
            }
            "maxHR" -> {
                // The single value from Dart sets both the device's max interval and its max heart
                // rate.
                val max =call.arguments as Int
                pelriLor.setMaxInterval(max)
                pelriLor.setMaxHr(max)
            }
        }
    }
 }
