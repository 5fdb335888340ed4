/*
 * Runs the trip journal screen: a date strip fragment sits above either a list fragment or a map
 * fragment, and a toggle picks between them, with its state kept in user preferences under
 * IS_MAP_MODE plus the class name. New entries come from the camera, the gallery or dialogs. They
 * are built and saved on AsyncTasks, their time is stored under KY_T_J_D, and refreshJournalViews
 * reloads the date strip and list from that stored time. Publishing and sharing use the base
 * activity's Facebook helper. A pending POI id or picture path is held in user preferences and
 * cleared by publishToFacebook or logFacebookShare as soon as it is read, so each is handled at
 * most once.
 */
package com.velbevik.view.journal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Kurdistan_tourism.guide.R;
import com.facebook.FacebookException;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.share.PictureShareHelper;
import com.velbevik.location.LocationProvider;
import com.facebook.FacebookCallback;
import com.velbevik.model.GuideCache;
import com.velbevik.model.Journal;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.component.calendar.JournalDateFragment;
import com.velbevik.view.editor.DateSelector;
import com.velbevik.view.fragment.dialog.SingleChoiceListDialog;
import com.velbevik.view.fragment.actionpicker.SubjectListDialog;
import com.velbevik.view.fragment.journal.JournalEntryFragment;
import com.velbevik.view.fragment.journal.JournalListFragment;
import com.velbevik.view.fragment.journal.JournalOptionsDialog;
import com.velbevik.view.fragment.journal.PublishJournalDialog;
import com.velbevik.view.fragment.journal.SettingsFragment;
import com.velbevik.view.fragment.map.mapview.JournalMapFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that also acts as listener for the date selector, subject and single-choice dialogs,
 * the options and settings dialogs and the entry fragment, so each of those reports back to it
 * directly.
 */
