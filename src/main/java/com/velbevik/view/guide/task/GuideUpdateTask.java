/*
 * Writes the category mode and activation state for one mode and POI on a background thread. Then,
 * on the main thread, it either opens the coupon list for that POI or shows the time dialog for
 * the mode. The two phases share a three-element array: whether the mode has more than one
 * category row, a list holding poiId, and whether the POI counts as selected. The fragment is held
 * weakly, and each phase does nothing once it is gone or its activity is finishing.
 */
package com.velbevik.view.guide.task;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.CategoryQuery;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.guide.GuideActivityFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Updates the category selection for a mode on a background thread,
 * then opens the matching screen.
 */
public final class GuideUpdateTask extends AsyncTask<Void, Void, Object[]> {

    private final WeakReference<GuideActivityFragment> fragmentRef;
    private final int poiId;
    private final int mode;

    public GuideUpdateTask(GuideActivityFragment fragment, int poiId, int mode) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.poiId = poiId;
        this.mode = mode;
    }

    @Override
    protected Object[] doInBackground(Void... params) {
        return loadResults();
    }

    @Override
    protected void onPostExecute(Object[] args) {
        super.onPostExecute(args);
        // Anything other than a three-element array, including the null from a failed or skipped
        // load, opens nothing.
        if (fragmentRef != null && args != null && args.length == 3) {
            final GuideActivityFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isActivityFinishing()) {
                final FragmentActivity activity = fragment.getActivity();
                if (activity != null) {

                    final List<Integer> poIs = (List<Integer>) args[1];
                    // The flags are parsed from their string form, so any value other than "true",
                    // ignoring case, reads as false.
                    final boolean multipleSelectionAllowed = Boolean.valueOf(args[0].toString());
                    final boolean poiSelected = Boolean.valueOf(args[2].toString());
                    // The coupon list opens only when both flags are true; every other combination
                    // shows the time dialog.
                    if (multipleSelectionAllowed && poiSelected) {
                        ActivityLauncher.openCouponList(activity, mode, poIs);
                    } else {
                        ActivityLauncher.showTimeDialog(mode, fragment.getChildFragmentManager());
                    }
                }
            }
        }
    }

    private Object[] loadResults() {
        Object[] result = null;
        Cursor cursor = null;
        try {
            final GuideActivityFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isActivityFinishing()) {
                final DatabaseManager db = fragment.getDbHelper();
                // The rows are counted from a cursor opened before the mode changes below are
                // written.
                cursor = CategoryQuery.queryByMode(mode, false, db);
                // A positive poiId sets the mode to 0 and activates that POI. Zero or a negative
                // id sets the mode to 1 and activates nothing.
                if (poiId > 0) {
                    CategoryQuery.setMode(mode, 0, (DatabaseManager) db);
                    CategoryQuery.setActive(true, poiId, db);
                } else {
                    CategoryQuery.setMode(mode, 1, (DatabaseManager) db);
                }
                // The third element is true when poiId is not positive, or when the POI is active
                // after the update. For example, poiId 0 gives true, and poiId 7 gives true only
                // if isActive reports it. The first element is true for two or more rows.
                result = new Object[]{cursor.getCount() > 1, Arrays.asList(poiId), (poiId > 0 && !CategoryQuery.isActive(mode, poiId, db)) ? false : true};
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            // Runs even after an exception, and also when the fragment was gone and the cursor was
            // never opened.
            AppUtils.closeQuietly(cursor);
        }
        return result;
    }
}
