/*
 * Click listener that calls LocateOnMapActivity.onRouteSelected with the activity and the mode
 * fixed when the listener was made.
 */
package com.velbevik.view.map;

import android.view.View;

import com.velbevik.types.MapLocationType;

/**
 * The route (or save) button of the pick-a-place screen: the center of the map is used in the
 * screen's mode.
 */
final class RouteClickListener implements View.OnClickListener {

    private final LocateOnMapActivity activity;
    /**
     * Fixed at construction, so each listener always reports the same mode.
     */
    private final MapLocationType mode;

    RouteClickListener(LocateOnMapActivity activity, MapLocationType mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        LocateOnMapActivity.onRouteSelected(activity, mode);
    }
}
