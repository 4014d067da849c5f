/*
 * Turns checksummed byte notifications from a wearable device into values and string maps, and
 * delivers each one to a ResultCallback tagged with a ResultType. receive checks the trailing
 * checksum and reports transfer acknowledgements. It strips the three header bytes and the
 * checksum, and joins fragmented payloads in packets before passing a whole payload to
 * handleFrame. handleFrame splits the payload into keyed sub-packets and routes each one, by
 * command type, to a handler method, to FrameCodec, or to HubParser. packets and lastFrame carry
 * state from one receive call to the next, so frames must be fed in arrival order.
 */
package app.wearable;

import android.util.Log;

import ecg.analysis.BleUtils;
import ecg.analysis.TimeUtil;
import app.music.MusicCommand;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrameReceiver {
    /**
     * Log tag for the checksum-failure message and the capability-bit messages.
     */
    private static final String TAG = "a";

    /**
     * Receives every decoded result; each call passes this receiver as its third argument.
     */
    private ResultCallback listener;
    /**
     * Decodes command-4 and command-7 sub-packets and key-2 weight sub-packets; the callbacks
     * field forwards its output to listener.
     */
    private FrameCodec codec;
    /**
     * Turns command-8 sub-packets into string maps, one parse method per hub key.
     */
    private HubParser hubParser;

    /**
     * Payloads of the fragmented frame being assembled, in arrival order. It is cleared by a first
     * fragment and after every last fragment.
     */
    private List<byte[]> packets;
    /**
     * Copy of the previous payload given to handleFrame. It is used only to drop an identical
     * repeat of a command-4 frame.
     */
    private byte[] lastFrame;


    /**
     * The callbacks field initializer runs before this constructor body, so callbacks is already
     * set when it is handed to FrameCodec.
     */
    public FrameReceiver(ResultCallback listener) {
        this.packets = new ArrayList<>();
        this.lastFrame = new byte[0];
        this.listener = listener;
        codec = new FrameCodec(callbacks);
        hubParser = new HubParser();
    }

    /**
     * Payload layout: bytes 0-1 packet number, byte 2 command type, then sub-packets. Each
     * sub-packet is a key, a flag, a length and that many data bytes, and the first one starts at
     * byte 4.
     */
    private void handleFrame(byte[] data) {
        byte subFlag = 0;

        // Seven bytes is the shortest payload that holds the command type and the first sub-packet
        // header.
        if (data.length < 7) {
            return;
        }

        // Big-endian 16-bit number, e.g. bytes 0x01,0x02 give 258. It is only reported in the
        // acknowledgement.
        int packetNo = (data[0] & 0xff) * 256 + (data[1] & 0xff);

        // Byte 3 is never read. Byte 5 serves both as the frame's ack flag and as the first
        // sub-packet's flag.
        int cmdType = data[2] & 0xff;
        int subKey = data[4] & 0xff;
        int ackFlag = data[5] & 0xff;

        // The ack is sent before the duplicate check, so a repeated sync frame is still
        // acknowledged.
        if (ackFlag != 0) {
            listener.onResult(packetNo, ResultType.ResultAck, this);
        }


        // Only command type 4 is deduplicated; an identical frame of any other type is parsed and
        // reported again.
        if (BleUtils.bytesEqual(lastFrame, data)) {
            if(cmdType == 4){
                return;
            }
        }
        // An element-by-element copy, stored before parsing, so later changes to the caller's
        // array do not affect the next comparison.
        lastFrame = new byte[data.length];
        for(int k = 0; k < data.length; k++){
            lastFrame[k] = data[k];
        }

        // The first sub-packet's length sits at byte 6 and its data starts at byte 7 (5 + 2).
        int subLength = data[6] & 0xff;
        int offset = 5 + 2;
        // At most 32 sub-packets are taken from one frame.
        for(int k = 0; k < 32; k++){
            // A sub-packet that claims more bytes than remain ends parsing. Sub-packets before it
            // have already been dispatched.
            if (offset + subLength > data.length) {
                break;
            }
            // The key is prepended, so handlers read it at index 0 and the data from index 1.
            // subData is one byte longer than subLength: a length of 9 gives a 10-byte array.
            byte[] subData = new byte[subLength + 1];
            subData[0] = (byte) subKey;
            for(int m = offset; m < offset + subLength; m++){
                subData[m + 1 - offset] = data[m];
            }

            // Unknown command types are skipped, but the loop still moves on to the next
            // sub-packet.
            switch (cmdType) {
                case 1: {
                    handleRealTimeData(subData);
                    break;
                }
                case 2: {
                    handleControl(subData);
                    break;
                }
                case 3: {
                    handleHealth(subData);
                    break;
                }
                case 4: {
                    // ResultSyncing is sent once for each command-4 sub-packet, before FrameCodec
                    // decodes it.
                    listener.onResult("", ResultType.ResultSyncing, this);
                    codec.decodeFitSync(subData);
                    break;
                }
                case 5: {
                    handleDeviceVersion(subData);
                    break;
                }
                case 6: {
                    handleWeight(subData);
                    break;
                }
                case 7: {
                    codec.decodeFitRecord(subData);
                    break;
                }

                case 8:{
                    handleHub(subData);
                    break;
                }
                default:
                    break;
            }

            // each following sub-packet: key, flag, length, then data
            int next = offset + subLength;
            // Example: a 12-byte payload with length 2 at byte 6 puts the data at 7-8 and next at
            // 9. The next header is at 9-11 and offset becomes 12. A length of 0 there yields a
            // key-only subData, after which next equals 12 and the loop ends.
            if(next == data.length){
                break;
            }
            // Fewer than three trailing bytes cannot form a header, so they are ignored.
            if (next + 3 > data.length) {
                break;
            }

            subKey = data[next] & 0xff;
            subFlag = data[next + 1];
            subLength = data[next + 2] & 0xff;

            // The data of the next sub-packet begins right after its three header bytes.
            offset = next + 3;
        }

    }

    /**
     * Forwards FrameCodec results unchanged. FrameReceiver.this is used because a plain this here
     * would be the anonymous Callbacks object.
     */
    private FrameCodec.Callbacks callbacks = new FrameCodec.Callbacks() {
        @Override
        public void onFitList(List<Map<String, Object>> list, FrameCodec codec) {
            listener.onResult(list, ResultType.ResultFitList, FrameReceiver.this);
        }

        @Override
        public void onRecordData(Object data, FrameCodec codec) {
            listener.onResult(data, ResultType.ResultRecordData, FrameReceiver.this);
        }

        @Override
        public void onFitData(byte[] data, FrameCodec codec) {
            listener.onResult(data, ResultType.ResultFitData, FrameReceiver.this);
        }
    };

    //=======================获取设备版本===================
    private void handleDeviceVersion(byte[] subData) {

        // Only key 1 with exactly one data byte is reported; that byte is passed as an int.
        if (subData.length > 0) {
            int p1 = subData[0] & 0xff;
            if (p1 == 1) {
                if (subData.length == 2) {
                    int p2 = subData[1] & 0xff;
                    listener.onResult(p2, ResultType.ResultDeviceVersion, this);
                }
            }
        }
    }

    //=======================实时记录数据===================
    private void handleRealTimeData(byte[] subData) {
        //<editor-fold desc="实时记录数据">
        if (subData.length > 0) {
            // Key 1 is the running totals, key 2 is step cadence and key 3 is one punch; any other
            // key produces nothing.
            int p1 = subData[0] & 0xff;
            if (p1 == 1) {
                // Three 24-bit big-endian counters follow the key, so exactly 10 bytes are
                // required.
                if (subData.length == 10) {
                    int p2 = subData[1] & 0xff;
                    int p3 = subData[2] & 0xff;
                    int p4 = subData[3] & 0xff;
                    int p5 = subData[4] & 0xff;
                    int p6 = subData[5] & 0xff;
                    int p7 = subData[6] & 0xff;
                    int p8 = subData[7] & 0xff;
                    int p9 = subData[8] & 0xff;
                    int p10 = subData[9] & 0xff;
                    // e.g. bytes 0x00,0x01,0x2C give 0*65536 + 1*256 + 44 = 300.
                    String steps = String.valueOf(p2 * 256 * 256 + p3 * 256 + p4 * 1);
                    String distance = String.valueOf(p5 * 256 * 256 + p6 * 256 + p7 * 1);
                    String calorie = String.valueOf(p8 * 256 * 256 + p9 * 256 + p10 * 1);

                    SimpleDateFormat formatterInfos = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The time is the phone's clock when the data arrives, cut to whole seconds
                    // and formatted in the default time zone; the device sends no time here.
                    long createTime = System.currentTimeMillis() / 1000;
                    String createTimeStr = formatterInfos.format(new java.util.Date(createTime * 1000));

                    Map<String, String> values = new HashMap<>();
                    values.put("steps", steps);
                    values.put("distance", distance);
                    values.put("calories", calorie);
                    values.put("timeStamps", String.valueOf(createTime));
                    values.put("createTime", createTimeStr);
                    listener.onResult(values, ResultType.ResultRealTimeSteps, this);
                }

            } else if (p1 == 2) {
                //实时数据：运动步数、步频、热量
                if (subData.length >= 5) {
                    // Bytes 1-3 are a 24-bit step count and byte 4 is the step frequency.
                    int p2 = subData[1] & 0xff;
                    int p3 = subData[2] & 0xff;
                    int p4 = subData[3] & 0xff;
                    int p5 = subData[4] & 0xff;

                    String steps = String.valueOf(p2 * 256 * 256 + p3 * 256 + p4 * 1);
                    int stepFrequency = p5;
                    String calorie = "0";

                    // Calories are read only when the length is exactly 8; any other length of 5
                    // or more reports "0".
                    if (subData.length == 8) {
                        //包含热量
                        int p6 = subData[5] & 0xff;
                        int p7 = subData[6] & 0xff;
                        int p8 = subData[7] & 0xff;
                        calorie = String.valueOf(p6 * 256 * 256 + p7 * 256 + p8 * 1);
                    }

                    SimpleDateFormat formatterInfos = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    long createTime = System.currentTimeMillis() / 1000;
                    String createTimeStr = formatterInfos.format(new java.util.Date(createTime * 1000));

                    Map<String, String> values = new HashMap<>();
                    values.put("steps", steps);
                    values.put("calories", calorie);
                    values.put("stepFrequency", String.valueOf(stepFrequency));
                    values.put("timeStamps", String.valueOf(createTime));
                    values.put("createTime", createTimeStr);

                    listener.onResult(values, ResultType.ResultRTStepFrequency, this);
                }

            } else if (p1 == 3) {
                //实时拳击数据
                if (subData.length == 16 || subData.length == 22) {

                    int p2 = subData[1] & 0xff;
                    int p3 = subData[2] & 0xff;

                    int p4 = subData[3] & 0xff;

                    int p5 = subData[4] & 0xff;
                    int p6 = subData[5] & 0xff;

                    int p7 = subData[6] & 0xff;
                    int p8 = subData[7] & 0xff;

                    int p9 = subData[8] & 0xff;
                    int p10 = subData[9] & 0xff;

                    int p11 = subData[10] & 0xff;
                    int p12 = subData[11] & 0xff;
                    int p13 = subData[12] & 0xff;

                    int p14 = subData[13] & 0xff;
                    int p15 = subData[14] & 0xff;
                    int p16 = subData[15] & 0xff;

                    // Example: power bytes 0x01,0xF4 give 500 / 100 = "5.0"; speed and distance
                    // are 24-bit values divided by 1000.
                    String fistNumber = String.valueOf(p2 * 256 + p3 * 1);//拳号
                    String fistType = String.valueOf(p4);//拳型
                    String fistOutTime = String.valueOf(p5 * 256 + p6 * 1);//出拳时间
                    String fistInTime = String.valueOf(p7 * 256 + p8 * 1);//收拳时间
                    String fistPower = String.valueOf((double) (p9 * 256 + p10 * 1) / 100);//拳力
                    String fistSpeed = String.valueOf((double) (p11 * 256 * 256 + p12 * 256 + p13 * 1) / 1000);//速度
                    String fistDistance = String.valueOf((double) (p14 * 256 * 256 + p15 * 256 + p16 * 1) / 1000);//距离

                    Map<String, String> values = new HashMap<>();
                    values.put("fistNumber", fistNumber);
                    values.put("fistType", fistType);
                    values.put("fistOutTime", fistOutTime);
                    values.put("fistInTime", fistInTime);
                    values.put("fistPower", fistPower);
                    values.put("fistSpeed", fistSpeed);
                    values.put("fistDistance", fistDistance);


                    // The six extra bytes are a 32-bit seconds value followed by a 16-bit value.
                    if (subData.length == 22) {
                        int p17 = subData[16] & 0xff;
                        int p18 = subData[17] & 0xff;
                        int p19 = subData[18] & 0xff;
                        int p20 = subData[19] & 0xff;
                        int p21 = subData[20] & 0xff;
                        int p22 = subData[21] & 0xff;

                        // TimeUtil.getUtcOffsetSeconds() is subtracted from the device seconds
                        // before formatting with SimpleDateFormat's default zone.
                        long dateLong = (p17 << 24) + (p18 << 16) + (p19 << 8) + p20 - TimeUtil.getUtcOffsetSeconds();
                        int onDateLong = (p21 << 8) + p22;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateStr = sdf.format(new Date(dateLong * 1000L));
                        // The 16-bit value is appended after a space in fistDate and also added to
                        // the seconds in fistTimeStamps.
                        String date = dateStr + " " + onDateLong;
                        long timeStamps = dateLong + onDateLong;
                        values.put("fistDate", date);
                        values.put("fistTimeStamps", String.valueOf(timeStamps));
                    }

                    listener.onResult(values, ResultType.ResultRTFistInfo, this);
                }

            }

        }

        //</editor-fold>
    }

    //=======================控制类数据===================
    private void handleControl(byte[] subData) {

        //<editor-fold desc="控制类数据">
        if (subData.length > 0) {
            // Key 1 is find-phone, key 3 is a music command, and key 2 reports a photo request
            // with no length check.
            int p1 = subData[0] & 0xff;
            if (p1 == 1) {
                if (subData.length == 2) {
                    //这一帧数据，都是查找手机的响应
                    int p2 = subData[1] & 0xff;
                    // Any nonzero byte counts as found.
                    if (p2 == 0) {
                        //未找到手机
                        listener.onResult(false, ResultType.ResultFindPhone, this);
                    } else {
                        //找到手机
                        listener.onResult(true, ResultType.ResultFindPhone, this);
                    }
                }
            } else if (p1 == 3) {
                //<editor-fold desc="音乐控制响应">
                if (subData.length == 2) {
                    //这一帧数据，都是音乐控制的响应
                    int p2 = subData[1] & 0xff;
                    // Only the seven listed codes map to a command; any other code returns without
                    // a callback.
                    MusicCommand musicCommand;
                    if (p2 == 0) {
                        musicCommand = MusicCommand.MusicStop;
                    } else if (p2 == 1) {
                        musicCommand = MusicCommand.MusicPlay;
                    } else if (p2 == 3) {
                        musicCommand = MusicCommand.MusicBefore;
                    } else if (p2 == 5) {
                        musicCommand = MusicCommand.MusicNext;
                    } else if (p2 == 9) {
                        musicCommand = MusicCommand.MusicMinVolume;
                    } else if (p2 == 17) {
                        musicCommand = MusicCommand.MusicAddVolume;
                    } else if (p2 == 33) {
                        musicCommand = MusicCommand.MusicPause;
                    } else {
                        //未知音乐口令
                        return;
                    }

                    // The ordinal is sent rather than the enum, so the reported int depends on
                    // MusicCommand's declaration order.
                    listener.onResult(musicCommand.ordinal(), ResultType.ResultMusicStatus, this);
                }
                //</editor-fold>
            } else if (p1 == 2) {
                //拍照响应
                listener.onResult(true, ResultType.ResultTakePhoto, this);
            }

        }
        //</editor-fold>

    }

    //=======================健康数据==================
    private void handleHealth(byte[] subData) {
        //<editor-fold desc="健康数据">
        if (subData.length > 0) {
            // Key 1 is capability bits, key 2 is the last sync time, key 3 is HRV, and key 0xFE is
            // live temperature or SpO2.
            int p1 = subData[0] & 0xff;
            if (p1 == 1) {
                // The six capability bytes are only written to the log; the listener is not called
                // for key 1.
                if (subData.length == 7) {

                    int p2 = subData[1] & 0xff;
                    int p3 = subData[2] & 0xff;
                    int p4 = subData[3] & 0xff;
                    int p5 = subData[4] & 0xff;
                    int p6 = subData[5] & 0xff;
                    int p7 = subData[6] & 0xff;
                    //以下需详细根据取出的数值，是否转换 二进制后，相关小标为0或者1为能力项进行解析

                    //=============第一字节===============中 0 开始到 7 位置，是否为 1 区分功能支持==============
                    int byte2 = p2 & 0xff;
                    // getBits(x, n, n) is called with the same start and end, selecting a single
                    // bit that is compared with 1.
                    if (BleUtils.getBits(byte2, 0, 0) == 1) {
                        //第一位为 1 时，支持实时步数功能
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u5b9e\u65f6\u6b65\u6570");
                    }


                    //=============第二字节===============中 0 开始到 7 位置，是否为 1 区分功能支持==============
                    int byte3 = p3 & 0xff;
                    if (BleUtils.getBits(byte3, 0, 0) == 1) {
                        // 拨打电话提示
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301Android\u7535\u8bdd\u63d0\u9192");
                    }

                    if (BleUtils.getBits(byte3, 1, 1) == 1) {
                        //支持Android来电信息显示。
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301Android\u6765\u7535\u4fe1\u606f\u663e\u793a");
                    }

                    if (BleUtils.getBits(byte3, 2, 2) == 1) {
                        //支持Android消息提醒。
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301Android\u6d88\u606f\u63d0\u9192");
                    }

                    if (BleUtils.getBits(byte3, 3, 3) == 1) {
                        //支持Android消息显示。
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301Android\u6d88\u606f\u663e\u793a");
                    }

                    if (BleUtils.getBits(byte3, 4, 4) == 1) {
                        //支持闹钟提醒。
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u95f9\u949f\u63d0\u9192");
                    }

                    if (BleUtils.getBits(byte3, 5, 5) == 1) {
                        //支持闹钟消息内容显示
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u95f9\u949f\u6d88\u606f\u5185\u5bb9\u663e\u793a");
                    }

                    if (BleUtils.getBits(byte3, 6, 6) == 1) {
                        //支持久坐提醒
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u4e45\u5750\u63d0\u9192");
                    }

                    if (BleUtils.getBits(byte3, 7, 7) == 1) {
                        //支持喝水提醒
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u559d\u6c34\u63d0\u9192");
                    }


                    //=============第三字节===============中 0 开始到 7 位置，是否为 1 区分功能支持==============
                    int byte4 = p4 & 0xff;
                    if (BleUtils.getBits(byte4, 0, 0) == 1) {
                        //支持运动细分数据的存储可同步
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u8fd0\u52a8\u7ec6\u5206\u6570\u636e\u7684\u5b58\u50a8");
                    }
                    if (BleUtils.getBits(byte4, 1, 1) == 1) {
                        //支持心率数据的存储可同步
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u5fc3\u7387\u6570\u636e\u7684\u5b58\u50a8");
                    }
                    if (BleUtils.getBits(byte4, 2, 2) == 1) {
                        //支持速度与踏频的存储可同步
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u901f\u5ea6\u4e0e\u8e0f\u9891\u7684\u5b58\u50a8");
                    }
                    if (BleUtils.getBits(byte4, 3, 3) == 1) {
                        //支持训练模式及训练时间的存储可同步
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u8bad\u7ec3\u6a21\u5f0f\u53ca\u8bad\u7ec3\u65f6\u95f4\u7684\u5b58\u50a8");
                    }
                    if (BleUtils.getBits(byte4, 4, 4) == 1) {
                        //支持睡眠数据的存储可同步
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u7761\u7720\u6570\u636e\u7684\u5b58\u50a8");
                    }
                    if (BleUtils.getBits(byte4, 5, 5) == 1) {
                        //支持每天运动总数据的存储可同步
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u6bcf\u5929\u8fd0\u52a8\u603b\u6570\u636e\u7684\u5b58\u50a8");
                    }


                    //=============第四字节===============中 0 开始到 7 位置，是否为 1 区分功能支持==============
                    int byte5 = p5 & 0xff;
                    if (BleUtils.getBits(byte5, 0, 0) == 1) {
                        //支持单车参数设置
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u5355\u8f66\u53c2\u6570\u8bbe\u7f6e");
                    }

                    //=============第五字节===============中 0 开始到 7 位置，是否为 1 区分功能支持==============
                    int byte6 = p6 & 0xff;
                    if (BleUtils.getBits(byte6, 0, 0) == 1) {
                        //支持心率参数设置
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301\u5fc3\u7387\u53c2\u6570\u8bbe\u7f6e");
                    }


                    //=============第六字节===============中 0 开始到 7 位置，是否为 1 区分功能支持==============
                    int byte7 = p7 & 0xff;
                    if (BleUtils.getBits(byte7, 0, 0) == 1) {
                        //支持ANT参数设置
                        Log.e(TAG, "\u8be5\u8bbe\u5907\u652f\u6301ANT\u53c2\u6570\u8bbe\u7f6e");
                    }

                }
            } else if (p1 == 2) {

                // Exactly four data bytes: a big-endian seconds value.
                if (subData.length == 5) {

                    int p2 = subData[1] & 0xff;
                    int p3 = subData[2] & 0xff;
                    int p4 = subData[3] & 0xff;
                    int p5 = subData[4] & 0xff;

                    // The utility's UTC offset is subtracted before formatting, and the listener
                    // receives only the formatted string.
                    long dateLong = (p2 << 24) + (p3 << 16) + (p4 << 8) + p5 - TimeUtil.getUtcOffsetSeconds();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateStr = sdf.format(new Date(dateLong * 1000L));

                    listener.onResult(dateStr, ResultType.ResultLastSyncTime, this);

                }
            } else if (p1 == 3) {
                if (subData.length >= 3) {
                    int subCmd =subData[1] & 0xff;

                    // Sub-command 1 is accepted but produces no result.
                    if (subCmd == 1) {
                        return;
                    } else if (subCmd ==2) {

                        int dataLen = subData[2] & 0xff;
                        // The length must cover the declared dataLen and also reach index 12, the
                        // last byte read below.
                        if (subData.length < dataLen + 3 || subData.length < 13) {
                            return;
                        }
                        //解析测量数据
                        int rmssd = (subData[3] & 0xff) * 256 + (subData[4] & 0xff);
                        // pNN50 is scaled by 100, e.g. 0x04,0xD2 = 1234 gives 12.34.
                        double pnn50 = (double) ((subData[5] & 0xff) * 256 + (subData[6] & 0xff)) / 100;
                        int nnvgr = (subData[7] & 0xff) * 256 + (subData[8] & 0xff);
                        int sdnn = (subData[9] & 0xff) * 256 + (subData[10] & 0xff);
                        int hrv = (subData[11] & 0xff) * 256 + (subData[12] & 0xff);


                        Map<String, String> values = new HashMap<>();
                        values.put("rmssd", String.valueOf(rmssd));
                        values.put("pnn50", String.valueOf(pnn50));
                        values.put("nnvgr", String.valueOf(nnvgr));
                        values.put("sdnn", String.valueOf(sdnn));
                        values.put("hrv", String.valueOf(hrv));
                        listener.onResult(values, ResultType.ResultHRVData, this);
                    }
                }
            } else if (p1 == 0xfe) {
                if (subData.length < 2) {
                    return;
                }
                int p2 = subData[1] & 0xff;
                // Sub-key 1 is temperatures and heart rate, sub-key 2 is SpO2; other sub-keys are
                // ignored.
                if (p2 == 1) {
                    Map<String,String> map=new HashMap<>();
                    map.put("surfaceTemperature","0");
                    map.put("ambientTemperature","0");
                    map.put("armpitTemperature","0");
                    map.put("heartRate","0");
                    map.put("status","0");
                    // index follows the last byte read, so each optional field begins at index +
                    // 1. Tracing a 10-byte array gives reads at 2-3, 4-5, 6-7, 8 and 9.
                    int index=1;
                    if (subData.length >= 4) {
                        int p3 = subData[2] & 0xff;
                        int p4 = subData[3] & 0xff;
                        // Hundredths of a degree, e.g. 0x0E,0x10 = 3600 gives "36.00".
                        // String.format uses the default locale for the decimal mark.
                        String temperature1 = String.format("%.2f", ((double) (256 * p3 + p4)) / 100);//皮肤温度
                        map.put("surfaceTemperature",temperature1);
                        index=3;
                    }
                    if (subData.length >= 6) {
                        int p5 = subData[index + 1] & 0xff;
                        index+=2;
                        int p6 = subData[index] & 0xff;
                        String temperature2 = String.format("%.2f", ((double) (256 * p5 + p6)) / 100);//环境温度
                        map.put("ambientTemperature",temperature2);
                    }
                    if (subData.length >= 8) {
                        int p7 = subData[index + 1] & 0xff;
                        index+=2;
                        int p8 = subData[index] & 0xff;
                        String temperature3 = String.format("%.2f", ((double) (256 * p7 + p8)) / 100);//腋下温度
                        map.put("armpitTemperature",temperature3);
                    }
                    // Heart rate is a single byte, so index moves by one.
                    if (subData.length >= 9) {
                        int p9 = subData[index + 1] & 0xff;
                        index+=1;
                        String heartRate = String.valueOf(p9);
                        map.put("heartRate",heartRate);
                    }
                    if (subData.length >= 10) {
                        int p10 = subData[index + 1] & 0xff;
                        String status = String.valueOf(p10);
                        map.put("status",status);
                    }
                    listener.onResult(map, ResultType.ResultRTTem, this);
                } else if (p2 == 2) {
                    // Bytes 2 and 3 are spo2 and the moving flag. status stays "0" unless a fifth
                    // byte is present.
                    if (subData.length >= 4) {
                        int p3 = subData[2] & 0xff;
                        int p4 = subData[3] & 0xff;
                        Map<String,String > map1=new HashMap<>();
                        map1.put("spo2",String.valueOf(p3));
                        map1.put("isMoving",String.valueOf(p4));
                        map1.put("status","0");
                        if (subData.length >= 5) {
                            int p6 = subData[4] & 0xff;
                            map1.put("status",String.valueOf(p6));
                        }
                        listener.onResult(map1, ResultType.ResultRTSPO2, this);
                    }
                }
            }
        }
        //</editor-fold>
    }

    //=======================体重数据==================
    private void handleWeight(byte[] subData) {

        //<editor-fold desc="体重数据">
        if (subData.length > 0) {
            int p1 = subData[0] & 0xff;
            if (p1 == 1) {
                // Exactly nine data bytes: weight, unit, raw ohm, encryptOhm and device type.
                if (subData.length == 10) {

                    int p2 = subData[1] & 0xff;
                    int p3 = subData[2] & 0xff;
                    int p4 = subData[3] & 0xff;
                    int p5 = subData[4] & 0xff;
                    int p6 = subData[5] & 0xff;
                    int p7 = subData[6] & 0xff;
                    int p8 = subData[7] & 0xff;
                    int p9 = subData[8] & 0xff;
                    int p10 = subData[9] & 0xff;

                    // 体重
                    String weight = String.valueOf(p2 * 256 + p3 * 1);

                    // 单位
                    String units = String.valueOf(p4);

                    //原始数据
                    String ohm = String.valueOf(p5 * 256 + p6 * 1);

                    // The only 24-bit field in this record; the others are 16-bit or single bytes.
                    String encryptOhm = String.valueOf(p7 * 256 * 256 + p8 * 256 + p9 * 1);

                    //设备类型
                    String deviceType = String.valueOf(p10);

                    SimpleDateFormat formatterInfos = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    long weightDate = System.currentTimeMillis() / 1000;
                    String weightDateStr = formatterInfos.format(new java.util.Date(weightDate * 1000));

                    Map<String, String> values = new HashMap<>();
                    values.put("weight", weight);
                    values.put("units", units);
                    values.put("ohm", ohm);
                    values.put("encryptOhm", encryptOhm);
                    values.put("deviceType", deviceType);
                    values.put("timeStamps", String.valueOf(weightDate));
                    values.put("weightTime", weightDateStr);

                    // The same ResultType as FrameCodec's onRecordData, so the listener receives
                    // both under one type.
                    listener.onResult(values, ResultType.ResultRecordData, this);
                }

            } else if (p1 == 2) {
                // Key-2 weight sub-packets are decoded entirely by FrameCodec.
                codec.decodeWeightFrame(subData);
            }
            else if (p1 == 3) {
                // Live weight needs only the 16-bit value at bytes 1-2; extra bytes are ignored.
                if (subData.length < 3) {
                    return;
                }
                //实时体重
                int p2 = subData[1] & 0xff;
                int p3 = subData[2] & 0xff;

                //实时体重
                String weight = String.valueOf(p2 * 256 + p3 * 1);

                SimpleDateFormat formatterInfos = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                long weightDate = System.currentTimeMillis() / 1000;
                String weightDateStr = formatterInfos.format(new java.util.Date(weightDate * 1000));

                Map<String, String> values = new HashMap<>();
                values.put("weight", weight);
                values.put("timeStamps", String.valueOf(weightDate));
                values.put("weightTime", weightDateStr);

                listener.onResult(values, ResultType.ResultRTWeight, this);

            }
        }
        //</editor-fold>

    }

    //=======================HUB功能===================
    private void handleHub(byte[] subData){
        //HUB功能
        if (subData.length>0){
            // The sub-packet key picks the HubParser method; keys outside 1-15 produce no
            // callback.
            int key=subData[0]&0xff;
            switch (key){
                case 1:{

                    Map<String,String> hashMap=hubParser.parseLoginStatus(subData);

                    listener.onResult(hashMap,ResultType.ResultHubLoginStatus,this);
                   break;
                }
                case 2:{
                    Map<String,String> hashMap=hubParser.parseLoginPw(subData);
                    listener.onResult(hashMap,ResultType.ResultHubLoginPw,this);

                    break;
                }
                case 3:{
                    Map<String,String> hashMap=hubParser.parseWifiWorkMode(subData);
                   listener.onResult(hashMap,ResultType.ResultlHubWifiWorkMode,this);
                    break;
                }
                case 4: {
                    Map<String,String> hashMap=hubParser.parseWifiSta(subData);
                    listener.onResult(hashMap,ResultType.ResultHubWifiSTA,this);

                    break;
                }
                case 5: {

                    Map<String,String> hashMap=hubParser.parseWifiSocket(subData);
                    listener.onResult(hashMap,ResultType.ResultHubWifiSocket,this);

                    break;
                }
                case 6: {
                    Map<String,String> hashMap=hubParser.parseNetWorkMode(subData);
                    listener.onResult(hashMap,ResultType.ResultHubNetWorkMode,this);
                    break;
                }
                case 7: {
                    Map<String,String> hashMap=hubParser.parseRemark(subData);
                    listener.onResult(hashMap,ResultType.ResultHubRemark,this);

                    break;
                }
                case 8: {

                    Map<String,String> values = hubParser.parseIpKey(subData);
                    listener.onResult(values,ResultType.ResultHubIpKey,this);
                    break;
                }
                case 9: {
                    Map<String,String> values = hubParser.parseWifiList(subData);
                    listener.onResult(values,ResultType.ResultHubWifiList,this);
                    break;
                }
                case 10: {
                    Map<String,String> values = hubParser.parseWifiStatus(subData);
                    listener.onResult(values,ResultType.ResultHubWifiStatus,this);
                    break;
                }
                case 11: {
                    Map<String,String> values = hubParser.parse4GApn(subData);
                    listener.onResult(values,ResultType.ResultHub4GAPN,this);
                    break;
                }
                case 12: {
                    Map<String,String> values = hubParser.parseSystemStatus(subData);
                    listener.onResult(values,ResultType.ResultHubSystemStatus,this);
                    break;
                }
                case 13:{
                    Map<String,String> values = hubParser.parseIpv4(subData);
                    listener.onResult(values,ResultType.FBKAnalyticalHubIPV4,this);

                    break;
                }
                case 14:{
                    Map<String,String> values = hubParser.parseSetLora(subData);
                    listener.onResult(values,ResultType.FBKAnalyticalSetLora,this);
                    break;
                }
                case 15:{
                    Map<String,String> values = hubParser.parseDiagnosisLora(subData);
                    listener.onResult(values,ResultType.FBKAnalyticalDiagnosisLora,this);
                    break;
                }
            }
        }
    }

    //=======================数据处理===================
    public void receive(byte[] data) {
        // Raw frame layout: byte 1 is the flag, bytes 3 to length-2 are the payload, and the last
        // byte is the checksum.
        if (data.length < 1) {
            return;
        }
        // The checksum is the low 8 bits of the sum of every other byte.
        int checksum = data[data.length - 1] & 0xff;

        int calculatedChecksum = 0;

        for (int i = 0; i < data.length - 1; i++) {
            // Signed bytes are added and then masked, which keeps the same low 8 bits as an
            // unsigned sum: 0x80 + 0x90 is -128 + -112 = -240, masked to 16, and unsigned 272 mod
            // 256 is also 16.
            calculatedChecksum += data[i];
            calculatedChecksum &= 0xff;
        }

        // calculatedChecksum is already masked to 0-255, so % 256 leaves it unchanged.
        if (checksum != calculatedChecksum % 256) {
            Log.e(TAG, "数据校验失败！！！");
            return;
        }

        // A frame of one to four bytes that passes the checksum has no payload and is dropped
        // here.
        if (data.length > 4) {
            // Flag value 32 marks an acknowledgement of a fragmented send; any other value is
            // data.
            int flg = data[1] & 0xff;

            //拆包处理
            if (flg == 32) {
                //<editor-fold desc="拆包处理部分">
                //这一段数据是分包传输的确认数据
                if (data.length >= 5) {
                    //获取包序号
                    int p1 = (data[3] & 0xff) * 256 + (data[4] & 0xff);
                    // The acknowledged packet number is big-endian at bytes 3-4.
                    listener.onResult(p1, ResultType.ResultSendSuseed, this);
                }

                //</editor-fold>
            } else {
                // Bit 7 marks a fragmented frame, bit 6 marks the last fragment, and bits 0-3 hold
                // the fragment's order.
                int fragmented = BleUtils.getBits(flg, 7, 7);//是否分包
                int lastFrag = BleUtils.getBits(flg, 6, 6);//是否最后一个分包
                int order = BleUtils.getBits(flg, 0, 3);//分包序号

                //数据部分
                byte[] payloadData = new byte[data.length - 4];
                // Copies bytes 3 to length-2, so the payload is length - 4 bytes with the header
                // and checksum removed.
                for (int i = 3; i < data.length - 1; i++) {
                    payloadData[i - 3] = data[i];
                }

                // An unfragmented frame goes straight to handleFrame and leaves packets untouched.
                if (fragmented == 0) {
                    handleFrame(payloadData);
                } else {
                    // A first fragment discards leftovers of any unfinished sequence, then falls
                    // through to be appended below.
                    if (lastFrag == 0 && order == 0) {
                        packets.clear();
                    } else if (lastFrag != 0 || order == 0) {
                        packets.add(payloadData);
                        int total = 0;
                        for (int k = 0; k < packets.size(); k++) {
                            total += packets.get(k).length;
                        }
                        byte[] whole = new byte[total];
                        int pos = 0;
                        for (int k = 0; k < packets.size(); k++) {
                            byte[] part = packets.get(k);
                            for (int m = 0; m < part.length; m++) {
                                whole[pos] = part[m];
                                pos++;
                            }
                        }
                        // A whole frame is dispatched only if every fragment arrived. Orders 0, 1,
                        // 2 leave three entries and the last order is 2, so 2 + 1 = 3 matches; a
                        // lost middle fragment leaves 2 and the frame is dropped.
                        if (packets.size() == order + 1) {
                            handleFrame(whole);
                        }
                        // Cleared whether or not the frame was dispatched, so a broken sequence
                        // cannot merge with the next one.
                        packets.clear();
                        return;
                    }
                    // Middle fragments and first fragments are collected here until a last
                    // fragment arrives.
                    packets.add(payloadData);
                }
            }


        }

    }
}
