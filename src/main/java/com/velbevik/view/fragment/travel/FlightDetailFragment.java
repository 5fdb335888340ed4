/*
 * Shows one flight as a full-screen dialog built from a JSON string kept in the fragment
 * arguments. bindFlightDetails parses that string and fills the status, time, terminal, gate,
 * baggage, seat and amenity views synchronously. It also starts background tasks for tags, airport
 * services, guide availability, arrival ground transport and airline check-in or manage links, and
 * each task re-checks isActivityFinishing before touching views. departureAirportCode and
 * destinationLocation are set during binding and read later by the map-route, Lyft and Uber
 * actions. When no location is known, those actions enable the location service and resume in
 * onLocationReceived. reloadFlightDetails re-queries the flight by id and binds again, and
 * deleteFlight removes it on the server and closes.
 */
package com.velbevik.view.fragment.travel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.GuideCache;
import com.velbevik.model.VoyageQueries;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.sync.TransportApi;
import com.velbevik.handler.AppPaths;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.BackgroundTask;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.airport.AirportGuideDialog;
import com.velbevik.view.fragment.airport.AmenitiesDialog;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.dialog.ShareDialog;
import com.velbevik.view.fragment.flight.FlightFormFragment;
import com.velbevik.view.fragment.flight.FlightForm;
import com.velbevik.view.fragment.flight.FlightStatus;
import com.velbevik.view.fragment.weather.TransportWeatherFragment;
import com.velbevik.view.travel.TravelTaskLauncher;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class FlightDetailFragment extends BasePoiFragment implements FlightStatus.Listener, FlightForm.Listener {
    /**
     * Departure airport code from the flight JSON. openMapRoute uses it as the route target text
     * when the stored location is not valid. Cleared in onDestroy.
     */
    String departureAirportCode;
    /**
     * Holds the departure airport's coordinates, not the arrival's. It is the target of the map
     * route, the Lyft ride and the Uber request. Without a departure airport object both
     * coordinates are -500.
     */
    Location destinationLocation;

    /**
     * The tag joins the class name and poiId, and any fragment already under that tag is removed
     * first, so repeated calls for one item leave a single dialog. poiId serves only the tag. The
     * flight itself travels only in the "mess" argument, which onViewCreated and
     * reloadFlightDetails read back.
     */
    public static FlightDetailFragment newInstance(FragmentManager fm, String mess, int poiId) {
        String tag = FlightDetailFragment.class.toString() + poiId;
        removeFragmentByTag(fm, tag);

        FlightDetailFragment editDialog = new FlightDetailFragment();
        editDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("mess", mess);
        args.putBoolean("from_edit", false);
        editDialog.setArguments(args);
        editDialog.show(fm, tag);
        return editDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_flight_dialog, container);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Binding depends on the "mess" argument that newInstance stores.
        bindFlightDetails(v, getArguments().getString("mess"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // References are dropped on destroy. Async callbacks still check isActivityFinishing before
        // touching views.
        stateColorStates = null;
        destinationLocation = null;
        departureAirportCode = null;
        // The weather child is added under this tag only for non-layover flights.
        // commitAllowingStateLoss is used because destroy can come after state is saved, and a
        // rejected removal is logged rather than rethrown.
        Fragment weatherFragment = getChildFragmentManager().findFragmentByTag(TransportWeatherFragment.class.toString());
        if (weatherFragment != null) {
            try {
                getChildFragmentManager().beginTransaction().remove(weatherFragment).commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                AppUtils.logException(e, false);
            }
        }
    }

    /**
     * Fills the whole dialog from one flight JSON string and starts its background tasks. It runs
     * from onViewCreated and again from reloadFlightDetails with fresh data, so each view it may
     * hide is set explicitly here rather than left to the layout. Any exception in the binding is
     * logged and closes the dialog, including a JSON error or a date parse error outside the inner
     * try blocks.
     */
    private void bindFlightDetails(final View v, final String mess) {
        try {
            final Context ctx = v.getContext();
            JSONObject flight = new JSONObject(mess);
            // All flight times here are parsed with this pattern in the device's default time
            // zone. Only bindAirline parses with the airport's zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            final String estimated_departure = flight.optString("estimated_departure");
            final String departure = flight.optString("departure");
            String companyLogoUrl = flight.optString("company_logo_small");
            final int previous_flight_id = flight.optInt("previous_flight_id");
            // A layover view needs both the flag and a next flight id above zero. from_layover
            // then swaps the arrival area for the connection area and skips the arrival map
            // thumbnail.
            final boolean from_layover = flight.optBoolean("from_layover") && flight.optInt("next_flight_id") > 0;
            final int next_flight_id = flight.optInt("next_flight_id");
            String flightNumber;
            // Airline code "AF" and number "123" give "AF 123". If either is empty, the
            // transport_number field is used as is.
            if (StringUtils.isEmpty(flight.optString("airline_code")) || StringUtils.isEmpty(flight.optString("flight_number")))
                flightNumber = flight.optString("transport_number");
            else
                flightNumber = flight.optString("airline_code") + " " + flight.optString("flight_number");


            final String statut;
            final TextView cancelledTV = v.findViewById(R.id.cancelledTV);
            cancelledTV.setVisibility(View.GONE);
            final boolean isTracked = flight.optBoolean("is_tracked");
            // Status order: cancelled wins first. A missing estimate, or one equal to the
            // schedule, counts as on time. An estimate without a schedule gives no status. Only
            // then are the two times compared: a 10:00 schedule with a 09:40 estimate puts the
            // schedule after the estimate, so early departure, while a 10:25 estimate gives
            // delayed. The status text is later passed to the airport guide.
            if (isTracked) {
                if (flight.optBoolean("cancelled")) {
                    cancelledTV.setText(getString(R.string.Cancelled));
                    cancelledTV.setBackgroundColor(AppUtils.getColor(ctx, R.color.closedTodayColor));
                    cancelledTV.setVisibility(View.VISIBLE);
                    statut = getString(R.string.Cancelled);
                } else if (StringUtils.isEmpty(estimated_departure) || estimated_departure.equalsIgnoreCase(departure)) {
                    cancelledTV.setText(getString(R.string.On_Time));
                    cancelledTV.setBackgroundColor(AppUtils.getColor(ctx, R.color.green));
                    cancelledTV.setVisibility(View.VISIBLE);
                    statut = getString(R.string.On_Time);
                } else if (!StringUtils.isEmpty(estimated_departure) && (StringUtils.isEmpty(departure) || estimated_departure.equalsIgnoreCase(departure))) {
                    statut = "";
                } else if (formatter.parse(departure).after(formatter.parse(estimated_departure))) {
                    cancelledTV.setText(getString(R.string.Early_departure));
                    cancelledTV.setBackgroundColor(AppUtils.getColor(ctx, R.color.closedTomorrowColor));
                    cancelledTV.setVisibility(View.VISIBLE);
                    statut = getString(R.string.Early_departure);
                } else {
                    cancelledTV.setText(getString(R.string.Delayed));
                    cancelledTV.setBackgroundColor(AppUtils.getColor(ctx, R.color.closedTomorrowColor));
                    cancelledTV.setVisibility(View.VISIBLE);
                    statut = getString(R.string.Delayed);
                }
            } else {
                statut = "";
            }

            final AppPaths appDirs = AppPaths.getInstance(ctx);
            if (!StringUtils.isEmpty(companyLogoUrl)) {
                // The cache name is built from the last URL segment without its extension,
                // lowercased. For ".../AF.png" it is "picture_company_logo_img_af.png". A URL with
                // no dot after the last slash uses the whole last segment.
                String logoName = companyLogoUrl.substring(companyLogoUrl.lastIndexOf("/") + 1);
                if (logoName.lastIndexOf(".") >= 0)
                    logoName = logoName.substring(0, logoName.lastIndexOf("."));
                ImageLoader.loadScaled("picture_company_logo_img_" + logoName.toLowerCase() + ".png", companyLogoUrl, (ImageView) v.findViewById(R.id.hearderTransportLogoIV), appDirs.getGraphicsDir(), com.bumptech.glide.Priority.IMMEDIATE);
            } else
                v.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);

            DateFormat dateFormat = AppUtils.getDateFormat(ctx);
            // Despite its name, this formats only the time of day, in the device's short style.
            // Dates use dateFormat.
            DateFormat dateTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);


            // Estimated terminals take precedence. The scheduled ones fill in only when no
            // estimate is given.
            String arrTerminal = flight.optString("estimated_arrival_terminal");
            String depTerminal = flight.optString("estimated_departure_terminal");
            if (StringUtils.isEmpty(arrTerminal))
                arrTerminal = flight.optString("arrival_terminal");
            if (StringUtils.isEmpty(depTerminal))
                depTerminal = flight.optString("departure_terminal");
            final String arrivalTerminal = arrTerminal;
            final String departureTerminal = depTerminal;

            JSONObject arrivalJsonObject = flight.optJSONObject("transport_arrival_airport");
            JSONObject departureJsonObject = flight.optJSONObject("transport_departure_airport");
            String depAirportDir = "";
            String arrAirportDir = "";
            // Guide folders use the lowercased IATA code, so "CDG" gives "cdg_airport". An import
            // sync starts for each airport object present, before the availability checks further
            // down run.
            if (departureJsonObject != null)
                depAirportDir = departureJsonObject.optString("iata").toLowerCase() + "_airport";
            if (arrivalJsonObject != null)
                arrAirportDir = arrivalJsonObject.optString("iata").toLowerCase() + "_airport";
            if (!StringUtils.isEmpty(depAirportDir))
                AutoSyncLauncher.startImportSync(getActivity(), false, true, true, depAirportDir);
            if (!StringUtils.isEmpty(arrAirportDir))
                AutoSyncLauncher.startImportSync(getActivity(), false, true, true, arrAirportDir);

            boolean hasArrivalAirport = false;
            final TextView arrivalIataTV = v.findViewById(R.id.codeArrivalTitleTV);
            arrivalIataTV.setVisibility(View.GONE);
            if (arrivalJsonObject != null) {
                final String iata = arrivalJsonObject.optString("iata");
                if (!StringUtils.isEmpty(iata)) {
                    hasArrivalAirport = true;
                    arrivalIataTV.setVisibility(View.VISIBLE);
                    arrivalIataTV.setText(iata);
                }
            }

            boolean hasDepartureAirport = false;
            final TextView departureIataTV = v.findViewById(R.id.codeDepartureTitleTV);
            departureIataTV.setVisibility(View.GONE);
            final View departureShowOnMapV = v.findViewById(R.id.departureLoungeLL);
            departureShowOnMapV.setVisibility(View.GONE);
            String depAirportTimeZone = null;
            if (departureJsonObject != null) {
                depAirportTimeZone = departureJsonObject.optString("time_zone_region_name");
                final String depIata = departureJsonObject.optString("iata");
                if (!StringUtils.isEmpty(depIata)) {
                    hasDepartureAirport = true;
                    departureIataTV.setVisibility(View.VISIBLE);
                    departureIataTV.setText(depIata);
                }
            }


            final String departureCity = StringUtils.normalize(flight.optString("departure_city"));
            final String arrivalCity = StringUtils.normalize(flight.optString("arrival_city"));
            final TextView departureCityTV = v.findViewById(R.id.departureTitleTV);
            final TextView arrivalCityTV = v.findViewById(R.id.arrivalTitleTV);
            departureCityTV.setText(departureCity);
            arrivalCityTV.setText(arrivalCity);

            final Typeface titleFont = FontUtils.getTitleTypeface(ctx);
            final Typeface summaryFont = FontUtils.getSummaryTypeface(ctx);
            // With both codes present, the city names take the title font and the codes the
            // summary font; otherwise the roles swap. The following lines show each code only when
            // both airports have one, overriding the per-airport visibility set above.
            if (hasArrivalAirport && hasDepartureAirport) {
                departureCityTV.setTypeface(titleFont);
                arrivalCityTV.setTypeface(titleFont);
                arrivalIataTV.setTypeface(summaryFont);
                departureIataTV.setTypeface(summaryFont);
            } else {
                departureCityTV.setTypeface(summaryFont);
                arrivalCityTV.setTypeface(summaryFont);
                arrivalIataTV.setTypeface(titleFont);
                departureIataTV.setTypeface(titleFont);
            }

            arrivalIataTV.setVisibility(hasArrivalAirport && hasDepartureAirport ? View.VISIBLE : View.GONE);
            departureIataTV.setVisibility(hasArrivalAirport && hasDepartureAirport ? View.VISIBLE : View.GONE);


            String companyName = flight.optString("airline_company");
            boolean keepCodeLabel = !StringUtils.isEmpty(companyName);
            //transporter
            final View flightInfoLayout = v.findViewById(R.id.compNumberTL);
            flightInfoLayout.setVisibility(View.VISIBLE);
            boolean hasTransportNumber = !StringUtils.isEmpty(flightNumber);
            View transporNumberTV = v.findViewById(R.id.transporNumberValueTV);
            transporNumberTV.setVisibility(View.VISIBLE);
            TextView transporCompTV = v.findViewById(R.id.companyValueTV);
            transporCompTV.setVisibility(View.VISIBLE);


            // With company and number both set, both are shown. With neither, the row is hidden.
            // Otherwise the present value is shown and the other field is hidden.
            if (keepCodeLabel && hasTransportNumber) {
                ((TextView) transporNumberTV).setText(flightNumber);
                transporCompTV.setText(companyName);
            } else if (StringUtils.isEmpty(companyName) && StringUtils.isEmpty(flightNumber)) {
                flightInfoLayout.setVisibility(View.GONE);
            } else if (keepCodeLabel) {
                transporNumberTV.setVisibility(View.GONE);
                transporCompTV.setText(companyName);
            } else if (hasTransportNumber) {
                transporCompTV.setVisibility(View.GONE);
                ((TextView) transporNumberTV).setText(flightNumber);
            }


            // -1 marks a missing or unparsable scheduled departure. Later steps use departureTs
            // only when it is above 1, except for the day offsets of the arrival times.
            long departureTs = -1;
            if (!StringUtils.isEmpty(departure)) {
                try {
                    departureTs = formatter.parse(departure).getTime();
                    if (departureTs > 1)
                        ((TextView) v.findViewById(R.id.dateDepartureTV)).setText(dateFormat.format(departureTs));
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }

            }
            departureAirportCode = flight.optString("departure_airport");
            final String departureGate = flight.optString("estimated_departure_gate");
            boolean hasDepartureAirportCode = !StringUtils.isEmpty(departureAirportCode);
            boolean hasDepartureTerminal = !StringUtils.isEmpty(departureTerminal);
            boolean hasDepartureEstimatedDate = !StringUtils.isEmpty(estimated_departure);
            boolean hasDepartureGate = !StringUtils.isEmpty(departureGate);
            // tmpv is reused for several text views below, so each use reassigns it first.
            TextView tmpv = v.findViewById(R.id.departureCityNameTV);
            if (hasDepartureAirportCode) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(tmpv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tmpv.setText(departureAirportCode);
            } else
                tmpv.setText(flight.optString("-"));

            if (hasDepartureTerminal)
                ((TextView) v.findViewById(R.id.departureTerminalNumberTV)).setText(departureTerminal);
            else
                ((TextView) v.findViewById(R.id.departureTerminalNumberTV)).setText("-");

            // With an estimate, the estimate is the main time, and the scheduled time appears as
            // "was …" only when departure_has_time is set. Without an estimate, the scheduled time
            // is the main time if it has a time part; otherwise both time views are hidden.
            if (hasDepartureEstimatedDate) {
                try {
                    tmpv = v.findViewById(R.id.timeDepartureTV);
                    long estDdate = formatter.parse(estimated_departure).getTime();
                    tmpv.setText(dateTimeFormat.format(estDdate));
                    if (departureTs > 1 && flight.optBoolean("departure_has_time")) {
                        tmpv = v.findViewById(R.id.departureEstimatedTV);
                        tmpv.setText(getString(R.string.was_STRING, dateTimeFormat.format(departureTs)));
                    } else
                        v.findViewById(R.id.departureEstimatedTV).setVisibility(View.INVISIBLE);
                } catch (java.text.ParseException e) {
                    v.findViewById(R.id.departureEstimatedTV).setVisibility(View.INVISIBLE);
                }

            } else {
                v.findViewById(R.id.departureEstimatedTV).setVisibility(View.INVISIBLE);
                if (departureTs > 1 && flight.optBoolean("departure_has_time")) {
                    ((TextView) v.findViewById(R.id.timeDepartureTV)).setText(dateTimeFormat.format(departureTs));
                } else {
                    v.findViewById(R.id.timeDepartureTV).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.departureEstimatedTV).setVisibility(View.GONE);
                }
            }
            if (hasDepartureGate)
                ((TextView) v.findViewById(R.id.gateDepartureNumberTV)).setText(departureGate);
            else
                ((TextView) v.findViewById(R.id.gateDepartureNumberTV)).setText("-");

            final String arrival = flight.optString("arrival");
            final String estimated_arrival = flight.optString("estimated_arrival");
            final String arrivalGate = flight.optString("estimated_arrival_gate");
            String arrivalAirport = flight.optString("arrival_airport");
            boolean hasArrivalAirportCode = !StringUtils.isEmpty(arrivalAirport);
            boolean hasArrivalTerminal = !StringUtils.isEmpty(arrivalTerminal);
            boolean hasArrivalGate = !StringUtils.isEmpty(arrivalGate);
            boolean hasArrivalEstimateDate = !StringUtils.isEmpty(estimated_arrival);

            StringUtils.isEmpty(arrival);

            final View jumpV = v.findViewById(R.id.depInfoTitle);
            // Missing coordinates default to -500, which no latitude or longitude can have, so a
            // departure airport without them hides the departure info title.
            if (departureJsonObject != null && MapUtils.isValidCoordinate(departureJsonObject.optDouble("latitude", -500d), departureJsonObject.optDouble("longitude", -500d))) {
                jumpV.setVisibility(View.VISIBLE);
            }
            else
                jumpV.setVisibility(View.GONE);
            tmpv = v.findViewById(R.id.arrivalCityNameTV);
            if (hasArrivalAirportCode) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(tmpv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tmpv.setText(arrivalAirport);
            } else
                tmpv.setText("-");

            if (hasArrivalTerminal)
                ((TextView) v.findViewById(R.id.arrivalTerminalNumberTV)).setText(arrivalTerminal);
            else
                ((TextView) v.findViewById(R.id.arrivalTerminalNumberTV)).setText("-");

            String baseArrivalDate = "";
            String departureDelay = "";
            // departureDelay holds the scheduled arrival's day offset from the scheduled departure.
            boolean arrivalHasTime = flight.optBoolean("arrival_has_time");
            try {
                if (arrivalHasTime) {
                    long arDdate = formatter.parse(arrival).getTime();
                    // Both instants are reduced to days before the difference is taken. A
                    // departure late on one day and an arrival early the next give 1, shown as
                    // "(+1)". An arrival on the previous day gives "(-1)", and the same day adds
                    // nothing.
                    int delay = (int) StringUtils.daysBetween(StringUtils.toDay(departureTs), StringUtils.toDay(arDdate));
                    if (delay != 0)
                        departureDelay = (delay > 0 ? ("(+" + delay + ")") : ("(" + delay + ")"));
                    if (arDdate > 1) {
                        baseArrivalDate = dateTimeFormat.format(arDdate);
                    }
                }
            } catch (java.text.ParseException e) {
                departureDelay = baseArrivalDate = "";
            }


            String estArrivalDate = "";
            String arrivalDelay = "";
            // The estimated arrival's day offset is measured from the estimated departure when
            // both estimates exist, otherwise from the scheduled departure. Both branches need
            // arrival_has_time; without it no estimated arrival time is shown.
            if (hasArrivalEstimateDate && hasDepartureEstimatedDate) {
                try {
                    if (flight.optBoolean("arrival_has_time")) {
                        long estAdate = formatter.parse(estimated_arrival).getTime();
                        estArrivalDate = dateTimeFormat.format(estAdate);
                        int delay = (int) StringUtils.daysBetween(StringUtils.toDay(formatter.parse(flight.optString("estimated_departure")).getTime()), StringUtils.toDay(estAdate));
                        if (delay != 0)
                            arrivalDelay = (delay > 0 ? ("(+" + delay + ")") : ("(" + delay + ")"));
                    }
                } catch (java.text.ParseException e) {
                    estArrivalDate = "";
                }
            } else if (hasArrivalEstimateDate) {
                try {
                    if (flight.optBoolean("arrival_has_time")) {
                        long estAdate = formatter.parse(estimated_arrival).getTime();
                        estArrivalDate = dateTimeFormat.format(estAdate);
                        int delay = (int) StringUtils.daysBetween(StringUtils.toDay(departureTs), StringUtils.toDay(estAdate));
                        if (delay != 0)
                            arrivalDelay = (delay > 0 ? ("(+" + delay + ")") : ("(" + delay + ")"));
                    }
                } catch (java.text.ParseException e) {
                    estArrivalDate = "";
                }
            }
            tmpv = v.findViewById(R.id.arrivalEstimatedDayNumberTV);
            TextView arrivalTV = v.findViewById(R.id.arrivalEstimatedTV);
            TextView arrivalWasTV = v.findViewById(R.id.was_tv);
            // With both times, the estimate is shown with its offset, and the schedule follows
            // after "was" with its own offset prefixed, so "(+1)" and "06:10" give "(+1)06:10".
            // With only one time, that time is shown with its offset. With neither, the arrival
            // time row is hidden.
            if (!StringUtils.isEmpty(estArrivalDate) && !StringUtils.isEmpty(baseArrivalDate)) {
                arrivalTV.setText(estArrivalDate);
                tmpv.setText(arrivalDelay);
                arrivalWasTV.setText(getString(R.string.was_STRING, departureDelay + baseArrivalDate));

            } else if (!StringUtils.isEmpty(estArrivalDate)) {
                arrivalTV.setText(estArrivalDate);
                tmpv.setText(arrivalDelay);
                arrivalWasTV.setText("");
            } else if (!StringUtils.isEmpty(baseArrivalDate)) {
                arrivalTV.setText(baseArrivalDate);
                tmpv.setText(departureDelay);
                arrivalWasTV.setText("");
            } else {
                v.findViewById(R.id.arrival_time_ll).setVisibility(View.INVISIBLE);
                arrivalWasTV.setVisibility(View.GONE);
            }
            if (hasArrivalGate)
                ((TextView) v.findViewById(R.id.gateArrivalNumberTV)).setText(arrivalGate);
            else
                ((TextView) v.findViewById(R.id.gateArrivalNumberTV)).setText("-");


            // The same -500 default applies as for departure: the arrival info title and content
            // appear only with valid arrival coordinates.
            if (arrivalJsonObject != null && MapUtils.isValidCoordinate(arrivalJsonObject.optDouble("latitude", -500d), arrivalJsonObject.optDouble("longitude", -500d))) {
                v.findViewById(R.id.arrivalInfoTitle).setVisibility(View.VISIBLE);
                v.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.arrivalInfoTitle).setVisibility(View.GONE);
                v.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.GONE);
            }

            //baggage
            String baggage_claim = flight.optString("baggage_claim");
            String estimated_baggage_claim = flight.optString("estimated_baggage_claim");
            TextView baggageValueTV = (TextView) v.findViewById(R.id.baggageClaimTV);
            baggageValueTV.setVisibility(View.VISIBLE);
            TextView baggageTitleTV = (TextView) v.findViewById(R.id.baggageClaimTitleTV);
            baggageTitleTV.setText(String.format("%s:", getString(R.string.Baggage_claim)));
            baggageTitleTV.setVisibility(View.VISIBLE);
            // The estimated baggage claim wins over the scheduled one. With neither, both the
            // label and the value are hidden.
            if (!StringUtils.isEmpty(estimated_baggage_claim)) {
                baggageValueTV.setText(estimated_baggage_claim);
            } else if (!StringUtils.isEmpty(baggage_claim)) {
                baggageValueTV.setText(baggage_claim);
            } else {
                baggageValueTV.setVisibility(View.GONE);
                baggageTitleTV.setVisibility(View.GONE);
            }

            String operatorName = flight.optString("operator_name");
            String operatorNumber = flight.optString("operator_number");
            boolean hasOperatorName = !StringUtils.isEmpty(operatorName);
            boolean hasOperatorNumber = !StringUtils.isEmpty(operatorNumber);
            String transportCraft = StringUtils.normalize(flight.optString("transport_craft"));
            boolean hasCraft = !StringUtils.isEmpty(transportCraft);
            // When operator name and number are both present, a light gray "Operated by" part is
            // appended, e.g. "A320 Operated by X (123)". Otherwise the marketing company and
            // flight number are appended when both exist. The combined text is rendered through
            // fromHtml so the colored markup takes effect.
            if (hasOperatorName && hasOperatorNumber) {
                transportCraft += " " + OpeningHoursFormatter.colorText(ctx.getString(R.string.Operated_by), AppUtils.toColorString(AppUtils.getColor(getActivity().getApplicationContext(), R.color.light_gray)));
                transportCraft += " " + operatorName + " (" + operatorNumber + ")";
            } else if (keepCodeLabel && (!StringUtils.isEmpty(companyName) && !StringUtils.isEmpty(flightNumber))) {
                transportCraft += " " + OpeningHoursFormatter.colorText(ctx.getString(R.string.Operated_by), AppUtils.toColorString(AppUtils.getColor(getActivity().getApplicationContext(), R.color.light_gray)));
                transportCraft += " " + companyName + " (" + flightNumber + ")";
            }
            if (!StringUtils.isEmpty(transportCraft)) {
                ((TextView) (v.findViewById(R.id.transportCraftRefTV))).setText(AppUtils.fromHtml(transportCraft));
                v.findViewById(R.id.transportCraftLL).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.transportCraftLL).setVisibility(View.GONE);
            }

            View baggagePoliyV = v.findViewById(R.id.baggage_policy);
            baggagePoliyV.setVisibility(View.GONE);
            if (flight.has("transport_airline_baggage_allowance_links")) {
                JSONObject links = flight.optJSONObject("transport_airline_baggage_allowance_links");
                // Language fallback order is the app locale's language, then the app's default
                // language, then "en". With no link found, the button stays hidden.
                String url = links.optString(AppPreferences.get(ctx).locale.getLanguage());
                if (StringUtils.isEmpty(url))
                    url = links.optString(AppState.getInstance(ctx).defaultLanguage);
                if (StringUtils.isEmpty(url))
                    url = links.optString("en");
                if (!StringUtils.isEmpty(url)) {
                    baggagePoliyV.setVisibility(View.VISIBLE);
                    final String finalUrl = url;
                    final JSONObject baggageFlight = flight;
                    baggagePoliyV.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            ActivityLauncher.openFlightLink(-1, (BaseMtripActivity) getActivity(), finalUrl, TagFormatter.getTitle(baggageFlight, ctx), baggageFlight.optInt("id"));
                        }
                    });
                }
            }

            ((TextView) v.findViewById(R.id.class_title_tv)).setText(String.format("%s:", getString(R.string.Class)));
            final View classInfoV = v.findViewById(R.id.class_info);
            classInfoV.setVisibility(View.GONE);
            if (flight.has("user_infos")) {
                JSONObject user_infos = flight.optJSONObject("user_infos");
                if (user_infos != null && user_infos.length() > 0) {
                    String wrappedClass = user_infos.optString("transport_class");
                    // Four English class names are replaced by localized strings, compared without
                    // regard to case. Any other value is shown as given.
                    if ("Economy".equalsIgnoreCase(wrappedClass))
                        wrappedClass = ctx.getString(R.string.Economy);
                    else if ("Premium Economy".equalsIgnoreCase(wrappedClass))
                        wrappedClass = ctx.getString(R.string.Premium_Economy);
                    else if ("Business Class".equalsIgnoreCase(wrappedClass))
                        wrappedClass = ctx.getString(R.string.Business_Class);
                    else if ("First Class".equalsIgnoreCase(wrappedClass))
                        wrappedClass = ctx.getString(R.string.First_Class);
                    String seat = user_infos.optString("seat_number");
                    boolean hasClass = !StringUtils.isEmpty(wrappedClass);
                    boolean hasSeat = !StringUtils.isEmpty(seat);

                    // The class row is made visible only when a class value exists. The seat text
                    // is set either way, with "-" for no seat.
                    if (hasClass) {
                        classInfoV.setVisibility(View.VISIBLE);

                        if (hasClass)
                            ((TextView) v.findViewById(R.id.classRefTV)).setText(wrappedClass);
                        else
                            ((TextView) v.findViewById(R.id.classRefTV)).setText("-");
                    }

                    if (hasSeat)
                        ((TextView) v.findViewById(R.id.seatRefTV)).setText(seat);
                    else
                        ((TextView) v.findViewById(R.id.seatRefTV)).setText("-");
                }
            }

            //duration
            boolean hasDuration = false;
            final TextView durationTV = v.findViewById(R.id.flightDurationRefTV);
            durationTV.setText("-");
            // transport_duration is in seconds, while formatDuration receives milliseconds, so
            // 5400 becomes 5400000. Zero or a missing value leaves "-".
            long durationInSec = flight.optLong("transport_duration");
            if (durationInSec > 0) {
                hasDuration = true;
                durationTV.setText(AppUtils.formatDuration(durationInSec * 1000));
            }

            final String comments = flight.optString("comments");

            boolean hasTranspProvider = false;
            String providerName = TagFormatter.getProviderName(flight);

            // An empty provider name shows "-" and does not count toward keeping the additional
            // info block.
            if (!StringUtils.isEmpty(providerName)) {
                hasTranspProvider = true;
                ((TextView) v.findViewById(R.id.reservationRefTV)).setText(providerName);
            } else {
                ((TextView) v.findViewById(R.id.reservationRefTV)).setText("-");
            }

            final boolean finalHasDuration = hasDuration;
            final boolean finalHasTranspProvider = hasTranspProvider;
            final boolean finalHasCraft = hasCraft;
            final String finalTransportCraft = transportCraft;
            // Tags are formatted from the local database off the main thread. The completion
            // merges them with the comments and decides whether the additional info block stays.
            new BackgroundTask() {
                @Override
                protected Object doInBackground2() {
                    try {
                        return TagFormatter.formatTags(getDbHelper(), flight.optJSONArray("tags"));
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    String tags = (String) o;
                    super.onPostExecute(tags);
                    if (isActivityFinishing()) return;
                    boolean hasTags = !StringUtils.isEmpty(tags);
                    boolean hasComments = !StringUtils.isEmpty(comments);
                    // Comments come first: comments "Window seat" and tags "Meal" give "Window
                    // seat", a line break, then "Meal". With no tags, the comments are used alone
                    // or the text becomes empty.
                    if (hasTags && hasComments)
                        tags = comments + "\n" + tags;
                    else if (!hasTags)
                        tags = hasComments ? comments : "";
                    if (!StringUtils.isEmpty(tags))
                        ((TextView) v.findViewById(R.id.commentsTV)).setText(tags);
                    else
                        v.findViewById(R.id.comments_ll).setVisibility(View.GONE);

                    // The block stays for a duration, a provider, a craft or comments. Tags alone
                    // do not keep it, though they are still written into the comments view before
                    // this check.
                    if (finalHasDuration || finalHasTranspProvider || finalHasCraft || hasComments || !StringUtils.isEmpty(finalTransportCraft)) {

                    } else {
                        v.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
                        return;
                    }
                    // Without either airport object, the block's top margin is set to zero and its
                    // other margins are kept.
                    if (arrivalJsonObject == null && departureJsonObject == null) { // set no margin
                        View additionalInfoV = v.findViewById(R.id.additionalInfoLL);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) additionalInfoV.getLayoutParams();
                        params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
                        additionalInfoV.setLayoutParams(params);
                        additionalInfoV.requestLayout();
                    }
                }
            }.execute();


            //personnal info
            JSONObject userInfo = null;
            final View layoutInfoV = v.findViewById(R.id.on_board_layout);
            layoutInfoV.setVisibility(View.GONE);
            if (flight.has("user_transport_amenities")) {
                userInfo = flight.optJSONObject("user_transport_amenities");
                if (userInfo != null && userInfo.length() > 0) {
                    layoutInfoV.setVisibility(View.VISIBLE);
                    boolean hasWifi = userInfo.optBoolean("has_wifi");
                    boolean hasFreshFood = userInfo.optBoolean("has_fresh_food");
                    boolean hasPower = userInfo.optBoolean("has_power");
                    boolean hasEntertainment = userInfo.optBoolean("has_entertainment");
                    // The letters are glyphs of the icon typeface that setAmenityText applies.
                    // Available amenities are drawn dark gray, the others light gray.
                    setAmenityText(R.id.amenities_wifi_tv, "f", hasWifi);
                    setAmenityText(R.id.amenities_food_tv, "e", hasFreshFood);
                    setAmenityText(R.id.amenities_power_tv, "h", hasPower);
                    setAmenityText(R.id.amenities_entertainment_tv, "c", hasEntertainment);
                    // The amenities dialog receives the whole flight object, not just
                    // user_transport_amenities.
                    final JSONObject finalUserInfo = flight;
                    v.findViewById(R.id.see_detail_amenities_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AmenitiesDialog.show(getChildFragmentManager(), finalUserInfo);
                        }
                    });
                }
            }

            // The route button and all service entries start hidden. The coordinate check below
            // and AirportServicesTask reveal the ones that apply.
            final View mapRouteBtn = v.findViewById(R.id.mapRouteBtn);
            mapRouteBtn.setVisibility(View.GONE);

            //car service
            final View carServiceV = v.findViewById(R.id.airport_tranfer_link_tv);
            carServiceV.setVisibility(View.GONE);


            final View affliateInsV = v.findViewById(R.id.purchase_baggage_protection);
            affliateInsV.setVisibility(View.GONE);

            final View uberBtn = v.findViewById(R.id.uberRB);
            uberBtn.setVisibility(View.GONE);
            final View lyftBtn = v.findViewById(R.id.lyft_l);
            lyftBtn.setVisibility(View.GONE);
            destinationLocation = new Location(LocationManager.NETWORK_PROVIDER);
            double aLat = -500d;
            double aLong = -500d;
            // With a departure object that lacks coordinates, optDouble returns NaN, so the stored
            // location then holds NaN rather than -500.
            if (departureJsonObject != null) {
                aLat = departureJsonObject.optDouble("latitude");
                aLong = departureJsonObject.optDouble("longitude");
            }
            destinationLocation.setLongitude(aLong);
            destinationLocation.setLatitude(aLat);
            final boolean hasGeo = MapUtils.isValidLocation(destinationLocation);
            if (hasGeo) {
                mapRouteBtn.setVisibility(View.VISIBLE);
                mapRouteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A cached location opens the route at once. Otherwise the location
                        // service is started for this button id, and the route opens in
                        // onLocationReceived.
                        Location myLocation = LocationProvider.getInstance().getLastLocation();
                        if (myLocation != null) {
                            openMapRoute(myLocation, destinationLocation, departureAirportCode);
                            return;
                        }
                        setLocationServiceEnabled(R.id.mapRouteBtn, true);
                    }
                });
            }
            // The departure lounge view is passed as the lounge entry, and hasGeo tells the task
            // whether the ride services may appear.
            AirportServicesTask airportServicesTask = new AirportServicesTask(this, carServiceV, v, affliateInsV, departureJsonObject, departureShowOnMapV, estimated_departure, departure, departureCity, flightNumber, hasGeo, uberBtn, ctx, mapRouteBtn, lyftBtn);
            airportServicesTask.execute();

            // Check-in and manage links are timed against the scheduled departure in the departure
            // airport's time zone.
            bindAirline(v, ctx, flight, departure, depAirportTimeZone);

            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            final JSONObject finalFlight = flight;
            // Editing and deleting are offered only to the user who created the entry.
            if (flight.has("hk_and_creator_id") && flight.optInt("hk_and_creator_id") == AppPreferences.get(ctx).getUserAccount(ctx).rating) {
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlightFormFragment.show(getChildFragmentManager(), finalFlight.toString(), true);
                    }
                });
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteFlight(finalFlight);
                    }
                });
            }
            // These final copies let the click listeners below capture values computed earlier in
            // this method.
            final String finalEstimated_departure = estimated_departure;
            final boolean finalHasDepartureGate = hasDepartureGate;
            final String finalDepartureTerminal = departureTerminal;
            final String finalArrival = arrival;
            final String finalArrivalGate = arrivalGate;
            final String finalArrivalTerminal = arrivalTerminal;
            View.OnClickListener departureJumpListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (departureJsonObject == null) return;
                    // The departure guide gets the estimated departure when one exists, else the
                    // scheduled one. It gets the estimated gate when present, else departure_gate
                    // from the flight.
                    openAirportGuide(departureJsonObject.optString("iata"), statut, departureGate, StringUtils.isEmpty(finalEstimated_departure) ? departure : finalEstimated_departure, finalHasDepartureGate ? departureGate : finalFlight.optString("departure_gate"), finalDepartureTerminal, false, new org.mapsforge.a.a.a(departureJsonObject.optDouble("latitude"), departureJsonObject.optDouble("longitude")), departureJsonObject.optString("name"), previous_flight_id);
                }
            };
            final View depAirportGuideLayout = v.findViewById(R.id.dep_airport_guide_ll);
            final View arrAirportGuideLayout = v.findViewById(R.id.arr_airport_guide_ll);
            depAirportGuideLayout.setVisibility(View.GONE);
            arrAirportGuideLayout.setVisibility(View.GONE);

            // Both guide checks run in one background call: index 0 is the departure airport and
            // index 1 the arrival. An exception returns null and leaves both layouts hidden.
            new AsyncTask<Void, Void, Boolean[]>() {
                @Override
                protected Boolean[] doInBackground(Void... voids) {
                    try {
                        Boolean[] res = new Boolean[2];
                        res[0] = departureJsonObject != null && GuideCache.isAvailable(getDbHelper(), departureJsonObject.optString("iata").toLowerCase() + "_airport", false, true, false);
                        res[1] = arrivalJsonObject != null && GuideCache.isAvailable(getDbHelper(), arrivalJsonObject.optString("iata").toLowerCase() + "_airport", false, true, false);
                        return res;
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean[] result) {
                    super.onPostExecute(result);
                    if (isActivityFinishing() || result == null)
                        return;
                    depAirportGuideLayout.setVisibility(result[0] ? View.VISIBLE : View.GONE);
                    arrAirportGuideLayout.setVisibility(result[1] ? View.VISIBLE : View.GONE);
                }
            }.execute();
            depAirportGuideLayout.setOnClickListener(departureJumpListener);

            View.OnClickListener arrivalJumpListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (arrivalJsonObject == null) return;
                    // Arrival counterpart of the departure listener: it passes the estimated
                    // arrival when present, else the scheduled one, and the estimated arrival
                    // gate, else arrival_gate. previous_flight_id is passed in both directions.
                    openAirportGuide(arrivalJsonObject.optString("iata"), statut, finalArrivalGate, StringUtils.isEmpty(estimated_arrival) ? finalArrival : estimated_arrival, hasArrivalGate ? finalArrivalGate : finalFlight.optString("arrival_gate"), finalArrivalTerminal, true, new org.mapsforge.a.a.a(arrivalJsonObject.optDouble("latitude"), arrivalJsonObject.optDouble("longitude")), arrivalJsonObject.optString("name"), previous_flight_id);
                }
            };
            arrAirportGuideLayout.setOnClickListener(arrivalJumpListener);


            // Map thumbnails are one fifth of the screen width tall, so a width of 1080 gives 216.
            int thumbHeight = (AppPreferences.get(v.getContext()).screenWidth / 5);
            if (departureJsonObject != null && !StringUtils.isEmpty(departureJsonObject.optString("iata"))) {
                final ImageViewWithCallBack airportPhotoV = (ImageViewWithCallBack) v.findViewById(R.id.photo_airport_iv);
                airportPhotoV.setOnClickListener(departureJumpListener);
                airportPhotoV.getLayoutParams().height = thumbHeight;
                airportPhotoV.setVisibility(View.GONE);
                // The thumbnail stays hidden until its image loads and is hidden again on failure.
                airportPhotoV.setImageCallBack(new ImageLoadCallback() {
                    @Override
                    public void onLoaded() {
                        airportPhotoV.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean onFailed() {
                        airportPhotoV.setVisibility(View.GONE);
                        return false;
                    }
                });
                // The map key is inserted by String.format into the %s placeholder. The
                // coordinates are concatenated beforehand, so they never pass through the
                // formatter. The cached file name is derived from the lowercased IATA code.
                String airportMapUrl = "https://maps.googleapis.com/maps/api/staticmap?center=" + departureJsonObject.optDouble("latitude") + "," + departureJsonObject.optDouble("longitude") + "&zoom=14&size=640x640&key=%s";
                ImageLoader.loadScaled(appDirs.withArSuffix(departureJsonObject.optString("iata").toLowerCase()), String.format(airportMapUrl, ctx.getString(R.string.map_key)), airportPhotoV, appDirs.getMapDir(), com.bumptech.glide.Priority.IMMEDIATE);
            } else
                v.findViewById(R.id.photo_airport_iv).setVisibility(View.GONE);

            // Skipped for layover flights and for arrivals without an IATA code.
            if (!from_layover && arrivalJsonObject != null && !StringUtils.isEmpty(arrivalJsonObject.optString("iata"))) {
                final ImageViewWithCallBack airportPhotoV = (ImageViewWithCallBack) v.findViewById(R.id.photo_airport_arr_iv);
                airportPhotoV.setOnClickListener(arrivalJumpListener);
                airportPhotoV.getLayoutParams().height = thumbHeight;
                airportPhotoV.setVisibility(View.GONE);
                airportPhotoV.setImageCallBack(new ImageLoadCallback() {
                    @Override
                    public void onLoaded() {
                        airportPhotoV.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean onFailed() {
                        airportPhotoV.setVisibility(View.GONE);
                        return false;
                    }
                });
                String airportMapUrl = "https://maps.googleapis.com/maps/api/staticmap?center=" + arrivalJsonObject.optDouble("latitude") + "," + arrivalJsonObject.optDouble("longitude") + "&zoom=14&size=640x640&key=%s";
                ImageLoader.loadScaled(appDirs.withArSuffix(arrivalJsonObject.optString("iata").toLowerCase()), String.format(airportMapUrl, ctx.getString(R.string.map_key)), airportPhotoV, appDirs.getMapDir(), com.bumptech.glide.Priority.IMMEDIATE);

            } else {
                v.findViewById(R.id.photo_airport_arr_iv).setVisibility(View.GONE);
            }
            final JSONObject finalArrivalJsonObject = arrivalJsonObject;
            final View groundTransportLayout = v.findViewById(R.id.ground_transportation_ll);
            groundTransportLayout.setVisibility(View.GONE);
            // Ground transport articles are looked up for the arrival airport. A null arrival
            // object makes the task hide the layout.
            new AirportGuideTask(this, finalArrivalJsonObject, groundTransportLayout).execute();

            final View favMapV = v.findViewById(R.id.dep_airport_grab_ll);
            favMapV.setVisibility(View.GONE);


            if (from_layover) {

                // to_layover_remaining_time is passed as a long to formatRemainingTime. Zero or
                // less hides the connection text.
                int diff = finalFlight.optInt("to_layover_remaining_time");
                final TextView connectionTV = v.findViewById(R.id.connexion_time_tv);
                if (diff > 0) {
                    connectionTV.setVisibility(View.VISIBLE);
                    connectionTV.setText(getString(R.string.Your_connection_time_is_STRING__, AppUtils.formatRemainingTime(getActivity().getApplicationContext(), (long) diff)));
                } else
                    connectionTV.setVisibility(View.GONE);
                v.findViewById(R.id.layover_layout).setVisibility(View.VISIBLE);
                v.findViewById(R.id.arrival_layout).setVisibility(View.GONE);
                v.findViewById(R.id.go_to_next_flight_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TravelTaskLauncher.showTransportDetails((BaseMtripActivity) getActivity(), getChildFragmentManager(), null, next_flight_id);
                    }
                });
            } else {
                v.findViewById(R.id.layover_layout).setVisibility(View.GONE);
                v.findViewById(R.id.arrival_layout).setVisibility(View.VISIBLE);

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                double aLatitude = -500d;
                double aLongitude = -500d;
                if (arrivalJsonObject != null) {
                    aLatitude = arrivalJsonObject.optDouble("latitude");
                    aLongitude = arrivalJsonObject.optDouble("longitude");
                }
                try {
                    // The weather fragment needs valid arrival coordinates or at least a city
                    // name. It is added under the tag that onDestroy removes, and a commit refused
                    // after state saving is logged.
                    if (MapUtils.isValidCoordinate(aLatitude, aLongitude) || !StringUtils.isEmpty(arrivalCity)) {
                        ft.add(R.id.fragment_container_weather, TransportWeatherFragment.newInstance(arrivalCity, aLatitude, aLongitude), TransportWeatherFragment.class.toString());
                        ft.commit();
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }


            final View shareBtn = v.findViewById(R.id.shareBtn);
            final JSONObject finalFlight1 = flight;
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShareDialog.showText(getActivity().getSupportFragmentManager(), finalFlight1.toString());
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logException(e, false);
            dismiss();
        }
    }

    /**
     * Looks the view up through getView() and returns quietly when there is none, so it only takes
     * effect after the fragment's view exists, as it does when called from onViewCreated.
     */
    private void setAmenityText(int amenityResId, String iconSymbol, boolean toEnable) {
        View rootV = getView();
        if (rootV == null) return;
        TextView amenityTV = rootV.findViewById(amenityResId);
        amenityTV.setTypeface(FontUtils.getIconTypeface(getActivity().getApplicationContext()));
        amenityTV.setText(iconSymbol);
        amenityTV.setTextColor(toEnable ? darkGreyColor : lightGreyColor);

    }

    /**
     * Uses coordinates for both ends when the target is a valid location. Otherwise the target is
     * the alternative address text, here the departure airport code, inserted without encoding.
     * Any comma in a number is turned into a dot.
     */
    private void openMapRoute(Location myLocation, Location aRec, String alternAdress) {
        String uri;
        if (MapUtils.isValidLocation(aRec))
            uri = String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", String.valueOf(myLocation.getLatitude()).replace(',', '.'), String.valueOf(myLocation.getLongitude()).replace(',', '.'), String.valueOf(aRec.getLatitude()).replace(',', '.'), String.valueOf(aRec.getLongitude()).replace(',', '.'));
        else
            uri = String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s", String.valueOf(myLocation.getLatitude()).replace(',', '.'), String.valueOf(myLocation.getLongitude()).replace(',', '.'), alternAdress);
        ActivityLauncher.openRoute(uri, (BaseMtripActivity) getActivity());
    }


    /**
     * Both airline sections start hidden and require the departure airport's time zone.
     * Permissions are read in the background: index 0 allows check-in and index 1 managing the
     * booking. Each section is shown only while the whole hours left until departure are zero or
     * more.
     */
    private void bindAirline(final View v, final Context ctx, final JSONObject flight, final String departureDate, final String timezone) {
        final View checkLayout = v.findViewById(R.id.filghtCheckingLL);
        checkLayout.setVisibility(View.GONE);
        final View manageLayout = v.findViewById(R.id.manadgeFlightLL);
        manageLayout.setVisibility(View.GONE);
        if (StringUtils.isEmpty(timezone))
            return;

        new AsyncTask<Void, Void, Boolean[]>() {
            @Override
            protected Boolean[] doInBackground(Void... voids) {
                try {

                    return VoyageQueries.getMainPermissions(getDbHelper());
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean[] result) {
                super.onPostExecute(result);
                if (isActivityFinishing() || result == null) return;
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    if (result[0]) { //checking
                        final String url = AirlineCheckInLinks.getCheckInLink(ctx, flight);
                        if (!StringUtils.isEmpty(url)) {
                            long departureTS;
                            format.setTimeZone(TimeZone.getTimeZone(timezone));
                            try {

                                departureTS = format.parse(departureDate).getTime();
                            } catch (ParseException ee) {
                                AppUtils.logException(ee, false);
                                departureTS = -1;
                            }
                            // Whole hours remaining, truncated: 90 minutes ahead gives 1 and 30
                            // minutes gives 0, and both keep the button. A negative value leaves
                            // the section hidden.
                            long diff = EventIntentService.getSecondsUntil(departureTS) / 60 / 60;
                            if (diff >= 0) {
                                checkLayout.setVisibility(View.VISIBLE);
                                final long finalDepartureTS = departureTS;
                                v.findViewById(R.id.flightCheckBtn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openCheckIn(finalDepartureTS, url, flight, ctx);
                                    }
                                });
                            }

                        }
                    }
                    if (result[1]) { //manage
                        // A missing manage-URL object ends the callback here, after the check-in
                        // section has already been set.
                        if (!flight.has("transport_airline_manage_flight_url"))
                            return;
                        String lang = AppPreferences.get(ctx).locale.getLanguage();
                        JSONObject urls = flight.optJSONObject("transport_airline_manage_flight_url");

                        // Same language fallback as the baggage policy link: locale language, then
                        // the app default, then "en".
                        String url = urls.optString(lang);
                        String baseUrl = AppState.getInstance(ctx).defaultLanguage;
                        if (StringUtils.isEmpty(url))
                            url = urls.optString(baseUrl);
                        if (StringUtils.isEmpty(url))
                            url = urls.optString("en");
                        if (StringUtils.isEmpty(url))
                            return;

                        long departureTS;
                        format.setTimeZone(TimeZone.getTimeZone(timezone));
                        try {

                            departureTS = format.parse(departureDate).getTime();
                        } catch (java.text.ParseException e) {
                            AppUtils.logException(e, false);
                            departureTS = -1;
                        }
                        long diff = EventIntentService.getSecondsUntil(departureTS) / 60 / 60;
                        if (diff >= 0) {
                            manageLayout.setVisibility(View.VISIBLE);
                            final TextView manageTV = (TextView) v.findViewById(R.id.manadgeFlightBtn);
                            TextViewCompat.setAutoSizeTextTypeWithDefaults(manageTV, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                            manageTV.setOnClickListener(new ManageFlightClickListener(FlightDetailFragment.this, url, flight, ctx));
                        }
                    }

                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }
        }.execute();
    }

    /**
     * More than 24 whole hours before departure, a waiting dialog is shown instead of the link.
     * Thirty hours ahead shows the dialog, while 24 hours 50 minutes truncates to 24 and opens the
     * link. Any dialog already under the same tag is removed first.
     */
    private void openCheckIn(long departureTS, String url, JSONObject flight, Context ctx) {
        if (EventIntentService.getSecondsUntil(departureTS) / 60 / 60 > 24) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            try {
                FragmentTransaction ft = fm.beginTransaction();
                Fragment previous = fm.findFragmentByTag("vtwocd");
                if (previous != null)
                    ft.remove(previous);
                ft.commit();
            } catch (Exception e) {
                // ignored
            }
            WaitOnlineCheckingFragment dialog = new WaitOnlineCheckingFragment();
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
            dialog.show(fm, "vtwocd");
            return;
        }
        ActivityLauncher.openFlightLink(-1, (BaseMtripActivity) getActivity(), url, TagFormatter.getTitle(flight, ctx), flight.optInt("id"));
    }


    /**
     * Checks in the background whether the airport's guide is available and, if so, selects it
     * before showing the guide dialog. Otherwise a map opens at the point's coordinates, or
     * searches the airport name when no point is given. An empty code or an exception returns
     * false, which leads to the map.
     */
    public final void openAirportGuide(final String iata, final String flightStatus, final String scheduledArrivalTime, final String estimatedArrivalTime, final String gate, final String terminal, final boolean inboundGuide, final org.mapsforge.a.a.a geoPoint, final String airportName, final int previous_flight_id) {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {

                    if (!StringUtils.isEmpty(iata)) {
                        String dir = iata.toLowerCase() + "_airport";
                        boolean toShow = GuideCache.isAvailable(getDbHelper(), dir, false, true, false);
                        if (toShow) {
                            GuideCache.select(dir, getDbHelper());
                        }
                        return toShow;
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // doInBackground always returns a Boolean, so only the finishing check can stop
                // the result here.
                if (isActivityFinishing() || o == null) return;
                if ((boolean) o) {
                    AirportGuideDialog.show(getChildFragmentManager(), iata, flightStatus, scheduledArrivalTime, estimatedArrivalTime, gate, terminal, inboundGuide, previous_flight_id);
                } else {
                    if (geoPoint != null)
                        ActivityLauncher.openMap(String.format("http://maps.google.com/maps?q=%s,%s", String.valueOf(geoPoint.getLatitude()).replace(',', '.'), String.valueOf(geoPoint.getLongitude()).replace(',', '.')), FlightDetailFragment.this.getActivity());
                    else if (!StringUtils.isEmpty(airportName)) {
                        String uri = String.format("http://maps.google.com/maps?q=%s", airportName);
                        ActivityLauncher.openMap(uri, FlightDetailFragment.this.getActivity());
                    }

                }
            }
        }.execute();


    }


    @Override
    public final void onLocationReceived(int requestCode, int id, Location location) {
        // The route is opened only when a location is received.
        if (id == R.id.mapRouteBtn && location != null)
            openMapRoute(location, destinationLocation, departureAirportCode);

        // The Lyft link is formatted with Locale.US, so %f always prints a dot and six decimals:
        // 36.19 becomes 36.190000. Pickup is the received location, and the destination is the
        // departure airport.
        if (id == R.id.lyft_l && location != null && destinationLocation != null) {
            String lyftURL = "https://lyft.com/ride" +
                    "?id=lyft" +
                    "&pickup[latitude]=%f" +
                    "&pickup[longitude]=%f" +
                    "&destination[latitude]=%f" +
                    "&destination[longitude]=%f";
            lyftURL = String.format(Locale.US, lyftURL, location.getLatitude(), location.getLongitude(), destinationLocation.getLatitude(), destinationLocation.getLongitude());
            ActivityLauncher.openWebPage((BaseMtripActivity) getActivity(), false, "", lyftURL, false);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 51 re-enables the location service for the route button once permission is
            // granted. Code 12 needs nothing here.
            case 51: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setLocationServiceEnabled(R.id.mapRouteBtn, true);
                break;
            }
            case 12: {
                break;
            }
        }
    }

    /**
     * Requests location permission with code 52. States 1140 and 1148 end here without action, and
     * 1149 opens a settings prompt. Any other state continues only when location is on: a cached
     * location opens the ride link at once. Otherwise a message is shown and the location service
     * starts for the Lyft button, whose result arrives in onLocationReceived.
     */
    void openLyftRide() {
        int permissionState = requestLocationPermission(52);
        if (permissionState != 1140 && permissionState != 1148) {
            if (permissionState == 1149) {
                Context applicationContext = getActivity().getApplicationContext();
                ActivityLauncher.showSettingsDialog(getChildFragmentManager(), applicationContext.getString(R.string.Cancel),
                        applicationContext.getString(R.string.Settings),
                        applicationContext.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
                                applicationContext.getString(R.string.app_icone_name)), 1445, null);
                return;
            }
            if (!((BaseMtripActivity) getActivity()).isLocationDisabled()) {
                Location location = LocationProvider.getInstance().getLastLocation();
                if (location == null) {
                    ((BaseMtripActivity) getActivity()).showMessage(95);
                    LocationService.startLocationService((BaseMtripActivity) getActivity(), true, R.id.lyft_l);
                    return;
                }
                String lyftURL = String.format(Locale.US, "https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f",
                        location.getLatitude(), location.getLongitude(), destinationLocation.getLatitude(), destinationLocation.getLongitude());
                ActivityLauncher.openWebPage((BaseMtripActivity) getActivity(), false, "", lyftURL, false);
            }
        }
    }

    /**
     * Called by the route button that AirportServicesTask wires. The location result arrives in
     * onLocationReceived with this button id.
     */
    void requestMapRouteLocation() {
        setLocationServiceEnabled(R.id.mapRouteBtn, true);
    }

    @Override
    public final void onResumeAction() {

    }

    /**
     * Reports location as enabled unconditionally.
     */
    @Override
    public final boolean isLocationEnabled() {
        return true;
    }

    @Override
    public final void onNameChanged(String aName) {

    }

    @Override
    protected final boolean isParallaxDisabled() {
        return true;
    }

    /**
     * The flight id is read from the original argument, and the flight's current JSON is queried
     * from the local database. A non-empty result binds the dialog again on the main thread. The
     * argument is not replaced, so later reloads still use the same id.
     */
    @Override
    public final void reloadFlightDetails() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    String res = DestinationQueries.getVisitsByDestinationId(getDbHelper(), new JSONObject(getArguments().getString("mess")).optInt("id"));
                    return res;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (isActivityFinishing()) return;
                if (!StringUtils.isEmpty(s)) {
                    bindFlightDetails(getView(), s);
                }
            }
        }.execute();
    }

    @Override
    public final void onRefreshed() {

    }


    /**
     * Deletes the traveller's own flight on the server as the other transports' details do, syncs
     * its voyage again and tells the host, then closes.
     */
    private void deleteFlight(final JSONObject flight) {
        // Disabled at once so that repeated taps cannot start a second delete.
        deleteButton.setEnabled(false);
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    int voyageId = flight.optInt("voyage_id");
                    // The voyage is synced only when the server call returns a result. A failure
                    // is logged, and the dialog still closes.
                    if (TransportApi.deleteTransport(context, voyageId, flight.optInt("id")) != null) {
                        VoyageImporter.syncVoyage(voyageId, (BaseMtripActivity) getActivity());
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (isActivityFinishing()) {
                    return;
                }
                // A listening parent fragment is told first; the activity is told only when the
                // parent is not a listener.
                if (getParentFragment() instanceof TransportFormFragment.Listener) {
                    ((TransportFormFragment.Listener) getParentFragment()).onTripDeleted();
                } else if (getActivity() instanceof TransportFormFragment.Listener) {
                    ((TransportFormFragment.Listener) getActivity()).onTripDeleted();
                }
                dismiss();
            }
        }.execute();
    }
}
