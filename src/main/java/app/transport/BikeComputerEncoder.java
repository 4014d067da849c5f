/*
 * Turns app settings, modes and requests into packets for the device. Each public method picks the
 * command type, key and body bytes, and packet stamps them with the next packet number and the
 * current deviceVersion. BleTransport.send reads that number back from the first two bytes and
 * tracks the packet until the device confirms it. Numbers run in sequence only within one
 * instance, and every encode call advances the counter whether or not its packet is sent.
 * encodeAck alone bypasses packet and uses no number.
 */
package app.transport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.NoticeInfo;
import app.model.ReminderInfo;
import app.model.SleepInfo;
import app.model.UserInfo;
import ecg.analysis.TimeUtil;

/**
 * Encodes commands as the payload that BleTransport frames and FrameReceiver's handleFrame reads:
 * [0..1] big-endian packet number, counted per encoder, [2] command type, [3] deviceVersion,
 * [4] key, [5] ack flag, always 1 so that the device confirms the packet, [6] body length, then
 * the body. Command types follow the device's own: 1 real time, 2 control, 3 health, 4 records,
 * 5 settings, 6 scale, 7 fit files. Times go out as local seconds (UTC seconds plus the raw
 * offset), the inverse of how FrameReceiver reads the device's times.
 */
public class BikeComputerEncoder {

    /**
     * The protocol version written into each packet; set once the device has reported its own.
     */
    public int deviceVersion = 0;
    /**
     * Last number handed out; the first packet carries 1.
     */
    private int packetNo = 0;

    //=======================设置 (5)===================
    public byte[] encodeTime(Date date) {
        // Milliseconds are truncated to whole seconds, then the offset is added and the low 32
        // bits go out big-endian. With an offset of 3600, UTC second 0 goes out as 00 00 0E 10.
        long seconds = date.getTime() / 1000 + TimeUtil.getUtcOffsetSeconds();
        return packet(5, 1, (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds);
    }

    public byte[] encodeUserInfo(UserInfo info) {
        // Age, height and weight each go out as one byte, so values above 255 keep only their low
        // 8 bits (a weight of 300 becomes 44). A male user gives 1, any other 0.
        return packet(5, 2, flag(info.isMale()), (byte) info.getAge(), (byte) info.getHeight(), (byte) info.getWeight());
    }

    public byte[] encodeSleepInfo(SleepInfo info) {
        // Hours and minutes go out unchecked, the start pair before the end pair.
        return packet(5, 3, (byte) info.getStartHour(), (byte) info.getStartMinute(), (byte) info.getEndHour(), (byte) info.getEndMinute());
    }

    public byte[] encodeWaterInfo(ReminderInfo info) {
        // Water and sit reminders share the five-byte body that reminder builds and differ only in
        // key, 4 here and 5 below.
        return packet(5, 4, reminder(info));
    }

    public byte[] encodeSitInfo(ReminderInfo info) {
        return packet(5, 5, reminder(info));
    }

    /**
     * Both reminder switches in one packet: sit, then water.
     */
    public byte[] encodeReminderState(boolean sit, boolean water) {
        return packet(5, 6, flag(sit), flag(water));
    }

    public byte[] encodeNoticeInfo(NoticeInfo info) {
        return packet(5, 7, flag(info.isCallEnabled()), flag(info.isMessageEnabled()));
    }

    /**
     * One packet per alarm (a ReminderInfo): its index, switch, hour and minute.
     */
    public List<byte[]> encodeAlarmInfo(List alarms) {
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < alarms.size(); i++) {
            // The list is raw, so an element that is not a ReminderInfo throws ClassCastException.
            // An empty list gives no packets.
            ReminderInfo alarm = (ReminderInfo) alarms.get(i);
            // The index byte is the alarm's list position, so reordering the list moves alarms
            // between device slots; positions from 256 wrap.
            packets.add(packet(5, 8, (byte) i, flag(alarm.isEnabled()), (byte) alarm.getStartHour(), (byte) alarm.getStartMinute()));
        }
        return packets;
    }

    /**
     * The length in metres goes out in millimetres, 16-bit: 2.096 gives 08 30.
     */
    public byte[] encodeBikeInfo(double length) {
        // The value is rounded to the nearest millimetre, so 2.0964 also gives 2096. Only the low
        // 16 bits are kept, which covers lengths up to 65.535 metres.
        int millimetres = (int) Math.round(length * 1000);
        return packet(5, 9, (byte) (millimetres >> 8), (byte) millimetres);
    }

    public byte[] encodeHrMax(int hrMax) {
        return packet(5, 10, (byte) hrMax);
    }

    public byte[] encodeAntInfo(int version) {
        return packet(5, 11, (byte) version);
    }

