/*
 * Forwards a click to DialogShareItineraryLinkActivity.copyLink for the activity captured at
 * construction; the listener holds no other state.
 */
package com.velbevik.view;

import android.view.View;

final class ShareLinkCopyListener implements View.OnClickListener {
    private final DialogShareItineraryLinkActivity activity;

    public ShareLinkCopyListener(DialogShareItineraryLinkActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        DialogShareItineraryLinkActivity.copyLink(activity);
    }
}
