/*
 * Keeps the activity given at construction and passes it to PreviewFooterFragment.launchUpgrade on
 * every click; the clicked view is ignored.
 */
package com.velbevik.view.fragment.preview;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;

/**
 * Opens the purchase flow for the current city from the preview footer's upgrade button.
 */
final class UpgradeFooterListener implements View.OnClickListener {
    private final BaseMtripActivity activity;

    public UpgradeFooterListener(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        PreviewFooterFragment.launchUpgrade(activity);
    }
}
