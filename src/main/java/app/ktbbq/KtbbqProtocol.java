/*
 * Turns app commands into thermometer frames and thermometer replies into results. handleCommand
 * picks a CommandBuilder method by CommandCode ordinal and passes the bytes to
 * callback.onWriteData. Every notification first gets the base handler's standard decoding, then
 * goes to BbqResponseParser, whose results come back through responseListener.
 */
package app.ktbbq;

import android.bluetooth.BluetoothGattCharacteristic;

import app.bbq.BbqEvent;
import app.bbq.BbqResponseParser;
import app.bbq.ResponseListener;
import app.device.BaseDeviceHandler;
import app.device.DeviceCallback;
import commands.CommandBuilder;
import commands.CommandCode;
import params.CommandParams;

/**
 * Handles the BBQ thermometer. Commands are CommandCode ordinals; each reply is reported with its
 * BbqEvent ordinal as the key. Every command's reply op code is its own op code plus one (0x01 set
 * temperature -> 0x02 BBQTemAck, ..., 0x14 -> 0x15 BBQGetChannelTime), and the 0xA2 0x04 0x80 / 0x81
 * queries are answered by the 0xD2 MAC / version frames.
 */
public class KtbbqProtocol extends BaseDeviceHandler {
    private CommandBuilder commandBuilder;
    private BbqResponseParser responseParser;

    public KtbbqProtocol(DeviceCallback callback) {
        this.callback = callback;
        commandBuilder = new CommandBuilder();
        // responseListener is set by a field initialiser, so it already exists when this line
        // passes it to the parser.
        responseParser = new BbqResponseParser(responseListener);
    }

    private ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResult(Object result, BbqEvent cmd, BbqResponseParser responder) {
            // The key here is a BbqEvent ordinal, while the base handler's standard results use
            // ResultType ordinals on the same callback. Owners must therefore read keys from this
            // handler by which enum they came from.
            callback.onProtocolData(result, cmd.ordinal(), KtbbqProtocol.this);
        }
    };

    @Override
    public void handleCommand(int key, Object data) {
        super.handleCommand(key, data);
        // Codes with arguments take a CommandParams; the three 0xA2 queries ignore data.
        CommandCode code = CommandCode.values()[key];
        byte[] bytes = null;
        if (code == CommandCode.GetMacAddress) {
            bytes = commandBuilder.buildGetMacAddressCommand();
        } else if (code == CommandCode.GetVersion) {
            bytes = commandBuilder.buildGetVersionCommand();
        } else if (code == CommandCode.EnterOTAMode) {
            bytes = commandBuilder.buildEnterOtaModeCommand();
        } else if (code == CommandCode.SetBBQTemperature) {
            bytes = commandBuilder.buildSetBbqTemperatureCommand((CommandParams) data);
        } else if (code == CommandCode.SetBBQTime) {
            bytes = commandBuilder.buildSetTimestampCommand((CommandParams) data);
        } else if (code == CommandCode.SetBBQUnits) {
            bytes = commandBuilder.buildSetBbqUnitsCommand((CommandParams) data);
        } else if (code == CommandCode.GetBBQUnits) {
            bytes = commandBuilder.buildGetBbqUnitsCommand((CommandParams) data);
        } else if (code == CommandCode.GetBBQTemperature) {
            bytes = commandBuilder.buildGetBbqTemperatureCommand((CommandParams) data);
        } else if (code == CommandCode.DeleteTemperature) {
            bytes = commandBuilder.buildDeleteTemperatureCommand((CommandParams) data);
        } else if (code == CommandCode.ReadyAlarm) {
            bytes = commandBuilder.buildReadyAlarmCommand((CommandParams) data);
        } else if (code == CommandCode.SetAlarmTime || code == CommandCode.DeleteAlarmTime) {
            // Both answered by 0x11: a state of 0 there reports BBQDeleteAlarm.
            bytes = commandBuilder.buildSetAlarmTimeCommand((CommandParams) data);
        } else if (code == CommandCode.GetAlarmTime) {
            bytes = commandBuilder.buildGetAlarmTimeCommand((CommandParams) data);
        } else if (code == CommandCode.GetChannelTime) {
            bytes = commandBuilder.buildGetChannelTimeCommand((CommandParams) data);
        }
        // Each call writes at most one frame; nothing is queued or retried in this method.
        callback.onWriteData(bytes, this);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(characteristic);
        // The parser also sees the standard characteristics that super has just reported, and it
        // alone decides what to ignore.
        responseParser.handleCharacteristic(characteristic);
    }
}
