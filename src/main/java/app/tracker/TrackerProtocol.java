/*
 * Drives a tracker through a framed transport and a separate heart-rate characteristic.
 * DATA_NOTIFY bytes feed the FrameReceiver, whose results reach resultListener. HEART_RATE
 * notifications are decoded here into a map. handleCommand turns TrackerCommand ordinals into
 * encoder frames queued on BleTransport, and the transport passes each frame to dataListener for
 * writing. The two reminder flags are shared across commands, so each reminder update resends both
 * of them.
 */
package app.tracker;

import android.bluetooth.BluetoothGattCharacteristic;

import app.wearable.FrameReceiver;
import app.wearable.ResultCallback;
import app.wearable.ResultType;

import app.transport.BikeComputerEncoder;
import app.transport.BleDataListener;
import app.transport.BleTransport;

import app.model.NoticeInfo;
import app.model.ReminderInfo;
import app.model.SleepInfo;
import app.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ecg.analysis.BleUtils;

import ble.BleConstants;
import ble.SyncState;

import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;

public class TrackerProtocol extends BaseDeviceHandler {
	
	private BikeComputerEncoder encoder;
	private FrameReceiver parser;
	private BleTransport sender;
	
	/**
	 * Holds the last enabled state sent for each reminder. Both start false, so setting one
	 * reminder before the other reports the other as off.
	 */
	private boolean sitReminder;		
	private boolean waterReminder;		

	
	
