/*
 * Map of POIs near the accommodation, listed through TripListCursorProvider; tapping an item adds
 * it to or removes it from the current trip. Back and the picker both open the near-accommodation
 * list. An item already in the chosen day and period is removed. Otherwise it is added when the
 * POI is open at that time, or confirmation is asked when it seems closed. Details open in a POI
 * dialog.
 */
package com.velbevik.view.map;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.common.DateUtils;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.CursorQuery;
import com.velbevik.handler.TripListCursorProvider;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.fragment.poi.PoiDialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

public class GuideBrowserMapNearMyAccomodationActivity extends BaseGuideBrowserMapActivity {

	@Override
	public final CursorQuery getFilter() {
		return new TripListCursorProvider();
	}

	@Override
	public final Class getBrowserClass() {
		return GuideBrowserNearAccomodationListActivity.class;
	}

	@Override
	public final void onBackRequested() {
		ActivityLauncher.openNearAccommodationListDefault(this);
	}

	@Override
	final void openPicker() {
		ActivityLauncher.openNearAccommodationListDefault(this);
	}

	@Override
	protected final void onItemClicked(int position, int poiId) {
		this.showDetails(poiId, position, this.poiType);
	}

	@Override
	public final void handleItem(PoiItem item) {

		// A finishing activity ignores taps, so no trip changes are written while it closes.
		if (this.isFinishing()) return;
		item.checkBox.setChecked(true);

		final DatabaseManager helper = DatabaseManager.getInstance(getApplicationContext());

		if (item.inTrip) {
			// Both indexes must be 0 or more; otherwise an in-trip item only gets its check box
			// ticked.
			if ((this.dayIndex >= 0) && (periodIndex >= 0)) {
				// The early return after removal means the code below runs only for a POI that is
				// not in this day and period.
				if (DayCursors.isPoiInDay(helper, item.poiId, this.dayIndex, periodIndex, this.trip.id)) {

					if (DayCursors.removeVisit(item.poiId, this.dayIndex, periodIndex, true, true, this.trip.id, true, this, helper)) {
						item.checkBox.setChecked(true);
						item.inTrip = false;
					}
					this.refreshPoi(item.poiId);
					return;
				}

				// adding a new entry
				final Poi poi = new Poi(item.poiId, item.poiName);

				final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cal.setTimeInMillis(Itinerary.getCurrent(DatabaseManager.getInstance(getApplicationContext())).getStartTime());
				// The date is the trip start in GMT: dayIndex 0 and 1 both give the start day, and
				// dayIndex 4 gives start + 3 days.
				if (dayIndex >= 2) {
					cal.add(Calendar.DATE, dayIndex - 1);
				}

				if (poi.isOpen(cal.getTime(), helper, DateUtils.toPeriod(periodIndex))) {
					if (DayCursors.addPoi(item.poiId, this.dayIndex, periodIndex, this.trip.id, this, helper)) {
						item.checkBox.setChecked(false);
						item.inTrip = true;
					}
					this.refreshPoi(item.poiId);
				} else {
					// The pending fields keep this POI and its check box while the confirm dialog
					// is open.
					pendingPoiId = item.poiId;
					pendingCheckBox = item.checkBox;
					final String cancel = getString(R.string.Cancel);
					final String addToMyTrip = getString(R.string.Add_to_the_trip);
					final String msg = getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
					ActivityLauncher.showConfirmDialog(this, cancel, addToMyTrip, msg, R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
				}
			}
		} else {

			final Poi poi = new Poi(item.poiId, item.poiName);
			final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTimeInMillis(Itinerary.getCurrent(DatabaseManager.getInstance(getApplicationContext())).getStartTime());
			if (dayIndex >= 2) {
				cal.add(Calendar.DATE, dayIndex - 1);
			}

			// A POI not yet in the trip is checked for the whole date only and added without
			// checking the indexes.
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
	}

	@Override
	public final void showDetails(int poiId, int poiCategoryId, String poiType) {

		// Passes 71000, the POI, cityId, category and type, with the map mode flag set to true.
		PoiDialogFragment.showPoiWithMapMode(getSupportFragmentManager(), 71000, poiId, this.cityId, poiCategoryId, true, poiType);
	}

}
