/*
 * Hands SwipeRefreshLayout's refresh callback on to the static TravelTripsFragment.onSwipeRefresh,
 * passing the fragment given at construction.
 */
package com.velbevik.view.fragment.travel;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh of the trips list: starts a refresh cycle of the fragment it was given.
 */
final class TripRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The listener holds a strong reference to this fragment for as long as it is registered.
     */
    private final TravelTripsFragment fragment;

    TripRefreshListener(TravelTripsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRefresh() {
        TravelTripsFragment.onSwipeRefresh(fragment);
    }
}
