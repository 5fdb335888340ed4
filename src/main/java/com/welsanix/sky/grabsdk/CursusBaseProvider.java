/*
 * Serves as the base that the Cursus providers extend for the fields the service expects on every
 * call. Each flag of addCustomerInfoParams adds one group of entries to the caller's map, which it
 * changes in place. The customer and location groups are skipped when Grab has no application
 * context.
 */
package com.welsanix.sky.grabsdk;

import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

/**
 * Base of the Cursus web-service providers: adds the customer, location, device and SDK fields
 * that the service reads beside each call's own parameters.
 */
public class CursusBaseProvider {

    public CursusBaseProvider() {
    }

    /**
     * @param addCustomer the signed-in customer's email, when someone is signed in
     * @param addLocation the last stored location fix, when there is one
     * @param addDevice   the device type, as the analytics log names it
     * @param addVersion  the SDK version
     */
    protected void addCustomerInfoParams(Map<String, String> params, boolean addCustomer, boolean addLocation, boolean addDevice, boolean addVersion) {
        // customerEmail is added only with a context and a signed-in user; otherwise the key is
        // left out, not sent empty.
        if (addCustomer && Grab.getApplicationContext() != null && Grab.getLoginManager().isUserLoggedIn(Grab.getApplicationContext())) {
            params.put("customerEmail", Grab.getLoginManager().getUserEmail(Grab.getApplicationContext()));
        }
        if (addLocation && Grab.getApplicationContext() != null) {
            SharedPreferences prefs = SharedPreferencesKeys.getSharedPreferencesCommon();
            // Double.MIN_VALUE (the smallest positive double, not a negative bound) marks "no
            // stored value".
            double latitude = SharedPreferencesKeys.getDouble(prefs, SharedPreferencesKeys.mostRecentLocationLatitudeKey, Double.MIN_VALUE);
            double longitude = SharedPreferencesKeys.getDouble(prefs, SharedPreferencesKeys.mostRecentLocationLongitudeKey, Double.MIN_VALUE);
            // Both coordinates must be stored; a fix with only one of them sends neither.
            if (latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE) {
                params.put("latitude", String.valueOf(latitude));
                params.put("longitude", String.valueOf(longitude));
            }
        }
        if (addDevice) {
            // Joined as maker-product-model from the Build fields.
            params.put("deviceType", Build.MANUFACTURER + "-" + Build.PRODUCT + "-" + Build.MODEL);
        }
        if (addVersion) {
            params.put("sdkVersion", String.valueOf(Grab.getVersionString()));
        }
    }
}
