/*
 * Shows album pictures one at a time, full screen, from a cursor that subclasses supply through
 * getCursor; startBackgroundServices loads that cursor off the UI thread. The inner pager adapter
 * tracks the cursor position, loads the image into the zoomable view and refreshes the "n/total"
 * counter and the caption whenever the position changes, whether through a swipe, the
 * previous/next controls, a state restore or a cursor swap. A single tap toggles full-screen mode,
 * which hides the banners and the caption. The map, caption, delete and share buttons all act on
 * the adapter's current picture and leave the data work to abstract hooks. Preference keys combine
 * the concrete class name with the current city, so each subclass and city keeps its own
 * selection.
 */
package com.velbevik.view.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapLocationType;
import com.velbevik.types.PictureSource;
import com.velbevik.dao.AlbumDataSource;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.handler.share.PictureShareHelper;
import com.velbevik.model.FileManager;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.LabelProvider;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.pager.CursorPictureAdapter;
import com.velbevik.view.fragment.caption.CaptionDialog;
import com.velbevik.view.fragment.dialog.SingleChoiceListDialog;
import com.velbevik.view.journal.GuideTripJournalAlbumActivity;
import com.velbevik.view.journal.GuideTripJournalEditNoteAlbumActivity;

import java.io.File;
import java.util.Date;

/**
 * Subclasses supply the data (getDao, getCursor), the record lookups and the policy hooks that
 * decide which toolbar buttons appear.
 */
