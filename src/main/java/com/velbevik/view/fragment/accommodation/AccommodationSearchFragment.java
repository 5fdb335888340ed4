/*
 * Hosts the form for adding or editing an accommodation: a city field with place autocomplete,
 * arrival and departure dates in a child TowDateFragment, and address, phone, booking, room type
 * and comment fields. When the ID_POI_KEY argument is above 0, a background load fills the form
 * from that poi and shows a delete button, whose task removes the accommodation from the server
 * and the local database. Otherwise only the main voyage's dates are preset. Picking an
 * autocomplete prediction fetches the place details, which fill address and phone and store the
 * place's LatLng in the city field's tag. updateButtonState reveals the details block once the
 * city has text and a tag and an arrival is set, and reports each change to whichever parent
 * fragment or activity implements FlightFragmentListener.
 */
package com.velbevik.view.fragment.accommodation;

import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.Poi;
import com.velbevik.model.VoyageQueries;
import com.velbevik.sync.ServerApi;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.flight.FlightFragmentListener;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The views, geocoder and coordinator layout are package-private because AccommodationSaveTask
 * reads and toggles them directly.
 */
public class AccommodationSearchFragment extends BaseFragment3 implements AdapterView.OnItemClickListener, GoogleApiClient.OnConnectionFailedListener, DatePickerFragment.DateSelectedListener {

    TowDateFragment dateFragment;
    /**
     * Its tag carries the selected place's LatLng. A null tag means no place is selected, both for
     * updateButtonState and for the save task's location lookup.
     */
    EditTextAutoCompleteTVMtrip cityField;
    View coordinatorLayout;
    EditTextMtrip addressField, phoneField, reservationField, roomTypeField, commentField;
    private View additionalInfoLayout;
    private WaitingButton deleteButton;
    protected GoogleApiClient apiClient;

    private PlaceAutocompleteAdapter placeAdapter;

