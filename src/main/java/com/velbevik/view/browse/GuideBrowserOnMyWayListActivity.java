/*
 * On-my-way host: adds an OnMyWayListFragment and overrides leave, so back reopens trip mode with
 * true, the same as the near-accommodation host.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.view.fragment.browse.OnMyWayListFragment;
import com.velbevik.ActivityLauncher;

/**
 * Places on the way of the day's itinerary, to add to the trip (AddMode.ADD_TO_MY_TRIP); back returns to the trip.
 */
public class GuideBrowserOnMyWayListActivity extends BaseGuideBrowserListActivity {

    @Override
    final Fragment createListFragment() {
        return new OnMyWayListFragment();
    }

    @Override
    final void leave() {
        ActivityLauncher.openTripMode(this, true);
    }
}
