/*
 * Opens the shared transport form for a plane. When the form is saved it notifies up to two
 * receivers: a Listener, told whether the flight was new or edited, and a FlightForm.Listener,
 * asked to reload the flight. It then closes itself.
 */
package com.velbevik.view.fragment.flight;

import android.support.v4.app.FragmentManager;

import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.accommodation.ActionDialogFragment;

/**
 * The transport form for a flight (transport type "plane"): a new flight, or the one in
 * jsonData. A save goes to the parent fragment's, else the activity's, Listener, and a screen
 * that shows the flight (FlightForm.Listener) reads it again.
 */
public class FlightFormFragment extends ActionDialogFragment {

    public interface Listener {
        void onFlightCreated();

        void onFlightUpdated();
    }

    public static FlightFormFragment show(FragmentManager fm) {
        return show(fm, null, false);
    }

    /**
     * @param edit whether jsonData is a stored flight to change, rather than a model for a new one
     */
    public static FlightFormFragment show(FragmentManager fm, String jsonData, boolean edit) {
        // With edit true it passes 1 and the JSON. With edit false it passes -1 and drops
        // jsonData, so show(fm, json, false) opens the same empty form as show(fm).
        return showForm(fm, new FlightFormFragment(), edit ? 1 : -1, "plane", edit ? jsonData : null);
    }

    private boolean isEdit() {
        // Any non-empty KY_DATA argument counts as an edit; without data the form is treated as a
        // new flight.
        return !StringUtils.isEmpty(getArguments().getString("KY_DATA"));
    }

    /**
     * The form was saved (SaveTask tells its parent, this dialog, after the activity's onTripSaved).
     */
    @Override
    public void onFormCompleted() {
        // Each receiver is looked up separately: the parent fragment if it implements the
        // interface, else the activity. Example: a parent that is only a Listener and an activity
        // that is a FlightForm.Listener each get one call.
        Object host = getParentFragment() instanceof Listener ? getParentFragment() : getActivity();
        if (host instanceof Listener) {
            if (isEdit()) {
                ((Listener) host).onFlightUpdated();
            } else {
                ((Listener) host).onFlightCreated();
            }
        }
        Object shown = getParentFragment() instanceof FlightForm.Listener ? getParentFragment() : getActivity();
        if (shown instanceof FlightForm.Listener) {
            ((FlightForm.Listener) shown).reloadFlightDetails();
        }
        // Closes the dialog even after the host has saved its state, without throwing.
        dismissAllowingStateLoss();
    }
}
