package app.pelrilor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import cn.ralsalia.heartool.NotifyBroadcaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {

    @Test
    public void receiverPostsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Heartool", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        app.sendBroadcast(new Intent(app, NotifyBroadcaseReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Heartool", shadowOf(n).getContentTitle());
    }
}
