/*
 * Works out in the background whether the fragment's POI is closed today or tomorrow, then loads
 * its linked and related POIs, publishing each result as a progress item keyed by a numeric code.
 * onProgress passes each item, with this task's index, to the fragment's onTaskProgress. The
 * fragment's mLoadComments flag is true from onStarted until onFinished. Before each step the task
 * checks again that the fragment is available and the task is not stopped, and returns early
 * otherwise.
 */
package com.velbevik.view.fragment.poi.detail;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Stopwatch;
import com.velbevik.view.task.MtripAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

/*
 * Loads the opening status for today and tomorrow,
 * then the linked and the related POIs.
 */
final class OpeningStatusTask extends MtripAsyncTask {
    final PoiDetailFragment2 fragment;
    final int index;

    OpeningStatusTask(PoiDetailFragment2 fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    protected Object loadInBackground() {
        return loadOpeningStatus();
    }

    private Boolean loadOpeningStatus() {
        new Stopwatch();
        try {
            if (fragment.isUnavailable() || isStopped())
                return Boolean.FALSE;

            Calendar c = Calendar.getInstance();

            if (!fragment.poi.isOpen(c.getTime(), fragment.getDatabase())) {
                if (fragment.isUnavailable() || isStopped())
                    return Boolean.FALSE;

                // closed today
                publish(
                        1119, true,
                        AppUtils.getColor(fragment.getActivity().getApplicationContext(),
                                R.color.closedTodayColor), fragment.getString(R.string.___CLOSED_TODAY));
            } else {
                if (fragment.isUnavailable() || isStopped())
                    return Boolean.FALSE;

                // Tomorrow is checked only when the POI is open today. Adding one DAY_OF_MONTH
                // rolls over month ends, so 31 January becomes 1 February.
                c.add(Calendar.DAY_OF_MONTH, 1);

                if (!fragment.poi.isOpen(c.getTime(), fragment.getDatabase())) {
                    if (fragment.isUnavailable() || isStopped())
                        return Boolean.FALSE;

                    // closed tomorrow
                    publish(1119, true,
                            AppUtils.getColor(fragment.getActivity().getApplicationContext(),
                                    R.color.closedTomorrowColor), fragment.getString(R.string.___CLOSED_TOMORROW));
                } else {
                    if (fragment.isUnavailable() || isStopped())
                        return Boolean.FALSE;

                    // open today and tomorrow, hide
                    publish(1119, false, -1,
                            null);
                }
            }

            if (fragment.isUnavailable() || isStopped())
                return Boolean.FALSE;

            publish(1117, Poi
                     .findLinked(fragment.getDatabase(), fragment.poi.idMtrip));

            // Related POIs are skipped when the fragment's sourceId is 151000. A non-empty list is
            // published with the first POI's name as its display value.
            if (!fragment.isUnavailable() && !isStopped() && fragment.sourceId != 151000) {
                ArrayList<Poi> relPois = Poi.findRelated(fragment.getDatabase(), fragment.poi.idMtrip);

                if (fragment.isUnavailable() || isStopped())
                    return Boolean.FALSE;

                if (!relPois.isEmpty()) {
                    String dispVal = relPois.get(0).name;

                    publish(121212,
                            relPois, dispVal);
                }
            }

        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }

        // Every path returns FALSE; results reach the fragment only through publish.
        return Boolean.FALSE;
    }

    @Override
    protected void onFinished(Object result) {
        fragment.mLoadComments = false;
        if (!fragment.isUnavailable()) {
            isStopped();
        }

    }

    @Override
    protected void onStarted() {
        fragment.mLoadComments = true;
    }

    @Override
    protected void onProgress(Object[] progress) {
        // Progress arriving after the task is stopped is dropped.
        if (isStopped())
            return;

        fragment.onTaskProgress(progress, index);
    }

}
