// Stand-in for Firebase's token refresh service (com.google.firebase.iid), not served in any
// version: with no Firebase project no token is ever issued, so no refresh is ever reported.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the token changes; never called here.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
