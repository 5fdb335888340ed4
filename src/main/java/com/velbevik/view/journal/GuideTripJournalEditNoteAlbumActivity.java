/*
 * Full-screen album over journal pictures, filling in the hooks of the base album activity from
 * the shared journal data source. The intent's id list picks which entries the cursor holds, and
 * the selected-entry preference picks the starting picture. Each image name is looked up again
 * through the data source for its caption, its deletable and shareable flags, location updates and
 * caption saves. Camera results are imported against the selected entry, and going back reopens
 * the note editor on it.
 */
package com.velbevik.view.journal;

import android.content.Intent;
import android.database.Cursor;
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
import java.util.Date;

public class GuideTripJournalEditNoteAlbumActivity extends BaseAlbumPictureFullScreenActivity {
    private SimpleDateFormat dateFormat;

    @Override
    protected final void loadCaptionInto(String imageName, TextView targetView) {
        String noteText = null;
        String formattedDate = null;
        Journal journal = getOrCreateDao().getEntryByImage(imageName);
        if (journal != null) {
            targetView.setVisibility(View.VISIBLE);
            if (journal.hasNote()) {
                noteText = journal.text;
            }
            Date journalDate = journal.getDate();
            if (journalDate != null) {
                formattedDate = AppUtils.formatDate("EEEE MMM. d H:mm", journalDate, dateFormat, getApplicationContext());
            }
        }
        if (noteText != null && formattedDate != null) {
            targetView.setText(String.format("%s\n\n%s", noteText, formattedDate));
        } else if (noteText != null) {
            targetView.setText(noteText);
        } else if (formattedDate != null) {
            targetView.setText(formattedDate);
        } else {
            targetView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        dateFormat = null;
        super.onDestroy();
    }

    @Override
    protected final Cursor getCursor() {
        Cursor cursor = null;
        int[] pois = getIntent().getIntArrayExtra("KY_POI_LIST");
        if (pois != null) {
            if (pois.length > 0) {
                cursor = getOrCreateDao().queryEntriesByIds(pois);
                int selectedPoiId = preferences.getInt(getPoiKey());
                // Start the album at the currently selected entry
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
        }
        return cursor;
    }

    @Override
    protected final FileManager findPoiByPicture(String pictureName) {
        return new FileManager(getOrCreateDao().getEntryByImage(pictureName));
    }

    @Override
    protected final void openPoiMap(int poiId, int requestId, FileManager poi) {
        ActivityLauncher.showMapFragment(this, poiId, -1, MapAction.LOCATE_POI, true, requestId);
    }

    @Override
    protected final boolean isPictureDeletable(String imageName) {
        return getOrCreateDao().getEntryByImage(imageName) != null;
    }

    @Override
    protected final AlbumDataSource getDao() {
        return getOrCreateDao();
    }

    @Override
    protected final void showLocationOnMap(double latitude, double longitude, String imageName) {
        getOrCreateDao().updateLocation(imageName, latitude, longitude);
    }

    @Override
    protected final void handleCameraResult(Intent data) {
        new ImportTask(83, this).execute(data.getData(), preferences.getInt(getPoiKey()));
    }

    @Override
    protected final FileManager loadPoi(String imageName) {
        return getOrCreateDao().getJournalEntryByImage(imageName);
    }

    @Override
    protected final void savePoi(FileManager poi) {
        if (poi == null) {
            return;
        }
        getOrCreateDao().updateEntryText(poi.fileName, poi.caption, poi.id);
    }

    @Override
    public final void onBackRequested() {
        super.onBackRequested();
        ActivityLauncher.openJournalNoteEditor(this, true, preferences.getInt(getPoiKey()), false, -1);
    }

    @Override
    protected final boolean isPictureShareable(String imageName) {
        // Shareable when a journal entry exists for the image.
        return getOrCreateDao().getEntryByImage(imageName) != null;
    }

    @Override
    protected final org.mapsforge.a.a.a getCurrentLocation() {
        return Poi.fromId(preferences.getInt(getPoiKey()), DatabaseManager.getInstance(getApplicationContext()));
    }

    @Override
    protected final boolean canShowLocateOnMap() {
        return true;
    }

    @Override
    protected final boolean canShowEditCaption() {
        return true;
    }

    @Override
    protected final boolean canShowDelete() {
        return true;
    }
}
