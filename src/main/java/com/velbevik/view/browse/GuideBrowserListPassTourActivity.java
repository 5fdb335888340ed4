/*
 * Pass-tour host: adds a PassTourListFragment built without arguments and keeps the base back to
 * the guide home.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.view.fragment.browse.PassTourListFragment;

/**
 * Tours of the city pass (openPassTourList); back returns to the guide home.
 */
public class GuideBrowserListPassTourActivity extends BaseGuideBrowserListActivity {

    @Override
    final Fragment createListFragment() {
        return new PassTourListFragment();
    }
}
