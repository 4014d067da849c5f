/*
 * Connects a bike computer over BLE in both directions. Commands are encoded by
 * BikeComputerEncoder and queued on BleTransport, whose listener hands the bytes to the
 * DeviceCallback for writing. Values from the notify characteristic go to FrameReceiver. Its
 * decoded results drive the transport's sent and ack bookkeeping and reach the callback as sync
 * state or data.
 */
package ble.bikecomputer;

import android.bluetooth.BluetoothGattCharacteristic;

import app.wearable.FrameReceiver;
import app.wearable.ResultCallback;
import app.wearable.ResultType;

import app.device.BaseDeviceHandler;
import app.transport.BikeComputerEncoder;
import ble.BleConstants;
import app.transport.BleDataListener;
import app.transport.BleTransport;
import app.device.DeviceCallback;
import ble.SyncState;

import app.tracker.TrackerCommand;

import ecg.analysis.BleUtils;

import java.util.Date;

public class BikeComputerHandler extends BaseDeviceHandler {
    /**
     * Bytes leave through the callback, which performs the actual write.
     */
    private BleDataListener dataListener = new BleDataListener() {
        @Override
        public void onData(byte[] data, BleTransport transport) {
            callback.onWriteData(data,BikeComputerHandler.this);
        }
    };
    private ResultCallback resultListener = new ResultCallback() {
        @Override
        public void onResult(Object result, ResultType type, FrameReceiver parser) {
            // A version report sets the encoder's deviceVersion to 1, then sends the current time
            // through handleCommand.
            if(type == ResultType.ResultDeviceVersion){
                int version = (Integer)result;
                if(version!= 1){

                }
                encoder.deviceVersion = 1;
                handleCommand(TrackerCommand.NTrackerCmdSetTime.ordinal(),new Date(System.currentTimeMillis()));
            }
            else if(type == ResultType.ResultSendSuseed){
                // Marks that index as sent on the transport.
                int index = (Integer) result;
                transport.markSent(index);
            }
            else if(type == ResultType.ResultAck){
                // Acks are answered with an encoder-built frame for the same index.
                int index = (Integer) result;
                byte[] bytes = encoder.encodeAck(index);
                transport.sendAck(bytes);
            }
            else if(type == ResultType.ResultRecordData){
                // The state changes to sync over before the record is delivered, so listeners see
                // the state change first.
                callback.onStateChanged(SyncState.BleSyncOver,BikeComputerHandler.this);
                callback.onProtocolData(result,type.ordinal(),BikeComputerHandler.this);
            }
            else if(type == ResultType.ResultSyncing){
                callback.onStateChanged(SyncState.Blesynchronizing,BikeComputerHandler.this);
            }
            else {
                // Other result types are forwarded with their ordinal as the type code.
                callback.onProtocolData(result,type.ordinal(),BikeComputerHandler.this);
            }
        }
    };
    private FrameReceiver parser;
    private BleTransport transport;
    private BikeComputerEncoder encoder;
    public BikeComputerHandler(DeviceCallback cb){
        callback = cb;
        encoder = new BikeComputerEncoder();
        transport = new BleTransport(dataListener);
        parser = new FrameReceiver(resultListener);
    }

    @Override
    public void handleCommand(int cmdIndex,Object param) {
        super.handleCommand(cmdIndex,param);
        // cmdIndex is a BikeComputerCmd ordinal, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException. param must match the cast in each branch.
        BikeComputerCmd cmd = BikeComputerCmd.values()[cmdIndex];
        if(cmd == BikeComputerCmd.BikeComputerCmdSetTime){
            Date date = (Date)param;
            byte[] bytes = encoder.encodeTime(date);
            transport.send(bytes);
        }
        else if(cmd == BikeComputerCmd.BikeComputerCmdGetFitList){
            byte[] bytes = encoder.buildGetFitList();
            transport.send(bytes);
        }
        else if(cmd == BikeComputerCmd.BikeComputerCmdGetFitFile){
            String path = (String)param;
            byte[] bytes = encoder.buildGetFitFile(path);
            transport.send(bytes);
        }
        else if(cmd == BikeComputerCmd.BikeComputerCmdDeleteFit){
            String path = (String)param;
            // The three delete commands share one builder and differ only in mode: 1 here, 2 for
            // history and 3 for all, each with a String path.
            byte[] bytes = encoder.buildDelete(path,1);
            transport.send(bytes);
        }
        else if(cmd == BikeComputerCmd.BikeComputerCmdDeleteFitHis){
            String path = (String)param;
            byte[] bytes = encoder.buildDelete(path,2);
            transport.send(bytes);
        }
        else if(cmd == BikeComputerCmd.BikeComputerCmdDeleteFitAll){
            String path = (String)param;
            byte[] bytes = encoder.buildDelete(path,3);
            transport.send(bytes);
        }
        else if(cmd == BikeComputerCmd.BikeComputerCmdSetZone){
            // A null param throws NullPointerException on unboxing.
            int begin = (Integer)param;
            byte[] bytes = encoder.buildSetZone(begin);
            transport.send(bytes);
        }
    }
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(characteristic);
        // Only the notify characteristic feeds the parser; other characteristic changes stop after
        // the base class.
        if(BleUtils.isSameUuid(characteristic.getUuid(),BleConstants.BIKE_COMPUTER_NOTIFY_UUID)){
            byte[] value = characteristic.getValue();
            parser.receive(value);
        }
    }
}
