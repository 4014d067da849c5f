/*
 * Connects an app-side device callback to a Bluetooth LE wearable that reports heart rate, beat
 * intervals, ECG, acceleration and device settings. Outgoing commands enter through handleCommand.
 * Some are encoded by BikeComputerEncoder and framed by BleTransport, whose bytes reach
 * callback.onWriteData through rawDataCallback. Others are built by PelriLorCommandBuilder and
 * written to a named characteristic through callback.onWriteUuid. Incoming notifications are
 * routed by characteristic UUID, either to FrameReceiver, whose results arrive in resultCallback,
 * or to the local decoders. Decoded readings go out through callback.onProtocolData, tagged with a
 * ResultType ordinal.
 */
package app.pelrilor.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import app.wearable.FrameReceiver;
import app.wearable.ResultCallback;
import app.wearable.ResultType;
import app.tracker.TrackerCommand;
import app.transport.BikeComputerEncoder;
import app.transport.BleDataListener;
import app.transport.BleTransport;
import ecg.analysis.BleUtils;
import model.AccelerationSample;
import ble.BleConstants;
import ble.SyncState;
import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
数据通讯类
 */

public class PelriLorProtocol extends BaseDeviceHandler {
    /**
     * Log tag for the checksum-failure messages written by the decoders below.
     */
    private static final String TAG = "d";
    /**
     * Builds raw command bytes that handleCommand writes straight to a characteristic through
     * callback.onWriteUuid, without going through packetSender.
     */
    private PelriLorCommandBuilder commandBuilder; //存放所有封装好命令的集合
    /**
     * Encodes the framed commands and the acks; its deviceVersion field is set by resultCallback
     * once the device reports its version.
     */
    private BikeComputerEncoder encoder; //存储封装好的方法
    /**
     * Sends encoder output and acks, takes delivery confirmations through markSent, and passes
     * outgoing bytes to rawDataCallback.
     */
    private BleTransport packetSender; //存储封装好的方法
    /**
     * Takes the raw notifications from the frame characteristic and reports each parsed result to
     * resultCallback.
     */
    private FrameReceiver resultParser; //存储封装好的方法
    /**
     * Most recent heart-rate byte decoded by handleRealTimeHr; it starts at 0.
     */
    private int lastHeartRate;
    /**
     * Set as a field initializer, so it already exists when the constructor passes it to
     * BleTransport.
     */
    private BleDataListener rawDataCallback = new BleDataListener() { //存储封装好的方法
        @Override
        public void onData(byte[] bytes, BleTransport packetSender) {
            // The packetSender argument is ignored; the bytes always go out through the device
            // callback, tagged with this handler.
            callback.onWriteData(bytes, PelriLorProtocol.this);
        }
    };
    /**
     * Receives every result that FrameReceiver parses. Version, send-confirmation and ack results
     * are handled here without reaching onProtocolData, and record data and sync progress also
     * update the sync state.
     */
    private ResultCallback resultCallback = new ResultCallback() {
        @Override
        public void onResult(Object result, ResultType resultType, FrameReceiver resultParser) {
            if (resultType == ResultType.ResultDeviceVersion) {
                // For this result type the result object must be an Integer, or the cast throws.
                int deviceVersion = (Integer) result;
                if (deviceVersion != 1) { }
                // The state is set before the set-time command is sent, because that command is
                // encoded through the encoder.
                encoder.deviceVersion = 1;
                // handleCommand looks this ordinal up in PelriLorCommand, so the set-time entry must
                // sit at the same position in TrackerCommand and in PelriLorCommand.
                int command = TrackerCommand.NTrackerCmdSetTime.ordinal(); //设置时间
                // The device clock is set to the phone's current wall-clock time as soon as the
                // version arrives.
                long time = System.currentTimeMillis();
                Date date = new Date(time);
                // This is a nested call: handleCommand runs super.handleCommand and then its
                // set-time branch, which sends through packetSender.
                handleCommand(command, date);
            } else if(resultType == ResultType.ResultSendSuseed)  {
                int packetNo = (Integer)result;
                // The packet number the device confirmed goes straight to the transport.
                packetSender.markSent(packetNo);
            }else if(resultType == ResultType.ResultAck){
                int ack = (Integer)result;
                // The ack is built by the encoder from the parser's ack value and then sent.
                byte[] ackBytes = encoder.encodeAck(ack);
                packetSender.sendAck(ackBytes); //发送结果
            } else if(resultType == ResultType.ResultRecordData){
                // Sync is marked over before the record payload is forwarded, so listeners see the
                // state change first.
                callback.onStateChanged(SyncState.BleSyncOver, PelriLorProtocol.this);
                callback.onProtocolData(result, resultType.ordinal(), PelriLorProtocol.this);
            } else if(resultType == ResultType.ResultSyncing){
                // Only the state changes here; the result object is not forwarded.
                callback.onStateChanged(SyncState.Blesynchronizing, PelriLorProtocol.this);
            }else {
                // Every other result type is forwarded unchanged, with its ordinal as the tag.
                callback.onProtocolData(result, resultType.ordinal(), PelriLorProtocol.this);
            }
        }
    };

