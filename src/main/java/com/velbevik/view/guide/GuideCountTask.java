/*
 * Fetches category counts for one item in the background and uses them to pick the next screen.
 * Message 95 is posted to the activity before loading, and onPostExecute calls hideLoading on both
 * outcomes unless the fragment is finishing.
 */
package com.velbevik.view.guide;

import android.os.AsyncTask;

import com.velbevik.ActivityLauncher;
import com.velbevik.model.CategoryQuery;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;

import java.util.Arrays;

final class GuideCountTask extends AsyncTask<Void, Void, Object[]> {

    private final BaseFragment3 fragment;
    private final int itemId;

    GuideCountTask(BaseFragment3 fragment, int itemId) {
        this.fragment = fragment;
        this.itemId = itemId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ((BaseMtripActivity)fragment.getActivity()).postEmptyMessage(95);
    }

    @Override
    protected Object[] doInBackground(Void[] params) {
        return loadGuideCounts();
    }

    @Override
    protected void onPostExecute(Object[] result) {
        super.onPostExecute(result);
        // On a null result (load failed), only the loading indicator started in onPreExecute is
        // hidden.
        if (!fragment.isFinishing() && result == null) {
            fragment.hideLoading();
        }
        if (!fragment.isFinishing() && result != null) {
            fragment.hideLoading();
            // Entries are read through toString and Integer.valueOf, so each may be of any type
            // whose text is an integer, and index 1 is not read. For example, {1, x, 7} opens the
            // time dialog, while {3, x, 7} opens the coupon list with the single id 7.
            if (Integer.valueOf(result[0].toString()) <= 1) {
                ActivityLauncher.showTimeDialog(itemId, fragment.getChildFragmentManager());
            }else {
                ActivityLauncher.openCouponList(fragment.getActivity(), itemId,
                        Arrays.asList(new Integer[]{Integer.valueOf(result[2].toString())}));
            }
        }
    }

    /**
     * Exceptions are logged and become null, which onPostExecute treats as a failed load.
     */
    private Object[] loadGuideCounts() {
        try{
            return CategoryQuery.loadCategoryCounts(itemId, fragment.getDbHelper());

        }catch (Exception error){
            AppUtils.logError(error, false);
        }
        return null;
    }
}
