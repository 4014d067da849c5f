/*
 * Bridges a Flutter method channel to Android Bluetooth. Dart calls can read or toggle the
 * adapter, run scans, schedule alarms, create per-device channels and connect through
 * DeviceController. Scan results go back as lists of maps on the main thread, unless a firmware
 * update is pending; then the first matching device starts a DFU run, and the progress listener
 * reports its start, progress, failure or completion to Dart. The `upgrading` flag is shared by
 * the method handler, the scan callback, the listener and its timeout, and "enterOTA" must set it
 * and zipPath before the scan reaches startDfu. Adapter on/off broadcasts are forwarded as
 * "bleStateChange", and of the controller callbacks only the capability report is forwarded.
 */
package app.pelrilor

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import java.text.SimpleDateFormat

import cn.ralsalia.heartool.DfuService
import cn.ralsalia.heartool.NotifyBroadcaseReceiver

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

import bledevice.DeviceController
import ble.SyncState
import app.connection.ConnectionListener
import app.connection.DeviceConnection
import java.util.function.Consumer
import app.ble.ScanResult
import devicefunction.DeviceCapabilities
import devicefunction.FunctionType
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Sets itself as the handler of its own channel during construction, so calls can arrive once the
 * constructor returns; it also passes itself to DeviceController, which reports back through the
 * on… overrides at the end.
 */