	public TrackerProtocol(DeviceCallback delegate) {		
		callback = delegate;
		encoder = new BikeComputerEncoder();
		// Both listeners are field initializers, so they already exist when these calls run.
		sender = new BleTransport(dataListener);
		parser = new FrameReceiver(resultListener);
		sitReminder = false;
		waterReminder = false;
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(characteristic);
		if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.DATA_NOTIFY)) {
			parser.receive(characteristic.getValue());
		}else if (BleUtils.isSameUuid(characteristic.getUuid(), BleConstants.HEART_RATE)) {

            byte[] data1 = characteristic.getValue();
            // Byte 0 and the heart rate in byte 1 must be present; shorter payloads are dropped.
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
            // Intervals are read only for even lengths above 2, as a low byte then a high byte
            // starting at index 2; for example, bytes 20 03 give 800. An odd length drops all
            // intervals.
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
            Map<String,Object> mMap = new HashMap<String, Object>();
            // When no intervals were read, the key is left out rather than set to an empty list.
            if (interval.size() > 0) {
				mMap.put("interval", interval);
			}
            mMap.put("timeStamps", String.valueOf(time));
            mMap.put("createTime", timeStamp);
            // Byte 0 is reported under the dataLength key.
            mMap.put("dataLength",String.valueOf(reserved));
            mMap.put("heartRate", String.valueOf(hrValue));
            
            callback.onProtocolData(mMap, ResultType.ResultRealTimeHR.ordinal(), this);
        }
	}
	
	
	@Override
	public void handleCommand(int commandValue,Object object) {
		super.handleCommand(commandValue, object);
		// Any int outside 0 to 22 throws ArrayIndexOutOfBoundsException, and an argument of the
		// wrong type throws ClassCastException.
		TrackerCommand mCommand = TrackerCommand.values()[commandValue];
		if (mCommand == TrackerCommand.NTrackerCmdSetTime) {
			Date date = (Date)object;
			sender.send(encoder.encodeTime(date));
		}else if (mCommand == TrackerCommand.NTrackerCmdSetUserInfo) {
			UserInfo info = (UserInfo) object;
			sender.send(encoder.encodeUserInfo(info));
		}else if (mCommand == TrackerCommand.NTrackerCmdSetSleepInfo) {
			SleepInfo info = (SleepInfo) object;
			sender.send(encoder.encodeSleepInfo(info));
		}else if (mCommand == TrackerCommand.NTrackerCmdSetWaterInfo) {
			ReminderInfo info = (ReminderInfo) object;
			// The water settings frame is queued before the flag changes. The combined state frame
			// then carries the new water flag and the last sit flag.
			sender.send(encoder.encodeWaterInfo(info));	
			waterReminder = info.isEnabled();	
			sender.send(encoder.encodeReminderState(sitReminder,waterReminder));
			
		}else if (mCommand == TrackerCommand.NTrackerCmdSetSitInfo) {
			ReminderInfo info = (ReminderInfo) object;
			// Works like the water branch: the settings go first, then both flags are sent with
			// the new sit value.
			sender.send(encoder.encodeSitInfo(info));
			sitReminder = info.isEnabled();
			sender.send(encoder.encodeReminderState(sitReminder,waterReminder));
			
		}else if (mCommand == TrackerCommand.NTrackerCmdSetNoticeInfo) {
			NoticeInfo info = (NoticeInfo) object;
			sender.send(encoder.encodeNoticeInfo(info));
		}else if (mCommand == TrackerCommand.NTrackerCmdSetAlarmInfo) {
			List list = (List) object;
			// The encoder returns a list of frames, and they are queued in list order.
			List<byte[]> array = encoder.encodeAlarmInfo(list);
			for(int i = 0; i < array.size(); ++i){
				byte [] temp = array.get(i);
				sender.send(temp);
			}
		}else if (mCommand == TrackerCommand.NTrackerCmdSetBikeInfo) {
			double strideLength = (Double)object;
			sender.send(encoder.encodeBikeInfo(strideLength));
		}else if (mCommand == TrackerCommand.NTrackerCmdSetHRMax) {
			int hrMax = (Integer)object;
			sender.send(encoder.encodeHrMax(hrMax));
		}else if (mCommand == TrackerCommand.NTrackerCmdSetANTInfo) {
			int version = (Integer)object;
			sender.send(encoder.encodeAntInfo(version));
		}else if (mCommand == TrackerCommand.NTrackerCmdOpenRealTImeSteps) {
			boolean mOpen = (Boolean)object;
			sender.send(encoder.encodeRealTimeSteps(mOpen));
		}else if (mCommand == TrackerCommand.NTrackerCmdOpenTakePhoto) {
			boolean mOpen = (Boolean)object;
			sender.send(encoder.encodeTakePhoto(mOpen));
		}else if (mCommand == TrackerCommand.NTrackerCmdOpenHRMode) {
			boolean mOpen = (Boolean)object;
			// Heart-rate notifications are switched on or off to match the device frame, which
			// lets the HEART_RATE branch above receive data.
			sender.send(encoder.encodeHrMode(mOpen));
			callback.onNotifyChanged(BleConstants.HEART_RATE, mOpen, this);
		}else if (mCommand == TrackerCommand.NTrackerCmdOpenANCSMode) {
			boolean mOpen = (Boolean)object;
			sender.send(encoder.encodeAncsMode(mOpen));
		}else if (mCommand == TrackerCommand.NTrackerCmdGetDeviceSupport) {
			sender.send(encoder.encodeDeviceSupport());
		}else if (mCommand == TrackerCommand.NTrackerCmdGetBeforeUtc) {
			sender.send(encoder.encodeBeforeUtc());
		}else if (mCommand == TrackerCommand.NTrackerCmdGetTotalRecord) {
			sender.send(encoder.encodeTotalRecord());
		}else if (mCommand == TrackerCommand.NTrackerCmdGetStepRecord) {
			sender.send(encoder.encodeStepRecord());
		}else if (mCommand == TrackerCommand.NTrackerCmdGetSleepRecord) {
			sender.send(encoder.encodeSleepRecord());
		}else if (mCommand == TrackerCommand.NTrackerCmdGetHRRecord) {
			sender.send(encoder.encodeHrRecord());
		}else if (mCommand == TrackerCommand.NTrackerCmdGetBikeRecord) {
			sender.send(encoder.encodeBikeRecord());
		}else if (mCommand == TrackerCommand.NTrackerCmdGetTrainRecord) {
			sender.send(encoder.encodeTrainRecord());
		}else if (mCommand == TrackerCommand.NTrackerCmdGetEverydayRecord) {
			sender.send(encoder.encodeEverydayRecord());
		}
	}
	

	
	/**
	 * Receives each frame the transport releases and writes it through the callback.
	 */
	private BleDataListener dataListener = new BleDataListener() {
		
		@Override
		public void onData(byte[] data, BleTransport from) {
			callback.onWriteData(data, TrackerProtocol.this);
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
				// For any reported version, the encoder is set to 1 and the current time is sent
				// through handleCommand, so every version report is followed by a time update.
				encoder.deviceVersion = 1;
				int value = TrackerCommand.NTrackerCmdSetTime.ordinal();
				long a = System.currentTimeMillis();
				Date date = new Date(a);
				handleCommand(value, date);
			}else if (type == ResultType.ResultSendSuseed) {
				int seq = (Integer) result;
				// A send-success result marks that sequence number as sent on the transport.
				sender.markSent(seq);
			}else if (type == ResultType.ResultAck) {
				int seq = (Integer) result;
				// A device ack is answered by handing sendAck an encoded ack for the same
				// sequence.
				sender.sendAck(encoder.encodeAck(seq));
			}else if (type == ResultType.ResultRecordData) {
                // Record data first reports the sync as over, then forwards the data.
                callback.onStateChanged(SyncState.BleSyncOver, TrackerProtocol.this);
                callback.onProtocolData(result, type.ordinal(), TrackerProtocol.this);
            }else if (type == ResultType.ResultSyncing) {

                // A syncing result only updates the state and forwards nothing.
                callback.onStateChanged(SyncState.Blesynchronizing, TrackerProtocol.this);
            } else{
				// Every other result type is forwarded under its ordinal.
				callback.onProtocolData(result, type.ordinal(), TrackerProtocol.this);
			}
		}
		
	};

}
