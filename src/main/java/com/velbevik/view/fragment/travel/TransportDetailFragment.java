/*
 * Fills a full-screen dialog from one transport record, given as JSON text in the argument "mess".
 * It shows the header logo and transport type, the pick-up and drop-off cities, the departure and
 * arrival blocks, class, duration, reservation reference, craft, and comments merged with
 * formatted tags. Tags and ride-service availability are each loaded in a background AsyncTask and
 * applied on the main thread, unless the activity is finishing. When the record's
 * "hk_and_creator_id" matches the user account value, edit and delete actions appear. The
 * departure coordinates and airport name are kept in fields so that onLocationReceived can later
 * build a directions URL once the route button has asked for the device location.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.model.VoyageQueries;
import com.velbevik.ride.RideLauncher;
import com.velbevik.sync.TransportApi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.accommodation.ActionDialogFragment;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.weather.TransportWeatherFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Fragment showing a transportation POI, with edit and delete actions for its creator.
 */
public class TransportDetailFragment extends BasePoiFragment {

    /**
     * Departure coordinates built in onViewCreated, with -500 standing in for either missing
     * value. Read later by onLocationReceived and the ride button's click handler; cleared in
     * onDestroy.
     */
    Location departureLocation;

    /**
     * Departure airport name from the JSON. It is the directions destination when the coordinates
     * are not valid, and together with departureLocation it decides whether the direction section
     * is shown.
     */
    private String departureAirport;

    /**
     * Stores the JSON under "mess" with "from_edit" false, then shows the dialog under the
     * class-name tag. removeFragmentByTag is passed that same tag before showing, so it acts on
     * any dialog shown by an earlier call.
     */
    public static TransportDetailFragment newInstance(FragmentManager fm, String json) {
        removeFragmentByTag(fm, TransportDetailFragment.class.toString());
        TransportDetailFragment fragment = new TransportDetailFragment();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putString("mess", json);
        bundle.putBoolean("from_edit", false);
        fragment.setArguments(bundle);
        fragment.show(fm, TransportDetailFragment.class.toString());
        return fragment;

    }

