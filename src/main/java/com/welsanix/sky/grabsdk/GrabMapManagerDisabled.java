/*
 * Implements the map interface for hosts without airport maps: it reports maps as off and builds
 * no map screen Intent.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.content.Intent;

/**
 * Map manager for hosts without airport maps: maps are off and no map screen is offered.
 */
public class GrabMapManagerDisabled implements GrabMapInterface {
    @Override
    public Intent getMapsActivity(String merchantID, String serviceID, Context context) {
        // A null Intent means there is no map screen to start.
        return null;
    }

    @Override
    public boolean mapsEnabled() {
        return false;
    }

    @Override
    public GrabMenuProvider getMapProvider() {
        return GrabMenuProvider.LOCUS_LABS;
    }
}