    /**
     * callback is the inherited field that both listeners read, so it is assigned before the
     * transport and the parser that call them are created.
     */
    public PelriLorProtocol(DeviceCallback callback) {
        this.callback = callback;  //接口类
        commandBuilder = new PelriLorCommandBuilder();
        encoder = new BikeComputerEncoder();
        packetSender = new BleTransport(rawDataCallback);
        resultParser = new FrameReceiver(resultCallback);
        lastHeartRate = 0;
    }

    //得到加速度
    private void handleAcceleration(byte[] data) {
        // At least one data byte plus the checksum byte are needed.
        if (data == null || data.length < 2) {
            return;
        }
        // Checksum rule: the last byte equals the low 8 bits of the sum of all earlier bytes. For
        // example, A1 01 02 needs a checksum byte of 0xA4.
        int checkCode = (data[data.length - 1]) & 0xff;
        int code = 0;
        for (int i = 0; i < data.length - 1; i++) {
            // Masking at each step keeps code in the range 0 to 255 even though Java bytes are
            // signed.
            code = (code + data[i]) & 0xff;
        }
        if (checkCode != (code % 256)) { //校检数据
            Log.e(TAG, "数据校验失败！！！");
            return;
        }
        // Only header 0xA1 is decoded; a packet with any other header is dropped without a
        // callback.
        int model = (data[0]) & 0xff;
        if (model == 0xA1) {
            List<AccelerationSample> accelerationSamples = new ArrayList<>(); //两个字节代表一个值
            int index = 1;
            // Each sample takes 8 bytes, and one is read only while 8 bytes plus the checksum byte
            // remain. An 18-byte packet gives samples at indexes 1 and 9, and the loop stops at
            // 17.
            while (index + 8 < data.length) {
                int vX = ((0xff & data[index + 0]) << 8) + (0xff & data[index + 1]);
                index = index + 2;
                int vY = ((0xff & data[index + 0]) << 8) + (0xff & data[index + 1]);
                // Y, Z and W are big-endian 16-bit values moved into signed range, so FF FE reads
                // as 65534 and then becomes -2.
                if (vY > 32767) {
                    vY = vY - 65536; }
                    index = index + 2;
                    int vZ = ((0xff & data[index + 0]) << 8) + (0xff & data[index + 1]);
                    if (vZ > 32767)
                           vZ = vZ - 65536;
                        index = index + 2;
                        int vW = ((0xff & data[index + 0]) << 8) + (0xff & data[index + 1]);
                        if (vW > 32767)
                            vW = vW - 65536;
                    index = index + 2;
                    AccelerationSample sample = new AccelerationSample();
                    sample.setX(vX);
                    sample.setY(vY);
                    sample.setZ(vZ);
                    sample.setW(vW);
                    accelerationSamples.add(sample);
             }
        // Sent even when the list is empty, as it is for a valid 2-byte packet.
        callback.onProtocolData(accelerationSamples, ResultType.ResultAcceleration.ordinal(), this); } }


