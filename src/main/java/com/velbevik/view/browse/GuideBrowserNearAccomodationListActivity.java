/*
 * Near-accommodation host: adds a NearAccommodationListFragment and overrides leave, so back
 * reopens trip mode with true, the same as the on-my-way host.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.view.fragment.browse.NearAccommodationListFragment;
import com.velbevik.ActivityLauncher;

/**
 * Places near the accommodation, to add to the trip (AddMode.ADD_TO_MY_TRIP); back returns to the trip.
 */
public class GuideBrowserNearAccomodationListActivity extends BaseGuideBrowserListActivity {

    @Override
    final Fragment createListFragment() {
        return new NearAccommodationListFragment();
    }

    @Override
    final void leave() {
        ActivityLauncher.openTripMode(this, true);
    }
}
