/*
 * Routes a click on its view to GuideContainerSplashScreenActivity.onCancelClicked for the
 * activity captured at construction; the clicked view is not used.
 */
package com.velbevik.view;

import android.view.View;

final class GuideSplashClickListener implements View.OnClickListener {
    private final GuideContainerSplashScreenActivity activity;

    public GuideSplashClickListener(GuideContainerSplashScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        GuideContainerSplashScreenActivity.onCancelClicked(activity);
    }
}
