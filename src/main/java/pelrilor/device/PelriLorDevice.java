/*
 * Drives a pelrilor BLE device: the command methods send protocol codes and payloads through
 * bleClient, and the bleCallback listener turns what the device manager reports back into
 * PelriLorListener calls. Results are dispatched by ResultType ordinal. Real-time heart rate
 * messages also feed an HRV session whose state (collecting, heartRateSum, heartRateCount,
 * rrIntervals) is shared between setHrvMode, the ResultHRVData branch and disconnect handling. A
 * session starts with setHrvMode(true) and ends with a device HRV result, setHrvMode(false) or a
 * disconnect, and each of these reports an average heart rate and the gathered intervals through
 * onHrvData.
 */
package pelrilor.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import ecg.analysis.MapConverter;
import ble.BleConstants;
import ble.BleDeviceType;
import ble.SyncState;
import app.ble.device.BleDeviceListener;
import app.ble.device.BleDeviceManager;
import bledevice.DeviceController;
import app.pelrilor.ble.PelriLorCommand;
import app.wearable.ResultType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Pelrilor controller: turns protocol results into PelriLorListener callbacks and gathers heart rate
 * and RR intervals while HRV mode is on.
 */
public class PelriLorDevice extends DeviceController  {

    /**
     * Flattens the temperature result map into a map of string values before it reaches
     * onTemperatureData.
     */
    private MapConverter converter = new MapConverter();
    /**
     * RR intervals kept as strings, appended from each real-time heart rate message while
     * collecting; cleared when a session starts and after a disconnect report.
     */
    private List<String> rrIntervals = new ArrayList<>();
    /**
     * True from setHrvMode(true) until the session ends; heart rate messages are only accumulated
     * while it is set.
     */
    private boolean collecting = false;
    private int heartRateSum = 0; //using to calculate avg for hrv heartRate
    /**
     * Number of readings added to heartRateSum; while it is zero the reported average is 0 instead
     * of a division.
     */
    private int heartRateCount = 0;
    /**
     * Written by service discovery, true only when the pelrilor characteristic was found.
     */
    public boolean connected = false;
    protected PelriLorListener listener;

    /**
     * bleCallback is an instance field initializer, so it is already assigned when the constructor
     * body hands it to the new BleDeviceManager.
     */
    public PelriLorDevice(Context context, PelriLorListener listener) {
        bleClient = new BleDeviceManager(context,bleCallback);
        bleClient.setDeviceType(BleDeviceType.BlePelriLor);
        this.listener = listener;
        // Listener and response handler are the same object, so generic and pelrilor-specific
        // results reach one receiver.
        responseHandler = listener;
    }

