/*
 * Posts one auto-cancelling reminder on every broadcast it receives. The title comes from the app
 * name and the text from a string resource.
 */
package cn.ralsalia.heartool;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Fired by the alarm that BlePlugin's setNotification schedules; posts the reminder notification.
 */
public class NotifyBroadcaseReceiver extends BroadcastReceiver {

    /**
     * The same id names the channel created below and the builder's channel; the two must match,
     * or the notification is posted to a channel that does not exist.
     */
    private static final String CHANNEL_ID = "notify";
    /**
     * A fixed id means a new reminder replaces one still showing instead of stacking beside it.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this id does not add a second one, so
            // repeating this on every broadcast adds nothing new.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // With setAutoCancel, tapping the notification also dismisses it.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notify_text))
                .setAutoCancel(true)
                .build());
    }
}
