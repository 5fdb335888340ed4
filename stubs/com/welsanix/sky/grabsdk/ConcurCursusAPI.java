package com.welsanix.sky.grabsdk;

import android.app.Activity;

/**
 * Stand-in for the client of Concur, an outside expense service (not served): the SDK's order
 * history sends an order's receipt to it once the user has signed in to it. Signing in to that
 * service is not part of this build, so nobody is signed in: the order history asks the user to
 * sign in first, and a receipt is never posted.
 */
public class ConcurCursusAPI {

    private static final ConcurCursusAPI instance = new ConcurCursusAPI();

    private ConcurCursusAPI() {
    }

    public static ConcurCursusAPI getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return false;
    }

    public void postReciept(Activity activity, CursusOrder order, ConcurAPICallbacks callbacks) {
        callbacks.finishedCall("Please login to Concur in Settings before using this feature.");
    }
}
