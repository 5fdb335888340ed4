/*
 * Answers OnPartnerLoginRequestedListener: one call carries the profile fields together with the
 * cart and user tokens.
 */
package com.welsanix.sky.grabsdk;

/**
 * The host hands the signed-in partner user's details back through this.
 */
public interface OnPartnerLoginDetailsListener {
    void onPartnerLoginDetails(String email, String firstName, String lastName, String mobilePhone, String mobilePhoneCountry, String cartToken, String userToken);
}
