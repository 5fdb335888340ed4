/*
 * Click listener that passes each click to GuideYourAgencyActivity.showAbout for the activity it
 * was built with, ignoring the clicked view.
 */
package com.velbevik.view.travel;

import android.view.View;

/**
 * Hands the click to the activity's showAbout (the agency's about page).
 */
final class AboutClickListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;

    AboutClickListener(GuideYourAgencyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        GuideYourAgencyActivity.showAbout(activity);
    }
}
