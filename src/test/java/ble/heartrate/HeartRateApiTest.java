/*
 * Connects HeartRateApi to a strap simulated by GattDevice and checks each feature in turn on one
 * connection, through the listener calls recorded by GattDevice.Calls. The features are the
 * real-time rate, the HRV summary, a shock setting with its reply, and the record sync
 * subscription. Each step depends on the connection and subscriptions set up before it.
 */
package ble.heartrate;

import static ble.BleConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.GattDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.Map;

/** HeartRateApi over BleDeviceManager and the old-tracker handler, the strap played by the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateApiTest {

    @Test
    public void heartRateHrvShockAndRecordSync() throws Exception {
        GattDevice strap = new GattDevice("AA:BB:CC:DD:EE:04", DATA_UUID, TRACKER_UUID, NOTIFY_UUID, HEART_RATE,
                PELRILOR_WRITE);
        GattDevice.Calls calls = new GattDevice.Calls();
        HeartRateApi api = new HeartRateApi(RuntimeEnvironment.getApplication(), calls.listener(BleListener.class));
        api.connect("AA:BB:CC:DD:EE:04");
        ShadowBluetoothGatt gatt = strap.connect();
        // The test waits on the notify characteristic alone, then expects data and tracker to be
        // subscribed already.
        GattDevice.await(() -> strap.subscribed(NOTIFY_UUID));
        assertTrue(strap.subscribed(DATA_UUID) && strap.subscribed(TRACKER_UUID));

        api.enterHrv(true);
        // The trailing bytes 0x20 and 0x03, read little-endian, are 0x0320, which is 800, the one
        // RR interval in the HRV result.
        strap.notify(HEART_RATE, (byte) 0, (byte) 58, (byte) 0x20, (byte) 0x03);
        assertEquals("58", ((Map<?, ?>) calls.last("onRealTimeHeartRate").get(0)).get("heartRate"));
        strap.notify(HEART_RATE, (byte) 0, (byte) 62);
        api.enterHrv(false);
        // The HRV rate is the mean of the beats seen while HRV was on: 58 and 62 give 60.
        assertEquals(List.of(true, Map.of("heartRate", "60", "RRIInterval", List.of("800"))), calls.last("onHrvResult"));

        api.setShock(3);
        // Waits until the 5-byte shock frame is written; only bytes 0, 2 and 3 are checked, and
        // byte 3 is the level.
        GattDevice.await(() -> gatt.getLatestWrittenBytes().length == 5);
        assertEquals(List.of((byte) 0xA2, (byte) 0x09, (byte) 3), List.of(gatt.getLatestWrittenBytes()[0],
                gatt.getLatestWrittenBytes()[2], gatt.getLatestWrittenBytes()[3]));
        // A 0xD2 reply for command 0x09 with status 0 is reported as onSensorStatus true.
        strap.notify(PELRILOR_NOTIFY, (byte) 0xD2, (byte) 4, (byte) 0x09, (byte) 0);
        assertEquals(List.of(true), calls.last("onSensorStatus"));

        // the record sync subscribes the record characteristic (again: it is the data characteristic)
        strap.characteristic(RECORD_NOTIFY).getDescriptors().get(0).setValue(null);
        // The descriptor's value was just cleared, so the wait below passes only once this request
        // subscribes again.
        api.requestSyncRecord();
        GattDevice.await(() -> strap.subscribed(RECORD_NOTIFY));
    }
}
