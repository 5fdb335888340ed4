/*
 * Saves a ground-transport entry from TransportFormFragment's fields as a WaitingButton task.
 * validate runs first and checks the departure text, the chosen dates and network access.
 * onPreExecute then locks the editable fields, and doInBackground builds a JSON body and sends an
 * update or create request. onPostExecute notifies the hosting activity or parent fragment and
 * unlocks the fields. All form state is read straight from the fragment's package-private fields,
 * so the fragment's views must exist while the task runs.
 */
package com.velbevik.view.fragment.accommodation;

import android.support.design.widget.Snackbar;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.sync.TransportApi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.flight.FlightFragmentListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the fragment reference; each step of the WaitingTask contract
 * reads or writes that fragment's views.
 */
final class SaveTask implements WaitingButton.WaitingTask {

    final TransportFormFragment fragment;

    SaveTask(final TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPreExecute() {//preExecute
        // Locks the same five controls that the finally block in handleResult unlocks, so the user
        // cannot edit these inputs while the request is running.
        fragment.dateFragment.setEditable(false);
        fragment.departureAddressField.setEnabled(false);
        fragment.arrivalAddressField.setEnabled(false);
        fragment.confirmationField.setEnabled(false);
        fragment.departureLocationField.setEnabled(false);
    }

    @Override
    public final boolean onPostExecute(final Object response) {
        // The cast matches doInBackground, which returns the HttpResponse from buildAndSubmit, or
        // null when building or sending failed; handleResult treats null as a failure.
        return handleResult((HttpResponse<String>) response);
    }

    @Override
    public final Object doInBackground() {//do in background
        return buildAndSubmit();
    }

    @Override
    public final boolean validate() {//validate before task
        // Only the departure location text is required here; an empty field stops the save with a
        // snackbar.
        if (StringUtils.isEmpty(fragment.departureLocationField.getText().toString())) {
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_fill_every_fields), Snackbar.LENGTH_LONG).show();
            return false;
        }

        long startTime = fragment.dateFragment.getStartTime();
        long endTime = fragment.dateFragment.getEndTime();

