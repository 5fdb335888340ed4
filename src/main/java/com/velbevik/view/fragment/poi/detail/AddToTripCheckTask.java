/*
 * Checks off the UI thread whether the fragment's POI is already stored for one day and period of
 * the current itinerary. On the UI thread, a TRUE result shows an already-in-trip toast and FALSE
 * starts an AddToTripTask, which reads the fragment, day and period back through this task.
 */
package com.velbevik.view.fragment.poi.detail;

import android.os.AsyncTask;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.GuideUtils;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;

final class AddToTripCheckTask extends AsyncTask {
    final PoiDetailFragment2 fragment;
    final int day;
    final int period;

    AddToTripCheckTask(PoiDetailFragment2 fragment, int day, int period) {
        this.fragment = fragment;
        this.day = day;
        this.period = period;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkInTrip();
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean b = (Boolean) result;
        super.onPostExecute(b);
        if (fragment.isUnavailable())
            return;

        if (b) { // in trip
            GuideUtils.showLongToastRes(fragment.getActivity(),
                    R.string.This_point_of_interest_is_already_in_the_trip_for_this_day_and_this_period);
        } else {
            new AddToTripTask(this).execute();
        }
    }

    /**
     * A POI not flagged inTrip counts as absent without a database query. Any exception also
     * yields FALSE, so a failed lookup lets the add go ahead.
     */
    private Boolean checkInTrip() {
        Boolean b = Boolean.FALSE;
        try {
            if (!fragment.poi.inTrip)
                return Boolean.FALSE;
            b = DayCursors.contains(fragment.getDatabase(), fragment.poi.id,
                    day, period, Itinerary.getCurrent(fragment.getDatabase()).id);
        } catch (Exception ex) {
        }
        return b;
    }
}
