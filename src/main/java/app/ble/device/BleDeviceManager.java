/*
 * Connects one BLE device and routes traffic between a BleManager, a protocol handler chosen per
 * device type, and a page listener. setDeviceType picks the handler and must run before connect,
 * since the connection and notification callbacks call the handler without a null check.
 * gattCallback turns link events into notification subscriptions, device-info parsing and listener
 * calls. protocolCallback lets the handler write, subscribe and report data back through the same
 * BleManager. The connected flag, set only from link states, gates reads and most protocol
 * commands, while the fixed info and OTA commands are queued without that check.
 */
package app.ble.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import app.pelrilor.ble.PelriLorProtocol;
import app.ble.BleManager;
import app.ble.BleManagerCallback;
import ble.BleConstants;
import ble.BleDeviceType;
import ble.SyncState;
import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;
import app.cadence.CadenceProtocol;
import app.calibration.CalibrationCommand;
import app.calibration.CalibrationController;
import app.ecg.EcgProtocol;
import app.fight.FightProtocol;
import app.hubconfig.HubConfigProtocol;
import app.kettlebell.KettleBellProtocol;
import app.ktbbq.KtbbqProtocol;
import app.minelix.MineLixProtocol;
import app.running.RunningProtocol;
import app.scale.ScaleProtocol;
import app.skipping.SkippingProtocol;
import app.tracker.TrackerProtocol;
import ble.bikecomputer.BikeComputerHandler;
import ble.pytrider.PYTRiderHandler;
import boxing.command.BoxingProtocolHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * class function：Bluetooth Information Management
 */

public class BleDeviceManager {

    /**
     * Owns the GATT link; every read, write and notify request from this class and from the
     * protocol handler is queued through it.
     */
    private BleManager bleClient;
    /**
     * Set by setDeviceType; it selects the notify characteristics on connect, the default write
     * characteristic, and which commands may run while disconnected.
     */
    private BleDeviceType deviceType;
    // command builder
    private CommandBuilder commandBuilder;
    // state：connected or not
    private Boolean connected = false;
    // parsing the response data
    private DeviceInfoParser infoParser;

    /**
     * Chosen by setDeviceType and handed every characteristic change; a type with no branch there
     * leaves it null, or keeps the previous handler.
     */
    private BaseDeviceHandler protocolHandler;

    /**
     * Page-level receiver of events; set in the constructor and not replaced afterwards.
     */
    private BleDeviceListener listener;

    /**
     * Field initializers run before this body, so gattCallback is already built when it is handed
     * to the BleManager.
     */
    public BleDeviceManager(Context context, BleDeviceListener pageListener) {
        commandBuilder = new CommandBuilder();
        infoParser = new DeviceInfoParser();
        bleClient = new BleManager(context, gattCallback);
        listener = pageListener;
    }

