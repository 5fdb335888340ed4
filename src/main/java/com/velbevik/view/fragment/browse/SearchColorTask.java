/*
 * Runs the fragment's loadFromDatabase on an AsyncTask worker and hands its boolean result to
 * setDisplayFilterActive on the main thread, unless the fragment is no longer alive by then. A
 * failed load is logged and counts as false.
 */
package com.velbevik.view.fragment.browse;

import android.os.AsyncTask;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;

final class SearchColorTask extends AsyncTask {

    final BaseBrowserListFragment fragment;

    SearchColorTask(BaseBrowserListFragment browserListFragment) {
        super();
        fragment = browserListFragment;
    }

    @Override
    protected final Object doInBackground(Object o[]) {
        return queryInBackground();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Never null, since queryInBackground always returns a boxed value.
        Boolean filterActive = (Boolean) result;
        super.onPostExecute(filterActive);
        if (fragment != null && !fragment.isNotAlive())
            fragment.setDisplayFilterActive(filterActive.booleanValue());
    }

    private Boolean queryInBackground() {
        boolean flag;
        try {
            flag = fragment.loadFromDatabase(DatabaseManager.getHelper(fragment.getContext()));
        } catch (Exception exception) {
            AppUtils.logException(exception, false);
            flag = false;
        }
        return Boolean.valueOf(flag);
    }
}
