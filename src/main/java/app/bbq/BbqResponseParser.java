/*
 * Decodes byte frames received from a Bluetooth LE device and reports each one to a single
 * ResponseListener. handleCharacteristic is the entry point and routes by characteristic UUID.
 * Response-characteristic frames are checksum-validated and then dispatched on their first byte,
 * while info-characteristic frames go to parseFrame, which dispatches on the command in byte 2.
 * Each recognized frame ends in exactly one onResult call carrying a payload, the matching
 * BbqEvent and the parser itself; an unknown lead byte or command, or a frame too short where
 * length is checked, produces no callback. The payload type depends on the event: string maps for
 * MAC and version, a BbqResult for replies, and a map holding a result list and a power level for
 * real-time data.
 */
package app.bbq;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ble.BleConstants;
import model.BbqResult;
import ecg.analysis.BleUtils;

public class BbqResponseParser {
    private static final String TAG = "b";
    /**
     * Receiver of every decoded result. It is set only in the constructor and used without a null
     * check, so it must be non-null before any frame is parsed.
     */
    private ResponseListener listener;



    public BbqResponseParser(ResponseListener listener) {
        this.listener = listener;
    }


    /**
     * 不论是通知还是指示接收或指令响应，我们都要判断第一个字节是否为0xd2
     * 如果为0xd2，那么我们再来具体解析
     */
    public void parseFrame(byte[] bytes) {
        // Only frames whose first byte is 0xd2 are parsed here; any other lead byte, like an
        // unknown command in byte 2, is dropped silently.
        if ((bytes[0] & 0xff) ==0xd2) {
            int cmd = bytes[2] & 0xff;

            if (cmd == 0x80) {
                // 获取mac地址、ota地址
                // 第4、5、6、7、8、9字节为mac
                // 第4、5、6、7、8字节为mac，9+1为ota
                if (bytes.length > 10) {
                    // Both strings are built as lowercase hex with two digits per byte and no
                    // separators; the OTA string copies the MAC except for its last byte.
                    String macAddress = "";
                    String otaMacString = "";
                    for (int i = 4; i < 10; i++) {
                        int curByte = bytes[i] & 0xff;
                        // toHexString drops a leading zero, so 0x0a gives "a" and is padded to
                        // "0a"; without the padding the MAC string could come out shorter than 12
                        // characters.
                        String tem = Integer.toHexString(0xff & curByte);
                        if (tem.length() == 1) {
                            tem = "0" + tem;
                        }
                        macAddress += tem;
                        if (i == 9) {
                            // The last byte is incremented for the OTA string with wraparound:
                            // 0x1a becomes "1b", and 0xff becomes "00".
                            if (curByte == 0xff) {
                                curByte = 0;
                            } else {
                                curByte += 1;
                            }
                            String otaeTem = Integer.toHexString(0xff & curByte);
                            if (otaeTem.length() == 1) {
                                otaeTem = "0" + otaeTem;
                            }
                            otaMacString += otaeTem;
                        } else {
                            otaMacString += tem;
                        }
                    }
                    // A listener handling BBQDeviceMac must read the keys "macString" and
                    // "OTAMacString".
                    Map<String, String> macMap = new HashMap<>();
                    macMap.put("macString", macAddress);
                    macMap.put("OTAMacString", otaMacString);
                    listener.onResult(macMap, BbqEvent.BBQDeviceMac, this);
                }
            } else if (cmd == 0x81) {
                // 获取版本信息
                if (bytes.length > 12) {
                    Map<String, String> versionMap = new HashMap<>();

                    // Bytes 4 to 12 hold three triples of unsigned bytes in hardware, firmware,
                    // software order; the length check above guarantees index 12 exists. For
                    // example, bytes 1, 2, 3 at offsets 4 to 6 become "V1.2.3" under
                    // hardwareVersion.
                    for (int i = 0; i < 3; i++) {
                        int v0 = bytes[i * 3 + 4 + 0] & 0xff;
                        int v1 = bytes[i * 3 + 4 + 1] & 0xff;
                        int v2 = bytes[i * 3 + 4 + 2] & 0xff;
                        String versionString = "V" + String.valueOf(v0) + "." + String.valueOf(v1) + "." + String.valueOf(v2);

                        if (i == 0) {
                            versionMap.put("hardwareVersion", versionString);
                        } else if (i == 1) {
                            versionMap.put("firmwareVersion", versionString);
                        } else if (i == 2) {
                            versionMap.put("softwareVersion", versionString);
                        }
                    }

                    listener.onResult(versionMap, BbqEvent.BBQDeviceVersion, this);

                }
            }

        }
    }


