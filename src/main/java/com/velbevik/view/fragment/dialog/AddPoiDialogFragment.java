/*
 * Runs a full-screen dialog that either creates a new point of interest or edits a stored one. The
 * mode depends on whether the poi id given to show is positive, and it is passed through the
 * shared AppSettings.editMode flag, which onCreate copies. In edit mode the stored poi is loaded
 * off the main thread into the form, and saving writes a modified copy with the sharing flag and
 * any newly picked photo. In add mode a new poi is built from the form. It is saved directly when
 * its coordinates are valid; otherwise it is parked in PendingPoiHolder and LocateOnMapActivity is
 * started, whose result (request 923) closes the dialog. Picking a Places suggestion in the name
 * field sets the coordinates through PlaceResultCallback, and PlaceDetailsLoader then fills the
 * other fields. Outcomes go to a PoiCallback parent fragment first, otherwise to the hosting
 * activity.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapLocationType;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.PhotoStorage;
import com.velbevik.model.FileManager;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.tools.AppSettings;
import com.velbevik.app.PendingPoiHolder;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.accommodation.PlaceAutocompleteAdapter;
import com.velbevik.view.map.LocateOnMapActivity;

import java.io.File;
import java.util.UUID;

/**
 * A dialog fragment that contains the logic to manage
 * the user experience of adding or editing a point of interest.
 */
public class AddPoiDialogFragment extends ResultDialogFragment implements GoogleApiClient.OnConnectionFailedListener, LocationDialogs.MapActionListener, PhotoSourceDialog.PhotoSourceListener {
    /**
     * Implemented by whoever opens the dialog. Every notification checks the parent fragment first
     * and only falls back to the activity, so a parent fragment that implements this hides an
     * implementing activity.
     */
    public interface PoiCallback {
        void onPoiSaved(int poiId);
        void onPoiDeleted();
    }

    // the application settings
    private final AppSettings settings = AppSettings.getInstance();

    // is edit mode?
    private boolean isEditMode;
    // has selected photo
    private boolean addedPhoto = false;

    // the google API Client
    protected GoogleApiClient googleApiClient;

    // the EditText for the name
    EditTextAutoCompleteTVMtrip nameText;
    // the EditText for the phone
    EditTextMtrip phoneText;
    // the EditText for the email
    EditTextMtrip emailText;
    // the EditText for the address
    EditTextMtrip addressText;
    // the EditText for the description
    EditTextMtrip descriptionText;
    // the button that allows add a photo
    View addAPictureBtn;
    // the image view showing the chosen photo
    ImageView addAPictureIvn;

    // the poi to edit
    private Poi poi;
    // the user photo
    private Uri photoUri;
    // the swith to share places with other users
    private SwitchButton shareWithOtherTravellersSBtn;

    // lat/long of the new place, -500 while not set
    double latitude = -500.0;
    /**
     * Both coordinates are package-private because PlaceResultCallback writes them directly when a
     * suggestion is chosen. The edit-mode save check treats the place as unlocated only when both
     * still hold -500.
     */
    double longitude = -500.0;
    // the zoom level of the new place
    private int currentZoomLevel = -3;

    /**
     * Supplies suggestions to nameText. placeItemClickListener reads the clicked row from this
     * adapter to get the place id, so it must be the adapter set on nameText.
     */
    private PlaceAutocompleteAdapter placesAdapter;

    /**
     * Shows the add poi dialog.
     */
    public static void show(FragmentManager manager, int categoryId, int subjectId, int dayId, int poiId) {
        // The same class-name tag is used for removal and for show, so at most one instance of
        // this dialog stays attached to the manager.
        removeFragmentByTag(manager, AddPoiDialogFragment.class.toString()); // remove previous instance
        // creates the new dialog
        AddPoiDialogFragment newFragment = new AddPoiDialogFragment();
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        // put arguments
        Bundle args = new Bundle();
        args.putInt("SUBJECT_ID_MTRIP_1", subjectId);
        args.putInt("current_category_key", categoryId);
        // The day id is stored under this key. onViewCreated reads it back in add mode only, to
        // choose the default of the sharing switch.
        args.putInt("com.velbevik.osm.views.tile", dayId);
        args.putInt("ID_POI_KEY", poiId);
        // Must be set before the fragment is created, because onCreate copies this shared flag
        // into isEditMode. For example, poiId 12 gives edit mode, while 0 or -1 gives add mode.
        AppSettings.getInstance().editMode = poiId > 0;
        newFragment.setArguments(args);
        // show the dialog
        newFragment.show(manager, AddPoiDialogFragment.class.toString());
    }

