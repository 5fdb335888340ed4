/*
 * Click listener that hands every click to LocateOnMapActivity.openSearch for the activity given
 * at construction.
 */
package com.velbevik.view.map;

import android.view.View;

/**
 * Opens the street search of the pick-a-place screen.
 */
final class SearchClickListener implements View.OnClickListener {

    private final LocateOnMapActivity activity;

    SearchClickListener(LocateOnMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        LocateOnMapActivity.openSearch(activity);
    }
}
