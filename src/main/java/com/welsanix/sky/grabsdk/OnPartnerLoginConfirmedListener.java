/*
 * A single-method callback, so a host can pass it as a lambda or an anonymous class.
 */
package com.welsanix.sky.grabsdk;

/**
 * The host's answer to OnPartnerLoginCreatedListener: error is true (or ex is set) when it could
 * not record the created customer.
 */
public interface OnPartnerLoginConfirmedListener {
    void onPartnerLoginConfirmed(boolean error, Exception ex);
}