class BlePlugin(context: Context, messenger: BinaryMessenger) : BasePlugin(),
    MethodChannel.MethodCallHandler {

    private val tag = "SacnChannel"
    /**
     * Per-device channels built in "createChannel" reuse this prefix with the device name in place
     * of "scan", e.g. name "X1" gives "cn.ralsalia.channel.ble/X1".
     */
    private val channelName = "cn.ralsalia.channel.ble/scan"
    private val methodChannel: MethodChannel
    private val context: Context
    private val messenger: BinaryMessenger
    private val handler: Handler
    private val bluetoothAdapter: BluetoothAdapter?
    private val stateReceiver: BluetoothStateReceiver
    /**
     * One DeviceConnection serves both plain scans and update scans, so "stop_scan" stops
     * whichever is running.
     */
    private val scanner = DeviceConnection()
    /**
     * Assigned "" in init, so reading these before "enterOTA" never throws; zipPath is the file
     * startDfu hands to the DFU initiator.
     */
    private lateinit var zipPath: String
    private lateinit var otaMac: String
    /**
     * True from "enterOTA" until the DFU run completes, fails or times out, or "start_scan" clears
     * it; it decides where scan results go.
     */
    private var upgrading = false
    /**
     * Keyed by the device name from "createChannel"; holding the objects here keeps them
     * reachable, and an existing name is never replaced, even for a different type.
     */
    private val channels: HashMap<String, Any>
    private val deviceController: DeviceController
    /**
     * Written by the scan callback just before startDfu, which reads its address and name.
     */
    private var targetDevice: ScanResult? = null

    init {
        this.messenger = messenger
        this.context = context
        this.zipPath = ""
        this.otaMac = ""
        this.channels = hashMapOf()
        methodChannel = MethodChannel(messenger, channelName)
        methodChannel.setMethodCallHandler(this)
        // Main-looper handler: every channel invocation from scan and DFU callbacks is posted
        // through it, and it also holds the five-minute update timeout.
        handler = Handler(this.context.mainLooper)
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // getDefaultAdapter returns null on hardware without Bluetooth.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        stateReceiver = BluetoothStateReceiver { isEnabled ->
            methodChannel.invokeMethod("bleStateChange", isEnabled)
        }
        // From Android 13 an export flag is passed; older versions only have the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(
                stateReceiver, filter, Context.RECEIVER_EXPORTED
            )
        } else {
            this.context.registerReceiver(
                stateReceiver, filter
            )
        }
        deviceController = DeviceController(this.context, this)
        // Only logged here, one line per entry.
        var map = deviceController.getAppVersionInfo()
        for (key in map.keys) {
            Log.i(tag, " 版本信息： $key:${map[key]} ")
        }
    }

    /**
     * 启用手机蓝牙
     */
    private fun enableBluetooth() = bluetoothAdapter!!.enable()


    /**
     * 关闭手机蓝牙
     */
    private fun disableBluetooth() = bluetoothAdapter!!.disable()


    /**
     * Reached only through handler.post in onDeviceCapabilities, so invokeMethod runs on the main
     * thread.
     */
    private fun sendDeviceInfo(map: HashMap<String, Any?>) {
        methodChannel.invokeMethod("ble_dev_info", map)
    }

    /**
     * time is epoch milliseconds (RTC_WAKEUP). Reusing a requestCode with FLAG_UPDATE_CURRENT
     * yields the same PendingIntent, so the new alarm replaces the old one: scheduling code 3 at
     * T1 and then at T2 leaves only T2.
     */
    private fun scheduleNotification(requestCode: Int, time: Long) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        Log.e(
            tag,
            "当前时间是：" + sdf.format(System.currentTimeMillis()) + " , 设定闹钟: " + sdf.format(time)
        )
        Log.i(tag, "setNotification  requestCode = $requestCode, time = $time")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, NotifyBroadcaseReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent, 0
                    or PendingIntent.FLAG_UPDATE_CURRENT
                    or PendingIntent.FLAG_IMMUTABLE
        )
        // setAndAllowWhileIdle can fire during Doze, but the system may defer it, so the time is
        // not exact.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
    }

    /**
     * FLAG_NO_CREATE returns null when no alarm exists for this requestCode, so nothing is created
     * just to be cancelled, and the null check makes that case a no-op.
     */
    private fun cancelNotification(requestCode: Int) {
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        val intent = Intent(context, NotifyBroadcaseReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent, 0
                    or PendingIntent.FLAG_NO_CREATE
                    or PendingIntent.FLAG_IMMUTABLE
        )
        if (pendingIntent != null && alarmManager != null) {
            alarmManager.cancel(pendingIntent)
        }
    }

    private fun startScan(name: String = "") {
        // An RSSI floor this low lets even weak devices through.
        scanner.setMinRssi(-120)
        scanner.startScan(context, object : ConnectionListener {
            override fun onScanResult(result: MutableList<ScanResult>?, con: DeviceConnection?) {
                Log.w(tag, "扫描到的列表大小: ${result?.size}")
                // While an upgrade is pending, scan results are used only to find the device to
                // update and no list is sent over the channel. The first entry whose name contains
                // the requested name stops the scan, becomes the target and starts DFU.
                if (upgrading) {
                    // Example: name "HR" with results "A1", "HR-07", "HR-09" picks "HR-07", the
                    // first entry containing it.
                    result?.forEach {
                        if (it.deviceName.contains(name)) {
                            scanner.stopScan()
                            targetDevice = it
                            startDfu()
                            // Leaves onScanResult, so later entries and the list branch are
                            // skipped.
                            return
                        }
                    }
                    return
                }
                // A null result gives a null list, which Dart receives as null.
                val list = result?.map {
                    return@map mapOf(
                        "sn" to it.deviceName, "rssi" to it.rssi, "mac" to it.macAddress
                    )
                }?.toList()
                // The scan callback's thread is not known here, so the invocation is moved to the
                // main looper.
                handler.post {
                    methodChannel.invokeMethod(
                        "scan_ble_list",
                        list)
                }
            }

            override fun onBluetoothState(result: Boolean?, con: DeviceConnection?) {
                Log.w(tag, "bleScanAvailable: $result");
            }
        })
        Log.e(tag, "startScan: -------")
    }

    /**
     * Walks the ContextWrapper chain downward until it meets an Activity or a context that wraps
     * nothing else. Application and Service never wrap an Activity, so they return null at once.
     * Here it receives the constructor's context, so the screen flags below only take effect when
     * that context is or wraps an Activity.
     */
    fun findActivity(context: Context?): Activity? {
        if (context == null) {
            return null
        } else if (context is Activity) {
            return context
        } else if ((context is Application || context is Service)) {
            return null
        } else {
            var ctx: Context? = context
            while (ctx != null) {
                if (ctx is ContextWrapper) {
                    ctx = ctx.getBaseContext()
                    if (ctx is Activity) {
                        return ctx
                    }
                } else {
                    return null
                }
            }
        }
        return null
    }

    private fun startDfu() {
        Log.i(tag, "doDFU: 开始进行OTA升级")
        // Expects targetDevice and zipPath to be set; with targetDevice null the !! throws.
        // Buttonless secure DFU is enabled and the bond is not kept.
        val starter = DfuServiceInitiator(targetDevice?.macAddress!!)
            .setDeviceName(targetDevice?.deviceName!!)
            .setKeepBond(false)
            .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
            .setZip(zipPath)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later, the DFU service's notification needs this channel to exist
            // first.
            DfuServiceInitiator.createDfuNotificationChannel(context)
        }
        // The listener is registered before the delayed start so no event is missed; onError,
        // onDfuCompleted and the timeout each unregister it.
        DfuServiceListenerHelper.registerProgressListener(context, dfuListener)
        // 延迟5s启动升级
        handler.postDelayed({
            starter.start(context, DfuService::class.java)
        }, 5000)
    }

    private val dfuListener = object : DfuProgressListenerAdapter() {
        // Keeps the screen on from connection until onError or onDfuCompleted clears the flag.
        override fun onDeviceConnecting(deviceAddress: String) {
            val activity = findActivity(context)
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        override fun onDfuProcessStarted(deviceAddress: String) {
            Log.d(
                tag,
                "onDfuProcessStarted  deviceAddress = $deviceAddress"
            )
            // The listener serves as the token for postAtTime, which lets
            // removeCallbacksAndMessages(listener) find the pending timeout.
            val listener = this
            // An earlier update's limit is dropped, so it cannot end this one.
            handler.removeCallbacksAndMessages(listener)
            // 5分钟后若仍在升级则注销监听
            handler.postAtTime({
                // Completion or failure has already cleared the flag, so in those cases the
                // timeout does nothing. The deadline counts uptime, which stops in deep sleep: a
                // start at 1000 s of uptime checks at 1300 s.
                if (upgrading) {
                    upgrading = false;
                    DfuServiceListenerHelper.unregisterProgressListener(context, listener)
                }
            }, listener, SystemClock.uptimeMillis() + 5 * 60 * 1000)
            handler.post {
                methodChannel.invokeMethod("dfuStarted", deviceAddress)
            }
        }

        // Only the percentage is sent to Dart; speed and part counts are dropped.
        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            Log.e(
                tag,
                "设备 $deviceAddress ,升级进度 $percent%"
            )
            handler.post {
                methodChannel.invokeMethod("dfuProgress", percent)
            }
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            Log.e(
                tag,
                "OTA 升级失败 $deviceAddress error $error  errorType: $errorType msg: $message"
            )
            // Clearing the flag makes the still-queued timeout a no-op and returns scan results to
            // the list path.
            upgrading = false
            val activity = findActivity(context)
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            handler.post {
                methodChannel.invokeMethod("dfuError", deviceAddress)
            }
            DfuServiceListenerHelper.unregisterProgressListener(context, this)
        }

        // Same teardown as onError, but reported as "dfuCompleted".
        override fun onDfuCompleted(deviceAddress: String) {
            Log.e(tag, "OTA 升级完成 $deviceAddress")
            val activity = findActivity(context)
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            upgrading = false
            handler.post {
                methodChannel.invokeMethod("dfuCompleted", deviceAddress)
            }
            DfuServiceListenerHelper.unregisterProgressListener(context, this)
        }
    }

    /**
     * Only "ble_status", "open_ble", "close_ble" and "createChannel" reply through result; the
     * other branches, and unknown method names, return without a reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.w(tag, "onMethodCall: " + call.method + " , " + call.arguments)
        when (call.method) {
            "ble_status" -> {
                return result.success(bluetoothAdapter!!.isEnabled)
            }

            "open_ble" -> {
                // enable() and disable() report whether the state change began; the settled state
                // arrives later as "bleStateChange".
                return result.success(enableBluetooth())
            }

            "close_ble" -> {
                return result.success(disableBluetooth())
            }

            "start_scan" -> {
                // A plain scan, even after an update scan that was stopped before its device
                // was found.
                upgrading = false
                startScan()
                return
            }
            "enterOTA" -> {
                // Expects the keys zipPath, otaMac and name; a missing key fails its String cast.
                val map = call.arguments as Map<*, *>
                // Set before startScan, so the very first results already take the update path.
                upgrading = true
                zipPath = map["zipPath"] as String
                otaMac = map["otaMac"] as String
                Log.i(tag, "otaZipPath: $zipPath")
                startScan(map["name"] as String)
                return
            }
            "stop_scan" -> {
                // Does not clear `upgrading`; only "start_scan", the DFU outcome or the timeout
                // does.
                scanner.stopScan()
                return
            }
            "createChannel" -> {
                val name = call.argument<String>("name")!!
                val type = call.argument<Int>("type")!!
                val channelName = "cn.ralsalia.channel.ble/${name}"
                Log.e(tag, "onMethodCall:  channelName = $channelName ")
                // type is matched against FunctionType ordinals: a type equal to
                // FunctionTypeNew.ordinal creates a PelriLorChannel. A name already present keeps
                // its channel and still gets true.
                if (type == FunctionType.FunctionTypeOld.ordinal) {
                    Log.i(tag, "用HearRate api , $name")
                    if (channels[name] == null) {
                        channels[name] = HeartRateChannel(context, channelName, messenger)
                    }
                } else if (type == FunctionType.FunctionTypeNew.ordinal) {
                    Log.i(tag, "用ArmBand api , $name");
                    if (channels[name] == null) {
                        channels[name] = PelriLorChannel(context, channelName, messenger)
                    }
                } else if (type == FunctionType.FunctionTypeECG.ordinal) {
                    Log.i(tag, "用ECG api , $name");
                    if (channels[name] == null) {
                        channels[name] = EcgChannelHandler(context, channelName, messenger)
                    }
                } else {
                    // Unknown types store nothing and reply with error code "-200".
                    return result.error(
                        "-200",
                        "未支持的设备",
                        "设备类型: $type"
                    )
                }
                return result.success(true)
            }

            "unband" -> {
                // The raw argument is the key, so a name never created is a no-op.
                val name = call.arguments
                channels.remove(name)
                return
            }

            "setNotification" -> {
                val args = call.arguments as Map<String, Any>
                // requestCode names the alarm; "cancelNotification" must pass the same number.
                val requestCode = args["requestCode"] as Int
                val time = args["time"] as Long
                scheduleNotification(requestCode, time)
                return
            }

            "cancelNotification" -> {
                val notificationId = call.arguments as Int
                cancelNotification(notificationId)
                return
            }

            "connect" -> {
                val macAddress = call.arguments!! as String
                // Outcomes come back through the controller callbacks, such as
                // onDeviceCapabilities.
                deviceController.connect(macAddress)
                return
            }

        }
    }

    /**
     * Only STATE_ON (true) and STATE_OFF (false) reach the callback; the turning-on/off states and
     * the fallback 0 match neither branch, so Dart sees only settled states.
     */
    class BluetoothStateReceiver(private val callback: Consumer<Boolean>) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val state: Int = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        0
                    )
                    when (state) {
                        BluetoothAdapter.STATE_ON -> {
                            callback.accept(true)
                        }

                        BluetoothAdapter.STATE_OFF -> {
                            callback.accept(false)
                        }
                    }
                }

            }
        }
    }

    override fun onConnectionState(state: SyncState?, controller: DeviceController?) {
    }

    override fun onSystemData(data: ByteArray?, controller: DeviceController?) {
    }

    override fun onModelString(value: String?, controller: DeviceController?) {
    }

    /**
     * A null controller or device leaves "name" and "mac" null; devType is sent as its enum
     * ordinal.
     */
    override fun onDeviceCapabilities(capabilities: DeviceCapabilities, controller: DeviceController?) {
        Log.e(
            tag,
            "deviceFunction: $capabilities , $controller"
        )
        val device = controller?.device
        val data: HashMap<String, Any?> =
            hashMapOf(
                "isHR" to capabilities.isHR(),
                "isECG" to capabilities.isECG(),
                "isHRV" to capabilities.isHRV(),
                "isHaveRecord" to capabilities.isHaveRecord(),
                "name" to device?.name,
                "devType" to capabilities.getDevType().ordinal,
                "mac" to device?.address,
            )
        // Posted because this callback may not arrive on the main thread, while invokeMethod is
        // called from the main looper everywhere else in this class.
        handler.post { sendDeviceInfo(data) }
    }

    override fun onMacString(value: String?, controller: DeviceController?) {
    }

    override fun onSerialNumber(value: String?, controller: DeviceController?) {
    }

    override fun onManufacturerName(value: String?, controller: DeviceController?) {
    }

    override fun onOtaMacString(value: String?, controller: DeviceController?) {
    }
}