    /**
     * Link-level events from BleManager; every one except characteristic changes is forwarded to
     * the page listener with this manager as sender.
     */
    private BleManagerCallback gattCallback = new BleManagerCallback() {
        @Override
        public void onStateChanged(SyncState state, BleManager client) {
            // status changed
            connected = isConnectedState(state);
            // connected is updated before the listener is told at the end, so a page reacting to
            // the event sees the new value. Subscriptions are queued only on BleConnected, not on
            // the sync states.
            if(state == SyncState.BleConnected) {

                // setting notify
                if(deviceType == BleDeviceType.BleCadence) {
                    bleClient.queueNotify(BleConstants.CADENCE_UUID, true);
                } else if(deviceType == BleDeviceType.BleSkipping) {
                    bleClient.queueNotify(BleConstants.SKIPPING_UUID, true);
                } else if(deviceType == BleDeviceType.BleMineLix) {
                    bleClient.queueNotify(BleConstants.OLD_TRACKER_UUID,  true);
                    bleClient.queueNotify(BleConstants.OLD_TRACKER_NOTIFY_UUID, true);
                    bleClient.queueNotify(BleConstants.TRACKER_UUID, true);
                } else if(deviceType == BleDeviceType.BleHeartRate) {
                    bleClient.queueNotify(BleConstants.DATA_UUID, true);
                    bleClient.queueNotify(BleConstants.TRACKER_UUID, true);
                } else if(deviceType == BleDeviceType.BleKTBBQ) {
                    bleClient.queueNotify(BleConstants.KTBBQ_UUID,  true);
                } else if(deviceType == BleDeviceType.BlePelriLor) {
                    bleClient.queueNotify(BleConstants.DATA_UUID, true);
                    bleClient.queueNotify(BleConstants.AUX_UUID, true);
                    bleClient.queueNotify(BleConstants.PELRILOR_UUID, true);
                } else if(deviceType == BleDeviceType.BlePower) {
                    bleClient.queueNotify(BleConstants.POWER_NOTIFY_UUID, true);
                    bleClient.queueNotify(BleConstants.POWER_UUID, true);
                } else if(deviceType == BleDeviceType.BleBoxing) {
                    bleClient.queueNotify(BleConstants.DATA_UUID, true);
                    bleClient.queueNotify(BleConstants.AUX_UUID, true);
                    bleClient.queueNotify(BleConstants.BOXING_UUID, true);
                } else if(deviceType == BleDeviceType.BleECG) {
                    bleClient.queueNotify(BleConstants.DATA_UUID, true);
                    bleClient.queueNotify(BleConstants.ECG_UUID, true);
                } else if(deviceType == BleDeviceType.BleFunction) {
                    bleClient.queueNotify(BleConstants.DATA_UUID, true);
                } else if(deviceType == BleDeviceType.BleRunning) {
                    bleClient.queueNotify(BleConstants.RUNNING_UUID, true);
                } else if(deviceType == BleDeviceType.BleDeviceFight) {
                    bleClient.queueNotify(BleConstants.FIGHT_UUID, true);
                } else if(deviceType != BleDeviceType.BleDeviceTrider) {
                    bleClient.queueNotify(BleConstants.DATA_UUID, true);
                    bleClient.queueNotify(BleConstants.AUX_UUID,  true);
                }
                // Queued for every type, including BleDeviceTrider; its values are what
                // onCharacteristicChanged parses into device info.
                bleClient.queueNotify(BleConstants.NOTIFY_UUID, true);

                // Power meters ask for calibration data right after the subscriptions are queued;
                // the command key is the ordinal of GetCalibrationData and the payload is an empty
                // string.
                if(deviceType == BleDeviceType.BlePower) {
                    int cmd = CalibrationCommand.GetCalibrationData.ordinal();
                    protocolHandler.handleCommand(cmd, "");
                }

            }
            // Fires for every state, after any subscriptions and the calibration request have been
            // queued.
            listener.onStateChanged(state, BleDeviceManager.this);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, BleManager client) {
            // on Notify Data
            if (characteristic.getUuid().equals(UUID.fromString(BleConstants.NOTIFY_UUID))) {
                // Yields a map whose "key" is "0" for versions, "1" for MAC and "2" for customer
                // name, or null for any other frame, which is then dropped.
                Map<String, String>  parsedData = infoParser.parseDeviceInfo(characteristic.getValue());
                if(parsedData != null) {
                    listener.onDataParsed(parsedData, BleDeviceManager.this);
                }

            }
            // Every change, including the NOTIFY frame just parsed, also goes to the protocol
            // handler, so setDeviceType must have set one.
            protocolHandler.onCharacteristicChanged(characteristic);
        }

        // Read, write and discovery results pass straight through, with this manager replacing the
        // BleManager as sender.
        @Override
        public void onDeviceRead(String result, BleManager client) {
            listener.onDeviceRead(result, BleDeviceManager.this);

        }

        @Override
        public void onDeviceWrite(String result, BleManager client) {
            listener.onDeviceWrite(result, BleDeviceManager.this);

        }

        @Override
        public void onServicesDiscovered(List<BluetoothGattCharacteristic> services, BleManager client) {
            listener.onServicesDiscovered(services, BleDeviceManager.this);
        }
    };


    /**
     * Lets the protocol handler act through this manager: its writes and subscriptions go to
     * bleClient, and its state and data go to the listener.
     */
    private DeviceCallback protocolCallback = new DeviceCallback() {
        @Override
        public void onStateChanged(SyncState state, BaseDeviceHandler sender) {
            // State reported by the handler is forwarded but does not change the connected flag.
            listener.onStateChanged(state, BleDeviceManager.this);
        }

        @Override
        public void onNotifyChanged(String uuid, boolean subscribing, BaseDeviceHandler sender) {
            bleClient.queueNotify(uuid, subscribing);
        }

        @Override
        public void onWriteData(byte[] data, BaseDeviceHandler sender) {
            // Picks the write characteristic from the current device type; a new BleConstants is
            // built on each write.
            BleConstants constants = new BleConstants();
            bleClient.queueWrite(constants.getUuid(deviceType, true), data);
        }

        @Override
        public void onProtocolData(Object parsedData, int key, BaseDeviceHandler sender) {
            listener.onProtocolData(parsedData, key, BleDeviceManager.this);
        }

        @Override
        public void onWriteUuid(byte[] data, String writeUuid, BaseDeviceHandler sender) {
            // Handlers that need a characteristic other than the type's default name it here.
            bleClient.queueWrite(writeUuid, data);
        }
    };