public abstract class BaseAlbumPictureFullScreenActivity extends BaseFacebookActivity
        implements OnGestureListener, CaptionDialog.CaptionDialogListener,
        SingleChoiceListDialog.ItemChoiceListener, LabelProvider {

    /**
     * Gets the photo view's touch events and passes them to this activity's OnGestureListener
     * methods, which handle swipes and taps.
     */
    private GestureDetector gestureDetector;

    /**
     * If true, the top and bottom banners and the caption are hidden.
     */
    private boolean fullScreen;

    private TextView commentTextView;

    private ZoomableImageView photoImageView;

    private TextView numberOfPhotosTV;

    /**
     * Stays null until the background cursor load returns a non-null cursor, so the click handlers
     * check it before use.
     */
    private PictureCursorPagerAdapter pictureAdapter;

    /**
     * Starting position, read from preferences under getSelectionKey; a negative stored value is
     * treated as 0.
     */
    protected int pictureIndex;

    /**
     * Bundle keys that pair onSaveInstanceState with onRestoreInstanceState.
     */
    final String currentPositionKey = "CURRENT_PICTURE_POSITION";

    final String fullScreenKey = "fullscreen";

    /**
     * Calls super first, then sets the layout, wires the views and listeners, and finally starts
     * the cursor load that creates the adapter.
     */
    @Override
    protected final void startBackgroundServices(Bundle arg0) {
        super.startBackgroundServices(arg0);

        setContentView(R.layout.more_album_picture_full_sreen_activity);

        final Context context = getApplicationContext();

        // The key includes the class name and the city, so a stored index only applies to the same
        // screen and city.
        pictureIndex = preferences.getIntValue(
                getSelectionKey());

        if (pictureIndex < 0) {
            pictureIndex = 0;
        }

        commentTextView = (TextView) findViewById(R.id.commentTV);
        commentTextView.setTypeface(FontUtils.getTypeface(context));

        photoImageView = (ZoomableImageView) findViewById(R.id.photoImageView);

        fullScreen = false;

        gestureDetector = new GestureDetector(getApplicationContext(),
                this);

        final View takePhotoIV = findViewById(R.id.takePictureBtn);

        AppUtils.isCameraAvailable(context);
        takePhotoIV.setVisibility(View.INVISIBLE);

        takePhotoIV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityLauncher.openCamera(BaseAlbumPictureFullScreenActivity.this);
            }
        });

        numberOfPhotosTV = (TextView) findViewById(R.id.titleNumberOfPhotos);

        final RelativeLayout previousRL = (RelativeLayout) findViewById(R.id.previousPictureRL);
        final RelativeLayout nextRL = (RelativeLayout) findViewById(R.id.nextPictureRL);

        // Returning the detector's result lets it consume the gesture; onDown returns true so the
        // detector keeps receiving the rest of each gesture.
        photoImageView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        final View locateOnMapIV = findViewById(R.id.locateOnMapIV);
        // Subclass hook; GONE also removes the button from the layout, unlike INVISIBLE.
        if (canShowLocateOnMap()) {
            locateOnMapIV.setVisibility(View.VISIBLE);
        } else {
            locateOnMapIV.setVisibility(View.GONE);
        }

        // Looks up the record for the current picture. Coordinates that are valid and inside the
        // selected region open the subclass map; the others branch below.
        locateOnMapIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pictureAdapter == null) {
                    return;
                }
                final String currentPicturePath = pictureAdapter.getCurrentPicturePath();

                FileManager editPoi = findPoiByPicture(currentPicturePath);
                if (editPoi == null) {
                    return;
                }

                final double longitude = editPoi.getLongitude();
                final double latitude = editPoi.getLatitude();

                final DatabaseManager databaseHelper = DatabaseManager
                        .getInstance(getApplicationContext());

                final MapRegion mapRegion = MapRegion
                        .getSelected(databaseHelper);

                // Reached when the coordinate fails validation, no region is selected, or the
                // point lies outside the selected region.
                if (!MapUtils.isValidCoordinate(latitude, longitude)
                        || mapRegion == null
                        || !mapRegion.contains(
                                new org.mapsforge.a.a.a(
                                latitude, longitude))) {

                    // Any other pair offers to show the point outside the app. For example, (0, 5)
                    // reaches this branch, while (-500, 10) matches neither branch and returns at
                    // the end. The "lat;lon" text is the dialog's extra value, and onCancel2
                    // splits its title on ';' for this dialog id.
                    if (latitude != -500D && longitude != -500D
                            && !(latitude == 0D && longitude == 0D)) {

                        ActivityLauncher.showMessageDialog(
                                getSupportFragmentManager(),
                                getString(R.string.Cancel),
                                getString(R.string.OK),
                                getString(R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) + "\n"
                                + getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                                R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map,
                                latitude + ";" + longitude);
                        return;
                    } else if ((latitude == -500D && longitude == -500D)
                            || (latitude == 0D && longitude == 0D)) {

                        final DatabaseManager dh = DatabaseManager.getInstance(getApplicationContext());

                        final org.mapsforge.a.a.a coordinate = MapRegion.getSelectedCenter(dh);

                        MapLocationType locationType = MapLocationType.LOCATION_ON_PICTURE;
                        final double centerLatitude = coordinate == null ? latitude
                                : coordinate.getLatitude();

                        final double centerLongitude = coordinate == null ? longitude
                                : coordinate.getLongitude();

                        // Without a current region there is no zoom to open the map at, so
                        // nothing is done.
                        if (mapRegion == null) {
                            return;
                        }
                        // The request code is derived from the region, e.g. minZoom 12 gives 13.
                        final int requestCode = mapRegion.minZoom + 1;

                        ActivityLauncher.openLocateOnMapActivity(locationType,
                                centerLatitude, centerLongitude, requestCode, BaseAlbumPictureFullScreenActivity.this,
                                pictureAdapter.getCurrentPosition()
                        );

                        return;
                    }
                    return;
                }

                // Stores the coordinates in preferences before openPoiMap runs, together with the
                // index kept under getPoiKey.
                AppPreferences.saveLatitude(latitude, 1, getApplicationContext());

                AppPreferences.saveLongitude(longitude, 1, getApplicationContext());

                final int indexOfPoi = preferences
                        .getIntValue(getPoiKey());
                openPoiMap(indexOfPoi,
                        pictureAdapter.getCurrentPosition(), editPoi);
            }
        });

        // Caption editing opens a dialog for the current path; its result comes back through
        // onCaptionChanged.
        if (canShowEditCaption()) {
            findViewById(R.id.editCaptionIV).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (pictureAdapter == null) {
                        return;
                    }
                    CaptionDialog.showForPicture(
                            getSupportFragmentManager(),
                            pictureAdapter.getCurrentPicturePath());
                }
            });
        } else {
            findViewById(R.id.editCaptionIV).setVisibility(View.GONE);
        }
        if (canShowDelete()) {
            // Only asks for confirmation; the dialog id below is what onCancel2 matches to do the
            // deletion.
            findViewById(R.id.deleteIV).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (pictureAdapter == null) {
                        return;
                    }
                    ActivityLauncher.showCancelOkDialog(
                            BaseAlbumPictureFullScreenActivity.this,
                            getString(R.string.Are_you_sure_to_delete_this_picture),
                            R.string.Are_you_sure_to_delete_this_picture);
                }
            });
        } else {
            findViewById(R.id.deleteIV)
                    .setVisibility(View.GONE);
        }
        findViewById(R.id.shareIV).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (pictureAdapter == null) {
                    return;
                }
                // The subclass decides whether the current picture can be shared; otherwise a "No
                // pictures" message is shown.
                if (isPictureShareable(pictureAdapter.getCurrentPicturePath())) {

                    ShareOptionsDialog.show(getSupportFragmentManager());
                } else {
                    showInfo(R.string.No_Pictures);
                }
            }
        });

        // Queries the cursor off the main thread and builds the adapter on it, because the adapter
        // touches views.
        new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Void... arg0) {
                return loadCursor();
            }

            @Override
            protected void onPostExecute(Cursor result) {
                super.onPostExecute(result);

                // The activity may be finishing by the time the query returns, and a failed or
                // null load leaves pictureAdapter null.
                if (isFinishing() || result == null) {
                    return;
                }

                // "ZIMAGEFILENAME" is the column the adapter reads picture file names from.
                pictureAdapter = new PictureCursorPagerAdapter(result ,previousRL, nextRL,
                        pictureIndex, "ZIMAGEFILENAME");
            }

            private Cursor loadCursor() {
                try {
                    // Any exception, including from checkCursor, is logged and turned into null,
                    // so no adapter is created.
                    return AppUtils
                            .checkCursor(getCursor());
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }
        }.execute();

    }

    /**
     * For every operation code except -110, reloads the cursor and moves to the row
     * FileManager.findPosition finds for the error message, then lets super report the failure.
     */
    @Override
    public final void onOperationFailed(Integer resultCode, Integer operationCode,
            String errorMessage) {

        if (operationCode != -110) {

            final Cursor cursor = getCursor();

            int position = FileManager.findPosition(errorMessage, cursor);

            pictureAdapter.changeCursor(cursor, position);
        }

        super.onOperationFailed(resultCode, operationCode, errorMessage);
    }

    /**
     * Extends the cursor pager with image loading, a counter and caption refresh on every move,
     * and coloured enable/disable states for the previous/next controls.
     */
    private final class PictureCursorPagerAdapter extends
            CursorPictureAdapter {

        public PictureCursorPagerAdapter(final Cursor cursor, View prevButton,
                View nextButton, int indexOfCurrentPicture,
                String city) {

            super(cursor, prevButton, nextButton,
                    indexOfCurrentPicture, city);

            // Shows the starting picture right away, using the path the super constructor
            // resolved.
            loadPicture(currentPicturePath);
        }

        private void loadPicture(String path) {

            // The third argument is true only when the subclass DAO is a JournalDao.
            ImageLoader.loadLocalImage(GuideUtils.getPicturePath(path),
                    photoImageView, getDao() instanceof JournalDao);
        }

        /**
         * Position 2 of 5 rows shows "3/5". An empty cursor, or a position past the count, clears
         * the text.
         */
        private void updateCounter() {
            int numberOfPhotos = cursor.getCount();
            int currentPos = getCurrentPosition() + 1;
            if (numberOfPhotos > 0 && currentPos <= numberOfPhotos) {
                String counter = String.format("%d/%d", currentPos, numberOfPhotos);
                numberOfPhotosTV.setText(counter);
            } else {
                numberOfPhotosTV.setText("");
            }
        }

        private void updateCaption() {

            // In full screen the caption is hidden; otherwise the subclass fills the view for the
            // current path.
            if (fullScreen) {
                commentTextView.setVisibility(View.GONE);
            } else {
                loadCaptionInto(getCurrentPicturePath(), commentTextView);
            }
        }

        @Override
        public final void changeCursor(final Cursor cursor, int indexOfCurrentPicture) {

            // Ignores null or empty cursors and negative indexes, leaving the current picture on
            // screen.
            if (cursor == null || cursor.getCount() == 0 || indexOfCurrentPicture < 0
                    || indexOfCurrentPicture > cursor.getCount()) {

                return;
            }

            // Loads the picture from the new cursor, then lets super take the cursor, then
            // refreshes the counter and caption from the updated state.
            cursor.moveToPosition(indexOfCurrentPicture);

            String fileName = cursor.getString(cursor.getColumnIndex(columnName));

            loadPicture(fileName);

            super.changeCursor(cursor, indexOfCurrentPicture);

            updateCounter();
            updateCaption();
        }

        @Override
        public final void moveToPosition(int newPosition) {

            // Without rows there is nothing to show, so the call is dropped before the cursor is
            // moved.
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }

            cursor.moveToPosition(newPosition);

            final String picturePath = cursor.getString(
                    cursor.getColumnIndex(columnName));

            loadPicture(picturePath);
            updateCounter();
            updateCaption();

            super.moveToPosition(newPosition);
        }

        /**
         * Called after the base class has stepped forward; it reloads the view from the new
         * current path.
         */
        @Override
        public final void onNextPicture() {
            loadCurrentPicture();
            updateCounter();
            updateCaption();
        }

        private void loadCurrentPicture() {
            loadPicture(getCurrentPicturePath());
        }

        @Override
        public final void onPreviousPicture() {
            loadCurrentPicture();
            updateCounter();
            updateCaption();
        }

        @Override
        public final void setNextEnabled(View layout,
                boolean enabled) {

            // Only a ViewGroup holds the arrow text whose colour shows the state; the layout
            // itself is enabled or disabled either way.
            if (layout instanceof ViewGroup) {
                TextView nextButton = (TextView) ((ViewGroup) layout)
                        .findViewById(R.id.nextPictureIV);
                if (enabled) {
                    nextButton.setTextColor(enabledColor);
                } else {
                    nextButton.setTextColor(disabledColor);
                }
            }

            layout.setEnabled(enabled);
        }

        @Override
        public final void setPreviousEnabled(View prevButton,
                boolean enabled) {

            // Same pattern as setNextEnabled, for the previous arrow.
            if (prevButton instanceof ViewGroup) {
                TextView prevButtonTextView = (TextView) ((ViewGroup) prevButton)
                        .findViewById(R.id.previousPictureIV);
                if (enabled) {
                    prevButtonTextView.setTextColor(enabledColor);
                } else {
                    prevButtonTextView.setTextColor(disabledColor);
                }
            }
            prevButton.setEnabled(enabled);
        }

    }

    /**
     * Handles the confirmed button of the delete and outside-the-map dialogs, told apart by their
     * string-resource ids.
     */
    @Override
    public void onCancel2(int id, String title, Object addtionalParam) {
        super.onCancel2(id, title, addtionalParam);

        if (id == R.string.Are_you_sure_to_delete_this_picture) {
            final int currentItemPos = pictureAdapter.getCurrentPosition();
            final int newItemPos;
            final int pictureCount = pictureAdapter.getCount();
            // The target position is chosen before deleting. With 5 pictures and current 4 (the
            // last), it becomes 3; with current 2 it stays 2, which shows the next picture after
            // the reload; with a single picture it is 0.
            final int lastItemPosition = pictureCount - 1;

            if (currentItemPos == lastItemPosition && pictureCount > 1) {

                newItemPos = currentItemPos - 1;
            } else if (currentItemPos >= lastItemPosition) {
                newItemPos = lastItemPosition;
            } else {
                newItemPos = currentItemPos;
            }

            // The subclass hook is called with the current path; a false result only shows the
            // cannot-delete message, and navigation still follows.
            boolean deleted = isPictureDeletable(pictureAdapter.getCurrentPicturePath());
            if (!deleted) {
                showInfo(R.string.The_picture_can_t_be_deleted__Please_try_later);
            }

            // A target of 0 leaves through onBackRequested, even when pictures remain (e.g.
            // deleting the first of 5); otherwise the reloaded cursor is shown at the target.
            if (newItemPos <= 0) {
                onBackRequested();
            } else {
                final Cursor cursor = getCursor();
                pictureAdapter.changeCursor(cursor, newItemPos);
            }
        }

        if (id == R.string.The_picture_s_location_is_outside_the_boundaries_of_the_map) {
            // Needs a network connection; without one nothing is opened.
            if (!requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }

            try {
                if (title != null) {
                    // Commas become dots so both numbers are written with dot decimals in the
                    // browser query.
                    String[] coordinates = title.split(";");
                    if (coordinates != null && coordinates.length == 2) {
                        ActivityLauncher.openUrlInBrowser(String.format("http://maps.google.com/maps?q=%s,%s",
                                coordinates[0].replace(',', '.'),
                                coordinates[1].replace(',', '.')),
                                this);
                        return;
                    }
                }
                // Without usable text, the subclass's current location is used instead; if that is
                // null, nothing opens.
                org.mapsforge.a.a.a coordinate = getCurrentLocation();
                if (coordinate != null) {
                    ActivityLauncher.openUrlInBrowser(String.format("http://maps.google.com/maps?q=%s,%s",
                            String.valueOf(coordinate.getLatitude()).replace(',', '.'),
                            String.valueOf(coordinate.getLongitude()).replace(',', '.')),
                            this);
                }
            } catch (Exception e) {
                // Errors while building or opening the link are only logged.
                AppUtils.logException(e, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 9090 is the code onItemChosen passes to requestStoragePermission. A grant emails the
        // current picture; a denial shows an alert with a Settings button under code 1447.
        if (requestCode == 9090) {
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final PictureCursorPagerAdapter pca = pictureAdapter;
                if (pca != null) {
                    PictureShareHelper.shareByEmail(this, pca.getCurrentPicturePath());
                }
            } else {
                this.showAlertDialog(getString(R.string.Cancel),
                        getString(R.string.Settings),
                        getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__,
                                getString(R.string.app_icone_name)),
                        1447);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        if (pictureAdapter != null) {
            // Releases the adapter's resources before the activity is torn down.
            pictureAdapter.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The handled request codes return without calling super; anything else, including non-OK
        // results, goes to super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 84) {
                Intent picture = new Intent();
                // The camera result is rebuilt from the file path stored under
                // "C_IMAGE_FILE_NAME_", turned into a content Uri by AppUtils, rather than taken
                // from the returned Intent.
                picture.setData(
                        AppUtils.getUriForFile(
                                getApplicationContext(),
                                new File(
                                        preferences.getStringValue(
                                                "C_IMAGE_FILE_NAME_"))));
                handleCameraResult(picture);
                return;
            } else if (requestCode == 91) {
                performFacebookAction(304);
                return;
            } else if (requestCode == 923) {
                // Reads the chosen center from the returned bundle and shows it with the current
                // picture's path.
                if (data != null) {
                    final Bundle bundle = data
                            .getBundleExtra("LOCATION_BUNDLE_KEY");
                    if (bundle != null) {
                        final String picturePath = pictureAdapter.getCurrentPicturePath();
                        final double latitude = bundle.getDouble("center_latitude_key");
                        final double longitude = bundle.getDouble("center_longitude_key");
                        showLocationOnMap(latitude, longitude, picturePath);
                    }
                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract void handleCameraResult(Intent picture);

    protected abstract boolean isPictureShareable(String picturePath);

    protected abstract FileManager findPoiByPicture(String currentPicturePath);

    protected abstract void showLocationOnMap(final double latitude,
            final double longitude, String localPath);

    @Override
    protected final void onFacebookActionReady(int requestCode) {
        // 304 shares the DAO's share content for the current picture; super is called for every
        // code.
        if (requestCode == 304) {

            final String szPictureFilePath = pictureAdapter.getCurrentPicturePath();

            shareOnFacebook(getDao()
                    .getShareContent(szPictureFilePath, getApplicationContext()), requestCode);
        }

        super.onFacebookActionReady(requestCode);
    }

    @Override
    protected final void onFacebookActionPostponed(int requestCode) {
        // For 305, the current picture is queued as a pending "postcard_" event keyed by its path;
        // the toast is shown for any code.
        if (requestCode == 305) {
            final Bundle bundle = new Bundle();
            final String localPicturePath = pictureAdapter.getCurrentPicturePath();
            bundle.putString("picture_local", localPicturePath);
            DatabaseManager.getInstance(getApplicationContext())
                    .addPendingEvent("postcard_" + localPicturePath, bundle);
        }
        GuideUtils.showShortToastRes(this, R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
    }

    @Override
    public void onBackRequested() {
        final AppPreferences prefs = preferences;
        if (prefs != null) {
            prefs.removeValue(getPoiKey());
        }
    }

    protected abstract boolean canShowDelete();

    protected abstract boolean canShowEditCaption();

    protected abstract boolean canShowLocateOnMap();

    @Override
    public final String getDisplayName() {
        // The key methods below share this shape: a fixed prefix, the concrete class name, "_",
        // and the current city.
        return "KY_CURRENT_SUBJECT_"
                + this.getClass().getName()
                + "_"
                + AppSettings.getInstance(
                        getApplicationContext())
                .getCity();
    }

    @Override
    public final String getDescriptionText() {
        return "current_category_key_"
                + this.getClass().getName()
                + "_"
                + AppSettings.getInstance(
                        getApplicationContext())
                .getCity();
    }

    public final String getSelectionKey() {
        return "current_selection_"
                + this.getClass().getName()
                + "_"
                + AppSettings.getInstance(
                        getApplicationContext())
                .getCity();
    }

    public final String getPoiKey() {
        return "id_poi_key_of_br_"
                + this.getClass().getName()
                + "_"
                + AppSettings.getInstance(
                        getApplicationContext())
                .getCity();
    }

    @Override
    public final String getSubtitle() {
        return "CURRENT_POSITION_POI_"
                + this.getClass().getName()
                + "_"
                + AppSettings.getInstance(
                        getApplicationContext())
                .getCity();
    }

    public final String getMunicipalityKey() {
        return "current_municipality_key_"
                + this.getClass().getName()
                + "_"
                + AppSettings.getInstance(
                        getApplicationContext())
                .getCity();
    }

    @Override
    public void onLocationResult(int entityType, int entityId, Location location) {

    }

    /**
     * Loads the record by its code, sets the new date and caption, saves it, and then redraws the
     * counter and caption.
     */
    @Override
    public final void onCaptionChanged(String szAceCode,
            String newCaption, long dateLong) {

        if (pictureAdapter == null) {
            return;
        }

        FileManager poi = loadPoi(szAceCode);

        poi.setDate(new Date(dateLong));
        poi.caption = newCaption;

        savePoi(poi);

        pictureAdapter.updateCounter();
        pictureAdapter.updateCaption();
    }

    protected abstract FileManager loadPoi(String szAceCode);

    protected abstract void savePoi(FileManager poi);

    protected abstract void loadCaptionInto(String caption, TextView view);

    protected abstract void openPoiMap(int requestCode, int positionOfPictureInSlideshow, FileManager poi);

    protected abstract boolean isPictureDeletable(String localPath);

    /**
     * The position is stored only once the adapter exists; the full-screen flag is always stored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        PictureCursorPagerAdapter pictureAdapt = this.pictureAdapter;
        if (pictureAdapt != null) {
            outState.putInt(currentPositionKey, pictureAdapt.getCurrentPosition());
        }
        outState.putBoolean(fullScreenKey, fullScreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Re-applies full screen first; the saved position takes effect only if the cursor has
        // already loaded.
        fullScreen = savedInstanceState.getBoolean(fullScreenKey);
        applyFullScreen(fullScreen);
        PictureCursorPagerAdapter pictureAdapt = this.pictureAdapter;
        if (pictureAdapt != null) {
            pictureAdapt.moveToPosition(savedInstanceState.getInt(currentPositionKey, 0));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Setting one window flag and clearing its opposite keeps the two from both being active. The
     * caption is refreshed last so it hides or reloads to match.
     */
    private void applyFullScreen(final boolean fullScreen2) {
        View bottomContainer = findViewById(R.id.bannerDownGuidePhotoLL);
        View topContainer = findViewById(R.id.bannerTopGuidePhotoLL);
        View background = findViewById(R.id.backgroundBannerTopIV);

        final Window window = getWindow();

        if (fullScreen2) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            /*
             * Effacement bas et haut
             */
            topContainer.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.GONE);
            background.setVisibility(View.GONE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Rafficher bas et haut
            topContainer.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
            background.setVisibility(View.VISIBLE);
        }
        PictureCursorPagerAdapter pagerAdapter = this.pictureAdapter;
        if (pagerAdapter != null) {
            pagerAdapter.updateCaption();
        }
    }

    /**
     * Handles only request code 1046. The option values select a post card, email or Facebook
     * sharing.
     */
    @Override
    public final void onItemChosen(int requestCode, int which) {
        if (requestCode == 1046) {
            switch (which) {
                case 12111111:
                    // The journal album screens open the journal post card; other screens also
                    // pass their launch Intent.
                    boolean post = this instanceof GuideTripJournalAlbumActivity ||
                            this instanceof GuideTripJournalEditNoteAlbumActivity;
                    if (post) {
                        ActivityLauncher.openPostCardJournal(preferences.getIntValue(getPoiKey()),
                                this, pictureAdapter.getCurrentPicturePath(), PictureSource.MORE_PICTURE);
                    } else {
                        ActivityLauncher.openPostCardWithFile(preferences.getIntValue(getPoiKey()),
                                this, pictureAdapter.getCurrentPicturePath(), PictureSource.MORE_PICTURE, getIntent());
                    }
                    break;

                case 12111112:
                    // Email is sent at once unless the permission helper returns 1140 or 1149;
                    // 1149 shows the Settings dialog, and 1140 does nothing here.
                    int permission = requestStoragePermission(
                            9090, this);
                    if (permission != 1140) {
                        if (permission != 1149) {
                            PictureShareHelper.shareByEmail(this, pictureAdapter.getCurrentPicturePath());
                        } else {
                            ActivityLauncher.showMessageDialog(
                                    this.getSupportFragmentManager(),
                                    getString(R.string.Cancel),
                                    getString(R.string.Settings),
                                    getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__,
                                            getString(R.string.app_icone_name)),
                                    1447,
                                    null);
                        }
                    }
                    break;

                case 12111113:
                    performFacebookAction(304);
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture so that fling and tap events follow.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY) {

        // A swipe that drifts more than 250 px vertically is ignored.
        if (Math.abs(e1.getY() - e2.getY()) > 250) {
            return false;
        }
        // Needs more than 120 px horizontally and a speed over 200 px/s. For example, x from 400
        // to 200 at -900 px/s shows the next picture, and the reverse shows the previous one. The
        // method returns false in every case.
        if (((e1.getX() - e2.getX()) > 120) && Math.abs(velocityX) > 200) {
            if (pictureAdapter != null) {
                pictureAdapter.showNext();
            }
        } else if ((e2.getX() - e1.getX()) > 120 && Math.abs(velocityX) > 200) {
            if (pictureAdapter != null) {
                pictureAdapter.showPrevious();
            }
        } else if ((e1.getY() - e2.getY()) > 120 && Math.abs(velocityX) > 200) {

        } else if ((e2.getY() - e1.getY()) > 120) {

        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // Each tap flips the mode and applies it at once.
        fullScreen = !fullScreen;

        applyFullScreen(fullScreen);

        return true;
    }

    @Override
    public boolean shouldRegisterLocationReceiver() {
        return false;
    }

    protected abstract AlbumDataSource getDao();

    protected abstract Cursor getCursor();

    protected abstract org.mapsforge.a.a.a getCurrentLocation();

}
