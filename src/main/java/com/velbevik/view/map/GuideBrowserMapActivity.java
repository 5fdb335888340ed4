/*
 * Guide POI map whose behaviour follows the AddMode held in AppSession, with GUIDE used when that
 * mode is null. The mode is read before the base startup and again in initMode. Every key override
 * uses it, so saved state is kept apart per mode and, for most keys, per cityId and city. Tapping
 * an item either sets an accommodation, starts a background task, or adds the POI to or removes it
 * from the current trip day and period. When the POI seems closed, the user is asked to confirm
 * first.
 */
package com.velbevik.view.map;

import android.os.Bundle;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.AddMode;
import com.velbevik.common.DateUtils;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.CursorQuery;
import com.velbevik.handler.LocationQuery;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.browse.BrowseActions;
import com.velbevik.view.fragment.dialog.LocationDialogs;

import java.util.Calendar;
import java.util.TimeZone;

public class GuideBrowserMapActivity extends BaseGuideBrowserMapActivity implements LocationDialogs.MapActionListener {

	/**
	 * Null before startup and after onDestroy; every key getter below calls toString on it.
	 */
	private AddMode mode;

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		// The mode is loaded only for an activity that is not finishing, and before super so it is
		// set during the base startup.
		if (!isFinishing()) {
			mode = AppSession.getInstance().mode;
			if (mode == null) mode = AddMode.GUIDE;
		}
		super.startBackgroundServices(savedInstanceState);
	}

	@Override
	public final CursorQuery getFilter() {

		return new LocationQuery(this.currentLocation);
	}

	@Override
	public final Class getBrowserClass() {
		return GuideBrowserListActivity.class;
	}

	@Override
	public final void onBackRequested() {

		// Passes the AppSession mode as read, without the GUIDE fallback, while openPicker passes
		// the field.
		ActivityLauncher.openBrowserList(this, true, AppSession.getInstance().mode, cityId, -1);
	}

	@Override
	public final void onResultEvent(final int requestCode, final String key, final Object value) {

		super.onResultEvent(requestCode, key, value);

		// Request 45 continues to trip genius in ACCOMODATION_GENIUS mode and to login in every
		// other mode.
		if (requestCode == 45) {
			switch (mode) {
			case ACCOMODATION_GENIUS:
				ActivityLauncher.openTripGenius(this, true, -1);
				break;
			default:
				final DatabaseManager helper = DatabaseManager.getInstance(getApplicationContext());
				ActivityLauncher.openMtripLogin(this, helper);
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.mode = null;
	}

	@Override
	public final String getSubjectKey() {
		final String s = mode.toString();
		AppSettings.getInstance(getApplicationContext());
		// Differs from the base key by the mode text placed after the prefix, and always names
		// GuideBrowserListActivity.
		return "KY_CURRENT_SUBJECT_" + s + "_" + GuideBrowserListActivity.class.getName() + "_" + AppSettings.getCity();
	}

	@Override
	public final String getMessageKey() {
		final String s = mode.toString();
		AppSettings.getInstance(getApplicationContext());
		// The mode text follows "mess" with no underscore, unlike the base key "mess_".
		return "mess" + s + "_" + AppSettings.getCity();
	}

	@Override
	public final String getStartDateKey() {
		final String s = mode.toString();
		AppSettings.getInstance(getApplicationContext());
		// Both cityId and the AppSettings city appear, so a start date saved for one mode and city
		// is not seen by another.
		return "optComp_new_startdate_" + s + "_" + this.cityId + "_" + AppSettings.getCity();
	}

	@Override
	public final String getEndDateKey() {
		final String s = mode.toString();
		AppSettings.getInstance(getApplicationContext());
		return "optComp_new_enddate_" + s + "_" + this.cityId + "_" + AppSettings.getCity();
	}

	@Override
	public final String getOptionKey() {
		final String s = mode.toString();
		AppSettings.getInstance(getApplicationContext());
		return "optComp_new_" + s + "_" + this.cityId + "_" + AppSettings.getCity();
	}

	@Override
	public final String getCategoryKey() {
		final String s = mode.toString();
		AppSettings.getInstance(getApplicationContext());
		return "current_category_key_" + s + "_" + this.cityId + "_" + AppSettings.getCity();
	}
	
	@Override
	public final String getSelectionKey() {
		final String s = mode.toString();
		AppSettings.getInstance(getApplicationContext());
		return "current_selection_" + s + "_" + this.cityId + "_" + AppSettings.getCity();
	}
	
	@Override
	public final String getPoiIdKey() {
		final String s = mode.toString();
		AppSettings.getInstance(getApplicationContext());
		return "id_poi_key_of_br_" + s + "_" + GuideBrowserListActivity.class.getName() + "_" + AppSettings.getCity();
	}

	@Override
	public final String getSubtitle() {
		final String s = mode.toString();
		AppSettings.getInstance(getApplicationContext());
		return "CURRENT_POSITION_POI_" + s + "_" + GuideBrowserListActivity.class.getName() + "_" + AppSettings.getCity();
	}

	@Override
	public final String getMunicipalityKey() {
		final String s = mode.toString();
		AppSettings.getInstance(getApplicationContext());
		return "current_municipality_key_" + s + "_" + this.cityId + "_" + AppSettings.getCity();
	}

	@Override
	final void openPicker() {
		ActivityLauncher.openBrowserList(this, true, this.mode, this.cityId, -1);
	}

	@Override
	protected final boolean initMode() {

		// Repeats the null-to-GUIDE fallback so the mode is set even when initMode runs on its
		// own.
		mode = AppSession.getInstance().mode;
		if (mode == null) mode = AddMode.GUIDE;

		return super.initMode();
	}

	@Override
	protected final void onItemClicked(int position, int poiId) {
		// The list position is passed as the poiCategoryId argument of showDetails.
		this.showDetails(poiId, position, this.poiType);
	}

	@Override
	public final void handleItem(PoiItem item) {

		final DatabaseManager helper = DatabaseManager.getInstance(getApplicationContext());

		// Modes without a case leave the item untouched.
		switch (this.mode) {

		case ACCOMODATION_GENIUS:

			Poi.setAsAccommodation(item.poiId, this, helper);
			ActivityLauncher.openTripGenius(this, true, -1);
			break;

		case ACCOMODATION:
			item.checkBox.setChecked(true);
			// Ticks the box and leaves the rest to a background task for the trip's displayed day.
			BrowseActions.runTaskInBackground(item.poiId, this.trip.displayDay, this, this.mode);
			break;

		case ADD_TO_MY_TRIP_FROM_FAVORITE:
		case ADD_TO_MY_TRIP:
			item.checkBox.setChecked(true);
			if (item.inTrip) {
				// An in-trip item changes only when both indexes are 0 or more; otherwise it just
				// gets its box ticked and the markers refreshed.
				if ((this.dayIndex >= 0) && (periodIndex >= 0)) {

					// Already in this day and period means remove; otherwise the POI is added to
					// this period.
					if (DayCursors.isPoiInDay(helper, item.poiId, this.dayIndex, periodIndex, this.trip.id)) {

						if (DayCursors.removeVisit(item.poiId, this.dayIndex, periodIndex, true, true, this.trip.id, true, this, helper)) {

							item.checkBox.setChecked(true);
							item.inTrip = false;
						}
						this.refreshPoi(item.poiId);
					} else {

						// adding a new entry
						Poi poi = new Poi(item.poiId, item.poiName);

						// The day is taken in GMT from the trip start, plus dayIndex - 1 days from
						// dayIndex 2 on, so dayIndex 0 and 1 both mean the start day and dayIndex
						// 3 means start + 2 days.
						final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						cal.setTimeInMillis(Itinerary.getCurrent(DatabaseManager.getInstance(getApplicationContext())).getStartTime());
						if (dayIndex >= 2) {
							cal.add(Calendar.DATE, dayIndex - 1);
						}

						// Opening is checked for the period from DateUtils.toPeriod(periodIndex);
						// if the POI seems closed, it is not added.
						if (poi.isOpen(cal.getTime(), helper, DateUtils.toPeriod(periodIndex))) {
							if (DayCursors.addPoi(item.poiId, this.dayIndex, periodIndex, this.trip.id, this, helper)) {
								item.checkBox.setChecked(false);
								item.inTrip = true;
							}
							this.refreshPoi(item.poiId);
						} else {
							// The pending fields hold this POI and its check box while the confirm
							// dialog is open.
							pendingPoiId = item.poiId;
							pendingCheckBox = item.checkBox;
							final String cancel = getString(R.string.Cancel);
							final String addToMyTrip = getString(R.string.Add_to_the_trip);
							final String msg = getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
							ActivityLauncher.showConfirmDialog(this, cancel, addToMyTrip, msg, R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
						}
					}

				}
			} else {

				Poi poi = new Poi(item.poiId, item.poiName);
				final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cal.setTimeInMillis(Itinerary.getCurrent(DatabaseManager.getInstance(getApplicationContext())).getStartTime());
				if (dayIndex >= 2) {
					cal.add(Calendar.DATE, dayIndex - 1);
				}

				// A POI not yet in the trip is checked against the whole date only, and it is
				// added without the index check used above.
				if (poi.isOpenOnDate(cal.getTime(), helper)) {

					if (DayCursors.addPoi(item.poiId, this.dayIndex, periodIndex, this.trip.id, this, helper)) {
						item.checkBox.setChecked(false);
						item.inTrip = true;
					}
					this.refreshPoi(item.poiId);
				} else {
					pendingPoiId = item.poiId;
					pendingCheckBox = item.checkBox;
					final String cancel = getString(R.string.Cancel);
					final String addToMyTrip = getString(R.string.Add_to_the_trip);
					final String msg = getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
					ActivityLauncher.showConfirmDialog(this, cancel, addToMyTrip, msg, R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
				}
			}
			// Markers refresh after either trip branch.
			mapFragment.refreshMarkers(false);
			break;

		default:
			break;
		}

	}

	@Override
	protected final void showDetails(int poiId, int poiCategoryId, String poiType) {

		BrowseActions.performAction(poiId, this.cityId, false, this.mode, this, this.getSupportFragmentManager(), null, poiCategoryId, poiType);

	}

	@Override
	public final void onAddToTrip(int year, int month, int day) {

		ViewUtils.addToTrip(this, year, month, day);

		// Genius mode goes back to trip genius, and every other mode goes to trip mode.
		if (mode == AddMode.ACCOMODATION_GENIUS) {
			ActivityLauncher.openTripGenius(this, true, -1);
		} else {
			ActivityLauncher.openTripMode(this, true);
		}

	}
}
