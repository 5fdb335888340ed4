/*
 * Map browser for the on-my-way listing that lets the user put points of interest into a day and
 * period of the current itinerary. Tapping a map marker opens the point's dialog in map mode.
 * Selecting a list entry goes through onPoiSelected, which reads selectedDay, selectedPeriod and
 * the tracker's current location from the base class and calls DayCursors to add or remove the
 * point. Before adding, the point's opening is checked against the date of the chosen day. A
 * closed point is parked in pendingPoiId and pendingCheckBox while a confirm dialog asks whether
 * to add it anyway.
 */
package com.velbevik.view.map;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.app.AppConfig;
import com.velbevik.common.DateUtils;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.CursorQuery;
import com.velbevik.handler.DateRangeQuery;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.fragment.poi.PoiDialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

public class GuideBrowserMapOnMyWayActivity extends BaseGuideBrowserMapActivity
{
    @Override
    protected final void onMapCoordinate(int index, int poiId) {
        showPoiFragment(poiId, index, categoryKey);
    }

    @Override
    public final void onPoiSelected(BaseGuideBrowserMapActivity.PoiEntry entry) {
        if (!isFinishing()) {
            entry.checkBox.setChecked(true);
            DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
            if (entry.selected) {
                if (selectedDay >= 0 && selectedPeriod >= 0) {
                    if (DayCursors.isInDay(db, entry.poiId, selectedDay, selectedPeriod, locationTracker.currentLocation)) {
                        if (DayCursors.removeFromDay(entry.poiId, selectedDay, selectedPeriod, true, true, locationTracker.currentLocation, true, this, db)) {
                            entry.checkBox.setChecked(true);
                            entry.selected = false;
                        }
                        // Runs whether or not the removal succeeded, so the point is redrawn in
                        // both cases.
                        refreshPoi(entry.poiId);
                    } else {
                        Poi poi = new Poi(entry.poiId, entry.source);
                        // The date is built in GMT from the itinerary start time. Calendar field 5
                        // is DAY_OF_MONTH, so day 3 gives the start plus two days, while days 0
                        // and 1 both keep the start date.
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        calendar.setTimeInMillis(Itinerary.getCurrent(DatabaseManager.getInstance(getApplicationContext())).getStartTime());
                        if (selectedDay >= 2) {
                            calendar.add(5, selectedDay - 1);
                        }
                        // Checks opening for the chosen period, converted by DateUtils.toPeriod,
                        // rather than for the whole day.
                        if (poi.isOpen(calendar.getTime(), db, DateUtils.toPeriod(selectedPeriod))) {
                            if (DayCursors.addToDay(entry.poiId, selectedDay, selectedPeriod, locationTracker.currentLocation, this, db)) {
                                entry.checkBox.setChecked(false);
                                entry.selected = true;
                            }
                            refreshPoi(entry.poiId);
                        } else {
                            // The id and checkbox are kept on the activity while the confirm
                            // dialog is open.
                            pendingPoiId = entry.poiId;
                            pendingCheckBox = entry.checkBox;
                            ActivityLauncher.showConfirmDialog(this, getString(R.string.Cancel), getString(R.string.Add_to_the_trip), getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__), R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
                        }
                    }
                }
            } else {
                Poi poi = new Poi(entry.poiId, entry.source);
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendar.setTimeInMillis(Itinerary.getCurrent(DatabaseManager.getInstance(getApplicationContext())).getStartTime());
                if (selectedDay >= 2) {
                    calendar.add(5, selectedDay - 1);
                }
                // Unlike the branch above, this checks with isOpenOnDay and no period, and it runs
                // without checking that a day and period are chosen.
                if (poi.isOpenOnDay(calendar.getTime(), db)) {
                    if (DayCursors.addToDay(entry.poiId, selectedDay, selectedPeriod, locationTracker.currentLocation, this, db)) {
                        entry.checkBox.setChecked(false);
                        entry.selected = true;
                        ActivityLauncher.openTripItinerary(this, true);
                    }
                } else {
                    pendingPoiId = entry.poiId;
                    pendingCheckBox = entry.checkBox;
                    ActivityLauncher.showConfirmDialog(this, getString(R.string.Cancel), getString(R.string.Add_to_the_trip), getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__), R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
                }
            }
        }

    }

    @Override
    protected final void showPoiFragment(int poiId, int index, String filter) {
        PoiDialogFragment.showPoiWithMapMode(getSupportFragmentManager(), 71000, poiId, tripId, index, true, filter);
    }

    @Override
    public final Class getListActivityClass() {
        return GuideBrowserOnMyWayListActivity.class;
    }

    @Override
    public final void onBackRequested() {
        ActivityLauncher.openGuideList(this, true, AppConfig.getInstance().currentGuide, tripId, -1);
    }

    @Override
    final void loadMapState() {
        ActivityLauncher.openMtripLogin(tripId, this);
    }

    @Override
    public final CursorQuery createPoiAdapter() {
        // Points on this map are queried through a DateRangeQuery over the base class's
        // dataSource.
        return new DateRangeQuery(dataSource);
    }
}
