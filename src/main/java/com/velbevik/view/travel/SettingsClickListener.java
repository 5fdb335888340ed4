/*
 * Click listener that passes each click to GuideLoadVoyageActivity.showSettings for the activity
 * it was built with.
 */
package com.velbevik.view.travel;

import android.view.View;

/**
 * Hands the click to the activity's showSettings.
 */
final class SettingsClickListener implements View.OnClickListener {
    private final GuideLoadVoyageActivity activity;

    SettingsClickListener(GuideLoadVoyageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        GuideLoadVoyageActivity.showSettings(activity);
    }
}
