/*
 * Click listener that passes each click to GuideLoadVoyageActivity.showBooking for the activity it
 * was built with.
 */
package com.velbevik.view.travel;

import android.view.View;

/**
 * Hands the click to the activity's showBooking.
 */
final class BookClickListener implements View.OnClickListener {
    private final GuideLoadVoyageActivity activity;

    BookClickListener(GuideLoadVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        GuideLoadVoyageActivity.showBooking(activity);
    }
}
