/*
 * Full-screen picture album for a single POI in trip mode, shown read-only: deleting, locating on
 * the map and editing captions are all turned off, and the camera, caption, POI-map and location
 * hooks do nothing. The POI id stored in userPrefs under getPoiKey drives both getCursor, which
 * lists that POI's pictures, and getCurrentLocation.
 */
package com.velbevik.view.trip;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.view.GestureDetector;
import android.widget.TextView;

import com.velbevik.dao.AlbumDataSource;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.FileManager;
import com.velbevik.model.Poi;
import com.velbevik.view.album.BaseAlbumPictureFullScreenActivity;
import com.velbevik.view.fragment.caption.CaptionDialog;

public class GuideTripActivityAlbumActivity extends BaseAlbumPictureFullScreenActivity implements GestureDetector.OnGestureListener, CaptionDialog.CaptionDialogListener {
    @Override
    protected final boolean canShowDelete() { return false; }
    @Override
    protected final void showLocationOnMap(final double latitude, final double longitude, final String caption){}
    @Override
    protected final void openPoiMap(int requestCode,int resultCode,FileManager poi) {}
    @Override
    protected final void savePoi(FileManager s){}
    /**
     * Sharing is offered only for pictures that resolve to a FileManager record through loadPoi.
     */
    @Override protected final boolean isPictureShareable(String pictureUrl) { return loadPoi(pictureUrl) != null; }
    @Override protected final boolean isPictureDeletable(String pictureUrl) { return false; }
    @Override protected final void loadCaptionInto(String pictureUrl,TextView captionLabel){}
    @Override protected final void handleCameraResult(Intent picData){}
    @Override protected final FileManager findPoiByPicture(final String pictureUrl) {
        return null;
    }
    @Override protected final AlbumDataSource getDao(){ return getConfigDao();
    }
    @Override
    protected final Cursor getCursor(){
        // Only a positive stored id loads pictures, and then the picture index is restored from
        // the selection key. Otherwise null is returned and the index keeps its previous value.
        final int poiId = userPrefs.getInt(getPoiKey());
        if (poiId > 0L){
            pictureIndex = userPrefs.getInt(getSelectionKey());
            return FileManager.getPoiCursor(poiId, DatabaseManager.getInstance(getApplicationContext()));
        }
        return null;
    }
    @Override public final void onBackRequested(){
        // After the base class handles back, this activity also finishes.
        super.onBackRequested();
        finish();
    }
    @Override
    protected final org.mapsforge.a.a.a getCurrentLocation(){
        return Poi.getLocation(userPrefs.getInt(getPoiKey()),DatabaseManager.getInstance(getApplicationContext()));
    }
    @Override
    protected final FileManager loadPoi(final String pictureUrl) {
        // Looks the picture up by its URL in the app database. findPoiByPicture, by contrast,
        // always returns null.
        return FileManager.findByPicture(DatabaseManager.getInstance(getApplicationContext()), pictureUrl);
    }
    @Override protected final boolean canShowLocateOnMap() { return false;
    }
    @Override protected final boolean canShowEditCaption() { return false
            ; }
    @Override public final void onLocationResult(int requestCode,int resultCode,Location position) {}
}
