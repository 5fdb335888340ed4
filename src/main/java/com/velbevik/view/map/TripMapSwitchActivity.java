/*
 * Trip map variant whose exits lead back to trip screens: leaving edit mode clears the stored edit
 * flag and opens the trip switch screen, while back removes the saved map keys and opens the
 * switch screen for a user trip or the loaded trip otherwise.
 */
package com.velbevik.view.map;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;

public class TripMapSwitchActivity extends TripMapActivity {

    @Override
    public final Class getBrowserClass() {
        return TripMapActivity.class;
    }

    @Override
    protected final void leaveEditMode() {
        preferences.setBoolean("trip_is_edit_mode", false);
        ActivityLauncher.openTripActivitySwitch(this);
    }

    @Override
    public final void onBackRequested() {
        preferences.removeKeys(new String[]{getPoiKey(), getZoomKey(), getDisplayName(), getSelectionKey(), getSubtitle()});
        if (tripSession != null && tripSession.isUserTrip) {
            ActivityLauncher.openTripActivitySwitch(this);
        } else {
            ActivityLauncher.openLoadedTrip(this, DatabaseManager.getInstance(this.getApplicationContext()));
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.trip_map_switch_activity;
    }
}
