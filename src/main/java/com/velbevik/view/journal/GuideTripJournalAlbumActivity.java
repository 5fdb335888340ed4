/*
 * Shows trip-journal pictures full screen on top of the shared album activity, filling in its
 * hooks from the album data source. These hooks cover the cursor of entries named in the intent,
 * captions built from journal data, map opening, stored coordinates, caption edits, camera imports
 * and permission checks. Location updates are switched off. Going back also opens the journal
 * screen.
 */
package com.velbevik.view.journal;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.View;
import android.widget.TextView;

import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapAction;
import com.velbevik.dao.AlbumDataSource;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.tasks.ImportTask;
import com.velbevik.model.FileManager;
import com.velbevik.model.Journal;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.album.BaseAlbumPictureFullScreenActivity;

import java.text.SimpleDateFormat;

/**
 * A full screen activity that allows a user to select
 * between pictures in album.
 * Pictures belong to trip journal.
 */
public class GuideTripJournalAlbumActivity extends BaseAlbumPictureFullScreenActivity
        implements GestureDetector.OnGestureListener {

    /**
     * Passed to formatDateTime when captions are built, and cleared in onDestroy.
     */
    private SimpleDateFormat timeFormat;

    /**
     * The caption is the POI name, a blank line, then the formatted date, or whichever of the two
     * exists. It is hidden when neither exists or the picture has no journal entry. The name is
     * used only when hasTitle is true.
     */
    @Override protected void loadCaptionInto(String picture, TextView captionTextView) {
        final AlbumDataSource dao = getOrCreateDao();
        String title = null;
        String subtitle = null;
        Journal journal = dao.getJournal(picture);
        if (journal != null) {
            captionTextView.setVisibility(View.VISIBLE);
            if (journal.hasTitle()) {
                title = journal.poiName;
            }
            if (journal.getDate() != null) {
                // The pattern gives the full weekday name, abbreviated month with a dot, day of
                // month, and 24-hour hour with minutes.
                subtitle = AppUtils.formatDateTime("EEEE MMM. d H:mm", journal.getDate(), timeFormat, getApplicationContext());
            }
        }
        if (title != null && subtitle != null) {
            captionTextView.setText(String.format("%s\n\n%s", title, subtitle));
        } else if (title != null) {
            captionTextView.setText(title);
        } else if (subtitle != null) {
            captionTextView.setText(subtitle);
        } else {
            captionTextView.setVisibility(View.GONE);
        }
    }

    @Override public void onLocationResult(int ignored1, int ignored2, Location ignored3) {
        // Not applicable
    }

    @Override public boolean shouldRegisterLocationReceiver() {
        return false;
    }

    @Override protected void onDestroy() {
        timeFormat = null;
        super.onDestroy();
    }

    /**
     * Returns null when the intent has no KY_POI_LIST ids or an empty array. When a POI is
     * selected for this key, it scans column 0 for its id and sets pictureIndex to that row. For
     * example, rows with ids 4, 9 and 12 and a selected 9 give index 1. With no match,
     * pictureIndex is left unchanged.
     */
    @Override protected Cursor getCursor() {
        Cursor cursor = null;
        final int[] poiIds = getIntent().getIntArrayExtra("KY_POI_LIST");
        if (poiIds != null && poiIds.length > 0) {
            cursor = getOrCreateDao().queryEntriesByIds(poiIds);
            final String poiKey = getPoiKey();
            final int selectedPoiId = preferences.getSelectedPoiId(poiKey);
            if (selectedPoiId > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    if (cursor.getInt(0) == selectedPoiId) {
                        pictureIndex = i;
                        break;
                    }
                }
            }
        }
        return cursor;
    }

    @Override protected FileManager findPoiByPicture(String picture) {
        return new FileManager(getOrCreateDao().getJournal(picture));
    }

    @Override protected void openPoiMap(int poiId, int trackPoiId, FileManager journal) {
        // The map opens on the journal's poiId with the TRIP_JOURNAL action and the given
        // trackPoiId.
        ActivityLauncher.showMapFragment(this, journal.poiId, -1, MapAction.TRIP_JOURNAL, true, trackPoiId);
    }

    /**
     * Only pictures that have a journal entry can be shared; deletion uses the same test below.
     */
    @Override protected boolean isPictureShareable(String picture) {
        return getOrCreateDao().getJournal(picture) != null;
    }

    @Override protected AlbumDataSource getDao() {
        return getOrCreateDao();
    }

    @Override protected void showLocationOnMap(double latitude, double longitude, String pictureName) {
        // The coordinates are stored against the picture name in the album data; nothing is
        // displayed here.
        getOrCreateDao().updateLocation(pictureName, latitude, longitude);
    }

    @Override protected void handleCameraResult(Intent data) {
        final Uri fileUri = data.getData();
        // The imported file is tied to the POI currently selected for this activity's key.
        new ImportTask(83, this).execute(fileUri, Integer.valueOf(preferences.getSelectedPoiId(getPoiKey())));
    }

    @Override protected FileManager loadPoi(String picture) {
        return getOrCreateDao().getJournalEntryByImage(picture);
    }

    @Override protected void savePoi(FileManager poi) {
        // A null entry is ignored. A missing date is stored as 0, otherwise the date is stored as
        // epoch milliseconds.
        if (poi != null)
            getOrCreateDao().updateEntryText(poi.fileName, poi.caption, poi.getDate() != null ? poi.getDate().getTime() : 0);
    }

    @Override public void onBackRequested() {
        super.onBackRequested();
        // Runs after the parent's back handling, so the journal screen opens after the album
        // closes.
        ActivityLauncher.openJournal(GuideTripJournalAlbumActivity.this, true);
    }

    @Override protected boolean canShowDelete() {
        return true;
    }

    @Override protected boolean canShowEditCaption() {
        return true;
    }

    @Override protected boolean canShowLocateOnMap() {
        return true;
    }

    @Override protected org.mapsforge.a.a.a getCurrentLocation() {
        // Looks up the location of the currently selected POI through the shared DatabaseManager
        // instance.
        return Poi.getLocation(preferences.getSelectedPoiId(getPoiKey()), DatabaseManager.getInstance(getApplicationContext()));
    }

    @Override protected boolean isPictureDeletable(String picture) {
        return getOrCreateDao().getJournal(picture) != null;
    }
}
