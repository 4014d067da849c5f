/*
 * Drives a PYTRider device with no transport layer: handleCommand builds a frame with
 * PYTRiderCommands and passes it straight to the callback for writing. Notifications from the
 * rider's notify characteristic go to handlePacket. It checks the checksum, dispatches on the
 * header byte and the command byte at index 2, and reports decoded values to the callback with a
 * ResultType ordinal.
 */
package ble.pytrider;

import android.bluetooth.BluetoothGattCharacteristic;

import app.wearable.ResultType;

import app.device.BaseDeviceHandler;
import ble.BleConstants;
import app.device.DeviceCallback;

import ecg.analysis.BleUtils;

import java.util.HashMap;
import java.util.Map;

public class PYTRiderHandler extends BaseDeviceHandler {
    private PYTRiderCommands commands;
    public PYTRiderHandler(DeviceCallback cb){
        callback = cb;
        commands = new PYTRiderCommands();
    }

    private void handlePacket(byte[] data){
        // Fewer than three bytes cannot hold header, length and command, so such packets are
        // dropped.
        if(data == null || data.length < 3){
            return;
        }
        // last byte is the sum of all preceding bytes modulo 256
        int checksum = data[data.length - 1] & 0xff;
        int sum = 0;
        for(int i = 0; i < data.length - 1; i++){
            sum += data[i]&0xff;
        }
        // A mismatch drops the packet silently; the length byte at index 1 is never checked.
        if(checksum != sum % 256){
            return;
        }
        int header = data[0]&0xff;
        int cmd =data[2]&0xff;
        // A packet that matches no branch, or is too short for its branch, is ignored.
        if(header == 0xd4&&cmd == 0x11&&data.length > 6){
            // Fields are big-endian, and a top byte of 0x80 or more makes the int negative. Bytes
            // 00 00 01 f4 give 500, reported as 50.0.
            int time = ((data[3]&0xff)<<24)+((data[4]&0xff)<<16)+((data[5]&0xff)<<8)+((data[6]&0xff));
            callback.onProtocolData((double) time / 10,ResultType.PYTRiderResultRacemicEnd.ordinal(),this);
        }
        else if(header == 0xd4&&cmd == 0x12){
            // The start event carries no value, only an empty string.
            callback.onProtocolData("",ResultType.PYTRiderResultRacemicStart.ordinal(),this);
        }
        else if(header == 0xd4&&cmd == 0xf1&&data.length > 16){
            int speed = ((data[3]&0xff)<<24)+((data[4]&0xff)<<16)+((data[5]&0xff)<<8)+((data[6]&0xff));
            int acceleration = ((data[7]&0xff)<<24)+((data[8]&0xff)<<16)+((data[9]&0xff)<<8)+((data[10]&0xff));
            int tem = ((data[11]&0xff)<<8)+(data[12]&0xff);
            int speedPower = ((data[13]&0xff)<<8)+(data[14]&0xff);
            // Speed and acceleration take four bytes each, the other three fields two bytes each.
            // All fields but speedPower are scaled; lineSpeed is scaled by 3.6/1000, so 5000 gives
            // 18.0.
            int lineSpeed = ((data[15]&0xff)<<8)+(data[16]&0xff);
            Map map = new HashMap();
            map.put("speed",(double)speed/10);
            map.put("acceleration",(double)acceleration/10);
            map.put("tem",(double)tem/10);
            map.put("speedPower",speedPower);
            map.put("lineSpeed",lineSpeed/1000.0*3.6);
            callback.onProtocolData(map,ResultType.PYTRiderResultSpeed.ordinal(),this);
        }
        else if(header == 0xd5&&data.length > 14){
            int k1 = ((data[3]&0xff)<<24)+((data[4]&0xff)<<16)+((data[5]&0xff)<<8)+((data[6]&0xff));
            int k2 = ((data[7]&0xff)<<24)+((data[8]&0xff)<<16)+((data[9]&0xff)<<8)+((data[10]&0xff));
            int k3 = ((data[11]&0xff)<<24)+((data[12]&0xff)<<16)+((data[13]&0xff)<<8)+((data[14]&0xff));
            Map map = new HashMap();
            map.put("k1",k1);
            map.put("k2",k2);
            map.put("k3",k3);
            callback.onProtocolData(map,ResultType.PYTRiderResultKvalue.ordinal(),this);
        }
        else if(header == 0xd7&&cmd == 0x1b&&data.length > 3){
            // Byte 3 equal to 1 reports true; any other value reports false.
            boolean isSuccess = (data[3]&0xff)==1;
            callback.onProtocolData(isSuccess,ResultType.PYTRiderResultSetErg.ordinal(),this);
        }
        else if(header == 0xd7&&cmd == 0x1c&&data.length > 3){
            boolean isSuccess = (data[3]&0xff)==1;
            callback.onProtocolData(isSuccess,ResultType.PYTRiderResultGetErg.ordinal(),this);
        }

    }
    @Override
    public void handleCommand(int cmdIndex,Object param) {
        super.handleCommand(cmdIndex,param);
        // cmdIndex is a PYTRiderCmd ordinal; an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        PYTRiderCmd cmd = PYTRiderCmd.values()[cmdIndex];
        if(cmd == PYTRiderCmd.PYTRiderCmdOta){
            byte[] bytes = commands.buildOta();
            callback.onWriteData(bytes,this);
        }
        else if(cmd == PYTRiderCmd.PYTRiderCmdRacemic){
            byte[] bytes = commands.buildRacemic();
            callback.onWriteData(bytes,this);
        }
        else if(cmd == PYTRiderCmd.PYTRiderCmdSpeed){
            byte[] bytes = commands.buildSpeed();
            callback.onWriteData(bytes,this);
        }
        else if(cmd == PYTRiderCmd.PYTRiderCmdGetKValue){
            byte[] bytes = commands.buildGetKValue();
            callback.onWriteData(bytes,this);
        }
        else if(cmd == PYTRiderCmd.PYTRiderCmdSetKValue){
            // param must be a Map holding k1, k2 and k3 as numeric strings.
            Map map = (Map)param;
            byte[] bytes = commands.buildSetKValue(map);
            callback.onWriteData(bytes,this);
        }
        else if(cmd == PYTRiderCmd.PYTRiderCmdGetErg){
            byte[] bytes = commands.buildGetErg();
            callback.onWriteData(bytes,this);
        }
        else if(cmd == PYTRiderCmd.PYTRiderCmdSetErg){
            // param must be a Boolean; null throws NullPointerException on unboxing.
            boolean isEnable = (boolean)param;
            byte[] bytes = commands.buildSetErg(isEnable);
            callback.onWriteData(bytes,this);
        }
    }
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(characteristic);
        // Only the rider's notify characteristic is parsed; other characteristic changes stop
        // after the base class.
        if(BleUtils.isSameUuid(characteristic.getUuid(),BleConstants.PYT_RIDER_NOTIFY_UUID)){
            byte[] data = characteristic.getValue();
            handlePacket(data);
        }
    }
}
