/*
 * Closes the activity captured at construction by calling finish when its view is clicked,
 * whichever view fired.
 */
package com.velbevik.view;

import android.view.View;

final class ShareLinkCloseListener implements View.OnClickListener {
    private final DialogShareItineraryLinkActivity activity;

    public ShareLinkCloseListener(DialogShareItineraryLinkActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
