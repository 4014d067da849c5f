/*
 * Android service with no behavior beyond refusing client binding.
 */
package cn.ralsalia.heartool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class MyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Null tells Android that clients cannot bind here.
        return null;
    }
}