    public byte[] buildSetZone(int begin) {
        return packet(5, 12, (byte) begin);
    }

    //=======================实时 (1) 与控制 (2)===================
    public byte[] encodeRealTimeSteps(boolean open) {
        return packet(1, 1, flag(open));
    }

    public byte[] encodeHrMode(boolean open) {
        return packet(1, 2, flag(open));
    }

    public byte[] encodeTakePhoto(boolean open) {
        return packet(2, 2, flag(open));
    }

    public byte[] encodeAncsMode(boolean open) {
        return packet(2, 4, flag(open));
    }

    //=======================健康 (3)===================
    public byte[] encodeDeviceSupport() {
        return packet(3, 1);
    }

    public byte[] encodeBeforeUtc() {
        return packet(3, 2);
    }

    public byte[] encodeEnterHrvMode(boolean enter) {
        // Keys 3 and 0xfe each carry several commands, told apart by the first body byte: 1 and 3
        // here, and 1 (temperature) and 2 (SpO2) under 0xfe.
        return packet(3, 3, (byte) 1, flag(enter));
    }

    public byte[] encodeSetHrvTime(int seconds) {
        // The time is 16-bit big-endian, so 300 seconds goes out as 01 2C.
        return packet(3, 3, (byte) 3, (byte) (seconds >> 8), (byte) seconds);
    }

    public byte[] encodeEnterTemMode(boolean enter) {
        return packet(3, 0xfe, (byte) 1, flag(enter));
    }

    public byte[] encodeEnterSpo2Mode(boolean enter) {
        return packet(3, 0xfe, (byte) 2, flag(enter));
    }

    //=======================记录 (4): key 是记录种类===================
    public byte[] encodeTotalRecord() {
        // Of these record kinds, FrameCodec.decodeFitSync decodes only the replies for steps (key
        // 2) and heart rate (key 4).
        return packet(4, 1);
    }

    public byte[] encodeStepRecord() {
        return packet(4, 2);
    }

    public byte[] encodeSleepRecord() {
        return packet(4, 3);
    }

    public byte[] encodeHrRecord() {
        return packet(4, 4);
    }

    public byte[] encodeBikeRecord() {
        return packet(4, 5);
    }

    public byte[] encodeTrainRecord() {
        return packet(4, 6);
    }

    public byte[] encodeEverydayRecord() {
        return packet(4, 7);
    }

    //=======================体重秤 (6) 与 FIT 文件 (7)===================
    public byte[] encodeScaleSetting(int type, int value) {
        return packet(6, 1, (byte) type, (byte) value);
    }

    public byte[] buildGetFitList() {
        return packet(7, 1);
    }

    public byte[] buildGetFitFile(String name) {
        // The name is sent as bare UTF-8 bytes with no length prefix of its own; the body length
        // byte keeps only the low 8 bits of its byte count.
        return packet(7, 2, name.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The scope byte, then the file name.
     */
    public byte[] buildDelete(String name, int scope) {
        // Scope takes body byte 0, so the name starts at byte 1.
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[text.length + 1];
        body[0] = (byte) scope;
        System.arraycopy(text, 0, body, 1, text.length);
        return packet(7, 3, body);
    }

    /**
     * The packet number to confirm; BleTransport.sendAck frames it as a confirmation.
     */
    public byte[] encodeAck(int packetNo) {
        // Not built by packet: there is no header and no new number, only the confirmed number as
        // two big-endian bytes, so 258 gives 01 02.
        return new byte[]{(byte) (packetNo >> 8), (byte) packetNo};
    }

    private byte[] packet(int cmdType, int key, byte... body) {
        // Incrementing before use makes numbering start at 1, and the mask keeps it in two bytes,
        // so 65535 is followed by 0.
        packetNo = (packetNo + 1) & 0xffff;
        byte[] data = new byte[body.length + 7];
        data[0] = (byte) (packetNo >> 8);
        data[1] = (byte) packetNo;
        data[2] = (byte) cmdType;
        // deviceVersion is read on every call, so packets encoded before it is set carry 0.
        data[3] = (byte) deviceVersion;
        data[4] = (byte) key;
        data[5] = 1;
        // The body length is one byte, the low 8 bits of the count.
        data[6] = (byte) body.length;
        System.arraycopy(body, 0, data, 7, body.length);
        return data;
    }

    private static byte[] reminder(ReminderInfo info) {
        // Byte order is start hour, start minute, end hour, end minute, then the interval as a
        // single byte.
        return new byte[]{(byte) info.getStartHour(), (byte) info.getStartMinute(), (byte) info.getEndHour(), (byte) info.getEndMinute(), (byte) info.getInterval()};
    }

    private static byte flag(boolean on) {
        return (byte) (on ? 1 : 0);
    }
}
