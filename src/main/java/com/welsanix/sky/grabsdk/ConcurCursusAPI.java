package com.welsanix.sky.grabsdk;

import android.app.Activity;

/**
 * Plain stand-in for the Concur expense service that the first-party app signs into from its
 * settings. That sign-in is not part of this SDK, so no Concur account is ever signed in here: the
 * order lists offer the user to sign in first, and a receipt is never posted.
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