    /**
     * 处理特征值回调，按特征 UUID 分发：
     * 指令响应特征在这里解析，信息特征交给上面的 parseFrame
     * @param characteristic 收到数据的特征
     */
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {

        // 我们需要根据不同的地方来进行不同的处理
        // 响应设置温度指令、同步时间、温度测量单位设置、模拟蓝牙按键提前报警等
        if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.RESPONSE_CHARACTERISTIC_UUID)) {
            byte[] bytes = characteristic.getValue();

            // 这里首先就解析校验值
            int calValue = 0;
            // The checksum is the low 8 bits of the sum of all bytes but the last; for a frame
            // starting 02 01 01, the sum is 4, so the frame must end in 0x04.
            for (int i = 0; i < bytes.length - 1; i++) {
                calValue += bytes[i] & 0xff;
            }
            calValue = calValue % 256;
            // A mismatch logs an error and drops the frame with no callback.
            if ((bytes[bytes.length - 1] & 0xff) != calValue) {
                Log.e(TAG, "数据校验失败！！！");
                return;
            }

            // BBQ量产工具，设置温度回复
            if ((bytes[0] & 0xff) == 0x02) {
                // Byte 1 is the channel and byte 2 a status, where 0x00 marks failure and any
                // other value counts as success.
                int channel = bytes[1] & 0xff;
                int state = bytes[2] & 0xff;
                BbqResult result = new BbqResult();
                result.setChannel(channel);
                // Fields the reply does not carry are filled with -1, and the event is stored in
                // the result as well as passed to the listener.
                result.setUnit(-1);
                result.setValue(-1);
                result.setSuccess(true);
                if (state == 0x00) {
                    result.setSuccess(false);
                }
                result.setOutputState(true);
                result.setEvent(BbqEvent.BBQTemAck);
                // 回调
                listener.onResult(result, BbqEvent.BBQTemAck, this);
            } else if ((bytes[0] & 0xff) == 0x04) {
                // BBQ量产工具，同步时间回复
                int state = bytes[1] & 0xff;
                BbqResult result = new BbqResult();
                // The status from byte 1 is carried in the channel field, and success stays true
                // whatever its value.
                result.setChannel(state);
                result.setUnit(-1);
                result.setValue(-1);
                result.setSuccess(true);
                result.setOutputState(true);
                result.setEvent(BbqEvent.BBQTimeAck);
                listener.onResult(result, BbqEvent.BBQTimeAck, this);
            } else if ((bytes[0] & 0xff) == 0x06) {
                // BBQ量产工具，温度单位设置 回复
                int state = bytes[1] & 0xff;
                BbqResult result = new BbqResult();
                result.setChannel(state);
                result.setUnit(-1);
                result.setValue(-1);
                result.setSuccess(true);
                result.setOutputState(true);
                result.setEvent(BbqEvent.BBQUnitAck);
                listener.onResult(result, BbqEvent.BBQUnitAck, this);
            } else if ((bytes[0] & 0xff) == 0x09) {
                // BBQ量产工具温度单位，获取温度单位回复
                int state = bytes[1] & 0xff;
                BbqResult result = new BbqResult();
                result.setChannel(state);
                result.setUnit(-1);
                // Byte 2 of this reply is returned as the value, while byte 1 goes into the
                // channel field.
                result.setValue(bytes[2] & 0xff);
                result.setSuccess(true);
                result.setOutputState(true);
                BbqEvent cmd = BbqEvent.BBQGetUnit;
                result.setEvent(cmd);
                listener.onResult(result, cmd, this);
            } else if ((bytes[0] & 0xff) == 0x0b) {
                int channel = bytes[1] & 0xff;
                int state = bytes[2] & 0xff;
                // 两个字节的温度值
                int value = ((bytes[3] & 0xff) << 8) + (bytes[4] & 0xff);
                if (value >= 0x8000) {
                    value -= 65536;
                }
                BbqResult result = new BbqResult();
                result.setChannel(channel);
                result.setUnit(-1);
                result.setValue(value);
                result.setSuccess(true);
                if (state == 0x00) {
                    result.setSuccess(false);
                }
                result.setOutputState(true);
                BbqEvent cmd = BbqEvent.BBQGetTem;
                result.setEvent(cmd);
                listener.onResult(result, cmd, this);
            } else if ((bytes[0] & 0xff) == 0x0d) {
                // 删除温度回复
                int channel = bytes[1] & 0xff;
                int state = bytes[2] & 0xff;
                BbqResult result = new BbqResult();
                result.setChannel(channel);
                result.setUnit(-1);
                result.setValue(-1);
                result.setSuccess(true);
                if (state == 0x00) {
                    result.setSuccess(false);
                }
                result.setOutputState(true);
                result.setEvent(BbqEvent.BBQDeleteTem);
                listener.onResult(result, BbqEvent.BBQDeleteTem, this);
            } else if ((bytes[0] & 0xff) == 0x0F) {
                // 按键提前报警回复
                BbqResult result = new BbqResult();
                // The parser reads no fields from this reply; only its lead byte and a valid
                // checksum matter.
                result.setChannel(-1);
                result.setUnit(-1);
                result.setValue(-1);
                result.setSuccess(true);
                result.setOutputState(true);
                result.setEvent(BbqEvent.BBQReadyAlarm);
                listener.onResult(result, BbqEvent.BBQReadyAlarm, this);
            } else if ((bytes[0] & 0xff) == 0x11) {
                // 设置烹饪完成目标值回复
                int state = bytes[1] & 0xff;
                BbqResult result = new BbqResult();
                result.setChannel(-1);
                result.setUnit(-1);
                result.setValue(bytes[2] & 0xff);
                result.setSuccess(true);
                result.setOutputState(true);
                BbqEvent cmd;
                // A status of 0x00 in byte 1 reports a deleted alarm, and any other value a set
                // alarm; byte 2 is returned as the value either way.
                if (state == 0x00) {
                    cmd = BbqEvent.BBQDeleteAlarm;
                } else {
                    cmd = BbqEvent.BBQSetAlarm;
                }
                result.setEvent(cmd);
                listener.onResult(result, cmd, this);
            } else if ((bytes[0] & 0xff) == 0x13) {
                // 获取报警值回复
                int channel = bytes[1] & 0xff;
                // Unlike the temperature reply, this two-byte value is read unsigned, so bytes
                // 0xff 0xf6 stay 65526.
                int value = ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
                BbqResult result = new BbqResult();
                result.setChannel(-1);
                result.setUnit(channel);
                result.setValue(value);
                result.setSuccess(true);
                result.setOutputState(true);
                BbqEvent cmd = BbqEvent.BBQGetAlarm;
                result.setEvent(cmd);
                listener.onResult(result, cmd, this);
            } else if ((bytes[0] & 0xff) == 0x15) {
                // 获取通道时间回复
                int channel = bytes[1] & 0xff;
                // Bytes 2 to 5 form a big-endian 32-bit value, so 00 00 01 2c gives 300; a first
                // byte of 0x80 or more reaches the sign bit and yields a negative int.
                int value = ((bytes[2] & 0xff) << 24) + ((bytes[3] & 0xff) << 16) + ((bytes[4] & 0xff) << 8) + (bytes[5] & 0xff);
                BbqResult result = new BbqResult();
                result.setChannel(-channel);
                result.setUnit(-1);
                result.setValue(value);
                result.setSuccess(true);
                result.setOutputState(true);
                BbqEvent cmd = BbqEvent.BBQGetChannelTime;
                result.setEvent(cmd);
                listener.onResult(result, cmd, this);
            } else if ((bytes[0] & 0xff) == 0x07) {
                // BBQ量产工具温度单位，获取实时温度数据回复
                if (bytes.length < 14) return;
                // 解析前12个字节
                List<BbqResult> datas = new ArrayList<BbqResult>();

                // Bytes 1 to 12 hold six 16-bit big-endian words, one result each. Byte 13 is the
                // power level, which the earlier length check of 14 guarantees is present.
                for (int i = 0; i < 6; i++) {
                    int value = ((bytes[1 + 2 * i] & 0xff) << 8) + (bytes[1 + 2 * i + 1] & 0xff);

                    // Each word is split with BleUtils.getBits over the ranges passed: 13 to 15
                    // for channel, 10 to 12 for unit, 9 for the output flag, 7 to 8 for state, and
                    // 0 to 6 and 0 to 8 for the value.
                    int channel = BleUtils.getBits(value, 13, 15);
                    int temUnit = BleUtils.getBits(value, 10, 12);
                    int outPutState = BleUtils.getBits(value, 9, 9);
                    int state = BleUtils.getBits(value, 7, 8);
                    int temValue = BleUtils.getBits(value, 0, 6);
                    // The reported value defaults to the 0 to 8 range, which overlaps the state
                    // bits. When state is 3, it is replaced by the negated 0 to 6 field, so a
                    // field of 5 reports -5.
                    int value1 = BleUtils.getBits(value, 0, 8);

                    if (state == 3) {
                        value1 = 0 - temValue;
                    }
                    BbqResult result = new BbqResult();
                    result.setChannel(channel);
                    result.setUnit(temUnit);
                    result.setValue(value1);
                    result.setEvent(BbqEvent.BBQRealData);
                    // Output state is true only when the single flag bit is 1.
                    if (outPutState == 1) {
                        result.setOutputState(true);
                    } else {
                        result.setOutputState(false);
                    }
                    datas.add(result);
                }
                // All six results go out in one callback under "value", with power sent as a
                // decimal string under "power".
                int power = bytes[13] & 0xff;
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("value", datas);
                result.put("power", String.valueOf(power));
                listener.onResult(result, BbqEvent.BBQRealData, this);
            }

        } else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.INFO_CHARACTERISTIC_UUID)) {
            // Info-characteristic frames skip the checksum and go straight to parseFrame; a frame
            // from any other UUID is ignored.
            byte[] bytes = characteristic.getValue();
            parseFrame(bytes);
        }
    }






}