    // connect
    public void connect(String mac) {
        // Call setDeviceType first; the link callbacks rely on the type and handler it sets.
        bleClient.connect(mac);
    }


    // disconnect
    public void disconnect() {
        bleClient.disconnect(true);
    }


    // enter OTA
    public void sendEnterOtaCommand() {
        // The info and OTA commands are queued to WRITE_UUID without checking connected, unlike
        // readCharacteristic and sendProtocolData.
        byte[] ret = commandBuilder.getEnterOtaCommand();
        bleClient.queueWrite(BleConstants.WRITE_UUID, ret);
    }

    public void unregisterReceiver() {
        bleClient.unregisterReceiver();
    }

    public void registerReceiver() {
        bleClient.registerReceiver();
    }

    public BluetoothDevice getDevice(){
        return bleClient.getDevice();
    }


    // customer name
    public void sendCustomerNameCommand() {
        byte[] ret = commandBuilder.getCustomerNameCommand();
        bleClient.queueWrite(BleConstants.WRITE_UUID, ret);
    }

    // MAC address
    public void sendMacAddressCommand() {
        byte[] ret = commandBuilder.getMacAddressCommand();
        bleClient.queueWrite(BleConstants.WRITE_UUID, ret);
    }

    public void sendVersionCommand() {
        byte[] ret = commandBuilder.getVersionCommand();
        bleClient.queueWrite(BleConstants.WRITE_UUID, ret);
    }


    public void readCharacteristic(String uuid) {
        // While disconnected, reports a status message instead of queueing the read.
        if(!connected) {
            listener.onStatusMessage("Bluetooth is disconnected", this);
            return;
        }
        bleClient.queueRead(uuid);
    }

    public void sendProtocolData(int key, Object data) {

        // A connected device always gets the command. MineLix, Power and ECG types reach their
        // handler even when disconnected, and any other type only gets the status message.
        // BleHeartRate shares the MineLix handler but not this exception.
        if(connected) {
            protocolHandler.handleCommand(key, data);
        } else if(deviceType == BleDeviceType.BleMineLix
                || deviceType == BleDeviceType.BlePower
                || deviceType == BleDeviceType.BleECG) {
            protocolHandler.handleCommand(key, data);
        }  else {
            listener.onStatusMessage("Bluetooth is disconnected", this);
        }

    }

    /**
     * Also tells bleClient the type; call this before connect so the notify setup and handler
     * calls match the device.
     */
    public void setDeviceType(BleDeviceType type) {
        deviceType = type;
        bleClient.setTrackerType(deviceType);
        // Several types share a handler: BleHeartRate gets MineLixProtocol and BleFunction gets
        // EcgProtocol. A type with no branch keeps whatever handler was set before.
        if(deviceType == BleDeviceType.BleNewTracker) {
            protocolHandler = new TrackerProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleNewScale) {
            protocolHandler = new ScaleProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleBikeComputer) {
            protocolHandler = new BikeComputerHandler(protocolCallback);
        } else if(deviceType == BleDeviceType.BlePelriLor) {
            protocolHandler = new PelriLorProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleKettleBell) {
            protocolHandler = new KettleBellProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleHubConfig) {
            protocolHandler = new HubConfigProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleBoxing) {
            protocolHandler = new BoxingProtocolHandler(protocolCallback);
        } else if(deviceType == BleDeviceType.BleCadence) {
            protocolHandler = new CadenceProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleSkipping) {
            protocolHandler = new SkippingProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleMineLix) {
            protocolHandler = new MineLixProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleHeartRate) {
            protocolHandler = new MineLixProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleKTBBQ) {
            protocolHandler = new KtbbqProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BlePower) {
            protocolHandler = new CalibrationController(protocolCallback);
        } else if(deviceType == BleDeviceType.BleECG) {
            protocolHandler = new EcgProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleFunction) {
            protocolHandler = new EcgProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleRunning) {
            protocolHandler = new RunningProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleDeviceFight) {
            protocolHandler = new FightProtocol(protocolCallback);
        } else if(deviceType == BleDeviceType.BleDeviceTrider) {
            protocolHandler = new PYTRiderHandler(protocolCallback);
        }
    }

    private boolean isConnectedState(SyncState state) {
        // The sync states count as connected too, so reads and protocol commands are allowed while
        // syncing and after sync ends.
        return state == SyncState.BleConnected ||
                state == SyncState.Blesynchronizing ||
                state == SyncState.BleSyncOver;
    }
}