        // A start time below 2 counts as no date chosen, so a start time of 0 fails here with the
        // date prompt.
        if (startTime < 2) {
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date), Snackbar.LENGTH_LONG).show();
            return false;
        }

        // The end date is optional: the order is only checked when the end is above 2, and a start
        // later than the end is rejected. Example: start 2000 ms with end 1000 ms fails, while end
        // 0 skips the check.
        if (endTime > 2) {
            //check dep<arr
            Date arrivalDateObject = new Date(startTime);
            Date departureDateObject = new Date(endTime);
            if (arrivalDateObject.after(departureDateObject)) {
                Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date), Snackbar.LENGTH_LONG).show();
                return false;
            }
        }

        // The final gate is the activity's network check, and its result becomes the validation
        // result.
        return ((BaseMtripActivity) fragment.getActivity()).requireNetwork(R.string.You_are_not_connected_to_the_Internet);
    }

    /**
     * Builds the request body from the form and sends it synchronously on the background thread.
     * Any Throwable is logged and turns into a null result, which handleResult reports as a failed
     * connection.
     */
    private HttpResponse<String> buildAndSubmit() {
        try {
            final JSONObject data = new JSONObject();
            data.put("active_for_every_traveler", false);

            data.put("transport_type", fragment.transportType);

            // The departure location text fills both airline_company and departure_airport.
            String departureAirport = StringUtils.normalize(fragment.departureLocationField.getText().toString());
            data.put("airline_company", departureAirport);
            data.put("departure_airport", departureAirport);


            String comments = StringUtils.normalize(fragment.noteField.getText().toString());
            data.put("comments", comments);
            // Only the exact type car sends transport_craft; private car does not, even though its
            // form shows the car type field.
            if ("car".equalsIgnoreCase(fragment.transportType)) {
                data.put("transport_craft", StringUtils.normalize(fragment.carTypeField.getText().toString()));
            }

            // The confirmation text is read once: it is sent as transport_number for train or bus,
            // and reused further down as the traveler's reservation_reference for other types.
            String transportNumber = StringUtils.normalize(fragment.confirmationField.getText().toString());
            if ("train".equalsIgnoreCase(fragment.transportType) || "bus".equalsIgnoreCase(fragment.transportType)) {
                data.put("transport_number", transportNumber);
            }

            //optional
            boolean ownCar = false;
            // The switch only exists for car and private car, so for train or bus ownCar stays
            // false and the arrival fields are read on their own.
            if (fragment.sameAsPickupSwitch != null) {
                ownCar = fragment.sameAsPickupSwitch.isChecked();
            }

            // With the switch on, arrival mirrors departure: the pickup address fills both address
            // keys and the departure location text becomes arrival_airport.
            if (ownCar) {
                final String dep_arr_adress = StringUtils.normalize(fragment.departureAddressField.getText().toString());
                data.put("arrival_address", dep_arr_adress);
                data.put("departure_address", dep_arr_adress);
                data.put("arrival_airport", departureAirport);
            } else {
                data.put("arrival_address", StringUtils.normalize(fragment.arrivalAddressField.getText().toString()));
                data.put("departure_address", StringUtils.normalize(fragment.departureAddressField.getText().toString()));
            }


            // The tag holds the LatLng chosen from autocomplete or restored from the stored entry;
            // without it no departure coordinates or city are sent.
            Object temp = fragment.departureLocationField.getTag();
            String cityName;
            if (temp != null) {
                final LatLng position = (LatLng) temp;
                JSONObject positionObject = new JSONObject();
                positionObject.put("latitude", position.latitude);
                positionObject.put("longitude", position.longitude);//DEPARTURE
                data.put("departure_location", positionObject);

                // With the switch on, the departure coordinates also serve as the arrival ones.
                if (ownCar) {
                    data.put("arrival_location", positionObject);
                }

                List<android.location.Address> listAddr;
                android.location.Address addrObj;
                try {
                    // Asks for at most one address for the point; this blocking lookup is why it
                    // runs on the background thread.
                    listAddr = fragment.geocoder.getFromLocation(position.latitude, position.longitude, 1);
                } catch (IOException e) {
                    // the city is optional: without the geocoder the entry is saved without it
                    listAddr = null;
                }
                if (listAddr != null) {
                    if (listAddr.size() > 0) {
                        addrObj = listAddr.get(0);
                        cityName = addrObj.getLocality();
                        String regionName = addrObj.getAdminArea();
                        String postCode = addrObj.getPostalCode();
                        // The city falls back from locality to admin area to postal code, and if
                        // all three are empty no city key is written. Example: an empty locality
                        // with a set admin area puts that admin area into departure_city.
                        if (!StringUtils.isEmpty(cityName)) {
                            data.put("departure_city", cityName);
                            if (ownCar) {
                                data.put("arrival_city", cityName);
                            }
                        } else if (!StringUtils.isEmpty(regionName)) {
                            data.put("departure_city", regionName);//province
                            if (ownCar) {
                                data.put("arrival_city", regionName);
                            }
                        } else if (!StringUtils.isEmpty(postCode)) {
                            data.put("departure_city", postCode);//postCdoe
                            if (ownCar) {
                                data.put("arrival_city", postCode);
                            }
                        }

                    }
                }
            }
            // Without the switch, the arrival side comes from its own field and tag, repeating the
            // departure lookup for arrival_city only.
            if (!ownCar) {//arrival
                data.put("arrival_airport", StringUtils.normalize(fragment.arrivalLocationField.getText().toString()));

                if ((temp = fragment.arrivalLocationField.getTag()) != null) { // optional
                    final LatLng position = (LatLng) temp;
                    JSONObject positionObject = new JSONObject();
                    positionObject.put("latitude", position.latitude);
                    positionObject.put("longitude", position.longitude);//ARRIVAL
                    data.put("arrival_location", positionObject);

                    List<android.location.Address> listAddr;
                    android.location.Address addrObj;
                    try {
                        listAddr = fragment.geocoder.getFromLocation(position.latitude, position.longitude, 1);
                    } catch (IOException e) {
                        listAddr = null;
                    }
                    if (listAddr != null) {
                        if (listAddr.size() > 0) {
                            addrObj = listAddr.get(0);
                            cityName = addrObj.getLocality();
                            String regionName = addrObj.getAdminArea();
                            String postCode = addrObj.getPostalCode();
                            if (!StringUtils.isEmpty(cityName)) {
                                data.put("arrival_city", cityName);

                            } else if (!StringUtils.isEmpty(regionName)) {
                                data.put("arrival_city", regionName);//province

                            } else if (!StringUtils.isEmpty(postCode)) {
                                data.put("arrival_city", postCode);//postCdoe

                            }

                        }
                    }
                }


            }
            final String dateFormatEN = "yyyy-MM-dd'T'HH:mm:ss'Z'";


            // The Z is quoted, so it is printed as a literal letter. No time zone is set on the
            // formatter, so the text uses the device's default zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatEN, Locale.US);
            try {
                long startTime = fragment.dateFragment.getStartTime();
                // Non-positive times are left out of the body; for example, an end time of 0 sends
                // no arrival_date.
                if (startTime > 0) {
                    data.put("departure_date", dateFormat.format(startTime));
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }

            try {
                long endTime = fragment.dateFragment.getEndTime();
                if (endTime > 0) {
                    data.put("arrival_date", dateFormat.format(endTime));
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }

            // Exactly one traveler object is added on every path, even when it holds no keys.
            final JSONArray travelers = new JSONArray();
            JSONObject traveler = new JSONObject();

            if ("train".equalsIgnoreCase(fragment.transportType) || "bus".equalsIgnoreCase(fragment.transportType)) {
                traveler.put("seat_number", StringUtils.normalize(fragment.seatField.getText().toString()));
                traveler.put("class", StringUtils.normalize(fragment.classField.getText().toString()));
            }
            // For types other than train and bus, a non-empty confirmation becomes
            // reservation_reference, because train and bus already sent it as transport_number.
            // Example: a car with confirmation AB12 gives a traveler holding only
            // reservation_reference AB12.
            if (!StringUtils.isEmpty(transportNumber)) {
                if (!"train".equalsIgnoreCase(fragment.transportType) && !"bus".equalsIgnoreCase(fragment.transportType)) {
                    traveler.put("reservation_reference", transportNumber);
                }
                travelers.put(traveler);
            } else {
                //no available information
                travelers.put(traveler);
            }
            data.put("travelers_details", travelers);

            HttpResponse<String> response;
            fragment.getIndexVoyage();
            String jsonData = fragment.getArguments().getString("KY_DATA");
            // The presence of KY_DATA decides update versus create; the stored entry gives the ids.
            if (!StringUtils.isEmpty(jsonData)) {
                final JSONObject stored = new JSONObject(jsonData);
                // The stored entry supplies voyage_id and id; optInt yields 0 when a key is
                // missing.
                response = TransportApi.updateTransport(fragment.getActivity().getApplicationContext(), data, stored.optInt("voyage_id"), stored.optInt("id"));
            } else {
                //don't exist in server
                response = TransportApi.createTransport(fragment.getActivity().getApplicationContext(), data);
            }
            // The voyage sync runs after either request whatever the response status, but it is
            // skipped when an exception was thrown before it.
            VoyageImporter.syncVoyage(-1, (BaseMtripActivity) fragment.getActivity());//synchronize server data
            return response;
        } catch (Throwable e) {
            AppUtils.logException(e, true);
        }
        return null;
    }

    /**
     * Returns false on every path. When the fragment is unavailable it returns before the try, so
     * the fields stay disabled; otherwise the finally block re-enables them.
     */
    private boolean handleResult(final HttpResponse<String> response) {
        if (fragment.isUnavailable()) {
            return false;
        }

        try {
            if (response != null && response.isSuccess()) {
                // Both branches send onTripSaved to the activity first, falling back to the parent
                // fragment. They send onFormCompleted to the parent fragment first, falling back
                // to the activity.
                if (fragment.getArguments().getInt("ID_POI_KEY") > 0) {
                    if (fragment.getActivity() instanceof TransportFormFragment.Listener) {
                        ((TransportFormFragment.Listener) fragment.getActivity()).onTripSaved();
                    } else if (fragment.getParentFragment() instanceof TransportFormFragment.Listener) {
                        ((TransportFormFragment.Listener) fragment.getParentFragment()).onTripSaved();
                    }

                    if (fragment.getParentFragment() instanceof FlightFragmentListener) {
                        ((FlightFragmentListener) fragment.getParentFragment()).onFormCompleted();
                    } else if (fragment.getActivity() instanceof FlightFragmentListener) {
                        ((FlightFragmentListener) fragment.getActivity()).onFormCompleted();
                    }
                } else {
                    if (fragment.getActivity() instanceof TransportFormFragment.Listener) {
                        ((TransportFormFragment.Listener) fragment.getActivity()).onTripSaved();
                    } else if (fragment.getParentFragment() instanceof TransportFormFragment.Listener) {
                        ((TransportFormFragment.Listener) fragment.getParentFragment()).onTripSaved();
                    }
                    if (fragment.getParentFragment() instanceof FlightFragmentListener) {
                        ((FlightFragmentListener) fragment.getParentFragment()).onFormCompleted();
                    } else if (fragment.getActivity() instanceof FlightFragmentListener) {
                        ((FlightFragmentListener) fragment.getActivity()).onFormCompleted();
                    }
                }
            } else {
                // A null response, or one whose isSuccess is false, shows the same dialog as an
                // exception does below.
                ActivityLauncher.showOkDialog((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@guideapp.example"));
            }

        } catch (Exception e) {
            ActivityLauncher.showOkDialog((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@guideapp.example"));
            AppUtils.logException(e, false);
        } finally {
            // onDestroy sets these fields to null, so each is checked before it is re-enabled.
            if (fragment.dateFragment != null)
                fragment.dateFragment.setEditable(true);
            if (fragment.confirmationField != null)
                fragment.confirmationField.setEnabled(true);
            if (fragment.departureAddressField != null)
                fragment.departureAddressField.setEnabled(true);
            if (fragment.arrivalAddressField != null)
                fragment.arrivalAddressField.setEnabled(true);

            if (fragment.departureLocationField != null) {
                fragment.departureLocationField.setEnabled(true);
            }
        }

        return false;
    }
}
