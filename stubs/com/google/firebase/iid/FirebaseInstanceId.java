// Stand-in for Firebase Instance ID (com.google.firebase.iid), not served: there is no Firebase
// project here, so the device is never registered for push and has no token.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null, as on a device that is not registered.
     */
    public String getToken() {
        return null;
    }
}
