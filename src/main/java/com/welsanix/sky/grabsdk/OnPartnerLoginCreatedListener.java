/*
 * The second step of partner sign-in: the host is handed the listener to call back once it has
 * stored the token.
 */
package com.welsanix.sky.grabsdk;

/**
 * Told when a partner user's first login created their customer; the host records the access
 * token and answers through the confirmed listener.
 */
public interface OnPartnerLoginCreatedListener {
    void onPartnerLoginCreated(String email, String accessToken, OnPartnerLoginConfirmedListener confirmedListener);
}
