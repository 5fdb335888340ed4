/*
 * Opens an airline's manage-booking URL for a flight when tapped, titled from the flight through
 * TagFormatter and tied to the flight id. bindAirline creates it once a URL has been chosen.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import com.velbevik.ActivityLauncher;
import com.velbevik.view.BaseMtripActivity;

import org.json.JSONObject;

final class ManageFlightClickListener implements View.OnClickListener {
    private final JSONObject flight;
    private final FlightDetailFragment fragment;
    private final Context ctx;
    private final String url;

    ManageFlightClickListener(FlightDetailFragment fragment, String url, JSONObject flight, Context ctx) {
        this.fragment = fragment;
        this.url = url;
        this.flight = flight;
        this.ctx = ctx;
    }

    @Override
    public final void onClick(View v) {
        // -1 is passed as the first argument, as in the fragment's other flight links.
        ActivityLauncher.openFlightLink(-1, (BaseMtripActivity) fragment.getActivity(), url, TagFormatter.getTitle(flight, ctx), flight.optInt("id"));
    }
}