    /**
     * Called when fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any poi handed to the map screen in add mode, so a later dialog does not find a
        // stale pending poi.
        PendingPoiHolder.getInstance().poi = null;
        // removes callbacks, listeners, etc.
        if (googleApiClient != null){
            // Undoes enableAutoManage on the same activity, so the activity no longer drives this
            // client's connection after the dialog is gone.
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient = null;
        }
        // release all views and listeners
        placesAdapter=null;
        // Nulling the views lets late async callbacks detect a destroyed dialog.
        // PhotoBackgroundUpdater returns early when the picture views are null, and
        // PlaceDetailsLoader skips filling when addressText is null.
        nameText=null;
        phoneText=null;
        emailText=null;
        addressText=null;
        placesAdapter=null;
        descriptionText=null;
        addAPictureIvn=null;
        addAPictureBtn=null;
        clickListener=null;
        shareWithOtherTravellersSBtn=null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode is captured once per fragment. The add-mode save path reads
        // AppSettings.editMode again rather than this copy.
        isEditMode = settings.editMode;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsEvents.logActivityView("Create POI");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. A cancelled pick or map screen leaves the photo,
        // coordinates and zoom as they were.
        if(resultCode == Activity.RESULT_OK){
            switch(requestCode){
            // Request codes 81 and 83 both carry the picked image as a uri in the result intent. A
            // null intent is ignored without touching the current photo.
            case 81:
            case 83:
            	// load an image
            	try{
            		if (data != null) {
            			loadPhoto(data.getData());
            		}
            	}catch(Exception ex){
            		// Any failure while loading is logged without rethrowing, and the guide
            		// activity is opened instead.
            		AppUtils.logError(ex, false);
                    // post message
                    ActivityLauncher.openGuideActivity(getActivity());
            	}
                break;
            // No uri comes back for 84. The image file path is read from the activity preferences
            // under the key used here and turned into a uri with AppUtils.getUriForFile.
            case 84:
            	try {
	                // File path and which we will save the captured image .
	                String realPathOfImage = ((BaseMtripActivity)getActivity()).loadPreferences().getStringPref("C_IMAGE_FILE_NAME_");
	                // Create the File where the photo should go
	                final File imageFileName = new File(realPathOfImage);
	                final Uri imageUri = AppUtils.getUriForFile(getActivity().getApplicationContext(), imageFileName);
	                loadPhoto(imageUri);
            	} catch (Exception ex) {
            		AppUtils.logError(ex, false);
                    // post message
                    ActivityLauncher.openGuideActivity(getActivity());
            	}
                break;
            // This request code matches the startActivityForResult call in the add-mode save path.
            case 923:
            	// location set from the LocateOnMapActivity
                   try {
                	   if (data != null) {
                           final Bundle bundle = data.getBundleExtra("LOCATION_BUNDLE_KEY");
                           if (bundle != null) {
                               // try the latitude and the longitude
                               latitude = bundle.getDouble("center_latitude_key");
                               longitude = bundle.getDouble("center_longitude_key");
                               // the zoom level
                               currentZoomLevel = bundle.getInt("com.velbevik.osm.views.zoom");
                           }
                       }
                	   // In add mode the new poi was already handed to the map screen through
                	   // PendingPoiHolder, so the dialog only reports and closes. In edit mode it
                	   // stays open with the updated coordinates, which the next Save writes.
                	   if (!isEditMode) {
                           // notify the caller and close the dialog
                           final Bundle args = getArguments();
                           if (getParentFragment() instanceof PoiCallback) {
                               ((PoiCallback)getParentFragment()).onPoiSaved(args != null
                                       ? args.getInt("ID_POI_KEY") : -1);
                           } else if (getActivity() instanceof PoiCallback) {
                               ((PoiCallback)getActivity()).onPoiSaved(args != null
                                       ? args.getInt("ID_POI_KEY") : -1);
                           }
                           dismiss();
                       }
                   } catch (Exception ex) {
                	   AppUtils.logError(ex, false);
                       // post message
                       ActivityLauncher.openGuideActivity(getActivity());
                   }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the dialog framework adds the view to its window.
        return inflater.inflate(R.layout.add_a_poi_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any failure while wiring the views is logged and ends in opening the guide activity,
        // leaving the dialog partly set up.
        try{
        	// back button
            view.findViewById(R.id.backBtn).setOnClickListener(clickListener);
            // hide the delete button
            final View deleteBtn = view.findViewById(R.id.deleteBtn);
            // Delete stays hidden until an edit-mode poi has been loaded successfully.
            deleteBtn.setVisibility(View.GONE);
            // the add button
            final Button addAPoiBtn = (Button)view.findViewById(R.id.addAPoiBtn);
            // The label is Save by default and is replaced by Done in edit mode.
            addAPoiBtn.setText(R.string.Save);
            // the LL for share the place
            shareWithOtherTravellersSBtn = (SwitchButton)view.findViewById(R.id.shareWithOtherTravellersSBtn);
            // declares the add photo button
            addAPictureIvn = (ImageView)view.findViewById(R.id.addAPictureIVN);
            addAPictureBtn = view.findViewById(R.id.addAPictureBtn);
            // hide the user email layout
            view.findViewById(R.id.userEmailLL).setVisibility(View.GONE);
            // the EditText of the name
            nameText = (EditTextAutoCompleteTVMtrip)view.findViewById(R.id.nameETAC);
            // A picked suggestion starts a Places lookup by id through placeItemClickListener.
            nameText.setOnItemClickListener(placeItemClickListener);
            // enableAutoManage ties the client's connect and disconnect to the activity lifecycle
            // under client id 0, reporting failures to this fragment. onDestroy calls
            // stopAutoManage to release that binding.
            googleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                    .enableAutoManage(getActivity(), 0, this)
                    .addApi(Places.GEO_DATA_API)
                    .build();
            placesAdapter = new PlaceAutocompleteAdapter(getActivity().getApplicationContext(), googleApiClient,
                    new AutocompleteFilter.Builder().setTypeFilter(1009).build());
            nameText.setAdapter(placesAdapter);
            addAPictureIvn.setOnClickListener(clickListener);
            addAPictureBtn.setOnClickListener(clickListener);
            // the locate on map button, hidden unless editing
            final View locateOnMapBtn = view.findViewById(R.id.locateOnMapBtn);
            // In add mode the map is reached only through Save when the coordinates are not valid;
            // this button is shown for edit mode below.
            locateOnMapBtn.setVisibility(View.GONE);
            addressText = (EditTextMtrip)view.findViewById(R.id.addressETM);
            phoneText = (EditTextMtrip)view.findViewById(R.id.phoneETM);
            emailText = (EditTextMtrip)view.findViewById(R.id.emailETM);
            descriptionText = (EditTextMtrip)view.findViewById(R.id.descriptionETM);
            addAPoiBtn.setOnClickListener(clickListener);
            // load arguments
            final Bundle args = getArguments();
            // Edit mode relabels the button, enables locate-on-map and loads the poi by the id
            // argument off the main thread.
            if (isEditMode) {
                addAPoiBtn.setText(R.string.Done);
                // retrieve the pertinent poi
                locateOnMapBtn.setVisibility(View.VISIBLE);
                locateOnMapBtn.setOnClickListener(clickListener);
                new AsyncTask<Void, Void, Poi>() {

                    @Override
                    protected Poi doInBackground(Void... params) {
                        try {
                            // Load failures are logged and yield null, which leaves poi unset and
                            // the form empty.
                            return Poi.loadById(args.getInt("ID_POI_KEY"), getDbHelper());
                        } catch (Exception ex) {
                            // log the error
                            AppUtils.logError(ex, false);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Poi result) {
                        super.onPostExecute(result);
                        // While poi is null, an edit-mode Save builds nothing and returns -100,
                        // which leads to onBackRequested instead of a callback.
                        poi = result;
                        // set to the ui
                        if (poi != null) {
                            // The switch shows the sharing state as the inverse of the stored
                            // private flag.
                            shareWithOtherTravellersSBtn.setChecked(!poi.isPrivate);
                            // The photo is decoded here on the main thread. runOnUiThread, called
                            // from onPostExecute, runs PhotoBackgroundUpdater at once.
                            if (PhotoStorage.photoExists(poi.picture,
                                    getActivity().getApplicationContext())) {
                                // the photo bitmap
                                final Bitmap photoBitmap = PhotoStorage.loadPhotoBitmap(
                                        poi.picture, getActivity().getApplicationContext());
                                // update UI with bitmap
                                getActivity().runOnUiThread(new PhotoBackgroundUpdater(AddPoiDialogFragment.this, photoBitmap));
                            }
                            nameText.setText(poi.name);
                            // The stored coordinates replace the -500 defaults, so locate-on-map
                            // centres on the poi rather than the region.
                            latitude = poi.getLatitude();
                            longitude = poi.getLongitude();
                            addressText.setText(poi.address);
                            phoneText.setText(poi.phone);
                            emailText.setText(poi.email);
                            descriptionText.setText(poi.description);
                            // Delete becomes usable only once a poi is loaded, so the delete task
                            // always has a poi to remove.
                            deleteBtn.setVisibility(View.VISIBLE);
                            deleteBtn.setOnClickListener(clickListener);
                        }
                    }

                }.execute();
            } else {
                // share with other travellers by default for all tiles or public places
                shareWithOtherTravellersSBtn.setChecked(args.getInt("com.velbevik.osm.views.tile") == -1
                        || args.getInt("com.velbevik.osm.views.tile") == R.string.Public_Place);
            }
        } catch (Exception ex) {
        	// log the error
            AppUtils.logError(ex, false);
            // post message
            ActivityLauncher.openGuideActivity(getActivity());
        }
    }

    /**
     * Loads chosen photo.
     * @param imageUri the uri of the chosen photo
     */
    private void loadPhoto(Uri imageUri) {
        // reset to false the added chosen photo flag
        addedPhoto = false;
    	// saves the photo uri
        photoUri = imageUri;
        // create the async task
        new AsyncTask<Uri, Void, Bitmap>() {

            @Override
    		protected void onPreExecute() {
    			// Progress message 93 is posted here and cleared with sendNotificationMessage(93)
    			// in onPostExecute; both are skipped while the activity is finishing.
    			if (!isActivityFinishing()) {
    				// show the progress dialog
                    ((BaseMtripActivity)getActivity()).postEmptyMessage(93);
    			}
    		}

            @Override
            protected Bitmap doInBackground(Uri... params) {
                try {
                    // short delay before decoding the picked image
                    Thread.sleep(1500);
                    // decodes the bitmap
                    return AppUtils.decodeBitmapFromUri(params[0], getActivity().getApplicationContext());
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (isActivityFinishing() == false) {
                    // hide the progress dialog
                    ((BaseMtripActivity)getActivity()).sendNotificationMessage(93);
                	// post bitmap to the ui
                    if (result != null) {
                        getActivity().runOnUiThread(new PhotoBackgroundUpdater(AddPoiDialogFragment.this, result));
                        // The flag turns true only after a bitmap was decoded and posted, and it
                        // gates the edit-mode photo save.
                        addedPhoto = true;
                    } else {
                        addedPhoto = false;
                    }
               }
            }

        }.execute(imageUri);
    }
    
    /**
     * The click listener.
     */
    private View.OnClickListener clickListener = new View.OnClickListener(){

        // Dispatches on the clicked view id. Each branch that touches the database or decodes
        // files does so in its own AsyncTask, so the main thread only collects inputs and reacts
        // in onPostExecute.
        @Override
        public void onClick(View v) {
            // is the delete button?
            if (v.getId() == R.id.deleteBtn) {
                // delete the chosen place
                new AsyncTask<Void, Void, Void>(){

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // delete the poi from the database
                            getDbHelper().deletePoi(poi, getDbHelper());
                            // check for photo existence
                            if (PhotoStorage.photoExists(poi.picture,
                                    getActivity().getApplicationContext())) {
                                PhotoStorage.deletePhoto(poi.picture,
                                        getActivity().getApplicationContext());
                            }
                        } catch (Exception ex) {
                        	AppUtils.logError(ex, false);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // The callback and dismiss run only while the activity is alive, so a
                        // delete finishing after the activity is closing is not reported.
                        if (isActivityFinishing() == false) {
                        	if (getParentFragment() instanceof PoiCallback) {
                                ((PoiCallback)getParentFragment()).onPoiDeleted();
                            } else if (getActivity() instanceof PoiCallback) {
                                ((PoiCallback)getActivity()).onPoiDeleted();
                            }
                            dismiss();
                        }
                    }

                }.execute();
            } else if (v.getId() == R.id.locateOnMapBtn) {
            	// try to find the map region
                new AsyncTask<Void, Void, MapRegion>() {

                    @Override
                    protected MapRegion doInBackground(Void... params) {
                        try {
                            // The selected map region gives a fallback centre and zoom when the
                            // poi has no usable values.
                            return MapRegion.getSelected(getDbHelper());
                        } catch (Exception ex) {
                        	AppUtils.logError(ex, false);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(MapRegion result) {
                        super.onPostExecute(result);
                        if (isActivityFinishing() == false) {
                            // position on the region
                            if (result != null) {
                                // The region centre replaces the coordinates only when at least
                                // one of them is still -500. A loaded or map-picked location is
                                // kept.
                                if (latitude == -500.0
                                        || longitude == -500.0) {
                                	final org.mapsforge.a.a.a center = result.computeCenter();
                                	if (center != null) {
                                		latitude = center.getLatitude();
                                    	longitude = center.getLongitude();
                                	}
                                }
                                // checks if zoomlevel is correct
                                if (result != null && currentZoomLevel < -1) {
                                	currentZoomLevel = result.maxZoom;
                                }
                            }
                            // open the locate on map fragment
                            ActivityLauncher.openLocateOnMapFragment(
                                    MapLocationType.MODIFY_A_PLACE, latitude, longitude, currentZoomLevel,
                                    AddPoiDialogFragment.this,
                                    -1);
                        }
                    }

                }.execute();
            } else if (v.getId() == R.id.addAPictureIVN || v.getId() == R.id.addAPictureBtn) {
                // checks for permissions
                ActivityLauncher.pickImageOrRequest(AddPoiDialogFragment.this,
                        getActivity().getApplicationContext());
            } else if(v.getId() == R.id.backBtn){
                // Back closes without saving. Photo, coordinates and field edits are discarded.
                dismiss();
            } else if (v.getId() == R.id.addAPoiBtn) {
                // get the name
                final String name = nameText.getText().toString();
                // get the email
                final EditTextMtrip userEmailText = (EditTextMtrip)getView().findViewById(R.id.userEmailETM);
                if (isEditMode) {
                    // check if the name is set, and a location is set
                    if (name == null
                            || name.length() <= 0
                            || (latitude == -500.0 && longitude == -500.0)) {
                        // shows the error
                        ((BaseMtripActivity)getActivity()).showMissingInfoError(R.string.Please_set_at_least_the_name_and_location_of_the_place__);
                    } else {
                        // checks if gps is enabled
                        if (((BaseMtripActivity)getActivity()).ensureGpsEnabled()) {
                            // The share switch state is passed into the task as params[0] and
                            // becomes the inverse of isPrivate.
                            new AsyncTask<Boolean, Void, Integer>() {

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    // show the progress dialog
                                    ((BaseMtripActivity)getActivity()).postEmptyMessage(93);
                                }

                                @Override
                                protected Integer doInBackground(Boolean... params) {
                                    // -100 means nothing was saved. A successful savePoi sets -1,
                                    // which triggers the id lookup. For example, a save that
                                    // succeeds and finds code X at id 57 returns 57; a failed save
                                    // returns -100 and the dialog goes back.
                                    int newPoiId = -100;
                                    try {
                                        if (poi != null) {
                                            // saves the poi locally
                                            final Poi poiToSave = new Poi(poi);
                                            final Bundle args = getArguments();
                                            poiToSave.subjectId = args.getInt("SUBJECT_ID_MTRIP_1");
                                            poiToSave.categoryId = args.getInt("current_category_key");
                                            poiToSave.setLatitude(latitude);
                                            poiToSave.setLongitude(longitude);
                                            poiToSave.name = name;
                                            poiToSave.address = addressText.getText().toString();
                                            poiToSave.phone = phoneText.getText().toString();
                                            poiToSave.email = emailText.getText().toString();
                                            poiToSave.description = descriptionText.getText().toString();
                                            // Marks the poi as locally changed and not yet synced,
                                            // and resets its share id to -1.
                                            poiToSave.synced = false;
                                            poiToSave.modified = true;
                                            poiToSave.idShare = -1;
                                            // the photo
                                            if (photoUri != null) {
                                            	// A photo uri whose path cannot be resolved leaves
                                            	// the picture unchanged.
                                            	final String path = AppUtils.getPathFromUri(photoUri, getActivity());
                                            	if (path != null) {
                                                // checks if a photo file to store is specified
                                                final File chosenFile = new File(path);
                                                // check existing photo name
                                                if (isEditMode && addedPhoto && poi != null) {
                                                    // determine if old photo name exists
                                                    final boolean hadPhoto = poi.picture != null
                                                            && poi.picture.length() > 0;
                                                	// Inside this edit branch isEditMode is true and poi
                                                	// is non-null, so a new photo is stored whenever
                                                	// addedPhoto is true, under a fresh local name that
                                                	// replaces the old picture name.
                                                	poiToSave.picture = "local_" + StringUtils.generateUniqueId() + ".jpg";
                                                    // create file manager
                                                    final FileManager photoFileManager = new FileManager();
                                                    // The file record is linked to the edited poi
                                                    // through both its remote id and its local code,
                                                    // with file id 0.
                                                    photoFileManager.poiId = poi.idMtrip;
                                                    photoFileManager.poiCode = poi.idLocal;
                                                    photoFileManager.fileName = poiToSave.picture;
                                                    photoFileManager.local = true;
                                                    photoFileManager.fileId = 0;
                                                    photoFileManager.setLastModified(chosenFile.lastModified());
                                                    // The file record is saved before the photo is
                                                    // copied. The last savePhoto argument is true only
                                                    // when the poi had a picture and a file under the
                                                    // new name already exists.
                                                    photoFileManager.save();
                                                    // updates the photo
                                                    PhotoStorage.savePhoto(photoUri, photoFileManager, getActivity().getApplicationContext(),
                                                            false, null, hadPhoto && PhotoStorage.photoExists(photoFileManager.fileName,
                                                            getActivity().getApplicationContext()));
                                                } else if (addedPhoto) {
	                                                // assign a unique photo name
		                                            final String targetPhotoName = "local_" + UUID.randomUUID().toString() + ".jpg";
		                                            // create a new photo file manager
		                                            final FileManager photoFileManager = new FileManager();
		                                            photoFileManager.fileName = targetPhotoName;
		                                            photoFileManager.local = true;
		                                            photoFileManager.fileId = FileManager.nextFileId(getDbHelper(), targetPhotoName);
		                                            photoFileManager.setLastModified(chosenFile.lastModified());
		                                            photoFileManager.save();
		                                            if (PhotoStorage.savePhoto(photoUri, photoFileManager, getActivity().getApplicationContext(), false, null, true)) {
		                                                // add the name of the saved photo
		                                                poiToSave.picture = targetPhotoName;
		                                            }
                                                }
                                            	}
                                            }
                                            // set is private flag
                                            poiToSave.isPrivate = !params[0];
                                            // save poi
                                            if (Poi.savePoi(poiToSave, false,
                                                    (BaseMtripActivity)getActivity(), true, getDbHelper())) {
                                                // -1 only signals success; the real id comes from
                                                // the lookup below.
                                                newPoiId = -1;
                                            }
                                        }
                                        // assigns poi id
                                        if (newPoiId != -100) {
                                            // The id is looked up by the poi's local code, which
                                            // is unchanged by the copy.
                                            newPoiId = Poi.findIdByCode(getDbHelper(), poi.idLocal);
                                        }
                                    } catch (Exception ex) {
                                    	AppUtils.logError(ex, false);
                                    }
                                    return newPoiId;
                                }

                                @Override
                                protected void onPostExecute(Integer newPoiId) {
                                    super.onPostExecute(newPoiId);
                                    if (isActivityFinishing() == false) {
                                       	// A positive id is reported and the dialog closes. Zero,
                                       	// negative or null hides progress and calls
                                       	// onBackRequested without any callback.
                                       	if (newPoiId != null && newPoiId > 0) {
                                        	if (getParentFragment() instanceof PoiCallback) {
                                                ((PoiCallback)getParentFragment()).onPoiSaved(newPoiId);
                                            } else if (getActivity() instanceof PoiCallback) {
                                                ((PoiCallback)getActivity()).onPoiSaved(newPoiId);
                                            }
                                            // hide the progress dialog
                                            ((BaseMtripActivity)getActivity()).sendNotificationMessage(93);
                                            dismiss();
                                        } else {
                                            // post message
                                            // hide the progress dialog
                                            ((BaseMtripActivity)getActivity()).sendNotificationMessage(93);
                                            ((BaseMtripActivity)getActivity()).onBackRequested();
                                        }
                                    }
                                }

                            }.execute(shareWithOtherTravellersSBtn.isChecked());
                        }
                    }
                } else {
                    // The text is read from the hidden email row, so it is normally empty.
                    final String userEmail = userEmailText.getText().toString();
                    // check if the name is set
                    if (name == null
                            || (name != null && name.length() <= 0)) {
                        // shows the error
                        ((BaseMtripActivity)getActivity()).showErrorDialog(R.string.Please_set_at_least_the_name__,
                                R.string.Missing_informations);
                    } else {
                        // checks if gps is enabled
                        if (((BaseMtripActivity)getActivity()).ensureGpsEnabled()) {
                            final Poi newPoi = new Poi();
                            // generate the unique identifier
                            newPoi.idLocal = StringUtils.generateUniqueId();
                            newPoi.userEmail = userEmail;
                            final Bundle args = getArguments();
                            newPoi.subjectId = args.getInt("SUBJECT_ID_MTRIP_1");
                            newPoi.categoryId = args.getInt("current_category_key");
                            newPoi.setLatitude(latitude);
                            newPoi.setLongitude(longitude);
                            newPoi.name = name;
                            newPoi.address = addressText.getText().toString();
                            newPoi.phone = phoneText.getText().toString();
                            newPoi.email = emailText.getText().toString();
                            newPoi.description = descriptionText.getText().toString();
                            newPoi.isPrivate = !shareWithOtherTravellersSBtn.isChecked();
                            newPoi.modified = true;
                            // When the coordinates are rejected, the poi is not saved here. The
                            // map screen receives it through PendingPoiHolder, and its result
                            // (request 923) closes the dialog.
                            if (MapUtils.isValidCoordinate(latitude, longitude) == false) {
                            	// the user didn't locate the place, do it on the locate on map activity
                            	final String path = AppUtils.getPathFromUri(photoUri, getActivity());
                            	final Intent intent = new Intent(getActivity(), LocateOnMapActivity.class);
                            	final Bundle bundle = new Bundle();
                            	bundle.putDouble("center_latitude_key", latitude);
                            	bundle.putDouble("center_longitude_key", longitude);
                            	bundle.putInt("com.velbevik.osm.views.zoom", currentZoomLevel);
                            	bundle.putString("MODE_KEY", MapLocationType.ADD_A_PLACE.toString());
                            	bundle.putString("MESSAGE_KEY_OF_SEARCH", addressText.getText().toString());
                            	// the pending poi is picked up by the locate on map activity
                            	PendingPoiHolder.getInstance().poi = newPoi;
                            	bundle.putString("URL_PICTURE", path);
                            	intent.putExtras(bundle);
                            	// The result is handled in onActivityResult under case 923.
                            	startActivityForResult(intent, 923);
                            } else {
                                // Valid coordinates let the poi be saved directly without the map
                                // screen.
                                new AsyncTask<Void, Void, Integer>() {

                                   // Stays 0 unless the lookup below finds an id, and whatever
                                   // value it holds is what the callback receives.
                                   private int createdId;

                                   @Override
                                    protected Integer doInBackground(Void... params) {
                                        try {
                                            if (newPoi != null) {
                                                // the photo
                                                final Context context = getActivity().getApplicationContext();
                                                // A blank path, including one from a null photoUri,
                                                // skips the photo and saves the poi without a
                                                // picture.
                                                final String path = AppUtils.getPathFromUri(photoUri, getActivity());
                                                // retrieve the db helper
                                                final DatabaseManager dbHelper = getDbHelper();
                                                // checks if a photo file to store is specified
                    							if (StringUtils.isBlank(path) == false) {
                    								// gets file uri for caching
    												final Uri cachedUri = AppUtils.getUriForFile(context, new File(path));
    												// The photo is stored only when a uri for the chosen
    												// file can be built.
    												if (cachedUri != null) {
    													// assign a unique photo name
    		                                            final String targetPhotoName = "local_" + UUID.randomUUID().toString() + ".jpg";
    		                                            final File chosenPhoto = new File(path);
    		                                            // create a new photo file manager
    		                                            final FileManager photoFileManager = new FileManager();
    		                                            photoFileManager.poiCode = newPoi.idLocal;
    		                                            photoFileManager.fileName = targetPhotoName;
    		                                            photoFileManager.local = true;
    		                                            // The file id comes from the database for this name,
    		                                            // unlike the edit path, which stores 0.
    		                                            photoFileManager.fileId = FileManager.nextFileId(dbHelper, targetPhotoName);
    		                                            photoFileManager.setLastModified(chosenPhoto.lastModified());
    		                                            photoFileManager.save();
    		                                            // The picture name is set on the poi only when the
    		                                            // copy succeeds, so a failed copy saves the poi
    		                                            // without a photo.
    		                                            if (PhotoStorage.savePhoto(cachedUri,
    		                                                    photoFileManager, context, false, dbHelper, false)) {
    		                                                // add the name of the saved photo
    		                                                newPoi.picture = targetPhotoName;
    		                                            }
    												}
                    							}
                    							// save poi
                    							if (Poi.savePoi(newPoi, true, (BaseMtripActivity)getActivity(), true, dbHelper)) {
                    								// retrieve the created id
                    								final String poiName = newPoi.name;
                    								// Lookup, itinerary update and sync happen only for
                    								// this subject id and when the shared flag is still
                    								// in add mode. For any other subject, createdId
                    								// stays 0 and the callback receives 0.
                    								if (!AppSettings.getInstance().editMode && newPoi.subjectId == 900000) {
                    								   // The new row is found by its name, so two places
                    								   // with the same name may resolve to either id.
                    								   createdId = Poi.findIdByName(dbHelper, poiName);
                                                       if (createdId > 0) {
                                                           // updates itinerary
                                                           Itinerary.updateItinerary(dbHelper);
                                                           Poi.syncPoi(createdId, (BaseMtripActivity)getActivity(), dbHelper);
                                                       }
                                                   }
                                               }
                                           }
                                       } catch (Exception ex) {
                                          // An exception returns -1, which matches no case below;
                                          // progress is hidden and the dialog stays open.
                                          return -1;
                                       }
                                       // 0 is returned even when savePoi reports failure, so the
                                       // success toast shows either way.
                                       return 0;
                                   }

                                    @Override
                                    protected void onPostExecute(Integer result) {
                                        if (isActivityFinishing() == false) {
                                           // hide the progress dialog
                                            ((BaseMtripActivity)getActivity()).sendNotificationMessage(95);
                                            switch (result) {
                                                // Success shows a toast, passes createdId to the
                                                // caller and closes the dialog.
                                                case 0:
                                                    // refresh the view and dismiss dialog
                                                    GuideUtils.showShortToastRes(getActivity(), R.string.New_place_has_been_created);
                                                    // inform the caller the place has been saved
                                                    if (getParentFragment() instanceof PoiCallback) {
                                                        ((PoiCallback)AddPoiDialogFragment.this.getParentFragment()).onPoiSaved(createdId);
                                                    } else if (getActivity() instanceof PoiCallback) {
                                                        ((PoiCallback)getActivity()).onPoiSaved(createdId);
                                                    }
                                                    dismiss();
                                                    break;
                                                case 1:
                                                   LocationDialogs.showCreatedDialog(getChildFragmentManager(), createdId);
                                                   break;
                                            }
                                        }
                                    }

                                   // Posts progress message 95 before the background save starts.
                                   @Override
                                   protected void onPreExecute() {
                                       // show the progress dialog
                                       ((BaseMtripActivity)getActivity()).
                                               postEmptyMessage(95);
                                   }

                                }.execute();
                            }
                        }
                    }
                }
            }
        }

    };
    
    /**
     * Callback that parses the response of the autocomplete places text.
     */
    private ResultCallback<PlaceBuffer> placeCallback = new PlaceResultCallback(this);
    
    /**
     * Resolves the picked suggestion into place details. The result goes to placeCallback, which
     * sets latitude and longitude and then starts PlaceDetailsLoader to fill the other fields.
     */
    private AdapterView.OnItemClickListener placeItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final String placeId = placesAdapter.getItem(position).getPlaceId();
            final PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(googleApiClient, placeId);
            placeResult.setResultCallback(placeCallback);
            // hide the keyboard
            AppUtils.hideKeyboard(getActivity());
		}
    	
    };

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Called through LocationDialogs.MapActionListener. It stores the chosen ids as the trip
     * status on the activity and then opens trip mode.
     */
    @Override
    public void onAddToTrip(int mapSubjectId, int categoryId, int tileType) {
    	// set the chosen ids to the main activity
    	ViewUtils.updateTripStatus((BaseMtripActivity)getActivity(), mapSubjectId, categoryId, tileType);
        // open the trip mode
        ActivityLauncher.openTripMode(getActivity(), true);
    }

	@Override
	public void onSourceSelected(int source) {
        // Any source value other than 0 goes to the camera.
        if (source == 0) {
        	// open an image from the photo gallery
        	ActivityLauncher.pickImage(AddPoiDialogFragment.this);
        } else {
	        // capture image from the camera
        	ActivityLauncher.openCameraFragment(AddPoiDialogFragment.this);
        }
	}
    
}
