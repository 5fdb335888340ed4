/*
 * Starts an itinerary sync on SuggestedItineraryActivity each time the swipe-to-refresh gesture
 * fires, using the activity captured at construction.
 */
package com.velbevik.view;

import android.support.v4.widget.SwipeRefreshLayout;

final class SuggestedItineraryRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SuggestedItineraryActivity activity;

    public SuggestedItineraryRefreshListener(SuggestedItineraryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        activity.syncItineraries();
    }
}
