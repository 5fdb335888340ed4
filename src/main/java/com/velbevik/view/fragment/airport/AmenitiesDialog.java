/*
 * Shows a dialog listing four on-board amenities of one flight, each as an available or
 * unavailable label. show() turns the flight JSON into a string argument, and onCreateView parses
 * it back and takes its "user_transport_amenities" object. It then binds one TextView per flag
 * through bind(). Missing or unparsable data falls back to an empty object, so every amenity then
 * shows as unavailable.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The on-board amenities of a flight (its "user_transport_amenities"): wifi, fresh food, power
 * and entertainment, each shown as available or not.
 */
public class AmenitiesDialog extends DialogFragment {

    private static final String ARG_FLIGHT = "flight";

    public static AmenitiesDialog show(FragmentManager fm, JSONObject flight) {
        AmenitiesDialog dialog = new AmenitiesDialog();
        Bundle args = new Bundle();
        // A null flight is stored as a null string, which onCreateView treats like missing
        // amenities.
        args.putString(ARG_FLIGHT, flight != null ? flight.toString() : null);
        dialog.setArguments(args);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialog.show(fm, AmenitiesDialog.class.getName());
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.amenities_dialog, container, false);
        JSONObject amenities = null;
        try {
            String flight = getArguments() != null ? getArguments().getString(ARG_FLIGHT) : null;
            // optJSONObject yields null when the key is absent or not an object, and the null
            // check below handles that the same way as a parse failure.
            amenities = flight != null ? new JSONObject(flight).optJSONObject("user_transport_amenities") : null;
        } catch (JSONException e) {
            amenities = null;
        }
        if (amenities == null) {
            amenities = new JSONObject();
        }
        // optBoolean returns false for a missing key, so an absent flag reads as unavailable.
        bind(view, R.id.amenityWifiTV, R.string.amenity_wifi, amenities.optBoolean("has_wifi"));
        bind(view, R.id.amenityFoodTV, R.string.amenity_fresh_food, amenities.optBoolean("has_fresh_food"));
        bind(view, R.id.amenityPowerTV, R.string.amenity_power, amenities.optBoolean("has_power"));
        bind(view, R.id.amenityEntertainmentTV, R.string.amenity_entertainment, amenities.optBoolean("has_entertainment"));
        view.findViewById(R.id.amenitiesCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    private void bind(View root, int viewId, int labelId, boolean available) {
        TextView tv = root.findViewById(viewId);
        // The amenity's label is inserted into the available or unavailable format string, and
        // unavailable rows are also marked disabled.
        tv.setText(getString(available ? R.string.amenity_available : R.string.amenity_unavailable, getString(labelId)));
        tv.setEnabled(available);
    }
}