    /**
     * Single receiver for the device manager's events; each method forwards to listener and passes
     * this device along, so one listener can serve several devices.
     */
    protected BleDeviceListener bleCallback = new BleDeviceListener() {

        @Override
        public void onStatusMessage(String message,BleDeviceManager client) {
            listener.onBleConnectError(message,PelriLorDevice.this);
        }

        @Override
        public void onProtocolData(Object obj, int type,BleDeviceManager client) {

            // Every result goes to the inherited onResponse first, and the branches below then add
            // the pelrilor-specific callback.
            onResponse(obj,type,listener);

            // type must be a valid ResultType ordinal; a value outside the enum's range throws
            // ArrayIndexOutOfBoundsException here.
            ResultType tp = ResultType.values()[type];
            if (tp == ResultType.ResultRealTimeHR) {
                Map<String, Object> data = (Map<String, Object>) obj;
                // The heart rate arrives as a string under heartRate and is parsed before summing;
                // for example, readings 70, 72 and 73 give a sum of 215 and a count of 3.
                if (collecting == true) {
                    heartRateSum += Integer.valueOf((String) data.get("heartRate"));
                    heartRateCount++;
                    // interval may be absent; when present, each entry is appended in its received
                    // order.
                    List<String> millis = (List<String>) data.get("interval");
                    if (millis != null) {
                        for (int i = 0; i < millis.size(); i++) {
                            String interval = millis.get(i);
                            rrIntervals.add(interval);
                        }
                    }
                }
                // The listener gets the raw message whether or not collection is on.
                listener.onRealTimeHeartRate(obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultMaxOxygen) {
                listener.onMaxOxygen((Integer) obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultRTStepFrequency) {
                listener.onStepFrequency(obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultRecordData) {
                listener.onRecordData(obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultRTTem) {
                Map<String,String> tmp = converter.convert((Map<String,Object>) obj);
                listener.onTemperatureData(tmp, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultRTSPO2) {
                listener.onSpo2Data(obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultHRVData) {
                // The average uses integer division, so a sum of 215 over 3 readings reports 71;
                // with no readings it stays 0.
                int avgHeartRate = 0;
                if (heartRateCount != 0) {
                    avgHeartRate = heartRateSum / heartRateCount;
                }
                ((Map<String,Object>)obj).put("heartRate",String.valueOf(avgHeartRate));
                ((Map<String,Object>)obj).put("RRIInterval",rrIntervals);
                // The device's own HRV map is extended in place with the average and the live
                // rrIntervals list before it is passed on, with isRealTime true.
                listener.onHrvData(true,obj, PelriLorDevice.this);
                // The session ends here, but the sum, count and intervals are only reset by the
                // next setHrvMode(true).
                collecting = false;
            }
            else if (tp == ResultType.ResultGetAge) {
                listener.onAgeGet((Integer) obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultSetAge) {
                listener.onAgeSet(true, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultSetShock) {
                listener.onShockSet(true, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultGetShock) {
                listener.onGetShock(obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultCloseShock) {
                listener.onCloseShock(true, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultSetMaxInterval) {

                listener.onMaxIntervalSet(true, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultGetMaxInterval) {
                listener.onMaxIntervalGet((Integer) obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultSetLightSwitch) {
                listener.onLightSwitchSet(true, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultGetLightSwitch) {
                listener.onLightSwitchGet((Integer) obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultGetSetting) {
                listener.onSettingData(obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultInvalidCmd) {
                // The payload is the code of the rejected command; the chain below maps the known
                // codes, and any other value, such as 14, stays InvalidCmdUnknow.
                int cmd = (Integer)obj;
                InvalidCommandType invalidType = InvalidCommandType.InvalidCmdUnknow;
                if (cmd == 7) {
                    invalidType = InvalidCommandType.InvalidCmdGetAge;
                }else if (cmd == 8) {
                    invalidType = InvalidCommandType.InvalidCmdSetAge;
                }else if (cmd == 9) {
                    invalidType = InvalidCommandType.InvalidCmdSetShock;
                }else if (cmd == 10) {
                    invalidType = InvalidCommandType.InvalidCmdGetShock;
                }else if (cmd == 11) {
                    invalidType = InvalidCommandType.InvalidCmdCloseShock;
                }else if (cmd == 12) {
                    invalidType = InvalidCommandType.InvalidCmdSetMaxHr;
                }else if (cmd == 13) {
                    invalidType = InvalidCommandType.InvalidCmdGetMaxHR;
                }else if (cmd == 17) {
                    invalidType = InvalidCommandType.InvalidCmdSetLightSwitch;
                }else if (cmd == 18) {
                    invalidType = InvalidCommandType.InvalidCmdGetLightSwitch;
                }else if (cmd == 19) {
                    invalidType = InvalidCommandType.InvalidCmdGetSetting;
                }
                listener.onInvalidCommand(invalidType, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultColorShock) {
                listener.onColorShockSet(true, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultColorInterval) {
                listener.onColorIntervalSet(true, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultClearRecord) {
                listener.onClearRecord(true, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultMacAddress) {
                listener.onMacAddress(obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.ResultAllVersion) {
                listener.onAllVersion(obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.FBKPelriLorResultECG) {
                // ECG results are not forwarded to the listener
            }
            else if (tp == ResultType.ResultAcceleration) {
                // Acceleration results arrive as a list of strings.
                List<String> acc = (List<String>)obj;
                listener.onAccelerationData(acc, PelriLorDevice.this);
            }
            else if (tp == ResultType.FBKPelriLorResultFiveZone) {
                // These three branches pass the device's own boolean through, unlike the other Set
                // branches, which always report true.
                listener.onFiveZoneSet((Boolean) obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.FBKPelriLorResultOpenShow) {
                listener.onOpenShowSet((Boolean) obj, PelriLorDevice.this);
            }
            else if (tp == ResultType.FBKPelriLorResultCloseShow) {
                listener.onCloseShowSet((Boolean) obj, PelriLorDevice.this);
            }
        }

        @Override
        public void onServicesDiscovered(List<BluetoothGattCharacteristic> characteristics,BleDeviceManager client) {
            // connected becomes true only when the pelrilor characteristic is among those
            // discovered; each discovery overwrites the previous value.
            boolean findChatCharacter = false;
            for (int i=0;i<characteristics.size();i++) {
                BluetoothGattCharacteristic character = characteristics.get(i);
                // Compared as UUID values rather than text, so letter case in the constant does
                // not affect the match.
                if (character.getUuid().equals(UUID.fromString(BleConstants.PELRILOR_CHARACTERISTIC_UUID))) {
                    findChatCharacter = true;
                    break;
                }
            }
            connected = findChatCharacter;
        }

        @Override
        public void onDataParsed(Object data, BleDeviceManager client) {
            // Parsed data is cast to a map of strings and handed to the inherited handleKeyedData
            // together with the listener.
            Map<String,String> keyed = (Map<String,String>)data;
            handleKeyedData(keyed, listener);
        }

        @Override
        public void onDeviceRead(String data, BleDeviceManager client) {
            listener.onOtaMacString(data, PelriLorDevice.this);
        }

        @Override
        public void onDeviceWrite(String data, BleDeviceManager client) {
            listener.onMacString(data, PelriLorDevice.this);
        }

        @Override
        public void onStateChanged(SyncState state,BleDeviceManager client) {
            // started follows the inherited isConnected check for each new state.
            started = isConnected(state);
            // A disconnect in mid-session sends what was gathered as a partial HRV report with
            // isRealTime false, then clears the intervals.
            if (state == SyncState.BleDisconnected && collecting == true) {
                //send Hrv disconnected data
                int avgHeartRate = 0;
                if (heartRateCount != 0) {
                    avgHeartRate = heartRateSum / heartRateCount;
                }
                Map<String,Object> tmpData = new HashMap<>();
                tmpData.put("heartRate",String.valueOf(avgHeartRate));
                // A copy, because the list is cleared right after and listeners read it later.
                tmpData.put("RRIInterval",new ArrayList<>(rrIntervals));
                listener.onHrvData(false, tmpData, PelriLorDevice.this);
                collecting = false;
                rrIntervals.clear();
            }
            // The connection state reaches the listener after any HRV report, so the partial data
            // arrives first.
            listener.onConnectionState(state, PelriLorDevice.this);
        }
    };

    public void closeShock() {
        // The command code is the enum ordinal, so reordering PelriLorCommand changes the codes
        // sent to the device.
        int cmd = PelriLorCommand.PelriLorCmdCloseShock.ordinal();
        // Commands without arguments send an empty string as content.
        String content = "";
        bleClient.sendProtocolData(cmd,content);
    }

    /**
     * With sendCmd false only local session state changes; with true the start flag is first sent
     * as the EnterHRVMode payload.
     */
    public void setHrvMode(boolean start, boolean sendCmd) {
        if (sendCmd) {
            int cmd = PelriLorCommand.PelriLorCmdEnterHRVMode.ordinal();
            bleClient.sendProtocolData(cmd,start);
        }
        // Starting resets the sum, count and intervals, so a new session never mixes with the
        // previous one.
        if (start == true) {
            heartRateSum = 0;
            heartRateCount = 0;
            rrIntervals.clear();
            collecting = true;
        }
        else if (collecting == true) {
            int avgHeartRate = 0;
            if (heartRateCount != 0) {
                avgHeartRate = heartRateSum / heartRateCount;
            }
            Map<String,Object> tmpData = new HashMap<>();
            tmpData.put("heartRate",String.valueOf(avgHeartRate));
            // The live list is passed here, not a copy, and isRealTime is true.
            tmpData.put("RRIInterval",rrIntervals);

            listener.onHrvData(true, tmpData, PelriLorDevice.this);
            collecting = false;
        }
    }

    /**
     * Any answer to this request comes back through bleCallback's onProtocolData.
     */
    public void getTotalRecord() {
        int cmd = PelriLorCommand.PelriLorCmdGetTotalRecord.ordinal();
        String content = "";
        bleClient.sendProtocolData(cmd,content);
    }

    public void getSetting() {
        int cmd = PelriLorCommand.PelriLorCmdGetSetting.ordinal();
        String content = "";
        bleClient.sendProtocolData(cmd,content);
    }

    /**
     * The age is passed unchanged as the payload; no range is checked here.
     */
    public void setAge (int age) {
        int cmd = PelriLorCommand.PelriLorCmdSetAge.ordinal();
        bleClient.sendProtocolData(cmd,age);
    }

    /**
     * The boolean itself is the payload.
     */
    public void setLightSwitch(boolean open) {

        int cmd = PelriLorCommand.PelriLorCmdSetLightSwitch.ordinal();
        bleClient.sendProtocolData(cmd,open);
    }

    public void setMaxHr(int maxHr) {
        int cmd = PelriLorCommand.PelriLorCmdMaxHR.ordinal();
        bleClient.sendProtocolData(cmd,maxHr);
    }

    public void setMaxInterval(int value) {

        int cmd = PelriLorCommand.PelriLorCmdSetMaxInterval.ordinal();
        bleClient.sendProtocolData(cmd,value);
    }

    /**
     * seconds is passed unchanged as the payload.
     */
    public void setShock(int seconds) {
        int cmd = PelriLorCommand.PelriLorCmdSetShock.ordinal();
        bleClient.sendProtocolData(cmd,seconds);
    }

    /**
     * Overrides the base OTA entry with the pelrilor EnterOTA code and empty content.
     */
    @Override
    public void enterOta() {
        int cmd = PelriLorCommand.PelriLorCmdEnterOTA.ordinal();
        String content = "";
        bleClient.sendProtocolData(cmd,content);
    }
}
