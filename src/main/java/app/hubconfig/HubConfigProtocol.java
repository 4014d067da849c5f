/*
 * Passes the hub's DATA_NOTIFY notifications to a FrameReceiver and routes what it decodes. Send
 * confirmations go to sender.markSent. Acks are encoded and sent back through the transport. Every
 * other result reaches the callback as protocol data. The transport's outgoing bytes are written
 * through callback.onWriteData.
 */
package app.hubconfig;

import android.bluetooth.BluetoothGattCharacteristic;

import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;
import app.transport.BikeComputerEncoder;
import app.transport.BleDataListener;
import app.transport.BleTransport;
import app.wearable.FrameReceiver;
import app.wearable.ResultCallback;
import app.wearable.ResultType;
import ble.BleConstants;
import ecg.analysis.BleUtils;

/**
 * Handles the hub. Its notifications are tracker frames whose hub messages (command 8) the
 * receiver turns into the hub results; confirmations and acks are answered as the tracker does.
 */
public class HubConfigProtocol extends BaseDeviceHandler {
    private BikeComputerEncoder encoder;
    private BleTransport sender;
    private FrameReceiver parser;

    public HubConfigProtocol(DeviceCallback callback) {
        this.callback = callback;
        encoder = new BikeComputerEncoder();
        // Java runs field initialisers before this body, so neither listener field is null when it
        // is handed over.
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

    private BleDataListener dataListener = new BleDataListener() {
        @Override
        public void onData(byte[] data, BleTransport from) {
            callback.onWriteData(data, HubConfigProtocol.this);
        }
    };

    private ResultCallback resultListener = new ResultCallback() {
        @Override
        public void onResult(Object result, ResultType type, FrameReceiver from) {
            if (type == ResultType.ResultSendSuseed) {
                // The receiver gives an Integer for these two types; any other object would make
                // the cast throw ClassCastException.
                sender.markSent((Integer) result);
            } else if (type == ResultType.ResultAck) {
                sender.sendAck(encoder.encodeAck((Integer) result));
            } else {
                callback.onProtocolData(result, type.ordinal(), HubConfigProtocol.this);
            }
        }
    };
}
