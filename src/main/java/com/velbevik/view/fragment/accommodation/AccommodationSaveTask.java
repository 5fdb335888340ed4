/*
 * Saves the accommodation entered in AccommodationSearchFragment to the server as a WaitingButton
 * task. canStart checks the form, and onStart locks every input field. runInBackground reads the
 * fields into a JSON body and either updates the accommodation linked to the fragment's ID_POI_KEY
 * argument or adds a new one, then resyncs the voyage. onFinished notifies whichever activity or
 * parent fragment listens, shows an error dialog on failure, and re-enables the fields. The task
 * keeps no state of its own: it reads and toggles the fragment's package-private views, so those
 * views must still exist while each step runs.
 */
package com.velbevik.view.fragment.accommodation;

import android.content.Context;
import android.location.Address;
import android.support.design.widget.Snackbar;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.sync.ServerApi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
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

final class AccommodationSaveTask implements WaitingButton.WaitingTask<HttpResponse<String>> {

    /**
     * Source of every form value and target of every UI change; set once in the constructor.
     */
    final AccommodationSearchFragment fragment;

    AccommodationSaveTask(AccommodationSearchFragment f) {
        fragment = f;
    }

    /**
     * Returns null when building or sending the request throws, or when an edit finds no matching
     * accommodation id; handleResult reports that null as a failed connection.
     */
    @Override
    public HttpResponse<String> runInBackground() {
        return buildRequestBody();
    }

    @Override
    public boolean canStart() {
        return validateFields();
    }

    @Override
    public boolean onFinished(HttpResponse<String> result) {
        return handleResult(result);
    }

