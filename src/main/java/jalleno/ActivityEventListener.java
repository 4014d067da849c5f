/*
 * Declares the activity events a listener receives. Activity results and permission answers return
 * a boolean to the caller, while intents, instance state, user-leave hints and attach, detach and
 * reattach events return nothing.
 */
package jalleno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.android.ExclusiveAppComponent;

public interface ActivityEventListener {

    boolean onActivityResult (int requestCode, int resultCode, Intent data);
    boolean onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults);
    void onNewIntent (Intent intent);
    void onSaveInstanceState (Bundle savedInstanceState);
    void onRestoreInstanceState (Bundle savedInstanceState);
    void onUserLeaveHint ();
    /**
     * Attach receives the exclusive Flutter component together with its Lifecycle; detach and
     * reattach take no arguments.
     */
    void attachActivity (ExclusiveAppComponent<Activity> flutterActivity, Lifecycle lifecycle);
    void detachActivity();
    void reattachActivity ();

}
