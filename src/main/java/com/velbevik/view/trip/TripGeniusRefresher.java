/*
 * A Runnable that, when run, passes the activity it holds to the static
 * TripGeniusActivity.onTripGenerated callback.
 */
package com.velbevik.view.trip;

final class TripGeniusRefresher implements Runnable {
    private final TripGeniusActivity activity;

    public TripGeniusRefresher(TripGeniusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        TripGeniusActivity.onTripGenerated(activity);
    }
}