    //得到响应消息
    private void handleResponse(byte[] data) {
        // The first byte selects the layout: 0xA2 carries ECG values, 0xD2 carries setting and
        // device-information replies chosen by byte 2, and 0xD3 carries boolean results. Other
        // headers are ignored.
        if (data == null || data.length == 0) {
            return;
        }
        int model = (data[0]) & 0xff;
        if (model == 0xA2)
        {
            if (data.length < 2) {
                return; }
            // Same checksum rule as for the acceleration packets.
            int checkCode = (data[data.length - 1]) & 0xff;
            int code = 0;
            for (int i = 0; i < data.length - 1; i++)
            {
                code = (code + data[i]) & 0xff; }
            if (checkCode != (code % 256)) {
                Log.e(TAG, "数据校验失败！！！");
                return; }
            // Byte 1 gives the packet length, capped at the real array length so the reads below
            // stay in bounds.
            int length = Math.min((data[1]) & 0xff, data.length);
            List<String> ecgArray = new ArrayList<>();
            int i = 2;
            // Values are big-endian pairs starting at even indexes that must end before the last
            // byte. With length 9, the pairs at 2, 4 and 6 cover bytes 2 to 7 and leave byte 8 for
            // the checksum. With length 8, only the pairs at 2 and 4 are read.
            while (i < length - 1)
            {
                if (i % 2 == 0 && i < length - 2) {
                    int temp = ((0xff & data[i + 0]) << 8) +
                            (0xff & data[i + 1]);
                    // Values are unsigned, from 0 to 65535, and are passed on as decimal strings.
                    ecgArray.add(String.valueOf(temp)); }
                i++;
            }
            callback.onProtocolData(ecgArray, ResultType.FBKPelriLorResultECG.ordinal(), this);
        }
        else if (model == 0xD2)
        {  if (data.length < 3) {
                return; }
            // Byte 2 holds the reply kind; byte 1 is not read in this branch.
            int subModel = (data[2]) & 0xff;
            if (subModel == 0x07)
            {
                if (data.length < 4) {
                    return; }
                int age = (data[3]) & 0xff;
                callback.onProtocolData(age, ResultType.ResultGetAge.ordinal(), this); }
            else if (subModel == 0x08)
            {
                // Replies 0x08, 0x09, 0x0B, 0x0C, 0x0E, 0x0F, 0x10 and 0x11 only confirm a
                // command, so the constant 1 is reported and no payload byte is read.
                callback.onProtocolData(1, ResultType.ResultSetAge.ordinal(), this); }
            else if (subModel == 0x09)
            {
                callback.onProtocolData(1, ResultType.ResultSetShock.ordinal(), this); }
            else if (subModel == 0x0A)
            {
                if (data.length < 5) {
                    return; }
                // Byte 3 is the switch mark and byte 4 the shock number, both sent as decimal
                // strings under fixed map keys that listeners look up.
                Map<String, String> map = new HashMap<>();
                int switchMark = (data[3]) & 0xff;
                int shockNumber = (data[4]) & 0xff;
                map.put("switchMark", String.valueOf(switchMark));
                map.put("shockNumber", String.valueOf(shockNumber));
                callback.onProtocolData(map, ResultType.ResultGetShock.ordinal(), this); }
            else if (subModel == 0x0B)
            {  callback.onProtocolData(1, ResultType.ResultCloseShock.ordinal(), this); }
            else if (subModel == 0x0C)
            { callback.onProtocolData(1, ResultType.ResultSetMaxInterval.ordinal(), this); }
            else if (subModel == 0x0D)
            {
                if (data.length < 4) {
                    return; }
                int maxInterval = (data[3]) & 0xff;
                callback.onProtocolData(maxInterval, ResultType.ResultGetMaxInterval.ordinal(), this); }
            else if (subModel == 0x0E)
            {  callback.onProtocolData(1, ResultType.ResultColorShock.ordinal(), this); }
            else if (subModel == 0x0F)
            {  callback.onProtocolData(1, ResultType.ResultColorInterval.ordinal(), this); }
            else if (subModel == 0x10)
            {  callback.onProtocolData(1, ResultType.ResultClearRecord.ordinal(), this); }
            else if (subModel == 0x11)
            {   callback.onProtocolData(1, ResultType.ResultSetLightSwitch.ordinal(), this);
            }
            else if (subModel == 0x12)
            {  if (data.length < 4) {
                    return; }
                int lightSwitch = (data[3]) & 0xff;
                callback.onProtocolData(lightSwitch, ResultType.ResultGetLightSwitch.ordinal(), this);
            }
            else if (subModel == 0x13)
            {  if (data.length < 8) {
                    return; }
                // Five settings are read from bytes 3 to 7, which is why at least 8 bytes are
                // required.
                Map<String, String> map = new HashMap<>();
                int warmSwitch = (data[3]) & 0xff;
                int warmHr = (data[4]) & 0xff;
                int lightSwitch = (data[5]) & 0xff;
                int maxHr = (data[6]) & 0xff;
                int age = (data[7]) & 0xff;
                map.put("warmSwitch", String.valueOf(warmSwitch));
                map.put("warmHr", String.valueOf(warmHr));
                map.put("lightSwitch", String.valueOf(lightSwitch));
                map.put("maxHr", String.valueOf(maxHr));
                map.put("age", String.valueOf(age));
                callback.onProtocolData(map, ResultType.ResultGetSetting.ordinal(), this); }
            else if (subModel == 0x80)
            {  if (data.length > 10)
            {  String macString = "";
                String OTAMacString = "";
                for (int i = 4; i < 10; i++)
                { int temp = (data[i]) & 0xff;
                    String string = Integer.toHexString(temp & 0xff);
                    if (string.length() == 1)
                    {
                        string = "0" + string; }
                    macString = macString + string;
                    if (i == 9)
                    {
                        // The OTA address differs only in its last byte, which is raised by one
                        // and wraps at 255. So ...3f becomes ...40, and ...ff becomes ...00
                        // without carrying into byte 8.
                        if (temp == 255) {
                            temp = 0; } else { temp++; }
                        string = Integer.toHexString(temp & 0xff);
                        if (string.length() == 1)
                        {
                            string = "0" + string; }
                        OTAMacString = OTAMacString + string; } else     {
                        OTAMacString = OTAMacString + string; } }
                Map<String, String> map = new HashMap<>();
                map.put("macString", macString);
                map.put("OTAMacString", OTAMacString);
                callback.onProtocolData(map, ResultType.ResultMacAddress.ordinal(), this); } }
            else if (subModel == 0x81)
            { if (data.length > 12)
            {
                // Bytes 4 to 12 hold three version triples, so at least 13 bytes are needed; each
                // triple such as 01 02 03 is formatted as V1.2.3.
                Map<String, String> map = new HashMap<>();
                for (int i = 0; i < 3; i++)
                {
                    // Triples start at 4, 7 and 10 and map, in that order, to the hardware,
                    // firmware and software keys.
                    int startIndex = 4 + i * 3;
                    int firstValue = (data[startIndex + 0]) & 0xff;
                    int secondValue = (data[startIndex + 1]) & 0xff;
                    int thirdValue = (data[startIndex + 2]) & 0xff;
                    String string = "V" + String.valueOf(firstValue) + "." + String.valueOf(secondValue) + "." + String.valueOf(thirdValue);
                    String key = "";
                    if (i == 0)
                    { key = "hardwareVersion"; }
                    else if (i == 1)
                    { key = "firmwareVersion"; }
                    else if (i == 2)
                    { key = "softwareVersion"; }
                    else { continue; }
                    map.put(key, string); }
                callback.onProtocolData(map, ResultType.ResultAllVersion.ordinal(), this); } }
            else if (subModel == 0xFF)
            { if (data.length < 4) {
                    return; }
                // Byte 3 is passed on as a command code tagged ResultInvalidCmd.
                int cmd = (data[3]) & 0xff;
                callback.onProtocolData(cmd, ResultType.ResultInvalidCmd.ordinal(), this); } }
        else if (model == 0xD3)
        { int checkCode = (data[data.length - 1]) & 0xff;
            int code = 0;
            for (int i = 0; i < data.length - 1; i++)
            { code = (code + data[i]) & 0xff; }
            if (checkCode != (code % 256)) {
                Log.e(TAG, "数据校验失败！！！");
                return; }
            if (data.length < 4) {
                return; }
            int subModel = (data[2]) & 0xff;
            int resultTemp = (data[3]) & 0xff;
            boolean result = false;
            // Any non-zero byte 3 counts as true.
            if (resultTemp!= 0)
            { result = true; }
            // Sub-commands 1, 2 and 3 map to the five-zone, open-show and close-show results;
            // other values produce no callback.
            if (subModel == 1)
            {
                callback.onProtocolData(result, ResultType.FBKPelriLorResultFiveZone.ordinal(), this); }
            else if (subModel == 2)
            {   callback.onProtocolData(result, ResultType.FBKPelriLorResultOpenShow.ordinal(), this); }
            else if (subModel == 3)
            {   callback.onProtocolData(result, ResultType.FBKPelriLorResultCloseShow.ordinal(), this); } } }

