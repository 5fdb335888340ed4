// Stand-in for Firebase's token refresh service (com.google.firebase.iid), not served in any
// version: when the push service starts it with its token event (as it does when it hands the
// device a new token), the stand-in's token (FirebaseInstanceId) is made anew and the app's
// service is told.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the token changes.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
            FirebaseInstanceId.getInstance().refresh();
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
