package com.velbevik.view.trip;

import android.os.AsyncTask;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/**
 * Loads itinerary dates and accommodation name off the UI thread and applies them to the activity.
 */
final class TripGeniusActivity$4 extends AsyncTask<Void, Void, Object[]> {
	final TripGeniusActivity activity;

	 TripGeniusActivity$4(TripGeniusActivity activity) {
		 super();
		 this.activity = activity;
	}

	 @Override
	 protected final Object[] doInBackground(Void... params) {
		 return loadTripData();
		 }

	 @Override
	 protected final void onPostExecute(Object[] result) {
		 super.onPostExecute(result);

		 // Null result means no current itinerary or a load failure; nulled views mean the
		 // activity was destroyed.
		 if (result == null || activity.isFinishing() || activity.onlyFavoriteSwitch == null || activity.helperOnlyUseFavView == null
		 || activity.dateFragment == null || activity.accommodationText == null) {
			 return;
			 }

		 try {
			 activity.onlyFavoriteSwitch.setChecked(activity.onlyFavorites);

			// only used favorites
			 activity.onlyFavoriteSwitch.setEnabled(activity.accommodationsAvailable);
			 activity.helperOnlyUseFavView.setEnabled(activity.accommodationsAvailable);
			
			 // Items 0 and 1 are arrival and departure, parsed back from their string forms as
			 // longs.
			 activity.dateFragment.setDates(Long.valueOf(result[0].toString()).longValue(),
			 Long.valueOf(result[1].toString()).longValue(), activity.getApplicationContext());
			
			 if (activity.showAccommodation) {
			// accommodation
			 if (result.length == 3 && StringUtils.isEmpty(result[2].toString()) == false) {
			 activity.accommodationText.setText(result[2].toString());
			 activity.hideAccommodationSection();
			 } else {
			 activity.accommodationText.setText(activity.getString(R.string.Specify_your_accommodation));
			 }
			 }
			 } catch (Exception exception) {
			 AppUtils.handleException(exception, false);
			 }
		 }

	 private Object[] loadTripData() {
		 try {
			 DatabaseManager dbh = DatabaseManager.getInstance(activity.getApplicationContext());
			 // These fields are written on the worker thread and read later on the UI thread in
			 // onPostExecute.
			 activity.accommodationsAvailable = Poi.hasFavorites(dbh);
			 // The stored only-favorites choice counts only while favorites exist.
			 activity.onlyFavorites = activity.preferences.getBoolean("KY_IS_ONLY_FAV") && activity.accommodationsAvailable;
			
			 Itinerary itinerary = Itinerary.getCurrent(dbh);
			 if (itinerary != null) {
				 if (activity.showAccommodation) {
					 Poi poi = Poi.getAccommodation(dbh);
					 if (poi != null) {
						 return (new Object[] {
								 itinerary.getArrivalDate(), itinerary.getDepartureDate(), poi.name
								 });
					 }
				 }
				 return (new Object[] {
						 itinerary.getArrivalDate(), itinerary.getDepartureDate()
						 });
			 }
		 } catch (Exception e) {
			 AppUtils.handleException(e, false);
		 }
		 return null;
	 }
}
