/*
 * Shows a system time picker seeded from the arguments and passes the chosen time to whichever
 * TimeSetListener hosts it. newInstance stores the hour and minute. onCreateDialog falls back to
 * the current clock for a missing key and follows the device's 12/24-hour setting. onTimeSet
 * prefers a parent fragment that implements the listener over the activity, and does nothing if
 * neither does.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.Kurdistan_tourism.guide.R;

import java.util.Calendar;

public class TimePickerFragment extends PermissionAwareFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        Bundle b = getArguments();
        // Values written by newInstance always win. The Calendar fallback applies only to a bundle
        // without these keys; for example, a missing KEY_MINUTE gives the current minute.
        // getArguments must not be null here.
        int hour = b.getInt("KEY_HOUR_OF_DAY", c.get(Calendar.HOUR_OF_DAY));
        int minute = b.getInt("KEY_MINUTE", c.get(Calendar.MINUTE));
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), R.style.Theme_datePiker, this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The parent fragment is checked first, so a picker shown from a child fragment reports
        // there even when the activity also listens. The boolean returned by onTimeSelected is not
        // used.
        if (getParentFragment() instanceof TimeSetListener) {
            TimeSetListener listener = (TimeSetListener) getParentFragment();
            getArguments().getInt("facebook-session", -1);
            listener.onTimeSelected(hourOfDay, minute);
        } else if (getActivity() instanceof TimeSetListener) {
            TimeSetListener listener = (TimeSetListener) getActivity();
            getArguments().getInt("facebook-session", -1);
            listener.onTimeSelected(hourOfDay, minute);
        }
    }

    /**
     * Replaces any fragment under the same class-name tag before showing the new picker.
     */
    public static TimePickerFragment newInstance(FragmentManager manager, int hourOfDay, int minute) {
        ResultDialogFragment.removeFragmentByTag(manager, TimePickerFragment.class.toString());
        final TimePickerFragment dialog = new TimePickerFragment();
        final Bundle args = new Bundle();
        args.putInt("KEY_HOUR_OF_DAY", hourOfDay);
        args.putInt("KEY_MINUTE", minute);
        args.putInt("facebook-session", -1);
        args.putBoolean("NEED_VALIDATION", false);
        dialog.setArguments(args);
        dialog.show(manager, TimePickerFragment.class.toString());
        return dialog;
    }

    public interface TimeSetListener {

        public boolean onTimeSelected(int hourOfDay, int minute);
    }

    /**
     * Reports location handling as off for this picker; the empty callback below matches that.
     */
    @Override
    public final boolean isLocationEnabled() {
        return false;
    }

    @Override
    public final void onLocationReceived(int questParamId, int locationStatus, Location location) {
    }
}
