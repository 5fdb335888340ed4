/*
 * Forwards a click on its view to GuideAdsActivity.downloadGuides for the activity captured at
 * construction; the clicked view is ignored.
 */
package com.velbevik.view;

import android.view.View;

final class GuideAdsClickListener implements View.OnClickListener {
    private final GuideAdsActivity activity;

    public GuideAdsClickListener(GuideAdsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        GuideAdsActivity.downloadGuides(activity);
    }
}
