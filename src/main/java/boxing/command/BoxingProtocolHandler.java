/*
 * Drives one BLE device through three notify characteristics and one write path. Outgoing commands
 * enter through handleCommand. Time and record requests are encoded and pushed through the
 * BleTransport, whose bytes come back out via senderCallback to callback.onWriteData. Axis
 * commands are built here and written straight to AXIS_WRITE_UUID through callback.onWriteUuid.
 * Incoming notifications reach onCharacteristicChanged and are routed by UUID: frame data goes to
 * the FrameReceiver, whose results return through decoderCallback, and axis frames are parsed here
 * into AxisData lists. The encoder, transport and decoder are created once and shared by both
 * directions.
 */
package boxing.command;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.BleConstants;
import ble.SyncState;
import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;
import ecg.analysis.BleUtils;
import app.tracker.TrackerCommand;
import app.transport.BikeComputerEncoder;
import app.transport.BleDataListener;
import app.transport.BleTransport;
import app.wearable.FrameReceiver;
import app.wearable.ResultCallback;
import app.wearable.ResultType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BoxingProtocolHandler extends BaseDeviceHandler {

    /**
     * Packet transport shared by sends and acknowledgements; the decoder's success and ack results
     * feed back into it through markSent and sendAck.
     */
    private BleTransport sender;
    private FrameReceiver decoder;
    /**
     * Builds time, record and ack packets; its deviceVersion is set when the decoder reports a
     * device version.
     */
    private BikeComputerEncoder encoder;

    /**
     * The two listener fields are initialised before this body runs, so the transport and decoder
     * receive non-null listeners. The callback must be set before any event arrives, because both
     * listeners use it.
     */
    public BoxingProtocolHandler(DeviceCallback listener) {
        callback = listener;
        encoder = new BikeComputerEncoder();
        sender = new BleTransport(senderCallback);
        decoder = new FrameReceiver(decoderCallback);
    }

    private BleDataListener senderCallback =  new BleDataListener() {
        @Override
        public void onData(byte[] bytes, BleTransport sender) {
            // Every packet the transport emits is handed to the callback for writing, tagged with
            // this handler.
            callback.onWriteData(bytes, BoxingProtocolHandler.this);
        }
    };

    private ResultCallback decoderCallback = new ResultCallback() {
        @Override
        public void onResult(Object obj, ResultType type, FrameReceiver decoder) {
            if (type == ResultType.ResultDeviceVersion) {
                int deviceVersion = (int)obj;
                // 其他版本号不做拒绝处理
                if (deviceVersion != 1) {
                }
                // The encoder version is set to 1 whatever value the device reported.
                encoder.deviceVersion = 1;
                long timeStamp = System.currentTimeMillis();

                Date date = new Date(timeStamp);
                // Right after version discovery, the current Date goes to handleCommand, using the
                // ordinal of TrackerCommand.NTrackerCmdSetTime as the command index.
                handleCommand(TrackerCommand.NTrackerCmdSetTime.ordinal(), date);
            } else if (type == ResultType.ResultSendSuseed) {
                int packetNo = (int)obj;
                // A success result carries the packet number, which is passed to the transport as
                // sent.
                sender.markSent(packetNo);
            } else if (type == ResultType.ResultAck) {
                int code = (int)obj;
                // The ack code is encoded and returned to the device through the transport's ack
                // path.
                sender.sendAck(encoder.encodeAck(code));
            } else if (type == ResultType.ResultRecordData) {
                // The sync-over state is reported before the record data, so listeners see the
                // state change first.
                callback.onStateChanged(SyncState.BleSyncOver, BoxingProtocolHandler.this);
                callback.onProtocolData(obj, type.ordinal(), BoxingProtocolHandler.this);
            } else if (type == ResultType.ResultSyncing) {
                callback.onStateChanged(SyncState.Blesynchronizing, BoxingProtocolHandler.this);
            } else {
                callback.onProtocolData(obj, type.ordinal(), BoxingProtocolHandler.this);
            }
        }
    };

    /**
     * Parses a frame from AXIS_DATA_UUID. Byte 0 must be 0xa2, byte 1 is a length from which 4 is
     * subtracted, and byte 2 is a sequence number. Then come records of 24 bytes, each holding six
     * 4-byte big-endian values. For example, byte 1 = 52 gives 48 content bytes and two records,
     * and needs at least 51 bytes. Frames with another head, a content length that is not a
     * multiple of 24, or too few bytes are dropped without a callback.
     */
    private void parseAxisData(byte[] bytes) {
        if (bytes == null || bytes.length < 3) {
            return;
        }
        int head = bytes[0] & 0xff;
        if (head == 0xa2) {
            int contentLength = (bytes[1] & 0xff) -4;
            // 消息序号
            int sort = (bytes[2] & 0xff);

            if ((contentLength % 24) != 0) {
                return;
            }

            int dataNum = contentLength / 24;
            int index = 3;
            // This bound check keeps every read in the loop inside the array.
            if (index + dataNum * 24 > bytes.length) {
                return;
            }
            List<AxisData> axisDataList = new ArrayList<>();
            for (int i = 0; i < dataNum; i++) {
                AxisData axisData = new AxisData();

                for (int j = 0; j < 6; j++) {
                    // Each value is assembled big-endian. The pieces don't overlap, so adding them
                    // equals OR-ing, and a set top bit yields a negative int.
                    int data1 = (bytes[index] & 0xff) << 24;
                    index += 1;
                    int data2 = (bytes[index] & 0xff) << 16;
                    index += 1;
                    int data3 = (bytes[index] & 0xff) << 8;
                    index += 1;
                    int data4 = (bytes[index] & 0xff);
                    index += 1;

                    int totalValue = data1 + data2 + data3 + data4;
                    // Values are scaled by 1/1000, e.g. bytes 00 00 03 E8 give 1000 and thus 1.0.
                    double convert = totalValue/1000.0;
                    // The six values fill ax, ay, az, gx, gy, gz in that order.
                    if (j == 0) {
                        axisData.setAx(convert);
                    } else if (j == 1) {
                        axisData.setAy(convert);
                    } else if (j == 2) {
                        axisData.setAz(convert);
                    } else if (j == 3) {
                        axisData.setGx(convert);
                    } else if (j == 4) {
                        axisData.setGy(convert);
                    } else if (j == 5) {
                        axisData.setGz(convert);
                    }
                }

                axisDataList.add(axisData);
            }

            Map<String, Object> recvMap = new HashMap<>();
            recvMap.put("sortNo", String.valueOf(sort));
            // This frame carries no timestamp, so "-1" is stored. It is reported with the same
            // result type as the timestamped frames of parseAxisResponse.
            recvMap.put("timestamps", String.valueOf(-1));
            recvMap.put("axisDataList", axisDataList);

            callback.onProtocolData(recvMap, ResultType.FBKResultAxisList.ordinal(), BoxingProtocolHandler.this);
        }
    }

    /**
     * Parses AXIS_NOTIFY_UUID frames of two kinds. Head 0xd3 is a reply whose byte 2 selects the
     * report: 1 sends an empty string as FBKResultBoxingAxis, 2 sends byte 3 == 1 as a Boolean as
     * FBKResultBoxingAxisSwitch, and other values produce nothing. Head 0xa2 is an axis frame with
     * a timestamp; any other head is ignored.
     */
    private void parseAxisResponse(byte[] bytes) {
        if (bytes == null || bytes.length < 3) {
            return;
        }
        int head = bytes[0] & 0xff;
        if (head == 0xd3) {
            int type = (bytes[2] & 0xff);
            if (type == 1) {
                callback.onProtocolData("", ResultType.FBKResultBoxingAxis.ordinal(), BoxingProtocolHandler.this);
            }
            else if (type == 2) {
                if (bytes.length < 4) {
                    return;
                }
                boolean val = ((bytes[3] & 0xff) == 1);

                callback.onProtocolData(val, ResultType.FBKResultBoxingAxisSwitch.ordinal(), BoxingProtocolHandler.this);
            }
            return;
        }

        // Layout: byte 1 is a length minus 8, byte 2 a sequence number, bytes 3 to 6 a big-endian
        // timestamp. Then come records of 12 bytes, each holding six signed 16-bit big-endian
        // values. For example, byte 1 = 32 gives 24 content bytes and two records, and needs at
        // least 31 bytes.
        if (head == 0xa2) {
            if (bytes.length < 7) {
                return;
            }
            int contentLength = (bytes[1] & 0xff) - 8;
            // 消息序号
            int sort = (bytes[2] & 0xff);
            // 时间戳
            int timeStamp1 = (bytes[3] & 0xff) << 24;
            int timeStamp2 = (bytes[4] & 0xff) << 16;
            int timeStamp3 = (bytes[5] & 0xff) << 8;
            int timeStamp4 = (bytes[6] & 0xff);
            int timeStamp = timeStamp1 + timeStamp2 + timeStamp3 + timeStamp4;

            if ((contentLength % 12) != 0) {
                return;
            }

            int dataNum = contentLength / 12;
            int index = 7;
            if (index + dataNum * 12 > bytes.length) {
                return;
            }
            List<AxisData> axisDataList = new ArrayList<>();
            for (int i = 0; i < dataNum; i++) {
                AxisData axisData = new AxisData();

                for (int j = 0; j < 6; j++) {
                    int data1 = (bytes[index] & 0xff) << 8;
                    index += 1;
                    int data2 = (bytes[index] & 0xff);
                    index += 1;
                    int totalValue = data1 + data2;
                    // The 16-bit value is made signed but not scaled, unlike the 1/1000 scaling in
                    // parseAxisData.
                    double val = correctSignedValue(totalValue, 2);
                    if (j == 0) {
                        axisData.setAx(val);
                    } else if (j == 1) {
                        axisData.setAy(val);
                    } else if (j == 2) {
                        axisData.setAz(val);
                    } else if (j == 3) {
                        axisData.setGx(val);
                    } else if (j == 4) {
                        axisData.setGy(val);
                    } else if (j == 5) {
                        axisData.setGz(val);
                    }
                }
                axisDataList.add(axisData);
            }

            Map<String, Object> recvMap = new HashMap<>();
            recvMap.put("sortNo", String.valueOf(sort));
            recvMap.put("timestamps", String.valueOf(timeStamp));
            recvMap.put("axisDataList", axisDataList);

            callback.onProtocolData(recvMap, ResultType.FBKResultAxisList.ordinal(), BoxingProtocolHandler.this);
        }
    }

    /**
     * Reinterprets the low dataLen bytes of dataValue as a two's-complement number. The loop
     * builds an all-ones mask of that width, and half of the mask is the largest positive value.
     * Anything above half has the mask plus one subtracted. With dataLen 2 the mask is 65535 and
     * half is 32767, so 65534 becomes 65534 - 65535 - 1 = -2 and 32768 becomes -32768. With
     * dataLen 1, 200 becomes -56. Only dataLen 2 is used here.
     */
    private int correctSignedValue(int dataValue, int dataLen) {
        int reverseValue = 0;
        for (int i = 0; i < dataLen; i++) {
            if (i == 0) {
                reverseValue += 0xFF;
            } else if (i == 1) {
                reverseValue += 0xFF00;
            } else if (i == 2) {
                reverseValue += 0xFF0000;
            } else if (i == 3) {
                reverseValue += 0xFF000000;
            }
        }

        int halfValue = (reverseValue == 0) ? 0 : reverseValue / 2;

        return dataValue > halfValue ? (dataValue - reverseValue - 1) : dataValue;
    }

    /**
     * cmd is a BoxingCmd ordinal; a value outside its range throws ArrayIndexOutOfBoundsException.
     * args must match the branch: a Date for set time, an AxisZoneConfig for the zone, a non-null
     * Boolean for the switch; otherwise the cast or unboxing throws. The total-record request does
     * not read args. Time and record packets go through the transport, while both axis commands
     * bypass it and are written directly to AXIS_WRITE_UUID.
     */
    @Override
    public void handleCommand(int cmd, Object args) {
        super.handleCommand(cmd, args);
        BoxingCmd xcmd = BoxingCmd.values()[cmd];

        if (xcmd == BoxingCmd.BoxingCmdSetTime) {
            Date date = (Date)args;
            byte[] packet = encoder.encodeTime(date);
            sender.send(packet);
        }
        else if (xcmd == BoxingCmd.BoxingCmdGetTotalRecord) {
            byte[] packet = encoder.encodeTotalRecord();
            sender.send(packet);
        }
        else if (xcmd == BoxingCmd.BoxingCmdSetAxisZone) {
            AxisZoneConfig config = (AxisZoneConfig)args;
            byte[] packet = buildAxisZoneCommand(config);
            callback.onWriteUuid(packet, BleConstants.AXIS_WRITE_UUID, this);
        }
        else if (xcmd == BoxingCmd.BoxingCmdSetAxisSwitch) {
            boolean isSwitch = (boolean)args;
            byte[] packet = buildAxisSwitchCommand(isSwitch);
            callback.onWriteUuid(packet, BleConstants.AXIS_WRITE_UUID, this);
        }
    }

    /**
     * After the base handling, the characteristic's UUID picks the parser; values from any other
     * characteristic get no further handling here.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(characteristic);
        UUID uuid = characteristic.getUuid();

        if (BleUtils.isSameUuid(uuid, BleConstants.FRAME_NOTIFY_UUID)) {
            byte[] raw = characteristic.getValue();
            decoder.receive(raw);
        } else if (BleUtils.isSameUuid(uuid, BleConstants.AXIS_NOTIFY_UUID)) {
            byte[] raw = characteristic.getValue();
            parseAxisResponse(raw);
        } else if (BleUtils.isSameUuid(uuid, BleConstants.AXIS_DATA_UUID)) {
            byte[] raw = characteristic.getValue();
            parseAxisData(raw);
        }
    }

    /**
     * Builds the 14-byte axis-zone frame: head 0xb3, length 14, command 1, the AxisType ordinal,
     * the enabled flag, then zone start and end as 4-byte big-endian ints, and a checksum last.
     */
    public byte[] buildAxisZoneCommand(AxisZoneConfig config) {
        byte[] bytes = new byte[14];

        // 帧头
        bytes[0] = (byte)0xb3;
        // 帧长
        bytes[1] = (byte)0x0e;
        // 命令字
        bytes[2] = (byte)0x01;
        // 轴类型
        bytes[3] = (byte)config.getAxisType().ordinal();
        // 是否开启
        bytes[4] = (byte)(config.isEnabled() ? 0x01 : 0x00);
        // 开始区域
        int startZoom = config.getZoneStart();
        // Each cast keeps the low 8 bits of the shifted value, so the int is written most
        // significant byte first; negative values keep their two's-complement bytes.
        bytes[5] = (byte)(startZoom >> 24);
        bytes[6] = (byte)(startZoom >> 16);
        bytes[7] = (byte)(startZoom >> 8);
        bytes[8] = (byte)(startZoom);
        // 结束区域
        int endZoom = config.getZoneEnd();
        bytes[9] = (byte)(endZoom >> 24);
        bytes[10] = (byte)(endZoom >> 16);
        bytes[11] = (byte)(endZoom >> 8);
        bytes[12] = (byte)(endZoom);
        // 校验和
        int sum = 0;
        // The loop runs over all 14 bytes, but byte 13 is still 0, so the checksum covers bytes 0
        // to 12. The bytes are signed, so sum and sum % 256 may be negative, yet the byte cast
        // still yields the unsigned sum modulo 256. For AX, enabled, zones 0: -77 + 14 + 1 + 0 + 1
        // = -61, which casts to 0xC3, matching 179 + 14 + 1 + 1 = 195.
        for (int i = 0; i < 14; i++) {
            sum += bytes[i];
        }
        bytes[13] = (byte)(sum % 256);

        return bytes;
    }

    /**
     * Builds the 5-byte axis-switch frame: head 0xb3, length 5, command 2, the flag, and a
     * checksum over the first four bytes, since byte 4 is still 0 when summed. Switched on, it is
     * 179 + 5 + 2 + 1 = 187, or 0xBB.
     */
    public byte[] buildAxisSwitchCommand(boolean isSwitch) {
        byte[] bytes = new byte[5];

        // 帧头
        bytes[0] = (byte)0xb3;
        // 帧长
        bytes[1] = (byte)0x05;
        // 命令字
        bytes[2] = (byte)0x02;
        // 是否启用
        bytes[3] = isSwitch ? (byte)0x01 : (byte)0x00;

        // 校验和
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            sum += bytes[i];
        }
        bytes[4] = (byte)(sum % 256);

        return bytes;
    }
}
