/*
 * Uses the same fragment and the same 1010 and true as the check-in host, but this class's own
 * name gives it separate saved state, and back keeps the base default.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.view.fragment.browse.GuideBrowserListFragment;

/**
 * Places found around the user by the geofence alerts, opened from their notification (GeofenceReceiver); back returns to the guide home.
 */
public class GuideBrowserGeofenceListActivity extends BaseGuideBrowserListActivity {

    @Override
    final Fragment createListFragment() {
        return GuideBrowserListFragment.newInstance(1010, true, getClass().getName());
    }
}
