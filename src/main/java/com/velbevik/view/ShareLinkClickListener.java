/*
 * Forwards a click on its view to DialogShareItineraryLinkActivity.shareLink for the activity
 * captured at construction; the clicked view is ignored.
 */
package com.velbevik.view;

import android.view.View;

final class ShareLinkClickListener implements View.OnClickListener {
    private final DialogShareItineraryLinkActivity activity;

    public ShareLinkClickListener(DialogShareItineraryLinkActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        DialogShareItineraryLinkActivity.shareLink(activity);
    }
}