    @Override
    public final boolean isLocationEnabled() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_car_dialog, container);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            Bundle args = getArguments();
            String mess = args.getString("mess");
            final JSONObject object = new JSONObject(mess);
            String logoUrl = object.optString("company_logo_small");
            final Context context = view.getContext();
            if (StringUtils.isEmpty(logoUrl)) {
                View logoView = view.findViewById(R.id.hearderTransportLogoIV);
                logoView.setVisibility(View.GONE);
            } else {
                // Cache key for the logo built from the file name between the last "/" and the
                // last "."; a URL such as ".../logos/AF.PNG" gives
                // "picture_company_logo_img_af.png". A URL without a "." after its last "/" uses
                // the whole last path segment as the file name.
                int nameStart = logoUrl.lastIndexOf("/")+1;
                int nameEnd = logoUrl.lastIndexOf(".") >= nameStart ? logoUrl.lastIndexOf(".") : logoUrl.length();
                String tag = new StringBuilder("picture_")
                        .append("company_logo")
                        .append("_img_")
                        .append(logoUrl.substring(nameStart, nameEnd).toLowerCase())
                        .append(".png")
                        .toString();
                // The logo is loaded into the header ImageView under the derived tag, with the
                // app's graphics directory as its storage location.
                ImageLoader.loadUrl(tag, logoUrl, (ImageView) view.findViewById(R.id.hearderTransportLogoIV),
                        AppPaths.getInstance(context).getGraphicsDir());
            }
            final String transportType = object.optString("transport_type");
            TextView departureCityHeaderTV = (TextView) view.findViewById(R.id.departureTitleHeaderTV);
            departureCityHeaderTV.setText(R.string.Pick_up);
            TextView arrivalCityHeaderTV = (TextView) view.findViewById(R.id.arrivalTitleHeaderTV);
            arrivalCityHeaderTV.setText(R.string.Drop_off);
            ImageView headerIV = (ImageView) view.findViewById(R.id.travelHeaderIV);
            headerIV.setImageResource(GuideUtils.getTransportDrawable(transportType));
            TextView transIconTV = (TextView) view.findViewById(R.id.iconTransportMode);
            transIconTV.setText(GuideUtils.getTransportIconCode(transportType));
            transIconTV.setTypeface(FontUtils.getIconTypeface(context));
            transIconTV.setBackgroundColor(AppUtils.getColor(context, R.color.darkGreyColor_pressed));
            String departureCity = object.optString("departure_city");
            String arrivalCity = object.optString("arrival_city");
            boolean hasDepartureCity = StringUtils.isEmpty(departureCity);
            boolean hasArrivalCity = StringUtils.isEmpty(arrivalCity);
            hasDepartureCity = !hasDepartureCity;
            hasArrivalCity = !hasArrivalCity;
            TextView departureCityTV = (TextView) view.findViewById(R.id.departureTitleTV);
            TextView arrivalCityTV = (TextView) view.findViewById(R.id.arrivalTitleTV);
            // With both cities, the names appear as a title pair, and the arrival info row and
            // transport icon are hidden. With neither city, the same views are hidden and both
            // titles are blanked. With only one city, the other title is blanked and both views
            // stay visible.
            if (hasDepartureCity && hasArrivalCity) {
                departureCityTV.setText(departureCity);
                arrivalCityTV.setText(arrivalCity);
                View arrivalLL = view.findViewById(R.id.arrivalInfoLL);
                arrivalLL.setVisibility(View.GONE);
                transIconTV.setVisibility(View.GONE);
            } else if (hasDepartureCity) {
                departureCityTV.setText(departureCity);
                arrivalCityTV.setText("");
            } else if (hasArrivalCity) {
                departureCityTV.setText("");
                arrivalCityTV.setText(arrivalCity);
            } else {
                arrivalCityTV.setText("");
                departureCityTV.setText("");
                View arrivalLL = view.findViewById(R.id.arrivalInfoLL);
                arrivalLL.setVisibility(View.GONE);
                transIconTV.setVisibility(View.GONE);
            }
            Typeface typeface = FontUtils.getTextTypeface(context);
            departureCityTV.setTypeface(typeface);
            arrivalCityTV.setTypeface(typeface);
            String company = object.optString("airline_company");
            boolean hasCompanyName = !StringUtils.isEmpty(company);
            String transpNumber = object.optString("transport_number");
            boolean hasTranspNumber = !StringUtils.isEmpty(transpNumber);
            TextView transpNumberTV = (TextView) view.findViewById(R.id.transporNumberValueTV);
            // Four cases: company and number both set, neither set (the whole company/number table
            // is hidden), only the company (the number view is hidden), or only the number (the
            // company view is hidden).
            if (hasCompanyName && hasTranspNumber) {
                transpNumberTV.setText(transpNumber);
                TextView companyTV = (TextView) view.findViewById(R.id.companyValueTV);
                companyTV.setText(company);
            } else if (!hasCompanyName && !hasTranspNumber) {
                view.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
            } else if (hasCompanyName) {
                transpNumberTV.setVisibility(View.GONE);
                TextView companyTV = (TextView) view.findViewById(R.id.companyValueTV);
                companyTV.setText(company);
            } else {
                view.findViewById(R.id.companyValueTV).setVisibility(View.GONE);
                transpNumberTV.setText(transpNumber);
            }
            // Stored in the field rather than a local so the directions and ride-section decisions
            // made later can use it.
            departureAirport = object.optString("departure_airport");
            boolean hasDepartureAirport = !StringUtils.isEmpty(departureAirport);
            String departureAddress = object.optString("departure_address");
            boolean hasDepartureT = !(StringUtils.isEmpty(object.optString("departure_terminal"))
                    && StringUtils.isEmpty(departureAddress));
            final String departureValue = object.optString("departure");
            boolean hasDepartureDate = !StringUtils.isEmpty(departureValue);
            // Both formats use the device's default locale, so the same timestamp reads
            // differently on differently configured devices.
            DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
            DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
            long departureDate = -1;
            SimpleDateFormat locFormat = null;
            try {
                // The pattern has no zone part, so the value is read in the device's default time
                // zone. An empty "departure" makes parse throw ParseException, and the catch below
                // resets the date to -1.
                locFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                departureDate = locFormat.parse(departureValue).getTime();
                TextView dateDepatureTV = (TextView) view.findViewById(R.id.dateDepartureTV);
                dateDepatureTV.setText(df.format(departureDate));
                // The time view is filled only when "departure_has_time" is true. Otherwise it is
                // set blank, so a date-only record does not show a midnight time.
                boolean hasDeparturTime = object.optBoolean("departure_has_time");
                TextView timeDepartureTV = (TextView) view.findViewById(R.id.timeDepartureTV);
                if(hasDeparturTime) {
                    timeDepartureTV.setText(tf.format(departureDate));
                } else {
                    timeDepartureTV.setText("");
                }
            } catch (ParseException e) {
                departureDate = -1;
                hasDepartureDate = false;
            }
            // The departure block and its title are hidden only when there is no airport, no
            // terminal or address, and no parsed date. The departureDate < 1 test also rejects the
            // -1 left by a failed parse.
            if(!hasDepartureAirport && !hasDepartureT && (!hasDepartureDate || departureDate < 1) ) {
                view.findViewById(R.id.depInfoLL).setVisibility(View.GONE);
                view.findViewById(R.id.depInfoTitle).setVisibility(View.GONE);
            } else {
                if (!hasDepartureAirport) {
                    TextView departureCityNameTV = (TextView) view.findViewById(R.id.departureCityNameTV);
                    departureCityNameTV.setVisibility(View.GONE);
                } else {
                    TextView departureCityNameTV = (TextView) view.findViewById(R.id.departureCityNameTV);
                    departureCityNameTV.setText(departureAirport);
                }
                if (!hasDepartureT) {
                    TextView departureTerminalNumberTV = (TextView) view.findViewById(R.id.departureTerminalNumberTV);
                    departureTerminalNumberTV.setVisibility(View.GONE);
                } else {
                    // The address is hidden when it repeats the airport name, ignoring case. For
                    // example, airport "CDG" and address "cdg" show only the airport line.
                    if (!hasDepartureAirport || !departureAirport.equalsIgnoreCase(departureAddress)) {
                        TextView departureTerminalNumberTV = (TextView) view.findViewById(R.id.departureTerminalNumberTV);
                        departureTerminalNumberTV.setText(departureAddress);
                    } else {
                        TextView departureTerminalNumberTV = (TextView) view.findViewById(R.id.departureTerminalNumberTV);
                        departureTerminalNumberTV.setVisibility(View.GONE);
                    }
                }
            }
            final String arrivalValue = object.optString("arrival");
            boolean hasArrivalDate = !StringUtils.isEmpty(arrivalValue);
            long arrivalDate = -1;
            try {
                final TextView diffDaysArrivalTV = (TextView) view.findViewById(R.id.timeArrivalDayNumberTV);
                final TextView arrivalTV = (TextView) view.findViewById(R.id.timeArrivalTV);
                arrivalTV.setText("");
                diffDaysArrivalTV.setText("");
                // When "arrival" is empty but "arrival_has_time" is true, parsing the empty string
                // throws ParseException. The catch then marks the arrival date as absent, and the
                // time and day-offset steps are skipped.
                if( hasArrivalDate || object.optBoolean("arrival_has_time")) {
                    // Reuses the departure formatter if it was created. It is null here only if
                    // the departure try block failed before assigning it.
                    locFormat = locFormat == null ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss") : locFormat;
                    arrivalDate = locFormat.parse(arrivalValue).getTime();
                }
                if(hasArrivalDate) {
                    View arrivalDateTV = view.findViewById(R.id.dateArrivalTV);
                    if(arrivalDateTV != null){
                        ((TextView)arrivalDateTV).setText(df.format(arrivalDate));
                    }
                }
                if(object.optBoolean("arrival_has_time")) {
                    arrivalTV.setText(tf.format(arrivalDate));
                    // day offset of the arrival relative to the departure, e.g. "(+1)"
                    int diffDays = (int) StringUtils.daysBetween(StringUtils.truncateToDay(departureDate), StringUtils.truncateToDay(arrivalDate));
                    if(diffDays !=0) {
                        // A positive offset gets an explicit plus sign, while a negative number
                        // already carries its minus. Departing on one day and arriving the next
                        // gives "(+1)"; arriving the day before gives "(-1)". A zero offset leaves
                        // the view blank.
                        diffDaysArrivalTV.setText(diffDays>0 ? new StringBuilder("(+").append(diffDays).append(")").toString() : new StringBuilder("(").append(diffDays).append(")").toString());
                    }
                }
            } catch (ParseException e) {
                hasArrivalDate = false;
            }
            // Drops the -1 sentinel, so a date is treated as present only after a successful
            // parse.
            hasArrivalDate = hasArrivalDate && arrivalDate >= 1;
            final String arrivalAirport = object.optString("arrival_airport");
            final String arrivalAddress = object.optString("arrival_address");
            boolean hasArrivalAirport = !StringUtils.isEmpty(arrivalAirport);
            boolean hasArrivalT = !(StringUtils.isEmpty(object.optString("arrival_terminal"))
                    && StringUtils.isEmpty(arrivalAddress));
            // Unlike the departure block, only the arrival info row is hidden here; no separate
            // title view is touched.
            if(!hasArrivalAirport && !hasArrivalT && !hasArrivalDate) {
                view.findViewById(R.id.arrInfoLL).setVisibility(View.GONE);
            } else {
                if(!hasArrivalAirport) {
                    TextView arrivalCityName = (TextView) view.findViewById(R.id.arrivalCityNameTV);
                    arrivalCityName.setVisibility(View.GONE);
                } else {
                    TextView arrivalCityName = (TextView) view.findViewById(R.id.arrivalCityNameTV);
                    arrivalCityName.setText(arrivalAirport);
                }
                if(!hasArrivalT) {
                    TextView arrivalTerminalNumber = (TextView) view.findViewById(R.id.arrivalTerminalNumberTV);
                    arrivalTerminalNumber.setVisibility(View.GONE);
                } else {
                    // Same de-duplication as for departure: the arrival address is hidden when it
                    // equals the arrival airport name, ignoring case.
                    if(!hasArrivalAirport || !arrivalAirport.equalsIgnoreCase(arrivalAddress)) {
                        TextView arrivalTerminalNumberTV = (TextView) view.findViewById(R.id.arrivalTerminalNumberTV);
                        arrivalTerminalNumberTV.setText(arrivalAddress);
                    } else {
                        TextView arrivalTerminalNumberTV = (TextView) view.findViewById(R.id.arrivalTerminalNumberTV);
                        arrivalTerminalNumberTV.setVisibility(View.GONE);
                    }
                }
            }
            // The class row starts hidden and becomes visible only when "user_infos" is a
            // non-empty object with a non-empty "transport_class".
            View classLL = view.findViewById(R.id.classLL);
            classLL.setVisibility(View.GONE);
            TextView classTV;
            boolean hasFlightClass = false;
            if (object.has("user_infos")) {
                JSONObject userInfos = object.optJSONObject("user_infos");
                if (userInfos != null && userInfos.length() > 0) {
                    String t_class = userInfos.optString("transport_class");
                    hasFlightClass = !StringUtils.isEmpty(t_class);
                    if (hasFlightClass) {
                        classLL.setVisibility(View.VISIBLE);
                        classTV = (TextView) view.findViewById(R.id.classRefTV);
                        classTV.setText(t_class);
                    }
                }
            }
            View flightDurationLL = view.findViewById(R.id.flightDurationLL);
            flightDurationLL.setVisibility(View.GONE);
            boolean hasDurationFlight = false;
            // optLong returns 0 when the key is missing or not numeric, so the duration row stays
            // hidden in that case.
            long duration = object.optLong("transport_duration");
            if (duration > 0) {
                TextView durationTV = (TextView) view.findViewById(R.id.flightDurationRefTV);
                // "transport_duration" is treated as seconds and scaled to milliseconds for
                // formatDuration. For example, 5400 becomes 5400000.
                durationTV.setText(AppUtils.formatDuration(duration * 1000));
                flightDurationLL.setVisibility(View.VISIBLE);
                hasDurationFlight = true;
            }
            final String comments = object.optString("comments");
            // The top-level reservation reference is a fallback. A non-empty
            // "reservation_reference" inside "user_infos" replaces it.
            String creatorRef = object.optString("reservation_reference");
            if (object.has("user_infos")) {
                JSONObject ui = object.optJSONObject("user_infos");
                if (ui != null && ui.length() > 0) {
                    String ref = ui.optString("reservation_reference");
                    if (!StringUtils.isEmpty(ref)) {
                        creatorRef = ref;
                    }
                }
            }
            boolean hasReservationRef = StringUtils.isEmpty(creatorRef);
            hasReservationRef = !hasReservationRef;
            if (hasReservationRef) {
                TextView reservationRefTV = (TextView) view.findViewById(R.id.reservationRefTV);
                reservationRefTV.setText(creatorRef);
            } else {
                View reservationRefLL = view.findViewById(R.id.reservationLL);
                reservationRefLL.setVisibility(View.GONE);
            }
            final String transCraft = object.optString("transport_craft");
            final boolean hasTransportCraft = !StringUtils.isEmpty(transCraft);
            if (hasTransportCraft) {
                TextView transportCraftTV = (TextView) view.findViewById(R.id.transportCraftRefTV);
                transportCraftTV.setText(transCraft);
            } else {
                View transportCraftLL = view.findViewById(R.id.transportCraftLL);
                transportCraftLL.setVisibility(View.GONE);
            }
            // Final copies let the anonymous AsyncTask read these flags. hasFlightClass and
            // hasDurationFlight are reassigned above, so they cannot be captured directly.
            final boolean hasTransportClass = hasFlightClass;
            final boolean hasDurationFlig = hasDurationFlight;
            final boolean hasCreatorReservationRef = hasReservationRef;
            // Formats the record's tags off the main thread, then merges them with the comments in
            // onPostExecute.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return loadTags();
                }

                @Override
                protected void onPostExecute(String text) {
                    super.onPostExecute(text);
                    // Skips view updates once the activity is finishing, since the dialog's views
                    // may be gone by the time the task completes.
                    if (isActivityFinishing()) {
                        return;
                    }
                    boolean hasText = !StringUtils.isEmpty(text);
                    boolean hasComment = !StringUtils.isEmpty(comments);
                    // Comments come first, with tags on the next line. For example, "Gate 4" and
                    // "Business" give "Gate 4\nBusiness". With no tag text, the comments alone are
                    // used, or an empty string, which hides the view.
                    if (hasText && hasComment) {
                        text = comments + "\n" + text;
                    } else if (!hasText) {
                        text = hasComment ? comments : "";
                    }
                    if (!StringUtils.isEmpty(text)) {
                        TextView txt = (TextView) view.findViewById(R.id.commentsTV);
                        txt.setText(text);
                    } else {
                        TextView txt = (TextView) view.findViewById(R.id.commentsTV);
                        txt.setVisibility(View.GONE);
                    }
                    View commentSep = view.findViewById(R.id.additionalInfoSeparator);
                    // The separator depends only on the comments, not on the tag text.
                    commentSep.setVisibility(hasComment ? View.VISIBLE : View.GONE);
                    // The additional-info section is hidden only when all six of its parts are
                    // absent: reservation reference, comments, tags, duration, craft and class.
                    if (!hasCreatorReservationRef && !hasComment && !hasText && !hasDurationFlig && !hasTransportCraft && !hasTransportClass) {
                        view.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
                    }
                }

                private String loadTags() {
                    try {
                        // Any failure while formatting, including a missing "tags" array, is
                        // logged and yields null, which the caller treats as no tag text.
                        return TagFormatter.formatTags(getDbHelper(), object.optJSONArray("tags"));
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    }
                    return null;
                }
            }.execute();
            // Edit, delete, the waiting delete button and the route button all start hidden. Only
            // the creator check below shows the first three again.
            view.findViewById(R.id.editBtn).setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            final WaitingButton waitingButton = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
            waitingButton.setVisibility(View.GONE);
            View mapRouteBtn = view.findViewById(R.id.mapRouteBtn);
            mapRouteBtn.setVisibility(View.GONE);
            // Shown only when the record carries "hk_and_creator_id" and its integer equals the
            // user account's rating field. Without the key, the actions stay hidden.
            if (object.has("hk_and_creator_id") && object.optInt("hk_and_creator_id") == AppPreferences.getInstance(context).getUserAccount(context).rating) {
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                waitingButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the record's full JSON and transport type, with action code 1, to
                        // the action dialog.
                        ActionDialogFragment.showDialog(getChildFragmentManager(), 1, transportType, object.toString());
                    }
                });
                // Delete flow: the button is disabled first, then the transport is deleted through
                // the API in the background. The voyage is re-synced only when the API returns a
                // non-null result. Finally a listener is notified and the dialog is dismissed.
                waitingButton.setWaitingTask(new WaitingButton.WaitingTask() {
                    @Override
                    public void onPreExecute() {
                        deleteButton.setEnabled(false);
                    }

                    @Override
                    public Object doInBackground() {
                        try {
                            int voyageId = object.optInt("voyage_id");
                            if (TransportApi.deleteTransport(context, voyageId, object.optInt("id")) != null) {
                                VoyageImporter.syncVoyage(voyageId, (BaseMtripActivity) getActivity());
                            }
                        } catch (Exception e) {
                            // Network or sync errors are logged and swallowed, so onPostExecute
                            // still runs with a null result.
                            AppUtils.logException(e, true);
                        }
                        return null;
                    }

                    @Override
                    public boolean onPostExecute(Object result) {
                        if (isActivityFinishing()) {
                            return false;
                        }
                        deleteButton.setEnabled(false);
                        // The parent fragment is checked before the activity, so when both
                        // implement the listener, only the parent is notified.
                        if (getParentFragment() instanceof TransportFormFragment.Listener) {
                            TransportFormFragment.Listener listener = (TransportFormFragment.Listener) getParentFragment();
                            listener.onTripDeleted();
                        } else if (getActivity() instanceof TransportFormFragment.Listener) {
                            TransportFormFragment.Listener listener = (TransportFormFragment.Listener) getActivity();
                            listener.onTripDeleted();
                        }
                        TransportDetailFragment.this.dismiss();
                        return false;
                    }

                    @Override
                    public boolean isWaitingEnabled() {
                        return true;
                    }
                });
            }
            // -500 is outside every valid latitude and longitude, so a record missing either
            // coordinate produces an out-of-range location.
            double departureLat = -500, departureLng = -500;
            departureLocation = new Location(LocationManager.NETWORK_PROVIDER);
            if (object.has("departure_lat") && object.has("departure_lng")) {
                departureLat = object.optDouble("departure_lat");
                departureLng = object.optDouble("departure_lng");
            }
            departureLocation.setLongitude(departureLng);
            departureLocation.setLatitude(departureLat);
            final boolean hasDepatureDefined = MapUtils.isValidLocation(departureLocation);
            final View uberBtn = view.findViewById(R.id.uberRB);
            uberBtn.setVisibility(View.GONE);
            // The whole direction section is hidden only when there is neither a valid departure
            // location nor an airport name to route to.
            if (!hasDepatureDefined && StringUtils.isEmpty(departureAirport)) {
                View locLL = view.findViewById(R.id.directionLL);
                locLL.setVisibility(View.GONE);
            } else {
                // The ride-availability check runs only when the api-key string resource is
                // non-empty.
                final String uberApiKey = getString(R.string.uber_api_key);
                if (!StringUtils.isEmpty(uberApiKey)) {
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            return checkUber();
                        }

                        @Override
                        protected void onPostExecute(Boolean hasUber) {
                            super.onPostExecute(hasUber);
                            // A null result is ignored. The button is shown and wired only when
                            // the database reports that the service is available.
                            if (hasUber != null && !isActivityFinishing()) {
                                if (hasUber.booleanValue()) {
                                    uberBtn.setVisibility(View.VISIBLE);
                                    uberBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The pickup text is the departure address with ",
                                            // city" appended when a city exists. For example, "1
                                            // Main St" and "Lyon" give "1 Main St, Lyon".
                                            String departureAddress = object.optString("departure_address");
                                            String departureCity = object.optString("departure_city");
                                            if (!StringUtils.isEmpty(departureCity)) {
                                                departureAddress += ", " + departureCity;
                                            }
                                            RideLauncher.requestRide(departureLocation, departureAddress, uberApiKey, object.optString("arrival_airport"), getActivity().getApplicationContext());
                                        }
                                    });
                                }
                            }
                        }

                        private Boolean checkUber() {
                            try {
                                // Any database error is treated as "service not available", so the
                                // button stays hidden.
                                return VoyageQueries.hasUber(getDbHelper());
                            } catch (Exception e) {
                                return Boolean.FALSE;
                            }
                        }
                    }.execute();
                }
                mapRouteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Requests the device location tagged with the route button's id. The
                        // result arrives in onLocationReceived under that request code.
                        setLocationServiceEnabled(R.id.mapRouteBtn, true);
                    }
                });
            }

            // The weather fragment is added only when the arrival coordinates are valid or the
            // arrival city is known. Otherwise the transaction is never committed.
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            try {
                double lat = -500, lng = -500;
                if (object.has("arrival_lat") && object.has("arrival_lng")) {
                    lat = object.optDouble("arrival_lat");
                    lng = object.optDouble("arrival_lng");
                }
                if (MapUtils.isValidCoordinate(lat, lng) || !StringUtils.isEmpty(arrivalCity)) {
                    ft.add(R.id.fragment_container_weather, TransportWeatherFragment.newInstance(arrivalCity, lat, lng));
                    ft.commit();
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
            View shareBtn = view.findViewById(R.id.shareBtn);
            shareBtn.setVisibility(View.GONE);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        departureLocation = null;
        departureAirport = null;
    }

    @Override
    public final void onLocationReceived(int status, int requestCode, Location location) {
        switch (requestCode) {
            case R.id.mapRouteBtn:
                if (location == null) break;
                Location fromLoc = departureLocation;
                String startAirport = departureAirport;
                String url;
                // With valid departure coordinates, the destination is that coordinate pair.
                // Otherwise it is the airport name, inserted into the URL as-is.
                if (MapUtils.isValidLocation(fromLoc)) {
                    // Each coordinate is written with '.' as the decimal point. For example, a
                    // device at 48.85, 2.35 gives saddr=48.85,2.35.
                    url = String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", String.valueOf(location.getLatitude()).replace(',', '.'), String.valueOf(location.getLongitude()).replace(',', '.'), String.valueOf(fromLoc.getLatitude()).replace(',', '.'), String.valueOf(fromLoc.getLongitude()).replace(',', '.'));
                } else {
                    url = String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s", String.valueOf(location.getLatitude()).replace(',', '.'), String.valueOf(location.getLongitude()).replace(',', '.'), startAirport);
                }
                ActivityLauncher.openUrl(url, (BaseMtripActivity) getActivity());
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 51: {
                // When request 51 is granted, the route button's location request is issued again.
                // A denial, or an empty result array, does nothing.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setLocationServiceEnabled(R.id.mapRouteBtn, true);
                }
                break;
            }
            case 12:
                break;
            default:
                break;
        }
    }
}
