/*
 * Connects the app to a wearable that uses several GATT characteristics. Incoming notifications
 * are routed by characteristic UUID. Record packets go to the OldSender, whose results come back
 * through dataListener. Find-phone, real-time step, heart-rate and PelriLor replies are decoded
 * here and reported through the inherited DeviceCallback. handleCommand takes MineLixCommand
 * ordinals. Some commands only store user, sleep or stride settings, and others write bytes to a
 * characteristic at once. The stored settings are read only when dataListener answers an ack, so
 * they must be set before the exchange that needs them.
 */
package app.minelix;

import android.bluetooth.BluetoothGattCharacteristic;

import app.pelrilor.ble.PelriLorCommandBuilder;
import app.wearable.ResultType;

import ecg.analysis.BleUtils;

import app.model.SleepInfo;
import app.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.minelix.transport.OldDataListener;
import app.minelix.transport.OldSender;

import app.minelix.codec.OldCommandEncoder;

import ble.BleConstants;
import ble.SyncState;

import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;

public class MineLixProtocol extends BaseDeviceHandler {

	private OldCommandEncoder commandEncoder;
	private OldSender sender;
	/**
	 * Stays null until MineLixCmdSetUserInfo is handled; while it is null, the ack for command 1
	 * gets a default frame instead.
	 */
	private UserInfo userInfo = null;
	/**
	 * Stays null until MineLixCmdSetSleepInfo is handled; while it is null, the ack for command 7
	 * gets a default frame instead.
	 */
	private SleepInfo sleepInfo = null;
	/**
	 * Builds the frames written to PELRILOR_WRITE for the OTracker commands; the device's replies
	 * come back on PELRILOR_NOTIFY.
	 */
	private PelriLorCommandBuilder commandBuilder = new PelriLorCommandBuilder();


	/**
	 * This is used only when encoding sleep info. It is replaced by MineLixCmdSetBikeInfo.
	 */
	private double strideLength = 2.096;

	/**
	 * Field initializers, including dataListener, run before this body, so the OldSender receives
	 * a non-null listener.
	 */
	public MineLixProtocol(DeviceCallback delegate) {
		callback = delegate;
		commandEncoder = new OldCommandEncoder();
		sender = new OldSender(dataListener);
	}

