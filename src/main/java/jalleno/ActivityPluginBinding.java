package jalleno;

import android.app.Activity;
import android.os.Bundle;

import t2.m_2;
import t2.o_2;

/**
 * Exposes the bound activity and registers listeners; each add method has a matching remove
 * method.
 */
public interface ActivityPluginBinding {

    Object getLifecycle();
    void addActivityResultListener(o_2 listener);
    void addRequestPermissionsResultListener(m_2 listener);
    Activity getActivity();
    void removeActivityResultListener(o_2 listener);
    void removeRequestPermissionsResultListener(m_2 listener);

    interface ActivityStateListener {

        /**
         * Save and restore callbacks for the activity's instance state.
         */
        void onSaveInstanceState(Bundle bundle);
        void onRestoreInstanceState(Bundle bundle);

    }

}