public class GuideTripJournalActivity extends BaseFacebookActivity
        implements DateSelector.DateSelectionListener,
        SubjectListDialog.OnSubjectSelectedListener,
        SingleChoiceListDialog.ItemChoiceListener,
        JournalOptionsDialog.OptionsListener,
        JournalEntryFragment.EntryListener,
        SettingsFragment.SettingsListener {

    /**
     * Label inside the publish button. It shows Sync or Publish and is nulled in onDestroy so that
     * late AsyncTask callbacks skip it.
     */
    private TextView publishButtonText;
    /**
     * Date strip fragment found in the layout. It supplies the selected position and date and the
     * entry at an index used by the map.
     */
    private JournalDateFragment dateFragment;
    /**
     * POI id waiting to be published. It is loaded from user preferences or from a 249 result
     * before a Facebook action is requested.
     */
    private int pendingPoiId;
    /**
     * Share button. It stays in its layout state until the summary task or a 36 result makes it
     * visible.
     */
    private View shareButton;

    /**
     * Clears the saved tab index and map mode, turns edit mode off and hands over to the journal
     * edit or main screen. onCreateActivity calls this when the main journal summary is missing or
     * its first flag is false.
     */
    @Override
    public void resetPreferences() {
        userPrefs.removeKeys(new String[]{
                "SELECTED_TAB_INDEX" + getClass().getName(),
                "IS_MAP_MODE" + GuideTripJournalActivity.class.getName()});
        userPrefs.setBoolean("is_edit_mode", false);
        ActivityLauncher.openJournalEditOrMain(this);
    }

    /**
     * The options, settings and entry callbacks all just move the visible list or map to the
     * chosen index.
     */
    @Override
    public final void onOptionsChanged(int selectedIndex) {
        refreshCurrentFragment(selectedIndex);
    }

    @Override
    public final void onSettingsChanged(int selectedIndex) {
        refreshCurrentFragment(selectedIndex);
    }

    @Override
    public final void onEntryChanged(int selectedIndex) {
        refreshCurrentFragment(selectedIndex);
    }

    /**
     * Finds which view is showing from the stored map-mode flag, not from the toggle itself. It
     * then centres the map on the date strip's entry at that index, or selects that row in the
     * list. If the fragment for the current mode has not been added yet, it does nothing.
     */
    public final void refreshCurrentFragment(int selectedIndex) {
        if (userPrefs.getBoolean("IS_MAP_MODE" + GuideTripJournalActivity.class.getName(), false)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
            if (fragment == null) {
                return;
            }
            getApplicationContext();
            ((JournalMapFragment) fragment).showLocation(dateFragment.getEntryAt(selectedIndex));
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
            if (fragment == null) {
                return;
            }
            ((JournalListFragment) fragment).selectPosition(selectedIndex);
        }
    }

    /**
     * After the views are nulled, the AsyncTask callbacks in this class that check them return
     * without touching the UI.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        publishButtonText = null;
        dateFragment = null;
        shareButton = null;
    }

    /**
     * Dispatches on the request code only when the result is OK. After the switch it refreshes the
     * publish label and calls super, but cases 36 and 53 (when logged in) return before either.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Result 36 reveals the share button and opens the share-link screen straight
                // away.
                case 36:
                    shareButton.setVisibility(View.VISIBLE);
                    ActivityLauncher.openShareJournalLink(this);
                    return;
                // Result 44 only falls through to the publish label refresh and super.
                case 44:
                    break;
                // Result 53 comes from the login screen opened by the publish button with that
                // code. If the user is now logged in, the publish dialog opens; otherwise the code
                // just refreshes the label.
                case 53:
                    if (AppPreferences.isLoggedIn(getApplicationContext())) {
                        PublishJournalDialog.newInstance(getSupportFragmentManager());
                        return;
                    }
                    break;
                case 84: {
                    // Picture taken with the camera
                    final Uri uri =
                            AppUtils.getFileUri(
                                    getApplicationContext(),
                                    new File(userPrefs.getString("C_IMAGE_FILE_NAME_")));
                    AsyncTask<Void, Void, Journal> task = new AsyncTask<Void, Void, Journal>() {

                        // Builds the entry on the background thread and saves it through the
                        // Facebook helper with the picture URI. Even if any step in the try block
                        // fails, the entry is still saved with whatever id, position and date were
                        // set, unless the activity was already finishing, in which case null is
                        // returned.
                        private Journal loadJournal() {
                            Journal j = new Journal(1);
                            Cursor cursor = null;
                            try {
                                // Sleep 1500 ms and verify whether the activity is still running
                                Thread.sleep(1500);
                                if (isFinishing()) {
                                    return null;
                                }
                                j.setIdLocal(StringUtils.generateId());
                                // Get the location from location provider
                                Location location = LocationProvider.getInstance().getLastLocation();
                                if (location != null) {
                                    j.setLatitude(location.getLatitude());
                                    j.setLongitude(location.getLongitude());
                                }
                                // Get the date the picture was added to the media store
                                String[] projection = { MediaStore.Images.ImageColumns.DATE_ADDED };
                                cursor = getContentResolver().query(uri, projection, null, null, null);
                                if (cursor != null) {
                                    // DATE_ADDED is in seconds since the epoch, so it is scaled to
                                    // milliseconds, for example 1500000000 becomes 1500000000000.
                                    cursor.moveToFirst();
                                    int columnIndex = cursor.getColumnIndex(projection[0]);
                                    if (columnIndex != -1) {
                                        j.setDate(cursor.getLong(columnIndex) * 1000L);
                                    }
                                }
                            } catch (Exception e) {
                                AppUtils.logException(e, false);
                            } finally {
                                AppUtils.closeCursor(cursor);
                            }
                            return getFacebookHelper().saveJournalEntryFromUri(
                                    j,
                                    uri,
                                    GuideTripJournalActivity.this.getApplicationContext(),
                                    null,
                                    DatabaseManager.getInstance(getApplicationContext()));
                        }

                        @Override
                        protected final void onPreExecute() {
                            // Progress token 95 is shown here and hidden in onPostExecute's
                            // finally block, so the indicator is always cleared once the task
                            // completes on a live activity.
                            showProgress(95);
                        }

                        @Override
                        protected final Journal doInBackground(Void... params) {
                            return loadJournal();
                        }

                        @Override
                        protected final void onPostExecute(Journal j) {
                            if (isFinishing()) {
                                return;
                            }
                            try {
                                // Falls back to the current time when nothing was saved or the
                                // entry has no date. The date strip then jumps to now instead of
                                // staying on the previous day.
                                Date date = j != null && j.getDate() != null ? j.getDate() : new Date();
                                if (date != null) {
                                    // Stores the entry time, which also shows the added toast, and
                                    // then reloads the date strip and list around that time.
                                    addJournalDate(date.getTime());
                                    refreshJournalViews();
                                }
                            } catch (Exception e) {
                                AppUtils.logException(e, false);
                            } finally {
                                hideProgress(95);
                            }
                        }
                    };
                    task.execute();
                    break;
                }
                case 83:
                // Results 81 and 83 share one path that reads the picture's own metadata before
                // falling back to the device.
                case 81: {
                    // Picture picked from the gallery, or through the add-picture dialog (83)
                    final Uri uri = data.getData();
                    AsyncTask<Void, Void, Journal> task = new AsyncTask<Void, Void, Journal>() {

                        @SuppressLint("SimpleDateFormat")
                        private Journal buildJournalFromPhoto() {
                            Journal j = new Journal(1);
                            j.setIdLocal(StringUtils.generateId());
                            try {
                                String filePath = AppUtils.getRealPath(uri, GuideTripJournalActivity.this);
                                if (filePath == null) {
                                    throw new Exception();
                                }
                                File file = new File(filePath);
                                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                                // Position stored in the picture, if any
                                org.mapsforge.a.a.a exifLocation = new org.mapsforge.a.a.a(exif);
                                // When h() on the wrapper returns false, the last known device
                                // location is used. Otherwise the wrapper's coordinates are copied
                                // into the entry.
                                if (!exifLocation.h()) {
                                    Location location = LocationProvider.getInstance().getLastLocation();
                                    if (location != null) {
                                        j.setLatitude(location.getLatitude());
                                        j.setLongitude(location.getLongitude());
                                    }
                                } else {
                                    j.setLatitude(exifLocation.getLatitude());
                                    j.setLongitude(exifLocation.getLongitude());
                                }
                                String dateString = exif.getAttribute("DateTime");
                                if (!StringUtils.isEmpty(dateString)) {
                                    // EXIF DateTime has the form "2017:06:30 14:05:09". It is
                                    // parsed in the device's default time zone.
                                    j.setDate(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(dateString).getTime());
                                }
                            } catch (Exception e) {
                                // Fallback for any failure above. When a last location exists it
                                // replaces coordinates already copied from the picture, and the
                                // date comes from the media store's DATE_ADDED column.
                                Location location = LocationProvider.getInstance().getLastLocation();
                                if (location != null) {
                                    j.setLatitude(location.getLatitude());
                                    j.setLongitude(location.getLongitude());
                                }

                                Cursor cursor = null;
                                try {
                                    // Get the date the picture was added to the media store
                                    String[] projection = { MediaStore.Images.ImageColumns.DATE_ADDED };
                                    cursor =
                                            getContentResolver().query(
                                                    uri,
                                                    projection,
                                                    null,
                                                    null,
                                                    null);
                                    if (cursor != null) {
                                        cursor.moveToFirst();
                                        int columnIndex = cursor.getColumnIndex(projection[0]);
                                        if (columnIndex != -1) {
                                            // The media store value is in seconds and is
                                            // multiplied by 1000 to get milliseconds, the same as
                                            // in the camera path.
                                            j.setDate(cursor.getLong(columnIndex) * 1000L);
                                        }
                                    }
                                } catch (Exception ex) {
                                    AppUtils.logException(e, false);
                                } finally {
                                    AppUtils.closeCursor(cursor);
                                }
                            }
                            return getFacebookHelper().saveJournalEntryFromUri(
                                    j,
                                    uri,
                                    GuideTripJournalActivity.this.getApplicationContext(),
                                    null,
                                    DatabaseManager.getInstance(getApplicationContext()));
                        }

                        // Constant true, so onPostExecute always ends with the added-to-journal
                        // toast.
                        private final boolean showToast = true;

                        @Override
                        protected final void onPreExecute() {
                            showProgress(95);
                        }

                        @Override
                        @SuppressLint("SimpleDateFormat")
                        protected final Journal doInBackground(Void... params) {
                            return buildJournalFromPhoto();
                        }

                        @Override
                        protected final void onPostExecute(Journal j) {
                            if (isFinishing()) {
                                return;
                            }
                            try {
                                // Same date fallback as the camera path: with no saved entry or no
                                // date, the current time is stored and the views are reloaded
                                // there.
                                Date date = j != null && j.getDate() != null ? j.getDate() : new Date();
                                if (date != null) {
                                    addJournalDate(date.getTime());
                                    refreshJournalViews();
                                }
                                if (showToast) {
                                    GuideUtils.showShortToastRes(GuideTripJournalActivity.this, R.string.Added_to_your_Journal);
                                }
                            } catch (Exception e) {
                                AppUtils.logException(e, false);
                            } finally {
                                hideProgress(95);
                            }
                        }
                    };
                    task.execute();
                    break;
                }
                // Result 249 carries the entry time and, for the send_by_fbk action, a POI id to
                // publish later. A missing date extra stores -1. A null action fails the
                // case-insensitive match and skips the POI step.
                case 249: {
                    if (data != null) {
                        addJournalDate(data.getLongExtra("date", -1L));
                        if ("send_by_fbk".equalsIgnoreCase(data.getAction())) {
                            pendingPoiId = data.getIntExtra("ID_POI_KEY", -1);
                            // A POI id of 0 or less, or a missing one, returns here. That skips
                            // the view refresh, the publish label update and super.
                            if (pendingPoiId <= 0) {
                                return;
                            }
                            // The id is saved in user preferences so that onCreateActivity's
                            // summary task or the Facebook publish step can pick it up later.
                            userPrefs.setPendingPoiId(pendingPoiId);
                        }
                    }
                    refreshJournalViews();
                    break;
                }
                default: {
                    // Any other OK result reloads the currently selected date so the strip
                    // reflects changes made elsewhere.
                    if (dateFragment != null) {
                        dateFragment.loadDate(dateFragment.getSelectedDate());
                    }
                    break;
                }
            }
        }

        updatePublishText();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the screen and wires its buttons. It then starts a summary task whose result decides
     * whether the journal stays open. The final line restores the toggle's checked state. Because
     * onPostExecute runs on the main thread after this method returns, showMapMode there sees the
     * restored state.
     */
    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.guide_trip_journal_activity);

        dateFragment = (JournalDateFragment) getSupportFragmentManager().findFragmentById(R.id.journalDateFragment);
        publishButtonText = (TextView) findViewById(R.id.publishTripTV);

        // Publish button
        final View button = findViewById(R.id.publishTripBtn);
        // Publishing needs a connection. A logged-in user with an existing main journal share is
        // sent on to another screen; otherwise the publish dialog opens. A user who is not logged
        // in goes to login with code 53, which onActivityResult handles.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                if (!checkConnection(R.string.You_are_not_connected_to_the_Internet)) {
                    return;
                }

                if (AppPreferences.isLoggedIn(getApplicationContext())) {
                    if (getFacebookHelper().hasMainJournalShare()) {
                        ActivityLauncher.openAugmentedReality(GuideTripJournalActivity.this);
                    } else {
                        PublishJournalDialog.newInstance(getSupportFragmentManager());
                    }
                } else {
                    ActivityLauncher.openLoginModeSelection(
                            53,
                            GuideTripJournalActivity.this,
                            53);
                }
            }
        });

        // Settings Button
        findViewById(R.id.settingsIV).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                SettingsFragment.show(getSupportFragmentManager());
            }
        });

        // Map toggle button
        final ToggleButton mapButton = (ToggleButton) findViewById(R.id.mapBtn);
        // Persists the toggle state before switching fragments, because refreshCurrentFragment
        // reads the mode from preferences and not from the button.
        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                userPrefs.setBoolean("IS_MAP_MODE" + GuideTripJournalActivity.class.getName(), mapButton.isChecked());
                showMapMode(mapButton.isChecked());
                refreshCurrentFragment(dateFragment.getSelectedPosition());
            }
        });

        // Take picture
        if (!AppUtils.hasCamera(getApplicationContext())) {
            findViewById(R.id.takePictureBtn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.takePictureBtn).setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    ActivityLauncher.openCamera(GuideTripJournalActivity.this);
                }
            });
        }

        // Add new entry
        findViewById(R.id.addNewEntryBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                ActivityLauncher.showJournalDialog(GuideTripJournalActivity.this);
            }
        });

        // Share the journal link
        shareButton = findViewById(R.id.shareJournalBtn);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                ActivityLauncher.openShareJournalLink(GuideTripJournalActivity.this);
            }
        });

        // Fetches the main journal summary off the main thread. Any exception, or a finishing
        // activity, yields null.
        AsyncTask<Void, Void, Boolean[]> task = new AsyncTask<Void, Void, Boolean[]>() {
            @Override
            protected Boolean[] doInBackground(Void... params) {
                try {
                    return isFinishing() ? null : getFacebookHelper().getMainJournalSummary();
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean[] result) {
                super.onPostExecute(result);

                // shareButton is null after onDestroy, which makes the task stop here when the
                // activity has been torn down.
                if (isFinishing() || shareButton == null) {
                    return;
                }

                // A null result or a false first flag resets preferences and leaves this screen.
                // Otherwise the third flag both shows the share button and switches the label from
                // Publish to Sync.
                if (result == null || !result[0]) {
                    resetPreferences();
                } else {
                    shareButton.setVisibility(result[2] ? View.VISIBLE : View.GONE);
                    button.setVisibility(View.VISIBLE);
                    // The first fragment for the screen is shown here, from the toggle state
                    // restored at the end of onCreateActivity.
                    showMapMode(mapButton.isChecked());
                    publishButtonText.setText(result[2] ? R.string.Sync : R.string.Publish);
                    // Publish the pending place
                    int poiId = userPrefs.getPendingPoiId();
                    // A POI id left pending from earlier triggers Facebook action 310. That
                    // action's handling reads the id again from preferences.
                    if (poiId > 0) {
                        pendingPoiId = poiId;
                        requestFacebookAction(310);
                    }
                }
            }
        };
        task.execute();

        mapButton.setChecked(userPrefs.getBoolean("IS_MAP_MODE" + GuideTripJournalActivity.class.getName(), false));
    }

    /**
     * Called for a requested Facebook action. Message 3041 shares the pending picture; any other
     * code shares the pending POI. Each pending value is cleared from preferences as soon as it is
     * read, so a second call finds nothing. Any exception is logged and the share is dropped.
     */
    @Override
    protected final void publishToFacebook(int messageID) {
        try {
            DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
            if (messageID == 3041) {
                // With no stored picture path there is nothing to share, and the pending state is
                // left untouched.
                String path = userPrefs.getPendingPicturePath();
                if (StringUtils.isEmpty(path)) {
                    return;
                }

                userPrefs.clearPendingPicture();
                ArrayList<String> list = new ArrayList<String>();
                list.add(path);
                // useDirectUpload is inherited. When it is true the helper's share content for the
                // path goes through shareBundle with 3041; otherwise the single path is handed to
                // PictureShareHelper.
                if (useDirectUpload) {
                    shareBundle(getFacebookHelper().getShareContent(path, getApplicationContext()), messageID);
                } else {
                    PictureShareHelper.sharePictures(
                            this,
                            list);
                }
            } else {
                pendingPoiId = userPrefs.getPendingPoiId();
                if (pendingPoiId <= 0) {
                    return;
                }
                userPrefs.clearPendingPoiId();

                // A POI already marked as shared gets the published toast and is not posted again.
                if (getFacebookHelper().isSharedOnFacebook(Poi.getPoiKey(pendingPoiId, db))) {
                    GuideUtils.showShortToastRes(GuideTripJournalActivity.this, R.string.Published_on_Facebook);
                    return;
                }

                final Poi poi = Poi.findById(pendingPoiId, db);
                if (poi == null) {
                    return;
                }

                switch (messageID) {
                    // Code 304 posts a link bundle whose picture URL ends with the POI id and
                    // whose name joins the POI name and the guide name with a dash.
                    case 304: {
                        showProgress(95);
                        Bundle params = new Bundle();
                        getApplicationContext();
                        params.putString("link", GuideUtils.ensureHttps(""));
                        params.putString("caption", GuideUtils.getProtocolPrefix(""));
                        params.putString("picture", "https://www.guide-app.example/redirect_to_poi_picture/" + poi.id);
                        params.putString("name", Poi.getPoiName(poi.id, db) + " - " + GuideCache.getGuideName(true, db));
                        shareBundle(params, messageID);
                        break;
                    }
                    // Code 310 builds the check-in post from the journal entry for the POI. A
                    // blank note becomes the helper's blank value, and a non-blank one is passed
                    // through StringUtils.sanitize.
                    case 310: {
                        getApplicationContext();
                        String guideName = GuideCache.getGuideName(true, db);
                        Journal j = getFacebookHelper().getPlaceEntry(poi.id);
                        Bundle params = new Bundle();
                        params.putString("link", GuideUtils.ensureHttps(""));
                        params.putString("caption", GuideUtils.getProtocolPrefix(""));
                        if (!StringUtils.isEmpty(j.text)) {
                            params.putString("description", StringUtils.sanitize(j.text));
                        } else {
                            params.putString("description", GuideUtils.getBlankValue());
                        }
                        params.putString("message", getString(R.string.Check_out_the_place_I_have_visited_during_my_trip));
                        params.putString("picture", "https://www.guide-app.example/redirect_to_poi_picture/" + j.poiId);
                        params.putString("name", j.poiName + " - " + guideName);
                        shareBundle(params, messageID);
                        break;
                    }
                    // Code 314 shares a POI link built from the POI id, the UI language from the
                    // stored locale and the guide slug. The callback marks the POI as shared only
                    // on success and only while the activity is alive.
                    case 314: {
                        Context applicationContext = getApplicationContext();
                        final Journal j = getFacebookHelper().getPlaceEntry(poi.id);
                        String language = AppPreferences.getLocale(applicationContext).getLanguage();
                        shareOnFacebook(
                                messageID,
                                j.poiName,
                                "https://guide-app.example/redirect_to_poi/" + j.poiId + "/" + language + "/"
                                        + GuideCache.getGuideSlug(db),
                                Poi.getPoiImageUrl(db, j.poiId),
                                j.text,
                                new FacebookCallback() {

                                    @Override
                                    public void onSuccess(Object value) {
                                        if (j != null && !isFinishing()) {
                                            GuideUtils.showShortToastRes(GuideTripJournalActivity.this, R.string.Published_on_Facebook);
                                            getFacebookHelper().markSharedOnFacebook(j.poiId);
                                        }
                                    }

                                    @Override
                                    public void onError(FacebookException e) {
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Records a Facebook share as an event in the database instead of posting it. The same pending
     * POI id or picture path is read and cleared here. Unless an early return fires, every path
     * ends with the toast saying the item will be shared when Wi-Fi is available.
     */
    @Override
    protected final void logFacebookShare(int messageID) {
        try {
            DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
            // Codes 304, 310 and 314 all log the same bundle that code 310 builds in
            // publishToFacebook, under an event name keyed by the POI id.
            if (messageID == 304 || messageID == 310 || messageID == 314) {
                pendingPoiId = userPrefs.getPendingPoiId();
                if (pendingPoiId <= 0) {
                    return;
                }
                userPrefs.clearPendingPoiId();

                if (getFacebookHelper().isSharedOnFacebook(Poi.getPoiKey(pendingPoiId, db))) {
                    GuideUtils.showShortToastRes(GuideTripJournalActivity.this, R.string.Published_on_Facebook);
                    return;
                }

                final Poi poi = Poi.findById(pendingPoiId, db);
                if (poi == null) {
                    return;
                }

                getApplicationContext();
                String guideName = GuideCache.getGuideName(true, db);
                Journal j = getFacebookHelper().getPlaceEntry(poi.id);
                Bundle params = new Bundle();
                params.putString("link", GuideUtils.ensureHttps(""));
                params.putString("caption", GuideUtils.getProtocolPrefix(""));
                if (!StringUtils.isEmpty(j.text)) {
                    params.putString("description", StringUtils.sanitize(j.text));
                } else {
                    params.putString("description", GuideUtils.getBlankValue());
                }
                params.putString("message", getString(R.string.Check_out_the_place_I_have_visited_during_my_trip));
                params.putString("picture", "https://www.guide-app.example/redirect_to_poi_picture/" + j.poiId);
                params.putString("name", j.poiName + " - " + guideName);
                // The event name is built from the journal's POI id, for example "check_in_" plus
                // the id.
                String eventName = "check_in_" + j.poiId;
                // The event name keeps one entry per POI, so POI 42 gives check_in_42.
                db.logEvent(eventName, params);

            } else if (messageID == 3041) {
                Bundle params = new Bundle();
                String path = userPrefs.getPendingPicturePath();

                userPrefs.clearPendingPicture();
                params.putString("picture_local", path);
                params.putString("is_journal_entry", "true");
                // String.valueOf turns a null path into the text null, so the event name is then
                // picture_null.
                db.logEvent("picture_".concat(String.valueOf(path)), params);
            }
            // Default message
            GuideUtils.showShortToastRes(GuideTripJournalActivity.this, R.string.Will_be_shared_on_Facebook_when_a_Wifi_connection_is_available);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Reuses the fragment already registered under the mode's tag and creates a new one only the
     * first time. This preserves the list or map state across toggles.
     */
    public final void showMapMode(boolean show) {
        if (show) {
            getApplicationContext();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
            switchFragment(fragment == null ? new JournalMapFragment() : fragment, "CURRENT_FRAGMENT_MAP", show);
        } else {
            JournalListFragment listFragment = (JournalListFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
            switchFragment(listFragment == null ? new JournalListFragment() : listFragment, "CURRENT_FRAGMENT_LIST", show);
        }
    }

    /**
     * Hides the fragment of the other mode and adds or shows the target under its tag. Executing
     * pending transactions at once lets findFragmentByTag in refreshCurrentFragment see the new
     * fragment right after the toggle click.
     */
    private void switchFragment(Fragment fragment, String key, boolean isMapMode) {
        Fragment curentFragment =
                isMapMode ?
                        getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST") :
                        getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (curentFragment != null && !curentFragment.isHidden()) {
            transaction.hide(curentFragment);
        }
        if (!fragment.isAdded()) {
            transaction.add(R.id.fragment_container, fragment, key);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Writes the time through AppPreferences.getInstance; refreshJournalViews later reads it back
     * from userPrefs. Every caller also gets the added-to-journal toast.
     */
    private void addJournalDate(long time) {
        AppPreferences.getInstance(getApplicationContext()).setLong("KY_T_J_D", time);
        GuideUtils.showShortToastRes(GuideTripJournalActivity.this, R.string.Added_to_your_Journal);
    }

    /**
     * Reloads the date strip at the last stored entry time and refreshes the list if it exists.
     * The map fragment is not refreshed here.
     */
    final void refreshJournalViews() {
        if (isFinishing()) {
            return;
        }
        if (dateFragment != null) {
            Date currentDate = new Date(userPrefs.getLong("KY_T_J_D"));
            dateFragment.loadDate(currentDate);
        }
        JournalListFragment listFragment = (JournalListFragment) getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
        if (listFragment != null) {
            listFragment.refresh();
        }
    }

    @Override
    public final void updatePublishText() {
        if (publishButtonText == null) {
            return;
        }
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            private Integer getPublishLabel() {
                try {
                    return getFacebookHelper().hasMainJournalShare() ? R.string.Sync : R.string.Publish;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return null;
            }

            @Override
            protected final Integer doInBackground(Void... params) {
                return getPublishLabel();
            }

            @Override
            protected final void onPostExecute(Integer labelID) {
                super.onPostExecute(labelID);
                if (isFinishing() || labelID == null || publishButtonText == null) {
                    return;
                }
                publishButtonText.setText(labelID);
            }
        };
        task.execute();
    }

    @Override
    public final boolean shouldRetainState() {
        return false;
    }

    @Override
    public final boolean canRemoveFragment() {
        return true;
    }

    @Override
    public final void onLocationResult(int requestType, int resultType, Location location) {
    }

    @Override
    public final void onPositionChanged(int newPosition) {
        if (dateFragment != null) {
            dateFragment.setSelectedPosition(newPosition);
        }
    }

    @Override
    public final void onRefreshRequested() {
        refreshJournalViews();
    }

    /**
     * A granted result for request 12 opens the camera. A granted result for any other code does
     * nothing. A denied or empty result goes to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 12:
                    ActivityLauncher.openCamera(this);
                    break;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Stores the chosen subject under a key made of the check-in list class name and the current
     * city, so each city keeps its own selection, then opens the check-in list.
     */
    @Override
    public final void onSubjectSelected(int position) {
        if (isFinishing()) {
            return;
        }
        String name = GuideBrowserCheckInListActivity.class.getName();
        AppSettings.getInstance(getApplicationContext());
        userPrefs.setInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getCity(), position);
        ActivityLauncher.openCheckInList(GuideTripJournalActivity.this);
    }

    /**
     * Only item 1044 is handled. Its three codes open the subject dialog, the journal options
     * dialog or the add-picture screen, and other codes are ignored.
     */
    @Override
    public final void onItemChosen(int itemID, int code) {
        switch (itemID) {
            case 1044:
                switch (code) {
                    case 12111111:
                        SubjectListDialog.showDialog(getSupportFragmentManager());
                        break;
                    case 12111112:
                        JournalOptionsDialog.show(getSupportFragmentManager());
                        break;
                    case 12111113:
                        ActivityLauncher.openAddJournalPicture(this);
                        break;
                }
                break;
        }
    }

    /**
     * A newly created entry stores its time and reloads the views around it. The request code is
     * not used.
     */
    @Override
    public final void onJournalCreated(int requestCode, long time) {
        addJournalDate(time);
        refreshJournalViews();
    }

    @Override
    public void onJournalMainRequested() {
        ActivityLauncher.openJournalMain(this);
    }
}
