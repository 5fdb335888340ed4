/*
 * Adds the fragment's POI to the trip off the UI thread, using the day and period held by the
 * AddToTripCheckTask that created it. A TRUE result then shows a confirmation toast, posts event
 * 4223 through the fragment and refreshes the parent when it is an ItineraryFragment.
 */
package com.velbevik.view.fragment.poi.detail;

import android.os.AsyncTask;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;
import com.velbevik.model.NavigationRepository;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.TripActivityCallback;

final class AddToTripTask extends AsyncTask {
    final AddToTripCheckTask checkTask;

    AddToTripTask(AddToTripCheckTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return addToItinerary();
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean b = (Boolean) result;
        // A FALSE result or a gone fragment ends here; the failure was already logged or reported
        // in the background.
        if (checkTask.fragment.isUnavailable() || !b)
            return;

        GuideUtils.showShortToastRes(checkTask.fragment.getActivity(),
                R.string.Added_to_your_itinerary);

        checkTask.fragment.postEvent(
                4223, "",
                null);

        // refresh the parent itinerary
        if(checkTask.fragment.getParentFragment() instanceof ItineraryFragment)
            ((ItineraryFragment)checkTask.fragment.getParentFragment()).refresh();

    }

    private Boolean addToItinerary() {
        try {

            DatabaseManager dbHelper = checkTask.fragment.getDatabase();
            Itinerary.initialize(dbHelper.context);
            Itinerary itin = Itinerary.getCurrent(dbHelper);

            // When the POI is the itinerary's start POI or NavigationRepository.hasPeriod holds
            // for the period, only the POI's in-trip flag is set through Poi.setInTrip. Otherwise
            // DayCursors.addPoi stores it for the day, period and current itinerary, and gets the
            // activity as callback only if it implements TripActivityCallback.
            if (checkTask.fragment.poi.id == Itinerary.getStartPoiId(dbHelper)
                    || NavigationRepository.hasPeriod(dbHelper, checkTask.period)) {
                // update POI directly
                if (Poi.setInTrip(checkTask.fragment.poi.id, null,
                        dbHelper)) {
                    checkTask.fragment.poi.inTrip = true;
                    return Boolean.TRUE;
                }
            } else if (DayCursors.addPoi(checkTask.fragment.poi.id, checkTask.day,
                    checkTask.period, itin.id,
                    (checkTask.fragment.getActivity() instanceof TripActivityCallback ? (TripActivityCallback) checkTask.fragment.getActivity()
                            : null), dbHelper)) {
                checkTask.fragment.poi.inTrip = true;
                // The itinerary cache is cleared only on the DayCursors path.
                Itinerary.clearCache();
                return Boolean.TRUE;
            } else
                AppUtils.reportError();
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }
        // Reached when setInTrip returns false, after addPoi fails and the error is reported, or
        // after a logged exception.
        return Boolean.FALSE;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