    /**
     * Runs the checks in order and stops at the first failure, which shows its own Snackbar and
     * returns false: the city text must be non-empty, an arrival must be picked (values below 2
     * count as none), a picked departure must not be before the arrival, and the device must be
     * online. For example, arrival 1000 with departure 500 fails the third check, while departure
     * 0 skips it, so a stay without an end date passes.
     */
    private boolean validateFields() {
        boolean finished = true;
        if (StringUtils.isEmpty(fragment.cityField.getText().toString())) {
            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_fill_every_fields), Snackbar.LENGTH_LONG).show();
            finished = false;
        } else {
            long arriveDate = fragment.dateFragment.getArrivalTime();
            long leaveDate = fragment.dateFragment.getDepartureTime();
            if (arriveDate < 2) {
                Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date), Snackbar.LENGTH_LONG).show();
                finished = false;
            } else if (leaveDate > 2 && new Date(arriveDate).after(new Date(leaveDate))) {
                Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date), Snackbar.LENGTH_LONG).show();
                finished = false;
            } else {
                // When the date checks pass, the outcome rests only on the connection check, which
                // receives the message to use when the device is offline.
                finished = true && ((BaseMtripActivity) fragment.getActivity()).checkInternetConnection(R.string.You_are_not_connected_to_the_Internet);
            }
        }
        return finished;
    }

    @Override
    public void onStart() {
        fragment.dateFragment.setDatesEnabled(false);
        fragment.addressField.setEnabled(false);
        fragment.phoneField.setEnabled(false);
        fragment.reservationField.setEnabled(false);
        fragment.roomTypeField.setEnabled(false);
        fragment.commentField.setEnabled(false);
        fragment.cityField.setEnabled(false);
    }

    /**
     * Builds the body from the form fields. It adds a location object and a geocoded city only
     * when a place was picked, then sends an update or an add depending on ID_POI_KEY. Any
     * Throwable, whether a JSON error, a failing server call or a missing argument, is logged and
     * turns the result into null.
     */
    private HttpResponse<String> buildRequestBody() {
        try {
            JSONObject jBody = new JSONObject();
            jBody.put("name", fragment.cityField.getText().toString());
            String localAddress = fragment.addressField.getText().toString();
            jBody.put("address", localAddress);
            jBody.put("active_for_every_traveler", false);
            // Locale.US keeps the yyyy-MM-dd digits ASCII on any device locale; format(Object)
            // accepts the millisecond long as a Number.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            jBody.put("from_date", sdf.format(fragment.dateFragment.getArrivalTime()));
            // With no departure picked (below 2), the stay ends on its arrival day.
            long departure = fragment.dateFragment.getDepartureTime();
            jBody.put("to_date", sdf.format(departure > 2 ? departure : fragment.dateFragment.getArrivalTime()));
            jBody.put("phone", fragment.phoneField.getText().toString());
            // The city field's tag holds the chosen place's LatLng. It is null when no prediction
            // was picked or the field was emptied, and then neither location nor city is sent.
            LatLng latLng = (LatLng) fragment.cityField.getTag();
            if (latLng != null) {
                JSONObject jLoc = new JSONObject();
                jLoc.put("latitude", latLng.latitude);
                jLoc.put("longitude", latLng.longitude);
                jBody.put("location", jLoc);
                List<Address> addresses;
                try {
                    // Asks for at most one reverse-geocoding result for the picked coordinates.
                    addresses = fragment.geocoder.getFromLocation(
                            latLng.latitude,
                            latLng.longitude,
                            1);
                } catch (IOException e) {
                    // the city is optional: without the geocoder the stay is saved without it
                    addresses = null;
                }
                // city falls back from locality to admin area to postal code. For example, an
                // address with an empty locality but admin area set sends the admin area. If all
                // three are empty, no city key is written.
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    String loc = address.getLocality();
                    String ad = address.getAdminArea();
                    String pc = address.getPostalCode();
                    if (!StringUtils.isEmpty(loc)) {
                        jBody.put("city", loc);
                    } else if (!StringUtils.isEmpty(ad)) {
                        jBody.put("city", ad);
                    } else if (!StringUtils.isEmpty(pc)) {
                        jBody.put("city", pc);
                    }
                }
            }
            String reservation = fragment.reservationField.getText().toString();
            jBody.put("booking_number", reservation);
            String room = fragment.roomTypeField.getText().toString();
            jBody.put("type_of_room", room);
            String comment = fragment.commentField.getText().toString();
            jBody.put("info", comment);

            // travelers_details always holds exactly one object: the three detail values when any
            // of them is non-empty, otherwise an empty object.
            JSONArray jTravelersDetails = new JSONArray();
            if (!StringUtils.isEmpty(reservation) ||
                    !StringUtils.isEmpty(room) ||
                    !StringUtils.isEmpty(comment)) {
                JSONObject jTravelerDetail = new JSONObject();
                jTravelerDetail.put("booking_number", reservation);
                jTravelerDetail.put("type_of_room", room);
                jTravelerDetail.put("info", comment);
                jTravelersDetails.put(jTravelerDetail);
            } else {
                jTravelersDetails.put(new JSONObject());
            }
            jBody.put("travelers_details", jTravelersDetails);
            fragment.getDatabase();


            HttpResponse<String> result = null;
            // An ID_POI_KEY above 0 means an existing accommodation is being edited. Without the
            // key, getInt returns 0 and a new accommodation is added.
            int poiId = fragment.getArguments().getInt("ID_POI_KEY");
            Context appContext = fragment.getActivity().getApplicationContext();

            if (poiId > 0) {
                AppPreferences appPrefs = ((BaseMtripActivity) fragment.getActivity()).getAppPreferences();
                AppSettings.getInstance(appContext);
                // The stored relation is kept per city and category. AppSettings is initialised
                // with the app context before its getters build that key.
                String jsonRelationBetweenAccoAndPoi = appPrefs.getString("HACK_ACCO_ID_RELATION_POI_" + AppSettings.getCity() + "_" + AppSettings.getCategoryId(appContext));
                if (!StringUtils.isEmpty(jsonRelationBetweenAccoAndPoi)) {
                    // maps the server id of the poi to the accommodation id
                    JSONObject oRelation = new JSONObject(jsonRelationBetweenAccoAndPoi);
                    int lastServerIdPoi = fragment.getDatabase().getServerId(poiId, "zpoi");
                    // optInt yields 0 for a missing key, so no update is sent and result stays
                    // null. For example, a poi with server id 57 and a relation of {"57":12}
                    // updates accommodation 12.
                    int localAccoId = oRelation.optInt(lastServerIdPoi + "");
                    if (localAccoId > 0)
                        result = ServerApi.updateAccommodation(appContext, jBody, localAccoId);
                }
            } else {
                result = ServerApi.addAccommodation(appContext, jBody);
            }

            // The voyage is resynced after the request whatever its outcome, including when no
            // request was sent.
            VoyageImporter.syncVoyage(-1, (BaseMtripActivity) fragment.getActivity());
            return result;
        } catch (Throwable e) {
            AppUtils.logException(e, true);
        }
        return null;
    }

    /**
     * Does nothing once the fragment is closed. On a successful response, AccommodationListener
     * gets onAccommodationUpdated or onAccommodationAdded, depending on ID_POI_KEY; the activity
     * is checked before the parent fragment. A null or unsuccessful response, or an exception
     * thrown by a listener, shows the server-connection dialog instead.
     */
    private boolean handleResult(HttpResponse<String> result) {
        boolean finished = false;
        if (fragment.isFragmentClosed()) {
            finished = false;
        } else {
            try {
                if (result != null && result.isSuccessful()) {
                    int poiId = fragment.getArguments().getInt("ID_POI_KEY");
                    if (poiId > 0) {
                        if (fragment.getActivity() instanceof AccommodationSearchFragment.AccommodationListener) {
                            ((AccommodationSearchFragment.AccommodationListener) fragment.getActivity()).onAccommodationUpdated();
                        } else if (fragment.getParentFragment() instanceof AccommodationSearchFragment.AccommodationListener) {
                            ((AccommodationSearchFragment.AccommodationListener) fragment.getParentFragment()).onAccommodationUpdated();
                        }
                    } else {
                        if (fragment.getActivity() instanceof AccommodationSearchFragment.AccommodationListener) {
                            ((AccommodationSearchFragment.AccommodationListener) fragment.getActivity()).onAccommodationAdded();
                        } else if (fragment.getParentFragment() instanceof AccommodationSearchFragment.AccommodationListener) {
                            ((AccommodationSearchFragment.AccommodationListener) fragment.getParentFragment()).onAccommodationAdded();
                        }

                    }

                    // FlightFragmentListener is looked up in the opposite order to
                    // AccommodationListener, parent fragment first, so a parent can complete the
                    // flow even inside a listening activity.
                    if (fragment.getParentFragment() instanceof FlightFragmentListener) {
                        ((FlightFragmentListener) fragment.getParentFragment()).onCompleted();
                    } else if (fragment.getActivity() instanceof FlightFragmentListener) {
                        ((FlightFragmentListener) fragment.getActivity()).onCompleted();
                    }
                } else {
                    ActivityLauncher.showOkDialog((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "info@mail.example"));
                }
            } catch (Exception e) {
                ActivityLauncher.showOkDialog((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "info@mail.example"));
                AppUtils.logException(e, false);
            } finally {
                // The fields are re-enabled on every outcome while the fragment is open. The null
                // checks cover fields that onDestroy clears if the fragment is torn down during
                // the request.
                if (fragment.dateFragment != null) {
                    fragment.dateFragment.setDatesEnabled(true);
                }

                if (fragment.reservationField != null) {
                    fragment.reservationField.setEnabled(true);
                }

                if (fragment.addressField != null) {
                    fragment.addressField.setEnabled(true);
                }
                if (fragment.phoneField != null) {
                    fragment.phoneField.setEnabled(true);
                }
                if (fragment.reservationField != null) {
                    fragment.reservationField.setEnabled(true);
                }
                if (fragment.roomTypeField != null) {
                    fragment.roomTypeField.setEnabled(true);
                }
                if (fragment.commentField != null) {
                    fragment.commentField.setEnabled(true);
                }
                if (fragment.cityField != null) {
                    fragment.cityField.setEnabled(true);
                }
            }
        }
        return finished;
    }

}
