/*
 * The first step of partner sign-in: the host gets the current Activity for its own UI and replies
 * later through detailsListener.
 */
package com.welsanix.sky.grabsdk;

import android.app.Activity;

/**
 * Set by a host that signs its own users in: asked for the user's details when the guest taps
 * the partner login button.
 */
public interface OnPartnerLoginRequestedListener {
    void onPartnerLoginRequested(Activity activity, String message, OnPartnerLoginDetailsListener detailsListener);
}
