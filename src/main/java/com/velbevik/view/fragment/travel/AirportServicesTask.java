/*
 * Loads the ancillary-service table in the background and, on the main thread, reveals and wires
 * the flight dialog's service entries: airport transfer, baggage insurance, airport lounge, Uber
 * and Lyft. Each entry depends on a key in the loaded map, and the later entries also depend on
 * the departure airport, its coordinates and the installed ride apps. FlightDetailFragment
 * supplies the views and flight values and hides every entry before executing the task. The lounge
 * listener reads this task's flight fields later, and the ride buttons call back into the fragment
 * for location handling.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.model.AffiliateLinks;
import com.velbevik.model.PoiInfo;
import com.velbevik.ride.RideLauncher;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.util.HashMap;

import org.json.JSONObject;

final class AirportServicesTask extends AsyncTask {
    final JSONObject departureAirport;
    /**
     * These flight values are kept for click handlers: AirportLoungeClickListener reads the
     * departure times, the city and the flight label after this task has finished.
     */
    final String estimatedDeparture;
    final String departure;
    final String departureCity;
    final String flightLabel;
    /**
     * True when the fragment found a usable departure-airport location. It gates both ride
     * services.
     */
    final boolean hasCoordinates;
    final Context context;

    final FlightDetailFragment fragment;
    final View transferLayout;
    final View root;
    final View insuranceLayout;
    final View loungeLayout;
    final View uberLayout;
    final View mapRouteButton;
    final View lyftLayout;

    AirportServicesTask(
            FlightDetailFragment fragment, View transferLayout, View root,
            View insuranceLayout, JSONObject departureAirport, View loungeLayout,
            String estimatedDeparture, String departure, String departureCity,
            String flightLabel, boolean hasCoordinates, View uberLayout,
            Context context, View mapRouteButton, View lyftLayout) {
        this.fragment = fragment;
        this.transferLayout = transferLayout;
        this.root = root;
        this.insuranceLayout = insuranceLayout;
        this.departureAirport = departureAirport;
        this.loungeLayout = loungeLayout;
        this.estimatedDeparture = estimatedDeparture;
        this.departure = departure;
        this.departureCity = departureCity;
        this.flightLabel = flightLabel;
        this.hasCoordinates = hasCoordinates;
        this.uberLayout = uberLayout;
        this.context = context;
        this.mapRouteButton = mapRouteButton;
        this.lyftLayout = lyftLayout;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return loadAirportServices();
    }

    /**
     * An exception yields null, which onPostExecute treats like an empty map by doing nothing.
     */
    private HashMap<String, PoiInfo> loadAirportServices() {
        try {
            return AffiliateLinks.loadAncillaryMap(fragment.getDbHelper());
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object o) {
        HashMap<String, PoiInfo> carBookingInfos = (HashMap<String, PoiInfo>) o;
        super.onPostExecute(carBookingInfos);
        if (fragment.isActivityFinishing() || carBookingInfos == null || carBookingInfos.isEmpty()) return;
        // Transfer and insurance are hidden when their key is absent. The lounge and ride entries
        // are only ever shown, relying on the fragment having hidden them beforehand.
        if (carBookingInfos.containsKey("airport_transfer")) {
            transferLayout.setVisibility(View.VISIBLE);
            final PoiInfo carBookingInfo = carBookingInfos.get("airport_transfer");
            ((TextView) root.findViewById(R.id.title_aiport_transfer)).setText(carBookingInfo.name);
            transferLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityLauncher.openWebView((BaseMtripActivity) fragment.getActivity(), false, "", carBookingInfo.url, false, null, false);
                }
            });
        } else
            transferLayout.setVisibility(View.GONE);
        // The finishing check is repeated before each section, so no further view changes once the
        // activity is finishing.
        if (fragment.isActivityFinishing()) return;
        if (carBookingInfos.containsKey("baggage_insurance")) {
            insuranceLayout.setVisibility(View.VISIBLE);
            final PoiInfo carBookingInfo = carBookingInfos.get("baggage_insurance");
            ((TextView) root.findViewById(R.id.title_purchase_baggage_protection)).setText(carBookingInfo.name);
            insuranceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityLauncher.openWebView((BaseMtripActivity) fragment.getActivity(), false, "", carBookingInfo.url, false, null, false);
                }
            });
        } else
            insuranceLayout.setVisibility(View.GONE);
        if (fragment.isActivityFinishing()) return;
        // The lounge entry needs both the key and a departure airport with a non-empty IATA code.
        // That code is later substituted into the lounge URL.
        if (carBookingInfos.containsKey("airport_lounge") && departureAirport != null) {
            PoiInfo carBookingInfo = carBookingInfos.get("airport_lounge");
            String iata = departureAirport.optString("iata");
            if (!StringUtils.isEmpty(iata)) {
                loungeLayout.setVisibility(View.VISIBLE);
                loungeLayout.setOnClickListener(new AirportLoungeClickListener(this, carBookingInfo, iata));
            }
        }
        if (fragment.isActivityFinishing()) return;
        if (carBookingInfos.containsKey("car_service_uber") && departureAirport != null) {
            // Both the Uber button and the route button need coordinates and the installed Uber
            // app. The route button is shown even when the Uber key string is empty. Its listener
            // replaces the one the fragment set, so a tap always goes through location lookup via
            // requestMapRouteLocation.
            if (hasCoordinates && AppUtils.isAppInstalled("com.ubercab", fragment.getActivity().getApplicationContext())) {
                final String uberKey = fragment.getString(R.string.uber_api_key);
                if (!StringUtils.isEmpty(uberKey)) {
                    uberLayout.setVisibility(View.VISIBLE);
                    uberLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestUber(uberKey, departureAirport, context);
                        }
                    });
                }
                mapRouteButton.setVisibility(View.VISIBLE);
                mapRouteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.requestMapRouteLocation();
                    }
                });
            }
        }
        if (fragment.isActivityFinishing()) return;
        // Lyft needs its own key, its app installed and coordinates. The tap goes to the fragment,
        // which handles permission and location.
        if (carBookingInfos.containsKey("car_service_lyft") && AppUtils.isAppInstalled("me.lyft.android", fragment.getActivity().getApplicationContext()) && hasCoordinates) {
            lyftLayout.setVisibility(View.VISIBLE);
            lyftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.openLyftRide();
                }
            });
        }
    }

    private void requestUber(String apiKey, JSONObject airport, Context context) {
        if (!StringUtils.isEmpty(apiKey)) {
            // Street1 is used as the address, with the normalized airport name as fallback. A city
            // is appended after a comma: "1 Airport Rd" and city "X" give "1 Airport Rd, X".
            // Without a city the address is used alone.
            String address = airport.optString("street1");
            if (StringUtils.isEmpty(address))
                address = StringUtils.normalize(airport.optString("name"));
            String city = airport.optString("city");
            String fullAddress = !StringUtils.isEmpty(city) ? address + ", " + city : address;
            // The fragment's departure-airport Location is passed together with the address text,
            // the key and the airport name.
            RideLauncher.requestRide(fragment.destinationLocation, fullAddress, apiKey, airport.optString("name"), context);
        }
    }
}