    /**
     * Stops auto-management of the API client for the activity and drops every view and callback
     * reference. Code that can still run afterwards, such as task callbacks, relies on
     * isFragmentClosed or null checks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        placeAdapter = null;
        coordinatorLayout = null;

        if (apiClient != null) {
            apiClient.stopAutoManage(getActivity());
            apiClient = null;
        }
        addressField = null;
        phoneField = null;
        reservationField = null;
        roomTypeField = null;
        commentField = null;
        geocoder = null;
        additionalInfoLayout = null;
        deleteButton = null;
        dateFragment = null;
        cityField = null;
        placeResultCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_acco_fragment,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        additionalInfoLayout=view.findViewById(R.id.additionalAccoInfoLL);
        dateFragment = (TowDateFragment) getChildFragmentManager().findFragmentById(R.id.dateFragment);
        addressField = (EditTextMtrip) view.findViewById(R.id.addressETM);
        phoneField = (EditTextMtrip) view.findViewById(R.id.phoneETM);
        reservationField = (EditTextMtrip) view.findViewById(R.id.reservationETM);
        roomTypeField = (EditTextMtrip) view.findViewById(R.id.typeOfRoomETM);
        commentField = (EditTextMtrip) view.findViewById(R.id.commentETM);
        cityField = (EditTextAutoCompleteTVMtrip) view.findViewById(R.id.depCityET);
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        cityField.setOnItemClickListener(placeItemClickListener);
        // Clearing the city also drops the tag and wipes every detail field, so the next save
        // cannot pair a new city with the previous place's address or phone.
        cityField.setCleanBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cityField.setTag(null);
                addressField.clearText();
                phoneField.clearText();
                reservationField.clearText();
                roomTypeField.clearText();
                commentField.clearText();
                updateButtonState();
            }
        });

        cityField.setOnTextChange(new EditTextAutoCompleteTVMtrip.OnTextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                if (AppUtils.isEmpty(s)) {
                    cityField.setTag(null);//the field was emptied, so no selected place remains
                }
                updateButtonState();
            }
        });


        deleteButton = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
        deleteButton.setVisibility(View.GONE);
        // Deletion acts only when editing. It resolves the accommodation id through the same
        // per-city, per-category relation that the save task uses and asks the server to delete
        // it. On a non-null reply it removes the local poi and resyncs the voyage. A missing
        // relation, a non-positive ID_POI_KEY or any exception returns false.
        deleteButton.setWaitingTask(new WaitingButton.WaitingTask<Boolean>() {

            @Override
            public Boolean runInBackground() {
                try {
                    int idPoi = getArguments().getInt("ID_POI_KEY");
                    if(idPoi>0) {
                        AppPreferences appPrefs=((BaseMtripActivity)getActivity()).getAppPreferences();
                        AppSettings.getInstance(getActivity().getApplicationContext());
                        String jsonRelationBetweenAccoAndPoi=appPrefs.getString("HACK_ACCO_ID_RELATION_POI_" + AppSettings.getCity() + "_" + AppSettings.getCategoryId(getActivity().getApplicationContext()));
                        if (!StringUtils.isEmpty(jsonRelationBetweenAccoAndPoi)) {
                            JSONObject oRelation = new JSONObject(jsonRelationBetweenAccoAndPoi);
                            int lastServerIdPoi=getDatabase().getServerId(idPoi, "zpoi");
                            int localAccoId=oRelation.optInt(lastServerIdPoi+"");
                            getDatabase();
                            JSONObject jResp= ServerApi.deleteAccommodation(getActivity().getApplicationContext(),localAccoId);
                            if (jResp!=null) {
                                getDatabase().deletePoi(new Poi(idPoi), getDatabase());
                                VoyageImporter.syncVoyage(-1, (BaseMtripActivity) getActivity());
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {AppUtils.logException(e, false);}
                return false;
            }

            @Override
            public void onStart() {
                //no act here
            }

            @Override
            public boolean canStart() {
                return true;
            }

            @Override
            public boolean onFinished(Boolean result) {
                boolean finished=false;
                if(isFragmentClosed()){finished=false;}
                else {
                    if (result) {
                        GuideUtils.showShortToast(getActivity(), getString(R.string.The_accommodation_has_been_deleted));
                        if (getActivity() instanceof AccommodationListener) {
                            ((AccommodationListener) getActivity()).onAccommodationDeleted();
                        } else if (getParentFragment() instanceof AccommodationListener) {
                            ((AccommodationListener) getParentFragment()).onAccommodationDeleted();
                        }
                        if (getParentFragment() instanceof FlightFragmentListener) {
                            ((FlightFragmentListener) getParentFragment()).onCompleted();
                        } else if (getActivity() instanceof FlightFragmentListener) {
                            ((FlightFragmentListener) getActivity()).onCompleted();
                        }
                    } else {
                        ActivityLauncher.showOkDialog((BaseMtripActivity)getActivity(), getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,"info@mail.example"));
                    }
                    finished=result;
                }
                return finished;
            }
        });


        // Computed here only when the fragment is visible to the user; the data loader in
        // onActivityCreated and refresh recompute it later.
        if(getUserVisibleHint()) {
            updateButtonState();
        }
    }

    Geocoder geocoder;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsEvents.logActivityView("Search accomodation");

        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        // enableAutoManage ties the client to the activity's lifecycle under client id 0 and
        // routes connection failures to this fragment; onDestroy releases it with stopAutoManage
        // on the same activity.
        apiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext()).enableAutoManage(getActivity(), 0, this).addApi(Places.GEO_DATA_API).build();

        // The adapter gets its predictions through apiClient, so the client has to be built first.
        placeAdapter = new PlaceAutocompleteAdapter(getActivity().getApplicationContext(), apiClient, new AutocompleteFilter.Builder().setTypeFilter(59).build());
        cityField.setAdapter(placeAdapter);

        if (getParentFragment() instanceof FlightFragmentListener) {
            ((FlightFragmentListener) getParentFragment()).onViewReady();
        } else if (getActivity() instanceof FlightFragmentListener) {
            ((FlightFragmentListener) getActivity()).onViewReady();
        }

        // Reads the voyage and poi on AsyncTask's background thread. The results are applied on
        // completion only if the fragment is still open, because onDestroy may already have
        // cleared the views.
        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(Void... params) {
                return loadData();
            }

            @Override
            protected void onPostExecute(Object r[]) {
                super.onPostExecute(r);
                if (!AccommodationSearchFragment.this.isFragmentClosed()) {
                    if (r != null) {
                        if (r.length > 0) {
                            // r[0] holds the main voyage's dates as arrival then departure; both
                            // entries are read, so a non-null array needs at least two elements.
                            Date dates[] = (Date[]) r[0];
                            if (dates != null) {
                                dateFragment.setDates(dates[0].getTime(), dates[1].getTime(), getActivity().getApplicationContext());
                            }
                        }
                        if (r.length > 1) {
                            Poi p = (Poi) r[1];
                            if (p != null) {
                                addressField.setText(p.address);
                                phoneField.setText(p.phone);
                                reservationField.setText(p.bookingNumber);
                                cityField.setText(p.name);
                                // Restoring the tag marks the loaded city as a selected place,
                                // which both updateButtonState and the save task's location lookup
                                // need.
                                cityField.setTag(p.getLatLng());
                                roomTypeField.setText(p.roomType);
                                commentField.setText(p.info);
                                deleteButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    updateButtonState();
                }
            }

            // Returns {dates} for a new accommodation or {dates, poi} when editing. On any
            // exception it returns null, in which case the form stays empty apart from the
            // button-state refresh.
            private Object[] loadData() {
                try {
                    int poiId = getArguments().getInt("ID_POI_KEY");
                    DatabaseManager c = getDatabase();
                    Date[] dates = null;
                    if (poiId > 0) {
                        //editing an existing accommodation
                        com.velbevik.model.travel.Voyage queries = VoyageQueries.loadMainVoyage(c, null);
                        dates = queries.dates;
                        // Passed through to Poi.load; it is false when the argument is absent.
                        boolean takeFirstCurrentDayNumber = getArguments().getBoolean("takeFirstCurrentDayNumber");
                        Poi poi = Poi.load(poiId, takeFirstCurrentDayNumber, c);
                        return new Object[]{dates, poi};
                    } else {
                        //creating a new accommodation
                        com.velbevik.model.travel.Voyage queries = VoyageQueries.loadMainVoyage(c, null);
                        dates = queries.dates;
                        return new Object[]{dates};
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return null;
            }

        }.execute();
    }

    /**
     * Shows the details block only when the city has text and a tag and an arrival of at least 2
     * is set; a missing date fragment skips the date check. For example, typing a city without
     * picking a prediction leaves the tag null and keeps the block hidden.
     */
    private void updateButtonState() {
        boolean additionalDetailsVisible=false;
        if (!StringUtils.isEmpty(cityField.getText().toString())&&cityField.getTag()!=null) {
            if (dateFragment == null
                    || (dateFragment.getArrivalTime() >= 2 )) {
                additionalDetailsVisible=true;
            }
        }
        setAdditionalInfoVisible(additionalDetailsVisible);
    }

