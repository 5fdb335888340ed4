// Stand-in for Firebase Cloud Messaging's receiving service (com.google.firebase.messaging), not
// served: no push arrives without a Firebase project; a message handed to onMessageReceived is
// handled by the subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
