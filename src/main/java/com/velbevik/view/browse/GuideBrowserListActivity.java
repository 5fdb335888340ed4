/*
 * Builds the list with 1010 and false. The key joins the session mode and this class's name, so a
 * mode printing as X gives "X_com.velbevik.view.browse.GuideBrowserListActivity" and each mode
 * keeps its own state.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.session.AppSession;
import com.velbevik.view.fragment.browse.GuideBrowserListFragment;

/**
 * Places of a subject of the guide, or the favourites (openBrowserList, GuideLauncher.openGuide); the mode (AppSession) and the subject come from ActivityLauncher. Back returns to the guide home.
 */
public class GuideBrowserListActivity extends BaseGuideBrowserListActivity {

    @Override
    final Fragment createListFragment() {
        return GuideBrowserListFragment.newInstance(1010, false, AppSession.getInstance().mode + "_" + GuideBrowserListActivity.class.getName());
    }
}
