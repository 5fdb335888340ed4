/*
 * Shows a form for adding or editing a bus, train or car transport entry, reading the type from
 * the fragment arguments and shaping hints and visible sections to it. Autocomplete fields turn a
 * Google Places prediction into an address and a LatLng stored as the view's tag. Every text,
 * place or date change calls refreshSubmitState, which reports validity to a
 * FlightFragmentListener host. onActivityCreated builds the API client and adapters, then loads
 * stored data in the background from the KY_DATA argument or from the main voyage's dates.
 * SaveTask saves through the package-private fields, and the delete button runs its own task
 * defined here.
 */
package com.velbevik.view.fragment.accommodation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.model.VoyageQueries;
import com.velbevik.sync.TransportApi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.flight.FlightFragmentListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Edit/add an ground transport : bus/train/car/
 */
@SuppressLint("StaticFieldLeak")
public class TransportFormFragment extends BaseFragment3 implements AdapterView.OnItemClickListener,
        GoogleApiClient.OnConnectionFailedListener, DatePickerFragment.DateSelectedListener {


    /**
     * Both adapters are created in onActivityCreated and are null before then and after onDestroy;
     * the item click handlers check for this.
     */
    private PlaceAutocompleteAdapter departurePlaceAdapter;
    private PlaceAutocompleteAdapter arrivalPlaceAdapter;

    /**
     * Package-private so SaveTask can read and lock them; onDestroy sets most of them to null.
     */
    View coordinatorLayout;
    EditTextMtrip arrivalAddressField;
    EditTextMtrip departureAddressField;
    EditTextMtrip confirmationField;
    EditTextMtrip carTypeField;
    EditTextMtrip noteField;
    EditTextMtrip seatField;
    EditTextMtrip classField;
    /**
     * SaveTask uses it for blocking reverse lookups; it is created in onActivityCreated.
     */
    Geocoder geocoder;

    TowDateFragment dateFragment;
    private WaitingButton submitButton;
    /**
     * The LatLng tag on this field and the arrival one is the selected place, and it is cleared
     * when the text is emptied.
     */
    EditTextAutoCompleteTVMtrip departureLocationField;
    //optional
    EditTextAutoCompleteTVMtrip arrivalLocationField;
    //only for car and private car
    SwitchButton sameAsPickupSwitch;

    /**
     * Compared case-insensitively against car, Private car, train and bus; any other value gets
     * the layout without the car fields or the seat and class section.
     */
    String transportType;
    protected GoogleApiClient apiClient;//google autocomplete API client

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type comes from the argument key NETWORK_3G_PING_SPEED_ID. A missing value leaves it
        // null, and null matches none of the type branches.
        transportType = getArguments().getString("NETWORK_3G_PING_SPEED_ID");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        departurePlaceAdapter = null;
        arrivalPlaceAdapter = null;
        coordinatorLayout = null;
        if (apiClient != null) {
            // stopAutoManage undoes the enableAutoManage registration made for this activity in
            // onActivityCreated.
            apiClient.stopAutoManage(getActivity());
            apiClient = null;
        }
        arrivalAddressField = null;
        departureAddressField = null;
        confirmationField = null;
        geocoder = null;
        submitButton = null;
        dateFragment = null;
        departureLocationField = null;
        departurePlaceCallback = null;
        sameAsPickupSwitch = null;
        transportType = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_a_car_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The date picker is a child fragment, looked up by id in the child fragment manager.
        dateFragment = (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);
        arrivalAddressField = (EditTextMtrip) view.findViewById(R.id.addressArrETM);
        departureAddressField = (EditTextMtrip) view.findViewById(R.id.addressDepETM);
        confirmationField = (EditTextMtrip) view.findViewById(R.id.confirmationNumberETM);
        noteField = (EditTextMtrip) view.findViewById(R.id.noteET);
        carTypeField = (EditTextMtrip) view.findViewById(R.id.type_of_car_etm);
        View trainLayout = view.findViewById(R.id.train_layout);
        departureLocationField = (EditTextAutoCompleteTVMtrip) view.findViewById(R.id.carRentalDep);
        arrivalLocationField = (EditTextAutoCompleteTVMtrip) view.findViewById(R.id.carRentalArrTV);
        seatField = (EditTextMtrip) view.findViewById(R.id.seat_number_ETM);
        classField = (EditTextMtrip) view.findViewById(R.id.class_number_ETM);
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        departureLocationField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Guards taps made before onActivityCreated has built the adapter, or after
                // onDestroy has cleared it.
                if (departurePlaceAdapter == null) {
                    return;
                }
                // The tapped position indexes the adapter's predictions; the place id is resolved
                // asynchronously and departurePlaceCallback fills in the address and the tag.
                final String placeId = departurePlaceAdapter.getPrediction(i).getPlaceId();
                PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(apiClient, placeId);
                placeResult.setResultCallback(departurePlaceCallback);
            }
        });

        arrivalLocationField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (arrivalPlaceAdapter == null) {
                    return;
                }
                final String placeId = arrivalPlaceAdapter.getPrediction(i).getPlaceId();
                PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(apiClient, placeId);
                placeResult.setResultCallback(arrivalPlaceCallback);
            }
        });

        // Clearing the location also drops its tag and the address it filled, then re-checks
        // validity.
        departureLocationField.setCleanBtnOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                departureLocationField.setTag(null);
                departureAddressField.clearText();
                refreshSubmitState();
            }
        });

        departureLocationField.setOnTextChange(new EditTextAutoCompleteTVMtrip.OnTextChangeListener() {

            @Override
            public final void afterTextChanged(Editable text) {
                // Emptying the text drops the stored LatLng, so typed text with no chosen place
                // keeps the form invalid.
                if (AppUtils.isEmpty(text)) {
                    departureLocationField.setTag(null);
                }
                refreshSubmitState();
            }
        });

        arrivalLocationField.setCleanBtnOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                arrivalLocationField.setTag(null);
                arrivalAddressField.clearText();
                refreshSubmitState();
            }
        });
        arrivalLocationField.setOnTextChange(new EditTextAutoCompleteTVMtrip.OnTextChangeListener() {

            @Override
            public final void afterTextChanged(Editable text) {
                if (AppUtils.isEmpty(text)) {
                    arrivalLocationField.setTag(null);
                }
                refreshSubmitState();
            }
        });

        // Only car and train get their own hints here; bus and private car keep whatever hints the
        // layout sets.
        if ("car".equalsIgnoreCase(transportType)) {
            arrivalLocationField.setHint(getString(R.string.Drop_off_address));
            departureAddressField.setHint(getString(R.string.Pick_up_address));
            departureLocationField.setHint(getString(R.string.Car_rental_company));
        } else if ("train".equalsIgnoreCase(transportType)) {
            arrivalLocationField.setHint(getString(R.string.Arrival_station));
            departureAddressField.setHint(getString(R.string.Departure_station));
            departureLocationField.setHint(getString(R.string.Railway_company));
        }

        final View arrivalContainer = view.findViewById(R.id.arrivalContainerLL);
        // Train and bus show the seat and class section and label the field as a confirmation;
        // other types label it as a reservation.
        if ("train".equalsIgnoreCase(transportType) || "bus".equalsIgnoreCase(transportType)) {
            confirmationField.setHint(getString(R.string.Confirmation__));
            trainLayout.setVisibility(View.VISIBLE);
        } else {
            trainLayout.setVisibility(View.GONE);
            confirmationField.setHint(getString(R.string.Reservation__));
        }

        // For car and private car the arrival container starts hidden and the switch toggles it.
        // The switch is only looked up here, so it stays null for every other type.
        if ("car".equalsIgnoreCase(transportType) || "Private car".equalsIgnoreCase(transportType)) {//only for car/private car
            carTypeField.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.departureTitleTV)).setText(R.string.Pick_up);
            ((TextView) view.findViewById(R.id.arrivalTitleTV)).setText(R.string.Drop_off);
            arrivalContainer.setVisibility(View.GONE);

            sameAsPickupSwitch = (SwitchButton) view.findViewById(R.id.sameAsPickedUpSB);
            sameAsPickupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    arrivalContainer.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                }
            });

            // Tapping the whole row flips the switch, which in turn runs the listener above.
            view.findViewById(R.id.sameAsPickUpLL).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    sameAsPickupSwitch.setChecked(!sameAsPickupSwitch.isChecked());
                }
            });
        } else {
            carTypeField.setVisibility(View.GONE);
            view.findViewById(R.id.sameAsPickUpLL).setVisibility(View.GONE);
            arrivalContainer.setVisibility(View.VISIBLE);
        }

        // The button is hidden here; its task deletes the stored entry.
        submitButton = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
        submitButton.setVisibility(View.GONE);
        submitButton.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public final void onPreExecute() {
            }

            @Override
            public final Object doInBackground() {
                return performDelete();
            }


            @Override
            public final boolean onPostExecute(Object result) {
                // performDelete never returns null, so the unboxing below always gets TRUE or
                // FALSE.
                final Boolean isDeleted = (Boolean) result;
                if (isUnavailable())
                    return false;

                // On success, onTripDeleted goes to the activity first and then to the parent
                // fragment, while onFormCompleted goes to the parent fragment first and then to
                // the activity.
                if (isDeleted) {

                    GuideUtils.showShortToast(getActivity(), getString(R.string.The_accommodation_has_been_deleted));
                    if (getActivity() instanceof Listener) {
                        ((Listener) getActivity()).onTripDeleted();
                    } else if (getParentFragment() instanceof Listener) {
                        ((Listener) getParentFragment()).onTripDeleted();
                    }

                    if (getParentFragment() instanceof FlightFragmentListener) {
                        ((FlightFragmentListener) getParentFragment()).onFormCompleted();
                    } else if (getActivity() instanceof FlightFragmentListener) {
                        ((FlightFragmentListener) getActivity()).onFormCompleted();
                    }
                } else {
                    ActivityLauncher.showOkDialog((BaseMtripActivity) getActivity(), getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@guideapp.example"));
                }

                return isDeleted;
            }

            // Deletes only when KY_DATA holds a stored entry, passing -1 as the voyage and the
            // entry's id; a non-null response counts as deleted. An exception or an empty KY_DATA
            // yields FALSE.
            private Boolean performDelete() {
                try {
                    final String jsonData = getArguments().getString("KY_DATA");
                    if (!StringUtils.isEmpty(jsonData)) {
                        final JSONObject data = new JSONObject(jsonData);
                        getIndexVoyage();
                        if (TransportApi.deleteTransport(getActivity().getApplicationContext(), -1, data.optInt("id")) != null) {
                            VoyageImporter.syncVoyage(-1, (BaseMtripActivity) getActivity());//synchronize server data
                            return Boolean.TRUE;
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return Boolean.FALSE;
            }

            @Override
            public final boolean validate() {
                return true;
            }
        });


        // Validity is only reported here when the fragment is visible to the user at creation
        // time.
        if (getUserVisibleHint()) {
            refreshSubmitState();
        }
    }

    /**
     * Starts valid and clears the flag whenever a rule fails. The departure field needs both text
     * and a place tag. Car and private car also need an arrival place unless the switch is on, and
     * a start time below 2 fails. Example: a car with a departure chosen, no arrival and the
     * switch off reports false.
     */
    private void refreshSubmitState() {
        boolean formValid = true;
        if (StringUtils.isEmpty(departureLocationField.getText().toString()) || departureLocationField.getTag() == null) {
            formValid = false;
        }

        if (("car".equalsIgnoreCase(transportType) || "Private car".equalsIgnoreCase(transportType))) {
            // The switch is non-null here because the same type check created it in onViewCreated.
            if ((StringUtils.isEmpty(arrivalLocationField.getText().toString()) || arrivalLocationField.getTag() == null) && (!sameAsPickupSwitch.isChecked())) {
                formValid = false;
            }
        }

        if (formValid && dateFragment != null && dateFragment.getStartTime() < 2) {
            formValid = false;
        }
        notifyHost(formValid);
    }

    /**
     * The parent fragment takes precedence over the activity; if neither implements the listener,
     * the result is dropped.
     */
    private void notifyHost(boolean tripValid) {
        if (getParentFragment() instanceof FlightFragmentListener) {
            ((FlightFragmentListener) getParentFragment()).onFormValidityChanged(tripValid);
        } else if (getActivity() instanceof FlightFragmentListener) {
            ((FlightFragmentListener) getActivity()).onFormValidityChanged(tripValid);
        }
    }

    /**
     * Only the first place is used. A successful lookup fills the address when it is non-empty and
     * sets the tag, and the buffer is released whatever the status.
     */
    private ResultCallback<PlaceBuffer> departurePlaceCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public final void onResult(final PlaceBuffer places) {
            if (places.getStatus().isSuccess()) {
                final Place place = places.get(0);
                CharSequence dataAddress = place.getAddress();


                if (!AppUtils.isEmpty(dataAddress)) {
                    departureAddressField.setText(dataAddress.toString());
                }

                departureLocationField.setTag(place.getLatLng());
                refreshSubmitState();
            }
            places.release();
        }
    };

    private ResultCallback<PlaceBuffer> arrivalPlaceCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public final void onResult(final PlaceBuffer places) {
            // Releases the buffer before the early return, because the success path releases it
            // only at the end.
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }
            final Place place = places.get(0);
            final CharSequence dataAddress = place.getAddress();
            if (!AppUtils.isEmpty(dataAddress)) {
                arrivalAddressField.setText(dataAddress.toString());
            }

            arrivalLocationField.setTag(place.getLatLng());
            refreshSubmitState();
            places.release();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        final Context context = getActivity().getApplicationContext();
        // enableAutoManage with client id 0 ties the connection to the activity's lifecycle and
        // sends failures to onConnectionFailed, which ignores them.
        apiClient = new GoogleApiClient.Builder(context)
                .enableAutoManage(getActivity(), 0, this)
                .addApi(Places.GEO_DATA_API)
                .build();
        // Each field gets its own adapter with the same filter, and both share one API client.
        departurePlaceAdapter = new PlaceAutocompleteAdapter(context, apiClient, new AutocompleteFilter.Builder().setTypeFilter(59).build());
        departureLocationField.setAdapter(departurePlaceAdapter);
        arrivalPlaceAdapter = new PlaceAutocompleteAdapter(context, apiClient, new AutocompleteFilter.Builder().setTypeFilter(59).build());
        arrivalLocationField.setAdapter(arrivalPlaceAdapter);

        if (getParentFragment() instanceof FlightFragmentListener) {
            ((FlightFragmentListener) getParentFragment()).onFormReady();
        } else if (getActivity() instanceof FlightFragmentListener) {
            ((FlightFragmentListener) getActivity()).onFormReady();
        }

        // Loads stored data off the main thread. The result array holds the dates at index 0 and,
        // when editing, the stored entry at index 1.
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected final Object[] doInBackground(final Void[] params) {
                //search stored data
                return loadInitialData();
            }

            @Override
            protected final void onPostExecute(final Object[] result) {
                final Object[] result2 = (Object[]) result;
                super.onPostExecute(result2);
                // Drops the result if the fragment became unavailable in the meantime.
                if (isUnavailable())
                    return;
                if (result2 != null) {
                    if (result2.length > 0) {
                        // The array must hold two dates: start, then end.
                        final Date dates[] = (Date[]) result2[0];
                        if (dates != null) {
                            dateFragment.setDates(dates[0].getTime(), dates[1].getTime(), context);
                        }
                    }
                    if (result2.length > 1) {
                        final JSONObject storedEntry = (JSONObject) result2[1];
                        if (storedEntry != null) {
                            departureLocationField.setText(StringUtils.normalize(storedEntry.optString("departure_airport")));
                            // Stored coordinates come as departure_lat and departure_lng; both
                            // must be present to restore the tag that SaveTask and
                            // refreshSubmitState rely on.
                            if (storedEntry.has("departure_lat") && storedEntry.has("departure_lng")) {
                                departureLocationField.setTag(new LatLng(storedEntry.optDouble("departure_lat"), storedEntry.optDouble("departure_lng")));
                            }
                            // Train and bus read transport_number into the confirmation field.
                            // Other types read reservation_reference from user_infos, and clear
                            // the field when that key is absent.
                            if ("train".equalsIgnoreCase(transportType) || "bus".equalsIgnoreCase(transportType)) {
                                confirmationField.setText(StringUtils.normalize(storedEntry.optString("transport_number")));
                                if (storedEntry.has("user_infos")) {
                                    final JSONObject userInfos = storedEntry.optJSONObject("user_infos");
                                    seatField.setText(StringUtils.normalize(userInfos.optString("seat_number")));
                                    classField.setText(StringUtils.normalize(userInfos.optString("transport_class")));
                                }

                            } else if (storedEntry.has("user_infos")) {
                                final JSONObject userInfos = storedEntry.optJSONObject("user_infos");
                                if (userInfos.has("reservation_reference")) {
                                    confirmationField.setText(StringUtils.normalize(userInfos.optString("reservation_reference")));
                                } else {
                                    confirmationField.setText("");
                                }
                                seatField.setText(StringUtils.normalize(userInfos.optString("seat_number")));
                                classField.setText(StringUtils.normalize(userInfos.optString("transport_class")));
                            }
                            arrivalAddressField.setText(StringUtils.normalize(storedEntry.optString("arrival_address")));
                            departureAddressField.setText(StringUtils.normalize(storedEntry.optString("departure_address")));
                            arrivalLocationField.setText(StringUtils.normalize(storedEntry.optString("arrival_airport")));
                            if (storedEntry.has("arrival_lat") && storedEntry.has("arrival_lng")) {
                                arrivalLocationField.setTag(new LatLng(storedEntry.optDouble("arrival_lat"), storedEntry.optDouble("arrival_lng")));
                            }

                            if ("car".equalsIgnoreCase(transportType) || "Private car".equalsIgnoreCase(transportType)) {
                                // The switch is turned on only when both arrival keys exist and
                                // equal the departure ones, ignoring case. Example: the addresses
                                // Main St and main st with matching airports turn it on, while a
                                // missing arrival_airport leaves it off.
                                sameAsPickupSwitch.setChecked(storedEntry.has("arrival_address") && storedEntry.has("arrival_airport") && storedEntry.optString("arrival_address").equalsIgnoreCase(storedEntry.optString("departure_address")) && storedEntry.optString("arrival_airport").equalsIgnoreCase(storedEntry.optString("departure_airport")));
                            }
                            noteField.setText(StringUtils.normalize(storedEntry.optString("comments")));
                            carTypeField.setText(StringUtils.normalize(storedEntry.optString("transport_craft")));
                        }
                    }
                }

                // Runs for any result, including null, so the host always gets a validity state
                // after loading.
                refreshSubmitState();
            }

            // KY_DATA is parsed with a pattern that has no Z. If the JSON or the dates fail to
            // parse, it falls back to the main voyage's dates alone, and it returns null if that
            // also throws.
            private Object[] loadInitialData() {
                try {
                    final String jsonData = getArguments().getString("KY_DATA");
                    if (!StringUtils.isEmpty(jsonData)) {
                        JSONObject storedEntry;
                        try {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            storedEntry = new JSONObject(jsonData);
                            return new Object[]{
                                    new Date[]{
                                            dateFormat.parse(storedEntry.optString("departure")),
                                            dateFormat.parse(storedEntry.optString("arrival"))
                                    }, storedEntry
                            };
                        } catch (Exception e) {
                            AppUtils.logException(e, false);
                        }
                    }
                    return new Object[]{
                            VoyageQueries.loadMainVoyage(getIndexVoyage(), null).dates
                    };
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return null;
            }

        }.execute();

    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Any date change re-checks validity; the duration and the loading flag are not used.
     */
    @Override
    public final void onDateSelected(long durationInMillis, boolean initialLoading) {
        refreshSubmitState();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isUnavailable())
            return;
        refreshSubmitState();
    }

    /**
     * Lets a host re-run the validity check and its notification.
     */
    public final void refresh() {
        refreshSubmitState();
    }

    public interface Listener {
        void onTripSaved();

        void onTripDeleted();
    }

}
