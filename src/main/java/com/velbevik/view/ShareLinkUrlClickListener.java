/*
 * Each click passes the activity and the url string stored at construction to
 * DialogShareItineraryLinkActivity.openLink, whatever view fired.
 */
package com.velbevik.view;

import android.view.View;

final class ShareLinkUrlClickListener implements View.OnClickListener {
    private final String url;
    private final DialogShareItineraryLinkActivity activity;

    public ShareLinkUrlClickListener(DialogShareItineraryLinkActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(View v) {
        DialogShareItineraryLinkActivity.openLink(activity, url);
    }
}
