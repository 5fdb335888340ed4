/*
 * Forwards a click on its view to GuideIAMtripActivity.onGuideClicked for the activity captured at
 * construction, ignoring which view fired.
 */
package com.velbevik.view;

import android.view.View;

final class GuideIAMtripClickListener implements View.OnClickListener {
    private final GuideIAMtripActivity activity;

    public GuideIAMtripClickListener(GuideIAMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        GuideIAMtripActivity.onGuideClicked(activity);
    }
}
