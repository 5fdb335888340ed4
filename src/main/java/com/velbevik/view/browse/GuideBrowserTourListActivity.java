/*
 * Uses 1009 instead of 1010 but the same key as GuideBrowserListActivity, the session mode plus
 * that class's name, so both hosts share one saved list state per mode.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.session.AppSession;
import com.velbevik.view.fragment.browse.GuideBrowserListFragment;

/**
 * Tours of the guide (openBrowserTourList); back returns to the guide home.
 */
public class GuideBrowserTourListActivity extends BaseGuideBrowserListActivity {

    @Override
    final Fragment createListFragment() {
        return GuideBrowserListFragment.newInstance(1009, false, AppSession.getInstance().mode + "_" + GuideBrowserListActivity.class.getName());
    }
}
