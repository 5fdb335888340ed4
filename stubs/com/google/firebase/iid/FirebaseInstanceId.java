// Stand-in for Firebase Instance ID (com.google.firebase.iid), not served: as a device's push
// service does once the app is registered with it, it hands the app a push token; the token is
// made on this machine (anew when the push service refreshes it, see FirebaseInstanceIdService),
// and is what the servers' stand-in binds the device by.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token = newToken();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The device's push token.
     */
    public synchronized String getToken() {
        return token;
    }

    synchronized void refresh() {
        token = newToken();
    }

    private static String newToken() {
        // Never null; made locally from two random UUIDs, where Firebase's token comes from its
        // servers.
        return UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID();
    }
}
