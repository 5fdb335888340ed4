/*
 * Listener that, on any click of its view, asks the given trip map activity to leave edit mode.
 */
package com.velbevik.view.map;

import android.view.View;

final class MapActivityClickListener implements View.OnClickListener {

    private final BaseTripMapActivity activity;

    public MapActivityClickListener(BaseTripMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.leaveEditMode();
    }
}