    //得到心跳数据
    private void handleRealTimeHr(byte[] data) {
        // Needs at least the two header bytes.
        if (data == null || data.length < 2) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // Byte 0 is reported as dataLength and byte 1 as heartRate, and byte 1 is also stored in
        // lastHeartRate.
        int dataLength = (data[0]) & 0xff;
        int heartRate = (data[1]) & 0xff;
        lastHeartRate = heartRate;
        // A new formatter is made on each call and uses the default time zone; timeStamps holds
        // whole seconds since the epoch, read just before.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long timeStamp = System.currentTimeMillis()/1000;
        Date date = new Date();
        String createTime = sdf.format(date);
        List<String> intervals = new ArrayList<>();
        // Intervals are read only when the length is even, so each pair's second byte exists; an
        // odd length drops every interval.
        if (data.length > 2 && data.length % 2 == 0)
        {
            for (int i = 2; i < data.length; i++)
            { if (i % 2 == 0)
            {
                int value1 = (data[i]) & 0xff;
                int value2 = (data[i + 1]) & 0xff;
                // These pairs are little-endian, unlike the ECG and acceleration values, so bytes
                // 20 03 give 0x0320, which is 800.
                int value = (value2 << 8) + value1;
                intervals.add(String.valueOf(value)); } } }
        // When no pairs were read, the interval key is absent rather than mapped to an empty list.
        if (intervals.size()> 0)
        {   map.put("interval", intervals); }
        // HRV is always reported as 0, and every value except the interval list is a string.
        map.put("HRV", String.valueOf(0));
        map.put("timeStamps", String.valueOf(timeStamp));
        map.put("createTime", createTime);
        map.put("dataLength", String.valueOf(dataLength));
        map.put("heartRate", String.valueOf(heartRate));
        callback.onProtocolData(map, ResultType.ResultRealTimeHR.ordinal(), this); }


