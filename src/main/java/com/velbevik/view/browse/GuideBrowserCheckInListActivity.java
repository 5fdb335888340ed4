/*
 * Check-in host: builds a GuideBrowserListFragment with 1010, true and this class's full name as
 * the state key, and overrides leave so back reopens the journal with true.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.view.fragment.browse.GuideBrowserListFragment;
import com.velbevik.ActivityLauncher;

/**
 * Places near the user to check in at, for the travel journal (openCheckInList); back returns to the journal.
 */
public class GuideBrowserCheckInListActivity extends BaseGuideBrowserListActivity {

    @Override
    final Fragment createListFragment() {
        return GuideBrowserListFragment.newInstance(1010, true, getClass().getName());
    }

    @Override
    final void leave() {
        ActivityLauncher.openJournal(this, true);
    }
}
