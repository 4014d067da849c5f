/*
 * Drives a scale through one notify characteristic and a framed transport. DATA_NOTIFY bytes go to
 * the FrameReceiver, whose results arrive in resultListener. handleCommand encodes commands with
 * BikeComputerEncoder and queues them on BleTransport. The transport hands each frame to
 * dataListener, which writes it through the DeviceCallback. A version report triggers a
 * time-setting command, while send-success and ack results are returned to the transport.
 */
package app.scale;

import android.bluetooth.BluetoothGattCharacteristic;

import app.tracker.TrackerCommand;
import app.wearable.FrameReceiver;
import app.wearable.ResultCallback;
import app.wearable.ResultType;

import app.transport.BikeComputerEncoder;
import app.transport.BleDataListener;
import app.transport.BleTransport;

import ecg.analysis.BleUtils;

import java.util.Date;

import ble.BleConstants;

import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;

public class ScaleProtocol extends BaseDeviceHandler {
	
	private BikeComputerEncoder encoder;
	private FrameReceiver parser;
	private BleTransport sender;
	
	public ScaleProtocol(DeviceCallback delegate) {		
		callback = delegate;
		encoder = new BikeComputerEncoder();
		// dataListener and resultListener are field initializers, so both exist before these
		// constructors use them.
		sender = new BleTransport(dataListener);
		parser = new FrameReceiver(resultListener);
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(characteristic);
		if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.DATA_NOTIFY)) {
			parser.receive(characteristic.getValue());
		}
	}
	
	
	@Override
	public void handleCommand(int commandValue,Object object) {
		super.handleCommand(commandValue, object);
		// Any int outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		ScaleCommand mCommand = ScaleCommand.values()[commandValue];
		if (mCommand == ScaleCommand.NScaleCmdSetTime) {
			Date date = (Date)object;
			sender.send(encoder.encodeTime(date));
		}else if (mCommand == ScaleCommand.NScaleCmdSetType) {
			int type = (Integer)object;
			// Type and unit share one setting encoder. The type is sent with 0 as the second
			// argument, and the unit is sent with 8 as the first.
			sender.send(encoder.encodeScaleSetting(type, 0));
		}else if (mCommand == ScaleCommand.NScaleCmdSetUnit) {
			int unit = (Integer)object;
			sender.send(encoder.encodeScaleSetting(8, unit));
		}
	}
	
	private BleDataListener dataListener = new BleDataListener() {
		
		@Override
		public void onData(byte[] data, BleTransport from) {
			callback.onWriteData(data, ScaleProtocol.this );
		}
	};
	
	private ResultCallback resultListener = new ResultCallback() {

		@Override
		public void onResult(Object result, ResultType type, FrameReceiver from) {
			if (type == ResultType.ResultDeviceVersion) {
				int version = (Integer)result;
				if (version == 0) {
					
				}else {
					
				}
				// For any reported version, the encoder is set to 1 and the time is sent. The
				// TrackerCommand ordinal selects NScaleCmdSetTime because both are the first
				// constant of their enums.
				encoder.deviceVersion = 1;
				int value = TrackerCommand.NTrackerCmdSetTime.ordinal();
				long a = System.currentTimeMillis();
				Date date = new Date(a);
				handleCommand(value, date);
			}else if (type == ResultType.ResultSendSuseed) {
				int seq = (Integer) result;
				sender.markSent(seq);
			}else if (type == ResultType.ResultAck) {
				int seq = (Integer) result;
				// A device ack is answered by handing sendAck an encoded ack carrying the same
				// sequence number.
				sender.sendAck(encoder.encodeAck(seq));
			}else{
				callback.onProtocolData(result, type.ordinal(), ScaleProtocol.this);
			}
		}
		
	};

}
