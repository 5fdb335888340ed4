/*
 * Lists what the SDK needs from the host's sign-in. Most methods take a Context, which
 * implementers use to read their stored state. Listeners that are added are told whether the user
 * is now signed in, and getOnSignedInStatusChangedListeners exposes the registered ones.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;

import java.util.List;

/**
 * The host's sign-in: who is signed in, their OAuth token, their notification choices, and
 * listeners for sign-in changes.
 */
public interface GrabLoginInterface {

    interface OnSignedInStatusChangedListener {
        /**
         * Receives the new state: true when signed in, false when signed out.
         */
        void onSignedInStatusChanged(boolean isSignedIn);
    }

    boolean getTextEnabled(Context context);

    boolean getPushEnabled(Context context);

    String getUserEmail(Context context);

    boolean isUserLoggedIn(Context context);

    void logout(Context context);

    String getAccessToken(Context context);

    /**
     * Pairs with getAccessToken as the user's token credentials.
     */
    String getTokenSecret(Context context);

    String getPushToken(Context context);

    void addOnSignedInStatusChangedListener(OnSignedInStatusChangedListener listener);

    void removeOnSignedInStatusChangedListener(OnSignedInStatusChangedListener listener);

    List<OnSignedInStatusChangedListener> getOnSignedInStatusChangedListeners();

    String getPlayerFullName(Context context);
}
