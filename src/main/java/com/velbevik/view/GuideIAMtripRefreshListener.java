/*
 * Connects a swipe-to-refresh gesture to GuideIAMtripActivity.onRefreshRequested, passing the
 * activity captured at construction; the listener keeps no state of its own.
 */
package com.velbevik.view;

import android.support.v4.widget.SwipeRefreshLayout;

final class GuideIAMtripRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final GuideIAMtripActivity activity;

    public GuideIAMtripRefreshListener(GuideIAMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        GuideIAMtripActivity.onRefreshRequested(activity);
    }
}
