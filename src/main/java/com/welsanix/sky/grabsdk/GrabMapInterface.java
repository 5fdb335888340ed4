/*
 * Declares a map-screen Intent for a merchant and service, a maps on/off check, and the provider
 * choice.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.content.Intent;

public interface GrabMapInterface {
    Intent getMapsActivity(String merchantID, String serviceID, Context context);

    enum GrabMenuProvider {
        LOCUS_LABS,
        POINTR
    }

    boolean mapsEnabled();

    GrabMenuProvider getMapProvider();
}
