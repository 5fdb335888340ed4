/*
 * Calls onBackRequested on the activity captured at construction whenever its view is clicked; the
 * clicked view is not used.
 */
package com.velbevik.view;

import android.view.View;

final class SuggestedItineraryClickListener implements View.OnClickListener {
    private final SuggestedItineraryActivity activity;

    public SuggestedItineraryClickListener(SuggestedItineraryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.onBackRequested();
    }
}