	@Override
	public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		// The base implementation runs for every characteristic before the UUID dispatch below.
		super.onCharacteristicChanged(characteristic);
		if (BleUtils.isSameUuid(characteristic.getUuid(),BleConstants.RECORD_NOTIFY)) {

			// Each record packet reports the syncing state before its bytes are handed to the
			// sender.
			callback.onStateChanged(SyncState.Blesynchronizing, this);
			sender.receive(characteristic.getValue());
		}else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.FIND_PHONE)) {
			
			// Any notification on this characteristic counts as a find-phone event; its payload is
			// not read.
			callback.onProtocolData(true, ResultType.ResultFindPhone.ordinal(), this);
		}else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.REAL_TIME_STEPS)) {

			byte [] bytes = characteristic.getValue();
			// The last field ends at index 10, so packets shorter than eleven bytes are dropped
			// silently.
			if (bytes == null || bytes.length < 11) {
				return;
			}

			// Each field is a 24-bit big-endian number. For example, bytes 2 to 4 holding 00 01 F4
			// give 500 steps.
			int step = ((bytes[2] & 0xff) << 16) + ((bytes[3] & 0xff) << 8) + (bytes[4] & 0xff);
			// The raw distance is divided by 100000, so a raw 150000 becomes 1.5. The raw calories
			// are divided by 10, so a raw 1234 becomes 123.4.
			double distances = (((bytes[5] & 0xff) << 16) + ((bytes[6] & 0xff) << 8) + (bytes[7] & 0xff)) / 100000.0;
			double calories = (((bytes[8] & 0xff) << 16) + ((bytes[9] & 0xff) << 8) + (bytes[10] & 0xff)) / 10.0;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			
			// Seconds since the epoch. createTime holds the same moment formatted in the default
			// time zone, but it comes from a separate clock read.
			long time = System.currentTimeMillis() / 1000;  


			String timeStamp = sdf.format(new Date());

			Map<String, Object> mMap = new HashMap<String, Object>();
			mMap.put("timeStamps", String.valueOf(time));
			mMap.put("createTime", timeStamp);
			mMap.put("steps",String.valueOf(step));
			mMap.put("calories",String.valueOf(calories));
			mMap.put("distance",String.valueOf(distances));

			callback.onProtocolData(mMap, ResultType.ResultRealTimeSteps.ordinal(), this);
		}else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.HEART_RATE)) {

            Map<String,Object> mMap = new HashMap<String, Object>();
            byte[] data1 = characteristic.getValue();
            // Byte 0 and the heart rate in byte 1 are required; every byte after them is optional.
            if (data1 == null || data1.length < 2) {
                return;
            }

            int reserved = data1[0] & 0xff;
            int hrValue = data1[1] & 0xff;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            
            long time = System.currentTimeMillis() / 1000;  

            
            String timeStamp = sdf.format(new Date());
            
            // RR intervals follow as little-endian 16-bit values
            List<String> interval = new ArrayList<String>();
            // Intervals are read only when the length is even. An odd length above 2 drops every
            // interval, not just the last one. Pairs start at even indexes, so i + 1 stays in
            // range. For example, bytes 20 03 give 32 + 768 = 800.
            if (data1.length > 2 && data1.length % 2 == 0) {
                for (int i = 2; i < data1.length; ++i) {
                    if (i % 2 == 0) {
                        int a = data1[i] & 0xff;
                        int b = (data1[i + 1] & 0xff) << 8;
                        String interv = String.valueOf(a + b);
                        interval.add(interv);
                    }
                }
            }
            // The interval key is left out entirely when no pairs were read.
            if (interval.size() > 0) {
				mMap.put("interval", interval);
			}
            mMap.put("timeStamps", String.valueOf(time));
            mMap.put("createTime", timeStamp);
            // Byte 0 is reported under the dataLength key.
            mMap.put("dataLength",String.valueOf(reserved));
            mMap.put("heartRate", String.valueOf(hrValue));
            
            callback.onProtocolData(mMap, ResultType.ResultRealTimeHR.ordinal(), this);
            
        }else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.PELRILOR_NOTIFY)) {

			byte [] bytes = characteristic.getValue();
			// Three bytes are needed to read the device id at index 0 and the command id at index
			// 2.
			if (bytes == null || bytes.length < 3) {
				return;
			}

			int deviceId = bytes[0] & 0xff;

			// Packets whose device id is not 0xd2 are ignored.
			if (deviceId != 0xd2) {
				return;
			}

			int commandId = bytes[2] & 0xff;

			// Ids 0x09 and 0x0b to 0x10 are acknowledgements, each reported with the value 1. Id
			// 0x0a carries the shock settings. Any other id is ignored.
			if (commandId == 0x09) {
				callback.onProtocolData(1, ResultType.ResultSetShock.ordinal(), this);
			}else if (commandId == 0x0a) {

				// Id 0x0a reads bytes 3 and 4, so replies shorter than five bytes are dropped.
				if (bytes.length < 5) {
					return;
				}
				int switchMark = bytes[3] & 0xff;
				int shockNumber = bytes[4] & 0xff;

				Map<String,Object> map = new HashMap<String, Object>();
				map.put("switchMark",String.valueOf(switchMark));
				map.put("shockNumber",String.valueOf(shockNumber));
				callback.onProtocolData(map,ResultType.ResultGetShock.ordinal(),this);
			}else if(commandId == 0x0b) {
				callback.onProtocolData(1, ResultType.ResultCloseShock.ordinal(), this);
			}else if (commandId == 0x0c) {
				callback.onProtocolData(1, ResultType.ResultSetMaxInterval.ordinal(), this);
			}else if (commandId == 0x0d) {
				callback.onProtocolData(1, ResultType.ResultSetLightSwitch.ordinal(), this);
			}else if (commandId == 0x0e) {
				callback.onProtocolData(1, ResultType.ResultColorShock.ordinal(), this);
			}else if (commandId == 0x0f) {
				callback.onProtocolData(1, ResultType.ResultColorInterval.ordinal(), this);
			}else if (commandId == 0x10) {
				callback.onProtocolData(1, ResultType.ResultClearRecord.ordinal(), this);
			}
		}
	}



	@Override
	public void handleCommand(int commandValue,Object object) {
		super.handleCommand(commandValue, object);
		// values() is indexed directly, so any value outside 0 to 12 throws
		// ArrayIndexOutOfBoundsException before a branch runs.
		MineLixCommand mCommand = MineLixCommand.values()[commandValue];
		if (mCommand == MineLixCommand.MineLixCmdSetUserInfo) {

			// The first three commands only store values for later ack replies and send nothing
			// now. An argument of the wrong type throws ClassCastException.
			UserInfo info = (UserInfo) object;
			this.userInfo = info;
		}else if (mCommand == MineLixCommand.MineLixCmdSetSleepInfo) {

			SleepInfo info = (SleepInfo) object;
			this.sleepInfo = info;
		}else if (mCommand == MineLixCommand.MineLixCmdSetBikeInfo) {

			// The cast needs a Double object: an Integer argument throws ClassCastException, and a
			// null argument throws NullPointerException.
			double strideLength = (double) object;
			this.strideLength = strideLength;
			
		}else if (mCommand == MineLixCommand.MineLixCmdGetTotalRecord) {

			// Records are requested by enabling record notifications. The data then arrives
			// through onCharacteristicChanged.
			callback.onNotifyChanged(BleConstants.RECORD_NOTIFY,true,this);
		}else if (mCommand == MineLixCommand.MineLixCmdResetName) {

			String name = (String) object;
			// The encoded name is written straight to the DEVICE_NAME characteristic, bypassing
			// the OldSender.
			byte [] value = commandEncoder.encodeName(name);
			callback.onWriteUuid(value,BleConstants.DEVICE_NAME,this);
		}else if (mCommand == MineLixCommand.OTrackerCmdSetShock) {
			// Each OTracker command writes one frame from commandBuilder to PELRILOR_WRITE. Int
			// and boolean arguments must arrive boxed as Integer and Boolean.
			int shockCount = (int) object;
			byte[] bytes = commandBuilder.buildSetShock(shockCount);
			callback.onWriteUuid(bytes,BleConstants.PELRILOR_WRITE,this);
		}else if (mCommand == MineLixCommand.OTrackerCmdGetShock) {
			byte[] bytes = commandBuilder.buildGetShock();
			callback.onWriteUuid(bytes,BleConstants.PELRILOR_WRITE,this);
		}else if (mCommand == MineLixCommand.OTrackerCmdCloseShock) {
			byte [] bytes = commandBuilder.buildCloseShock();
			callback.onWriteUuid(bytes,BleConstants.PELRILOR_WRITE,this);
		}else if (mCommand == MineLixCommand.OTrackerCmdMaxInterval) {
			int maxInterval = (int) object;
			byte [] bytes = commandBuilder.buildSetMaxInterval(maxInterval);
			callback.onWriteUuid(bytes,BleConstants.PELRILOR_WRITE,this);
		}else if (mCommand == MineLixCommand.OTrackerCmdLightSwitch) {
			boolean isOpen = (boolean) object;
			byte [] bytes = commandBuilder.buildSetLightSwitch(isOpen);
			callback.onWriteUuid(bytes,BleConstants.PELRILOR_WRITE,this);
		}else if (mCommand == MineLixCommand.OTrackerCmdColorShock) {
			boolean isOpen = (boolean) object;
			byte [] bytes = commandBuilder.buildColorShock(isOpen);
			callback.onWriteUuid(bytes,BleConstants.PELRILOR_WRITE,this);
		}else if (mCommand == MineLixCommand.OTrackerCmdColorInterval) {
			int color_interval = (int) object;
			byte [] bytes = commandBuilder.buildColorInterval(color_interval);
			callback.onWriteUuid(bytes,BleConstants.PELRILOR_WRITE,this);
		}else if (mCommand == MineLixCommand.OTrackerCmdClearRecord) {
			byte [] bytes = commandBuilder.buildClearRecord();
			callback.onWriteUuid(bytes,BleConstants.PELRILOR_WRITE,this);
		}
	}
	



	/**
	 * Answers the acks that the OldSender reports. The command id chooses the reply, mType is
	 * passed into the encoder, and every reply is sent through onWriteData.
	 */
	private OldDataListener dataListener = new OldDataListener() {
		
		@Override
		public void onResult(Object result, int commandId, ResultType type, OldSender from) {
			if (type == ResultType.ResultAck) {
				int mType = (Integer)result;
				// Command 1 is answered with the stored user info, or with a default frame if none
				// has been set.
				if (commandId == 1) {

					if (userInfo == null) {
						byte[] value = commandEncoder.encodeDefault(mType);
						callback.onWriteData(value,MineLixProtocol.this);
						return;
					}
					byte[] value = commandEncoder.encodeUserInfo(userInfo,mType);
					callback.onWriteData(value,MineLixProtocol.this);
				}else if (commandId == 2) {

					// Command 2 is answered with the current time, read at the moment the ack
					// arrives.
					long a = System.currentTimeMillis();
					Date date = new Date(a);
					byte[] value = commandEncoder.encodeTime(date,mType);
					callback.onWriteData(value,MineLixProtocol.this);
				}else if(commandId == 7){

					// Command 7 uses the stored sleep info together with the current strideLength.
					if (sleepInfo == null) {
						byte[] value = commandEncoder.encodeDefault(mType);
						callback.onWriteData(value,MineLixProtocol.this);
						return;
					}
					byte[] value = commandEncoder.encodeSleepInfo(sleepInfo, strideLength,mType);
					callback.onWriteData(value,MineLixProtocol.this);
				}else if (commandId == 6) {

					// Command 6 first gets a default reply, and then heart-rate notifications are
					// enabled.
					byte[] value = commandEncoder.encodeDefault(mType);
					callback.onWriteData(value,MineLixProtocol.this);

					callback.onNotifyChanged(BleConstants.HEART_RATE,true,MineLixProtocol.this);
				}else{
					byte[] value = commandEncoder.encodeDefault(mType);
					callback.onWriteData(value,MineLixProtocol.this);
				}
			}else if (type == ResultType.ResultRecordData) {
                // Record data first marks the sync as over, then delivers the data under its type
                // ordinal.
                callback.onStateChanged(SyncState.BleSyncOver, MineLixProtocol.this);
                callback.onProtocolData(result, type.ordinal(), MineLixProtocol.this);
            }else if (type == ResultType.ResultSyncing) {
                // A syncing result only updates the state; no data is forwarded.
                callback.onStateChanged(SyncState.Blesynchronizing, MineLixProtocol.this);
            }else{
				callback.onProtocolData(result, type.ordinal(), MineLixProtocol.this);
			}
		}
	};
}
