/*
 * Subclasses the Nordic DFU library's base service only to choose which activity its progress
 * notification opens.
 */
package cn.ralsalia.heartool;

import android.app.Activity;
import android.content.Intent;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that BlePlugin's enterOTA starts.
 */
public class DfuService extends DfuBaseService {

    /**
     * Tapping the DFU notification opens the host app's launcher activity.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // The host app's launcher activity is found at runtime from its launch intent, so no
        // activity class is named here.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) {
            // With no launcher intent, the plain Activity class is the fallback target.
            return Activity.class;
        }
        try {
            return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return Activity.class;
        }
    }
}
