/*
 * Checks the trip dates chosen on the settings screen. When they pass, it writes the name and
 * dates to the current itinerary and reopens the trip. The checks run in order: a span over 30
 * days, then departure before arrival, then a span under half a day. The first failure shows a
 * message and stops the save. Saving writes the name only when it differs ignoring case,
 * normalizes both dates, stores the itinerary and resets the day count, and only then launches the
 * trip screen.
 */
package com.velbevik.view.trip;

import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.StringUtils;

import java.util.Calendar;
import java.util.Date;

final class SaveClickListener implements View.OnClickListener {
    private final TripSettingActivity activity;

    public SaveClickListener(TripSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The later checks run only while isOk is still true, so at most one message is shown per
        // tap.
        boolean isOk = true;
        // validate dates
        long fromTime = activity.dateFragment.getFromTime();
        long toTime = activity.dateFragment.getToTime();
        long localFromTime = activity.dateFragment.getFromTime();
        long localToTime = activity.dateFragment.getToTime();
        // For example, a span of 31 days fails here and shows the maximum-duration dialog, while a
        // 10-day span moves on to the next checks.
        if (StringUtils.daysBetween(localFromTime, localToTime) > 30.0) {
            isOk = false;
            ActivityLauncher.showOneButtonDialog(
                    activity,
                    activity.getString(R.string.Maximum_duration_of_the_itinerary_is_decimalValue__days____Please_review_your_trip_dates, 30));
        } else if (new Date(localToTime).before(new Date(localFromTime))) {
            isOk = false;
            // toast departure date must be after arrival date
            activity.showInfo(R.string.Your_departure_date_must_be_after_your_arrival_date);
        }

        if (isOk) {
            // A span under half a day, such as arrival and departure on the same date, is rejected
            // here even though it passed the ordering check.
            if (StringUtils.daysBetween(fromTime, toTime) < 0.5) {
                isOk = false;
                // show alert invalid dates

                ActivityLauncher.showOneButtonDialog(
                        activity,
                        activity.getString(R.string.Your_trip_starts_and_ends_the_same_day_tow_points__invalid_arrival_and_departure_start_periods));
            }
        }
        if (isOk) {
            final DatabaseManager hlp = DatabaseManager.getInstance(activity.getApplicationContext());
            Itinerary it = Itinerary.getCurrent(hlp);
            String name = activity.tripNameInput.getText().toString();
            // A change that only alters letter case is not written, and the cached itinerary is
            // refreshed only when updateName reports success.
            if (!name.equalsIgnoreCase(it.name)) {
                it.name = name;
                if (Itinerary.updateName(hlp, name, it.id, it.idShare)) {
                    Itinerary.refresh(hlp);
                }
            }

            long from = activity.dateFragment.getFromTime();
            long to = activity.dateFragment.getToTime();
            Calendar c = Calendar.getInstance();
            // start
            c.setTime(StringUtils.toDate(from));
            // Both ends are normalized before they are stored, so the day count below is computed
            // from the normalized start and end.
            it.setStartTime(StringUtils.normalizeDate(c.getTimeInMillis()));
            //to
            c.setTime(StringUtils.toDate(to));
            it.startSet = true;
            it.endSet = true;
            it.setEndTime(StringUtils.normalizeDate(c.getTimeInMillis()));

            it.updatedAt = System.currentTimeMillis();
            Itinerary.save(it, true, DatabaseManager.getInstance(activity.getApplicationContext()));
            // deleteByItinerary is called only when getCount returns a positive value, and that
            // value is passed to it.
            int oldDay = Itinerary.getCount(hlp);
            if (oldDay > 0) {
                Poi.deleteByItinerary(oldDay, null, hlp);
            }
            // The day count includes both ends: a start and an end three days apart give 1 + 3 = 4
            // days.
            DayCursors.updateDayCount(
                    1 + StringUtils.daysBetween(it.getStartTime(), it.getEndTime()), it.id, hlp);
            // The trip is reopened only after the itinerary and its day count have been saved.
            ActivityLauncher.loadAndOpenTrip(activity, hlp);

        }
    }
}
