/*
 * Shows a full-screen airport guide for one flight. show packs the flight's airport code, status,
 * times, gate, terminal, direction and previous flight id into the arguments. onCreateView fills
 * the header from them and gives a copy of the same bundle to AirportSubjectsFragment as a child.
 * Both header and child are built from the arguments alone, so the dialog can recreate itself
 * without the caller.
 */
package com.velbevik.view.fragment.airport;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.airportguide.AirportSubjectsFragment;

/**
 * The guide of an airport for a flight: a header with the airport, the flight status, the time
 * (estimated, else scheduled), gate and terminal, above the airport's places by subject
 * (AirportSubjectsFragment, which reads gate, iata, terminal and is_arrival to find the gate).
 */
public class AirportGuideDialog extends DialogFragment {

    private static final String SUBJECTS_TAG = "airport_subjects";

    public static AirportGuideDialog show(FragmentManager fm, String iata, String flightStatus, String scheduledTime, String estimatedTime,
                                          String gate, String terminal, boolean arrival, int previousFlightId) {
        AirportGuideDialog dialog = new AirportGuideDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("iata", iata);
        args.putString("flight_status", flightStatus);
        args.putString("scheduled_time", scheduledTime);
        args.putString("estimated_time", estimatedTime);
        args.putString("gate", gate);
        args.putString("terminal", terminal);
        args.putBoolean("is_arrival", arrival);
        // The "near my gate" choice is offered only when the gate is known.
        args.putString("estimated_departureGate", gate);
        args.putInt("previous_flight_id", previousFlightId);
        dialog.setArguments(args);
        dialog.show(fm, AirportGuideDialog.class.getName());
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.airport_guide_dialog, container, false);
        // The IATA code is upper-cased after nullToEmpty, so a missing code shows as an empty
        // label instead of throwing.
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.airportIataTV)).setText(StringUtils.nullToEmpty(args.getString("iata")).toUpperCase());
        ((TextView) view.findViewById(R.id.airportStatusTV)).setText(StringUtils.nullToEmpty(args.getString("flight_status")));
        // An empty or missing estimated time falls back to the scheduled one. For example,
        // estimated "" and scheduled "14:05" shows 14:05; with both missing the label is empty.
        String time = StringUtils.isEmpty(args.getString("estimated_time")) ? args.getString("scheduled_time") : args.getString("estimated_time");
        ((TextView) view.findViewById(R.id.airportTimeTV)).setText(StringUtils.nullToEmpty(time));
        // Builds "terminal - gate" from the parts present. A gate alone gives just the gate text,
        // and neither leaves the label empty. The separator is added only when a terminal came
        // first.
        StringBuilder place = new StringBuilder();
        if (!StringUtils.isEmpty(args.getString("terminal"))) {
            place.append(getString(R.string.airport_terminal, args.getString("terminal")));
        }
        if (!StringUtils.isEmpty(args.getString("gate"))) {
            if (place.length() > 0) {
                place.append(" - ");
            }
            place.append(getString(R.string.airport_gate, args.getString("gate")));
        }
        ((TextView) view.findViewById(R.id.airportGateTV)).setText(place);
        view.findViewById(R.id.airportCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // On recreation the child manager restores the subjects fragment, so it is added only
        // once; new Bundle(args) gives it its own copy of the arguments.
        if (getChildFragmentManager().findFragmentByTag(SUBJECTS_TAG) == null) {
            AirportSubjectsFragment subjects = new AirportSubjectsFragment();
            subjects.setArguments(new Bundle(args));
            getChildFragmentManager().beginTransaction().add(R.id.airportSubjectsContainer, subjects, SUBJECTS_TAG).commit();
        }
        return view;
    }
}