    @Override
    public final void onDateSelected(long millis, boolean leaveOrArrive) {
        updateButtonState();
    }

    public final void refresh() {
        updateButtonState();
    }

    private void setAdditionalInfoVisible(boolean visible){
        // INVISIBLE rather than GONE keeps the block's space in the layout while it is hidden.
        additionalInfoLayout.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
        if(getParentFragment() instanceof FlightFragmentListener){
            ((FlightFragmentListener)getParentFragment()).onAdditionalInfoVisibilityChanged(visible);
        } else if(getActivity() instanceof FlightFragmentListener){
            ((FlightFragmentListener)getActivity()).onAdditionalInfoVisibilityChanged(visible);
        }
    }

    //Listener on fragment used by this fragment to communicate with the parent activity or fragment
    public static interface AccommodationListener {
        public void onAccommodationUpdated();

        public void onAccommodationDeleted();

        public void onAccommodationAdded();
    }

    /**
     * Applies the details of a picked prediction. Address and phone are overwritten only when the
     * place supplies them, and on a failed status nothing changes. The buffer is released on every
     * path, as PlaceBuffer results must be.
     */
    private ResultCallback<PlaceBuffer> placeResultCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (places.getStatus().isSuccess()) {
                final Place place = places.get(0);

                CharSequence t = place.getAddress();
                if (!AppUtils.isEmpty(t)) {
                     addressField.setText(t.toString());
                }

                t = place.getPhoneNumber();
                if (!AppUtils.isEmpty(t)) {
                    phoneField.setText(t.toString());
                }
                cityField.setTag(place.getLatLng());
                updateButtonState();
            }
            places.release();
        }
    };


    private AdapterView.OnItemClickListener placeItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            // Details arrive asynchronously by place id, and the tag is set only in
            // placeResultCallback, so until then updateButtonState still sees no selected place.
            final String placeId = placeAdapter.getPrediction(position).getPlaceId();

            Places.GeoDataApi
                    .getPlaceById(apiClient, placeId)
                    .setResultCallback(placeResultCallback);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // Recomputes the details visibility unless the fragment is already closed.
        if(isFragmentClosed()){return;}
        updateButtonState();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

}
