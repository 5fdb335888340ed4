/*
 * Keeps two epoch-millisecond times for a date range and builds, in code, a row of two equal-width
 * tappable labels that showDates keeps in step with those times. A tap goes through pickDate to a
 * dialog opened on the child fragment manager. The dialog's answer comes back through
 * onDateSelected, which stores the time, redraws and passes it upward. The times survive
 * recreation through the saved-instance bundle, and setters called before the view exists only
 * store values, which onCreateView then shows.
 */
package com.velbevik.view.component.calendar;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.view.fragment.dialog.DatePickerFragment;

import java.util.Date;

/**
 * The two dates of a stay or a trip, arrival and departure, side by side. A tap on one opens the
 * date picker (a departure can't be picked before the arrival); the chosen day is shown and then
 * reported to the parent fragment, or else to the activity, when it listens for picked dates.
 * A time below 2 means that no date is set.
 */
public class TowDateFragment extends Fragment implements DatePickerFragment.DateSelectedListener {

    /**
     * Bundle keys under which onSaveInstanceState stores the two times and onCreateView reads them
     * back.
     */
    private static final String KEY_START = "tow_date_start", KEY_END = "tow_date_end";

    private long startTime;

    private long endTime;

    /**
     * Applied to both labels on every showDates call, so it also holds for labels built after
     * setEditable was called.
     */
    private boolean editable = true;

    private TextView startView;

    private TextView endView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored times replace whatever setDates stored earlier; on a first creation the fields
        // keep their values.
        if (savedInstanceState != null) {
            startTime = savedInstanceState.getLong(KEY_START);
            endTime = savedInstanceState.getLong(KEY_END);
        }
        Context context = inflater.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The order matters: the first label is the arrival and the second the departure, and each
        // click handler passes that flag on to pickDate.
        startView = addDateView(row, true);
        endView = addDateView(row, false);
        showDates();
        return row;
    }

    private TextView addDateView(LinearLayout row, final boolean first) {
        TextView view = new TextView(row.getContext());
        view.setGravity(Gravity.CENTER);
        // 12 dp of padding in pixels; at a density of 2.0 this is 24 px.
        int padding = (int) (12 * row.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(first);
            }
        });
        // A width of 0 with weight 1 gives each of the two labels half of the row.
        row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the views makes showDates and setEditable skip their view work until the next
        // onCreateView.
        startView = null;
        endView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_START, startTime);
        outState.putLong(KEY_END, endTime);
    }

    private void pickDate(boolean first) {
        if (!editable || !isAdded()) {
            return;
        }
        // The first date opens on the arrival; the departure opens on itself if set, else on the
        // arrival, so start 1700000000000 with end 0 opens on the start. An unset value is then
        // passed as -1.
        long shown = first ? startTime : (endTime >= 2 ? endTime : startTime);
        // A departure can't come before a set arrival; -1 passes no lower bound.
        long minDate = (!first && startTime >= 2) ? startTime : -1;
        ActivityLauncher.showDateRangeDialog(getChildFragmentManager(), first, shown >= 2 ? shown : -1, false, minDate, -1);
    }

    @Override
    public void onDateSelected(long time, boolean firstDay) {
        if (firstDay) {
            startTime = time;
        } else {
            endTime = time;
        }
        showDates();
        // The parent fragment wins over the activity; if neither listens, the date is only stored
        // and shown.
        if (getParentFragment() instanceof DatePickerFragment.DateSelectedListener) {
            ((DatePickerFragment.DateSelectedListener) getParentFragment()).onDateSelected(time, firstDay);
        } else if (getActivity() instanceof DatePickerFragment.DateSelectedListener) {
            ((DatePickerFragment.DateSelectedListener) getActivity()).onDateSelected(time, firstDay);
        }
    }

    public void setDates(long start, long end, Context context) {
        startTime = start;
        endTime = end;
        showDates();
    }

    public void setDates(Date start, Date end, Context context) {
        // A null date becomes 0, which the below-2 rule treats as unset.
        setDates(start == null ? 0 : start.getTime(), end == null ? 0 : end.getTime(), context);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * The arrival/departure and from/to getters return the same two fields as getStartTime and
     * getEndTime.
     */
    public long getArrivalTime() {
        return startTime;
    }

    public long getDepartureTime() {
        return endTime;
    }

    public long getFromTime() {
        return startTime;
    }

    public long getToTime() {
        return endTime;
    }

    /**
     * Lets the user change the dates or not (while a form is being sent).
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        // The null checks let this run before the view exists or after it is destroyed.
        if (startView != null) startView.setEnabled(editable);
        if (endView != null) endView.setEnabled(editable);
    }

    public void setDatesEnabled(boolean enabled) {
        setEditable(enabled);
    }

    private void showDates() {
        // Without labels the times still change, and they are shown when the next view is built.
        if (startView == null || endView == null) {
            return;
        }
        // The medium date format follows the device locale.
        java.text.DateFormat format = android.text.format.DateFormat.getMediumDateFormat(startView.getContext());
        // An unset time shows the placeholder string resource instead of a date.
        startView.setText(startTime >= 2 ? format.format(new Date(startTime)) : getString(R.string.Arrival_date));
        endView.setText(endTime >= 2 ? format.format(new Date(endTime)) : getString(R.string.Departure_date));
        startView.setEnabled(editable);
        endView.setEnabled(editable);
    }
}