    //发送命令
    @Override
    public void handleCommand(int command,Object value){
        // The base handler runs first for every command, before the enum lookup and the casts
        // below.
        super.handleCommand(command,value);
        // command is an PelriLorCommand ordinal, and an out-of-range value throws. value must be
        // the boxed type each branch casts to. A null or a wrong type throws on the cast, after
        // the super call has already run.
        PelriLorCommand armCommands = PelriLorCommand.values()[command];
        // An ordinal whose constant has no branch below does nothing beyond the super call.
        if (armCommands == PelriLorCommand.PelriLorCmdSetTime) { //设置时间
            Date date = (Date) value;
            // These commands are encoded by the encoder and framed by packetSender. The later
            // commands are built by commandBuilder and written directly through the callback.
            packetSender.send(encoder.encodeTime(date));
        } else if (armCommands == PelriLorCommand.PelriLorCmdOpenRealTImeSteps) { //打开实时步数
            boolean isOpen = (boolean) value;
            packetSender.send(encoder.encodeRealTimeSteps(isOpen));
        } else if (armCommands == PelriLorCommand.PelriLorCmdMaxHR) {
            int maxHR = (int) value;
            packetSender.send(encoder.encodeHrMax(maxHR));
        } else if (armCommands == PelriLorCommand.PelriLorCmdEnterHRVMode) {
            boolean isEnter = (boolean) value;
            packetSender.send(encoder.encodeEnterHrvMode(isEnter));
        } else if (armCommands == PelriLorCommand.PelriLorCmdEnterSPO2Mode) {
            boolean isEnter = (boolean) value;
            packetSender.send(encoder.encodeEnterSpo2Mode(isEnter));
        } else if (armCommands == PelriLorCommand.PelriLorCmdEnterTemMode) {
            boolean isEnter = (boolean) value;
            packetSender.send(encoder.encodeEnterTemMode(isEnter));
        } else if (armCommands == PelriLorCommand.PelriLorCmdSetHrvTime) {
            int time = (int) value;
            packetSender.send(encoder.encodeSetHrvTime(time));
        } else if (armCommands == PelriLorCommand.PelriLorCmdGetDeviceSupport) {
            // This branch and the other branches that never read value also accept null.
            packetSender.send(encoder.encodeDeviceSupport());
        } else if (armCommands == PelriLorCommand.PelriLorCmdGetTotalRecord) {
            packetSender.send(encoder.encodeTotalRecord());
        } else if (armCommands == PelriLorCommand.PelriLorCmdGetStepRecord) {
            packetSender.send(encoder.encodeStepRecord());
        } else if (armCommands == PelriLorCommand.PelriLorCmdGetHRRecord) {
            packetSender.send(encoder.encodeHrRecord()); }
        else if (armCommands == PelriLorCommand.PelriLorCmdGetAge) {
            byte[] write = commandBuilder.buildGetAge();
            // Builder commands go to the command characteristic, except for the data-frequency
            // command below.
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdSetAge) {
            int age = (int) value;
            byte[] write = commandBuilder.buildSetAge(age);
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdSetShock) {
            int shockFrequency = (int) value;
            byte[] write = commandBuilder.buildSetShock(shockFrequency);
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdGetShock) {
            byte[] write = commandBuilder.buildGetShock();
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdCloseShock) {
            byte[] write = commandBuilder.buildCloseShock();
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdSetMaxInterval) {
            int maxIntervalTime = (int) value;
            byte[] write = commandBuilder.buildSetMaxInterval(maxIntervalTime);
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdGetMaxInterval) {
            byte[] write = commandBuilder.buildGetMaxInterval();
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdSetLightSwitch) {
            boolean isOpen = (boolean) value;
            byte[] write = commandBuilder.buildSetLightSwitch(isOpen);
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdGetLightSwitch) {
            byte[] write = commandBuilder.buildGetLightSwitch();
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdGetSetting) {
            byte[] write = commandBuilder.buildGetSetting();
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdColorShock) {
            boolean isOpen = (boolean) value;
            byte[] write = commandBuilder.buildColorShock(isOpen);
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdColorInterval) {
            int intervalTime = (int) value;
            byte[] write = commandBuilder.buildColorInterval(intervalTime);
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdClearRecord) {
            byte[] write = commandBuilder.buildClearRecord();
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdGetMacAddress) {
            byte[] write = commandBuilder.buildGetMacAddress();
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdGetVersion) {
            byte[] write = commandBuilder.buildGetVersion();
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdEnterOTA) {
            byte[] write = commandBuilder.buildEnterOta();
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdDataFrequency) {
            int frequency = (int) value;
            byte[] write = commandBuilder.buildDataFrequency(frequency);
            // This is the only command written to the data-frequency characteristic.
            callback.onWriteUuid(write, BleConstants.DATA_FREQUENCY_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdFiveZone) {
            // Unchecked cast: the list's element type is not checked at this point.
            List<Integer> dataArray = (List<Integer>) value;
            byte[] write = commandBuilder.buildFiveZone(dataArray);
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdOpenShow) {
            byte[] write = commandBuilder.buildOpenShow();
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this);
        } else if (armCommands == PelriLorCommand.PelriLorCmdCloseShow) {
            byte[] write = commandBuilder.buildCloseShow();
            callback.onWriteUuid(write, BleConstants.COMMAND_CHARACTERISTIC, this); } }


    @Override
    public void onCharacteristicChanged( BluetoothGattCharacteristic characteristic) {
        // The base handler sees every notification before routing. A UUID matching none of the
        // four characteristics gets no further handling.
        super.onCharacteristicChanged(characteristic);
        if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.FRAME_CHARACTERISTIC)) {
            // Frame data passes through FrameReceiver and comes back through resultCallback; the
            // other three characteristics are decoded directly in this class.
            resultParser.receive(characteristic.getValue());  //接收和转换数据
        } else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.REAL_TIME_HR_CHARACTERISTIC)) {
            handleRealTimeHr(characteristic.getValue());
        } else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.RESPONSE_CHARACTERISTIC)) {
            handleResponse(characteristic.getValue());
        } else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.ACCELERATION_CHARACTERISTIC)) {
            handleAcceleration(characteristic.getValue()); } }

}
