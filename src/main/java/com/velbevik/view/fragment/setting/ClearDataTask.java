/*
 * Clears one confirmed guide off the main thread through ClearDataFragment.clearGuideData. A
 * progress indicator is shown first. Unless the activity is finishing, the task afterwards hides
 * the indicator, shows a Done toast and restarts loader 0 so the guide list reloads.
 */
package com.velbevik.view.fragment.setting;

import android.os.AsyncTask;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;

final class ClearDataTask extends AsyncTask {
    final ClearDataFragment fragment;
    final String guideCode;

    ClearDataTask(ClearDataFragment fragment, String guideCode) {
        this.fragment = fragment;
        this.guideCode = guideCode;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        ((BaseMtripActivity) fragment.getActivity()).showProgress(95);

    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The result of clearGuideData is ignored, and true is returned regardless.
        ClearDataFragment.clearGuideData(guideCode, fragment.getContext());
        return true;
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute((Boolean) result);
        if (!fragment.isActivityFinishing()) {
            ((BaseMtripActivity) fragment.getActivity()).hideProgress(95);
            GuideUtils.showShortToastRes(((BaseMtripActivity) fragment.getActivity()), R.string.Done);
            fragment.getLoaderManager().restartLoader(0, null, fragment);
        }
    }
}
