/*
 * Opens the platform DatePickerDialog on the start date and applies any min and max bounds. It
 * turns the chosen day into midnight milliseconds for a DateSelectedListener. The OK button and,
 * in auto-validate mode, the date-changed callback both go through onDateSet. isLocationEnabled
 * returns false to opt out of PermissionAwareFragment's location handling.
 */
package com.velbevik.view.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.widget.DatePicker;

import com.Kurdistan_tourism.guide.R;

import java.util.Calendar;

/**
 * Shows a date picker (arguments from ActivityLauncher.showDateRangeDialog: "KY_d" the start date
 * or -1 for today, "KY_IS_FIRST_DAY", "auto_validate", "minDate"/"maxDate" or -1) and reports the
 * chosen day, at 00:00 local time, to a parent fragment, or else to the host activity, whichever
 * implements DateSelectedListener. With "auto_validate" a tap on a day is taken at once, without
 * the OK button.
 */
public class DatePickerFragment extends PermissionAwareFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // There is no null check, so the fragment must be created with arguments.
        final Bundle b = getArguments();
        final Calendar c = Calendar.getInstance();
        final long d = b.getLong("KY_d", -1);
        // Only a positive time is applied: -1, 0 or a missing key keep the current date.
        if (d > 0) {
            c.setTimeInMillis(d);
        }
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.Theme_datePiker, this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        final DatePicker picker = dialog.getDatePicker();
        final long minDate = b.getLong("minDate", -1);
        final long maxDate = b.getLong("maxDate", -1);
        // Each bound is applied only when positive, so -1 leaves that side open.
        if (minDate > 0) {
            picker.setMinDate(minDate);
        }
        if (maxDate > 0) {
            picker.setMaxDate(maxDate);
        }
        if (b.getBoolean("auto_validate", false)) {
            // init() is called only to attach the change listener. Passing the same year, month
            // and day keeps the shown date unchanged.
            picker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                    new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Delivers the date and closes right away, so the user never needs the
                            // OK button.
                            onDateSet(view, year, monthOfYear, dayOfMonth);
                            dismiss();
                        }
                    });
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        final Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds, which set() below would leave in place. For example, a
        // pick of day 5 made at 14:37:12.450 yields 00:00:00.000 of that day. month is zero-based,
        // as Calendar expects.
        c.clear();
        c.set(year, month, dayOfMonth, 0, 0, 0);
        final boolean firstDay = getArguments().getBoolean("KY_IS_FIRST_DAY", false);
        // The parent fragment is checked before the activity, as in TimePickerFragment.
        if (getParentFragment() instanceof DateSelectedListener) {
            ((DateSelectedListener) getParentFragment()).onDateSelected(c.getTimeInMillis(), firstDay);
        } else if (getActivity() instanceof DateSelectedListener) {
            ((DateSelectedListener) getActivity()).onDateSelected(c.getTimeInMillis(), firstDay);
        }
    }

    public interface DateSelectedListener {

        /**
         * @param time the chosen day at 00:00 local time, in milliseconds
         * @param firstDay the "KY_IS_FIRST_DAY" argument: true for a first (arrival) day
         */
        void onDateSelected(long time, boolean firstDay);
    }

    @Override
    public final boolean isLocationEnabled() {
        return false;
    }

    @Override
    public final void onLocationReceived(int fbMode, int requestCode, Location location) {
    }
}
