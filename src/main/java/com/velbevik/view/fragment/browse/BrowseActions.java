/*
 * Static helpers shared by the browse list fragments. Two of them bind a TextView, either to given
 * text or to the first non-blank of two cursor columns. One marks every category as chosen again.
 * Three route a picked place by its AddMode to the place dialog, a permission prompt, trip mode or
 * trip genius. runTaskInBackground adds the place to the trip on an AsyncTask worker and opens the
 * next screen on the main thread once that finishes, while performAction does the same add on the
 * calling thread.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.velbevik.ActivityLauncher;
import com.velbevik.types.AddMode;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.poi.PoiDialogFragment;

public final class BrowseActions {
    /**
     * The text is set in both branches; show only picks VISIBLE or GONE, and GONE also drops the
     * view from the layout.
     */
    public static void setTextOrHide(TextView textView, String text, boolean show) {
        textView.setText(text);
        if (!show) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the first non-blank of two cursor columns: descIdx is tried first when showFirst is
     * true, and descEnIdx first otherwise. For example, with showFirst false, a blank descEnIdx
     * and "x" in descIdx, the view shows "x". It returns false when the view is null (nothing is
     * touched), and when the cursor is null or both columns are blank (the view ends GONE). The
     * cursor must already sit on a row. An exception while reading is logged and the method then
     * returns true.
     */
    public static boolean bindFirstNonEmpty(TextView textView, boolean showFirst, Cursor cursor, int descIdx, int descEnIdx) {
        if (textView == null) {
            return false;
        }
        String description = null;
        try {
            if (cursor == null) {
                textView.setVisibility(View.GONE);
                return false;
            } else {
                // Made visible before the checks so that a view hidden for an earlier row shows
                // again; the blank checks below hide it when needed.
                textView.setVisibility(View.VISIBLE);
            }
            if (showFirst) {
                description = cursor.getString(descIdx);
                if (StringUtils.isBlank(description)) {
                    description = cursor.getString(descEnIdx);
                    if (StringUtils.isBlank(description)) {
                        textView.setVisibility(View.GONE);
                        return false;
                    } else {
                        textView.setText(description);
                    }
                } else {
                    textView.setText(description);
                }
            } else {
                description = cursor.getString(descEnIdx);
                if (StringUtils.isBlank(description)) {
                    description = cursor.getString(descIdx);
                    if (StringUtils.isBlank(description)) {
                        textView.setVisibility(View.GONE);
                        return false;
                    } else {
                        textView.setText(description);
                    }
                } else {
                    textView.setText(description);
                }
            }

        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return true;
    }

    /**
     * "Display all": every category is chosen again, so the lists show all their places (a null
     * chosen flag also counts as chosen, see BrowseSettings).
     */
    public static void clearSelection(DatabaseManager db) {
        // Has no WHERE clause, so every row of ZCATEGORY is updated.
        db.execSql("UPDATE ZCATEGORY SET ZISSELECTED=?", new String[]{"1"});
    }

    /**
     * In ACCOMODATION_GENIUS mode the place is added to the trip on the calling thread before trip
     * genius opens. Every other mode opens the place dialog with the given filter, type and sort.
     * When testExit is set, the activity is reloaded after either branch.
     */
    public static void performAction(int poiId, int poiDbSubjectType, boolean testExit, AddMode addMode, BaseMtripActivity activity, FragmentManager fragmentManager, String filter, int type, String sort) {
        switch (addMode) {
            case ACCOMODATION_GENIUS:
                Poi.addToTrip(poiId, activity, DatabaseManager.getHelper(activity.getApplicationContext()));
                ActivityLauncher.openTripGenius(activity, true, -1);
                break;
            default:
                PoiDialogFragment.showPoiWithFilter(fragmentManager, 1000, poiId, poiDbSubjectType, type, filter, sort);
                break;
        }
        if (testExit) {
            AppUtils.reloadActivity(activity);
        }
    }

    /**
     * The three permission-dialog modes cast the host activity to BaseMtripActivity, so the
     * fragment must sit in one. GUIDE also saves the fragment's state with true before its dialog
     * opens.
     */
    public static void handleMenuAction(int poiId, AddMode addMode, BaseBrowserListFragment fragment) {
        switch (addMode) {
            case ADD_TO_MY_TRIP_FROM_FAVORITE:
                // Modes not listed here finish the activity with the same result.
                fragment.getActivity().setResult(Activity.RESULT_OK);
                ActivityLauncher.openTripMode((BaseMtripActivity) fragment.getActivity(), true);
                break;
            case ACCOMODATION:
                ActivityLauncher.showPermissionDialog((BaseMtripActivity) fragment.getActivity(), poiId, fragment.getChildFragmentManager());
                break;
            case GUIDE:
                fragment.saveState(true);
                ActivityLauncher.showPermissionDialog((BaseMtripActivity) fragment.getActivity(), poiId, fragment.getChildFragmentManager());
                break;
            case ADD_TO_MY_TRIP:
                ActivityLauncher.showPermissionDialog((BaseMtripActivity) fragment.getActivity(), poiId, fragment.getChildFragmentManager());
                break;
            default:
                fragment.getActivity().setResult(Activity.RESULT_OK);
                fragment.getActivity().finish();
                break;
        }
    }

    /**
     * After the add, opens trip genius for ACCOMODATION_GENIUS, or loads and opens the trip for
     * any other mode.
     */
    public static void runTaskInBackground(final int poiId, final int poiDbSubjectType, final BaseMtripActivity activity, final AddMode addMode) {

        new AsyncTask() {
            @Override
            protected final Object doInBackground(final Object[] params) {
                return runInBackground();
            }

            @Override
            protected final void onPostExecute(final Object a) {
                super.onPostExecute((Void) a);
                // Nothing is launched if the activity began finishing while the add ran.
                if (!activity.isFinishing()) {
                    if (addMode == AddMode.ACCOMODATION_GENIUS) {
                        ActivityLauncher.openTripGenius(activity, true, -1);
                    } else {
                        ActivityLauncher.loadAndOpenTrip(activity, DatabaseManager.getHelper(activity.getApplicationContext()));
                    }
                }
            }

            private Void runInBackground() {
                try {
                    final DatabaseManager helper = DatabaseManager.getHelper(activity.getApplicationContext());
                    Poi.addToTrip(poiId, activity, helper);
                } catch (final Exception ex) {
                    AppUtils.logException(ex, false);
                }
                return null;
            }
        }.execute(new Void[0]);
    }
}
