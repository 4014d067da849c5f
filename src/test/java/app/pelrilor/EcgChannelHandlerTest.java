/*
 * Drives the ECG method channel end to end, with Dart calls coming in through the test messenger
 * and a shadow Bluetooth sensor answering reads and sending notifications. Each test starts from
 * the connected state that connect() sets up: the channel is created, asked to connect, and the
 * shadow link is brought up. The tests then check what reaches Dart and what reaches the sensor.
 * Dart replies are read through Dart.Reply, calls the channel makes back to Dart are read from
 * dart.calls, and bytes the channel writes are read from the sensor's write characteristic.
 */
package app.pelrilor;

import static app.pelrilor.Dart.invoke;
import static ble.BleConstants.*;
import static ecgdevice.EcgDeviceControllerTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.GattDevice;
import app.device.Recorder;
import ble.SyncState;
import devicefunction.FunctionType;
import handlers.SyntheticEcg;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The ECG channel through the messenger, the sensor played by the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class EcgChannelHandlerTest {

    static final String MAC = "AA:BB:CC:DD:EE:07";
    /**
     * The shadow sensor carries the MAC the channel is told to connect to, plus the
     * characteristics it serves for data, ECG samples, notifications, commands, battery and the
     * two versions.
     */
    final GattDevice sensor = new GattDevice(MAC, DATA_UUID, ECG_UUID, NOTIFY_UUID, WRITE_UUID, POWER,
            HARDWARE_VERSION, SOFTWARE_VERSION);
    final Dart dart = new Dart();
    MethodChannel channel;

    @Before
    public void connect() throws Exception {
        channel = dart.create("ecg", FunctionType.FunctionTypeECG);
        // each command is answered, so an awaiting Dart call completes
        assertEquals(Collections.singletonList(null), invoke(channel, "connect", MAC).got);
        // The connect call returns before any link exists; only the shadow's connect raises the
        // BleConnected status that Dart then receives.
        sensor.connect();
        assertEquals(SyncState.BleConnected.ordinal(), dart.await("connectStatus"));
    }

    void written(String hex) throws InterruptedException {
        // Compares the whole last written value as hex from offset 0, so the match must be exact,
        // not a prefix. It polls until the value matches.
        Dart.await(() -> Recorder.hex(sensor.characteristic(WRITE_UUID).getValue(), 0).equals(hex));
    }

    /** The arguments of every realTimeEcg call so far. */
    List<Map<?, ?>> waves() {
        List<Map<?, ?>> waves = new ArrayList<>();
        // Keeps only realTimeEcg calls from every call the channel has made to Dart, in the order
        // they were made.
        for (MethodCall call : dart.calls) {
            if (call.method.equals("realTimeEcg")) waves.add((Map<?, ?>) call.arguments);
        }
        return waves;
    }

    @Test
    public void versionWaitsForTheDeviceBatteryOtaMacFallsBackToNullAndOta() throws Exception {
        // nothing cached yet: the versions are asked for again and the reply waits 3.5 s
        Dart.Reply version = invoke(channel, "version", null);
        // Queues four answers, one for each read the channel is expected to make of the two
        // version characteristics.
        for (String uuid : new String[]{HARDWARE_VERSION, SOFTWARE_VERSION, SOFTWARE_VERSION, HARDWARE_VERSION}) {
            sensor.answerRead(uuid, (uuid.equals(HARDWARE_VERSION) ? "H3" : "S3").getBytes());
        }
        // No reply has arrived by 3.4 s and one has by 3.5 s, which pins the delay inside that 100
        // ms window.
        GattDevice.idle(3400);
        assertTrue(version.got.isEmpty());
        GattDevice.idle(100);
        assertEquals(Map.of("hardwareVersion", "H3", "softwareVersion", "S3"), version.got.get(0));

        Dart.Reply battery = invoke(channel, "battery", null);
        sensor.answerRead(POWER, (byte) 50);
        assertEquals(50, battery.await());

        // a device that does not report its address gets null after 3 s
        Dart.Reply otaMac = invoke(channel, "otaMac", null);
        written("A2048026");
        // The otaMac request is written first; the test then waits 3 s with no answer from the
        // device, after which the reply is a single null.
        GattDevice.idle(3000);
        assertEquals(Collections.singletonList(null), otaMac.got);

        assertEquals(Collections.singletonList(null), invoke(channel, "enterOTA", null).got);
        written("A20401A7");
        assertEquals(Collections.singletonList(null), invoke(channel, "distconnect", null).got);
        // The disconnected status reaches Dart asynchronously, so the test polls the last
        // connectStatus rather than awaiting the next one.
        Dart.await(() -> dart.last("connectStatus").equals(SyncState.BleDisconnected.ordinal()));
    }

    @Test
    public void ecgWavesAfterTheCalibrationAndTheHeartRate() throws Exception {
        // 4000 samples are sent below as 125-sample frames: 1000 / 125 = 8 calibration frames,
        // then 3000 / 125 = 24 frames.
        double[] signal = SyntheticEcg.make(4000, SyntheticEcg.every(30, 200, 4000));
        assertEquals(Collections.singletonList(null), invoke(channel, "enterECG", true).got);
        assertEquals(Collections.singletonList(null), invoke(channel, "enterHRV", true).got);
        // the first 3 s are calibration: their frames reach no one
        for (int start = 0; start < 1000; start += 125) {
            sensor.notify(ECG_UUID, frame(signal, start, 125));
        }
        GattDevice.idle(3000);
        // All 8 calibration frames have been notified and 3 s have passed, yet no realTimeEcg call
        // has appeared.
        assertTrue(waves().isEmpty());
        for (int start = 1000; start < 4000; start += 125) {
            sensor.notify(ECG_UUID, frame(signal, start, 125));
        }
        Dart.await(() -> waves().size() == 24);
        // Sequence numbers carry on from the calibration frames 0 to 7, so the first wave Dart
        // sees is sn 8. The 24th is sn 31.
        assertEquals(List.of(8, 125), List.of(waves().get(0).get("sn"), ((List<?>) waves().get(0).get("list")).size()));
        assertEquals(31, waves().get(23).get("sn"));
        Map<?, ?> hr = (Map<?, ?>) dart.await("realTimeHR");
        assertEquals("75", hr.get("heartRate"));
        // The real-time heart rate map sent to Dart leaves out the createTime and dataLength keys.
        assertTrue(!hr.containsKey("createTime") && !hr.containsKey("dataLength"));

        // HRV off hands Dart the collected values, and with ECG off the waves stop
        invoke(channel, "enterHRV", false);
        assertEquals(Map.of("heartRate", "75", "RRIInterval", Collections.nCopies(12, "200"), "status", true),
                dart.await("hrvResult"));
        invoke(channel, "enterECG", false);
        // One more frame after ECG is switched off, followed by 100 ms of idling, must leave the
        // count at 24.
        sensor.notify(ECG_UUID, frame(signal, 0, 125));
        GattDevice.idle(100);
        assertEquals(24, waves().size());
    }

    @Test
    public void filterTakesTheBaselineOffAndLeavesShortInputAsItIs() throws Exception {
        List<Double> flat = Collections.nCopies(300, 1000.0);
        double[] filtered = (double[]) invoke(channel, "filter", flat).await();
        // 300 copies of a constant 1000 come back as zeros within 1e-6, so the whole constant
        // level is removed.
        assertArrayEquals(new double[300], filtered, 1e-6);
        List<Double> shortInput = List.of(1.0, 2.0, 3.0);
        // Three values are returned unchanged with a tolerance of 0, so short input is passed
        // through exactly.
        assertArrayEquals(new double[]{1, 2, 3}, (double[]) invoke(channel, "filter", shortInput).await(), 0);
    }
}
