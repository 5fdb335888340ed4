/*
 * Click listener that hands every click on its view to the map activity's onBackRequested,
 * whatever view is passed.
 */
package com.velbevik.view.map;

import android.view.View;

/**
 * The back button of the cruise itinerary map.
 */
final class BackButtonListener implements View.OnClickListener {

    private final CruiseItineraryMapActivity activity;

    BackButtonListener(CruiseItineraryMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.onBackRequested();
    }
}
