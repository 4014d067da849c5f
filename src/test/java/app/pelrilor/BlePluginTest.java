/*
 * Tests the plug-in's scan-channel methods end to end. Each test gets a fresh DartSide, so the
 * plug-in is attached anew and its calls go through the linked messengers as Dart's would. Replies
 * given inside a handler come back from dart.call, and calls the plug-in sends back are read with
 * dart.sent. Bluetooth, alarms, notifications and started services are checked through Robolectric
 * shadows. GattDevice.idle runs the main looper, so posted work and delayed steps happen on the
 * test's clock.
 */
package app.pelrilor;

import static android.bluetooth.BluetoothAdapter.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.GattDevice;
import app.ble2.BleScanner;
import ble.BleConstants;
import cn.ralsalia.heartool.DfuService;
import no.nordicsemi.android.dfu.DfuBaseService;
import plugin.bridge.PluginHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** BlePlugin's jobs on the scan channel, through the attached plug-in and the stand-in messenger. */
@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {

    static final String MAC = "AA:BB:CC:DD:EE:10";
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final DartSide dart = new DartSide(app, null);

    /**
     * Builds the shape DartSide.call gives a success reply, so whole replies can be compared with
     * assertEquals.
     */
    static List<Object> success(Object value) {
        return java.util.Arrays.asList("success", value);
    }

    BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // The shadow device's name is what the plug-in reports as sn and, in an update, passes on
        // as the device name.
        shadowOf(device).setName(name);
        return device;
    }

    // BleScanner is a process-wide singleton that keeps the adapter of the test that made it, so
    // advertisers are handed to it as its scan callback does.
    void advertise(BluetoothDevice device, int rssi) {
        BleScanner.getInstance().onDeviceFound(device, rssi, new byte[0]);
        // idle(0) runs what the scanner posts, so its reports reach dart.received before the
        // asserts.
        GattDevice.idle(0);
    }

    @Test
    public void bluetoothStatusOpenCloseAndAdapterBroadcasts() {
        shadowOf(adapter).setEnabled(false);
        assertEquals(success(false), dart.call("ble_status", null));
        assertEquals(success(true), dart.call("open_ble", null));
        assertEquals(success(true), dart.call("ble_status", null));
        assertEquals(success(true), dart.call("close_ble", null));
        assertEquals(success(false), dart.call("ble_status", null));

        // Only STATE_ON and STATE_OFF are passed on, as true and false; the two turning states
        // send nothing.
        for (int state : new int[]{STATE_TURNING_ON, STATE_ON, STATE_TURNING_OFF, STATE_OFF}) {
            app.sendBroadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, state));
        }
        GattDevice.idle(0);
        assertEquals(List.of(true, false), dart.sent("bleStateChange"));
    }

    @Test
    public void detachedPluginNoLongerAnswers() {
        assertEquals("success", dart.call("ble_status", null).get(0));
        // After detaching with a binding over the same messenger, the plug-in no longer answers
        // and the call comes back as notImplemented.
        dart.host.detach(new PluginHost.PluginBinding(app, null, dart.plugin, null, null, null, null));
        assertEquals(List.of("notImplemented"), dart.call("ble_status", null));
    }

    @Test
    public void scanListsEachDeviceUntilStopped() {
        // an update scan stopped before it found its device leaves the next scan a plain one
        dart.call("enterOTA", Map.of("zipPath", "fw.zip", "otaMac", MAC, "name", "Dfu"));
        advertise(device("AA:00:00:00:00:09", "HR-9"), -60);
        dart.call("stop_scan", null);
        // start_scan gives no reply within the call, hence null.
        assertNull(dart.call("start_scan", null));
        advertise(device("AA:00:00:00:00:01", "HR-1"), -60);
        advertise(device("AA:00:00:00:00:02", "ECG-2"), -110);
        // Each report carries the whole list so far in the order found; the -110 device is listed
        // too.
        assertEquals(List.of(
                List.of(Map.of("sn", "HR-1", "rssi", -60, "mac", "AA:00:00:00:00:01")),
                List.of(Map.of("sn", "HR-1", "rssi", -60, "mac", "AA:00:00:00:00:01"),
                        Map.of("sn", "ECG-2", "rssi", -110, "mac", "AA:00:00:00:00:02"))),
                dart.sent("scan_ble_list"));

        assertNull(dart.call("stop_scan", null));
        // After stop_scan a new advertiser is not reported, so the count stays at two.
        advertise(device("AA:00:00:00:00:03", "HR-3"), -50);
        assertEquals(2, dart.sent("scan_ble_list").size());
    }

    @Test
    public void connectReportsTheCapabilitiesTheDeviceSends() throws Exception {
        GattDevice sensor = new GattDevice(MAC, BleConstants.DATA_UUID, BleConstants.NOTIFY_UUID);
        shadowOf(sensor.device).setName("Function-1");
        assertNull(dart.call("connect", MAC));
        sensor.connect();
        GattDevice.await(() -> sensor.subscribed(BleConstants.DATA_UUID));

        // heart rate and HRV, FunctionTypeECG
        sensor.notify(BleConstants.DATA_UUID, (byte) 0xD2, (byte) 5, (byte) 0x83, (byte) 0b0101, (byte) 2);
        GattDevice.idle(0);
        // devType is the frame's last byte (2), the name comes from the device and the mac from
        // the connect argument.
        assertEquals(List.of(Map.of("isHR", true, "isECG", false, "isHRV", true, "isHaveRecord", false,
                "name", "Function-1", "devType", 2, "mac", MAC)), dart.sent("ble_dev_info"));
    }

    @Test
    public void createChannelByTypeRefusesOthersAndUnbandLetsTheNameBeMadeAgain() {
        String[] names = {"hr", "band", "ecg"};
        for (int type = 0; type < 3; type++) {
            // Types 0, 1 and 2 each set a handler on the plug-in's messenger under
            // "cn.ralsalia.channel.ble/" plus the name.
            assertEquals(success(true), dart.call("createChannel", Map.of("name", names[type], "type", type)));
            assertTrue(dart.plugin.handlers.containsKey("cn.ralsalia.channel.ble/" + names[type]));
        }
        // Type 3 is refused with code -200 and the type in the details, and no handler is set for
        // its name.
        assertEquals(List.of("error", "-200", "未支持的设备", "设备类型: 3"),
                dart.call("createChannel", Map.of("name", "x", "type", 3)));
        assertTrue(!dart.plugin.handlers.containsKey("cn.ralsalia.channel.ble/x"));

        // an existing name keeps its channel, whatever the type, until it is unbound
        Object hr = dart.plugin.handlers.get("cn.ralsalia.channel.ble/hr");
        dart.call("createChannel", Map.of("name", "hr", "type", 2));
        assertSame(hr, dart.plugin.handlers.get("cn.ralsalia.channel.ble/hr"));
        // unband gives no reply within the call and frees the name, so the next createChannel sets
        // a new handler.
        assertNull(dart.call("unband", "hr"));
        dart.call("createChannel", Map.of("name", "hr", "type", 2));
        assertNotSame(hr, dart.plugin.handlers.get("cn.ralsalia.channel.ble/hr"));
    }

    @Test
    public void notificationAlarmPostsTheReminderAndCancelRemovesIt() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long time = 1_900_000_000_000L;
        // setNotification gives no reply within the call; the alarm it sets is RTC_WAKEUP, exact
        // at the given time and allowed while idle.
        assertNull(dart.call("setNotification", Map.of("requestCode", 7, "time", time)));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(List.of(AlarmManager.RTC_WAKEUP, time, true),
                List.of(alarm.getType(), alarm.getTriggerAtMs(), alarm.isAllowWhileIdle()));

        // Firing the alarm and running the looper posts the reminder, titled Heartool.
        shadowOf(alarms).fireAlarm(alarm);
        GattDevice.idle(0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Heartool", shadowOf(posted).getContentTitle());

        // another request code has no alarm to cancel
        dart.call("setNotification", Map.of("requestCode", 7, "time", time));
        // Cancelling a code that was never set leaves the alarm for 7 in place.
        dart.call("cancelNotification", 8);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        dart.call("cancelNotification", 7);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void enterOtaFindsTheNamedDeviceStartsDfuAndReportsItsProgress() throws Exception {
        // The path is not checked at this step; it is handed on unchanged, as the start intent
        // shows.
        assertNull(dart.call("enterOTA", Map.of("zipPath", "/nonexistent/fw.zip", "otaMac", MAC, "name", "Dfu")));
        advertise(device("AA:00:00:00:00:01", "HR-1"), -60);
        advertise(device(MAC, "DfuTarg"), -60);
        // While an update scan runs, advertisers are not listed to Dart.
        assertTrue(dart.sent("scan_ble_list").isEmpty());

        // the start waits 5 s
        GattDevice.idle(4900);
        // Nothing has started at 4900 ms; the service starts once the full 5000 ms have passed.
        assertNull(shadowOf(app).peekNextStartedService());
        GattDevice.idle(100);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), start.getComponent().getClassName());
        // The device name in the intent is the advertised DfuTarg, not the name argument Dfu.
        assertEquals(List.of(MAC, "DfuTarg", "/nonexistent/fw.zip"), List.of(
                start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS),
                start.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME),
                start.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)));

        // progress as the service broadcasts it
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Progress 0 and 40 go out as dfuProgress and PROGRESS_COMPLETED as dfuCompleted, with
        // dfuStarted sent once for MAC.
        for (int progress : new int[]{0, 40, DfuBaseService.PROGRESS_COMPLETED}) {
            broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC).putExtra(DfuBaseService.EXTRA_DATA, progress));
        }
        GattDevice.idle(0);
        assertEquals(List.of(MAC), dart.sent("dfuStarted"));
        assertEquals(List.of(0, 40), dart.sent("dfuProgress"));
        assertEquals(List.of(MAC), dart.sent("dfuCompleted"));

        // a second update four minutes on keeps its progress past the first one's five-minute limit
        GattDevice.idle(4 * 60 * 1000);
        dart.call("enterOTA", Map.of("zipPath", "/nonexistent/fw.zip", "otaMac", MAC, "name", "Dfu"));
        advertise(device(MAC, "DfuTarg"), -60);
        GattDevice.idle(5000);
        shadowOf(app).getNextStartedService();
        for (int progress : new int[]{0, 70}) {
            broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC).putExtra(DfuBaseService.EXTRA_DATA, progress));
            GattDevice.idle(60 * 1000);
        }
        assertEquals(List.of(0, 40, 0, 70), dart.sent("dfuProgress"));

        // again, and this time the real service runs on a small zip, against a device with no DFU service
        File zip = File.createTempFile("firmware", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // This is a minimal package: manifest.json names app.bin and app.dat, so the real
            // DfuService can open it.
            String[][] entries = {{"manifest.json", "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}"},
                    {"app.bin", "0123456789abcdef"}, {"app.dat", "init"}};
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes());
            }
        }
        dart.call("enterOTA", Map.of("zipPath", zip.getPath(), "otaMac", MAC, "name", "Dfu"));
        GattDevice target = new GattDevice(MAC, BleConstants.HEART_RATE);
        advertise(device(MAC, "DfuTarg"), -60);
        GattDevice.idle(5000);
        // The started intent is run through the real DfuService; the await holds until it has
        // opened a GATT on the target, and only then are the service and connection supplied.
        Robolectric.buildService(DfuService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        GattDevice.await(() -> !target.gatts().isEmpty());
        target.gatt().addDiscoverableService(target.service);
        target.gatt().notifyConnection(MAC);
        // The condition runs the looper itself, so work posted to the main thread reaches the
        // plug-in between checks.
        GattDevice.await(() -> {
            GattDevice.idle(0);
            return !dart.sent("dfuError").isEmpty();
        });
        assertEquals(List.of(MAC), dart.sent("dfuError"));
    }
}
