/*
 * Gives a listener the activity and its lifecycle, and lets listeners for activity results and
 * permission results be added and removed. A nested listener type handles saving and restoring
 * instance state.
 */
package jalleno;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

public interface ActivityPluginBinding {

    /**
     * Typed as Object, so callers must cast before using it as a lifecycle.
     */
    Object getLifecycle();
    void addActivityResultListener(ActivityResultListener listener);
    void addRequestPermissionsResultListener(RequestPermissionsResultListener listener);
    Activity getActivity();
    void removeActivityResultListener(ActivityResultListener listener);
    void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener);

    interface ActivityStateListener {

        void onSaveInstanceState(Bundle bundle);
        void onRestoreInstanceState(Bundle bundle);

    }

}
