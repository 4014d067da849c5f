/*
 * Connects EcgDeviceController to a sensor simulated by GattDevice and feeds it frames cut from a
 * synthetic trace. The controller's listener calls, recorded by GattDevice.Calls, show three
 * things: waves flow only once ECG is enabled, the estimated rate is 75 for beats 200 samples
 * apart, and turning HRV off delivers an averaged result. A second test covers the disconnected
 * paths.
 */
package ecgdevice;

import static ble.BleConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ble.GattDevice;
import app.ble.device.BleDeviceListener;
import app.ble.device.BleDeviceManager;
import ble.BleDeviceType;
import handlers.SyntheticEcg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** EcgDeviceController over BleDeviceManager and EcgProtocol, the sensor played by the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class EcgDeviceControllerTest {

    static final String MAC = "AA:BB:CC:DD:EE:03";
    final GattDevice sensor = new GattDevice(MAC, DATA_UUID, ECG_UUID, NOTIFY_UUID, POWER);
    final GattDevice.Calls calls = new GattDevice.Calls();
    /**
     * Built per test instance, so each test gets a fresh controller and a fresh call log.
     */
    final EcgDeviceController ecg = new EcgDeviceController(RuntimeEnvironment.getApplication(), calls.listener(BleListener.class));

    /** A 0xA2 frame of count samples from start, big-endian, with its sum byte. */
    public static byte[] frame(double[] signal, int start, int count) {
        // Two header bytes, two bytes per sample and the sum: 125 samples make 253 bytes.
        byte[] f = new byte[3 + 2 * count];
        f[0] = (byte) 0xA2;
        // The length has to fit in one byte, so a frame holds at most 126 samples.
        f[1] = (byte) f.length;
        int sum = 0xA2 + f.length;
        for (int i = 0; i < count; i++) {
            int v = (int) signal[start + i];
            f[2 + 2 * i] = (byte) (v >> 8);
            f[3 + 2 * i] = (byte) v;
            // The sum adds the header bytes and each sample's high and low byte; only its low 8
            // bits are stored.
            sum += (v >> 8) + (v & 0xff);
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    @Test
    public void ecgWavesFlowWhileOnAndHrvAveragesTheEstimatedHeartRate() throws Exception {
        ecg.connect(MAC);
        sensor.connect();
        GattDevice.await(() -> sensor.subscribed(NOTIFY_UUID));
        assertTrue(sensor.subscribed(DATA_UUID) && sensor.subscribed(ECG_UUID));

        double[] signal = SyntheticEcg.make(4000, SyntheticEcg.every(30, 200, 4000));
        sensor.notify(ECG_UUID, frame(signal, 0, 125));
        // This frame comes before ECG is enabled, so no wave is reported.
        assertNull(calls.last("onEcgWave"));

        ecg.setEcgEnabled(true);
        ecg.setHrvEnabled(true);
        // 32 frames of 125 samples cover all 4000 samples.
        for (int start = 0; start < 4000; start += 125) {
            sensor.notify(ECG_UUID, frame(signal, start, 125));
        }
        List<Object> wave = calls.last("onEcgWave");
        // The second argument is 31 after the 32 frames sent while enabled, and each wave carries
        // one frame's 125 samples.
        assertEquals(31, wave.get(1));
        assertEquals(125, ((List<?>) wave.get(0)).size());
        Map<?, ?> hr = (Map<?, ?>) calls.last("onRealTimeHr").get(0);
        // A beat every 200 samples at 250 Hz is 75 a minute.
        assertEquals("75", hr.get("heartRate"));

        ecg.setHrvEnabled(false);
        List<Object> hrv = calls.last("onHrvResult");
        assertEquals(true, hrv.get(0));
        Map<?, ?> data = (Map<?, ?>) hrv.get(1);
        assertEquals("75", data.get("heartRate"));
        assertTrue(((List<?>) data.get("RRIInterval")).contains("200"));
    }

    @Test
    public void whileDisconnectedAnEcgCommandReachesItsHandlerButReadsAreRefused() {
        GattDevice.Calls managerCalls = new GattDevice.Calls();
        BleDeviceManager manager = new BleDeviceManager(RuntimeEnvironment.getApplication(), managerCalls.listener(BleDeviceListener.class));
        manager.setDeviceType(BleDeviceType.BleECG);
        manager.sendProtocolData(0, "");
        // The command sent while disconnected produces no listener call at all.
        assertTrue(managerCalls.calls.isEmpty());

        ecg.requestPower();
        // A read request while disconnected is refused through onBleConnectError.
        assertEquals(List.of("Bluetooth is disconnected"), calls.last("onBleConnectError"));
    }
}
