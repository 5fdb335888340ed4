/*
 * Turns a cursor of one day's visits into markers, and shows the user's position and a balloon on
 * the map. loadTripCursor reads the rows on the calling thread into a local list, then posts one
 * task that changes overlayItems on the main thread, so the shared list is only touched there.
 * showLocation stores the follow flag and centers the map on the position while following.
 * showPoiBalloon can center the map and then opens the balloon view.
 */
package com.velbevik.osm.views.map;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.osm.region.MapPoi;
import com.velbevik.osm.views.overlay.MapOverlayItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline map of the trip screen (TripMapFragment): one marker for each visit of the shown day,
 * the user's position with its accuracy, and a balloon for the picked visit.
 */
public class TripMapView extends MarkerUtils {

    /**
     * The day of the last loaded cursor, stored before its rows are read.
     */
    private int displayDay;
    private boolean following;

    public TripMapView(Context context, DatabaseManager db) {
        super(context, db);
    }

    /**
     * Builds the markers of the visits in the cursor (rows of the trip's day, see
     * BaseTripMapActivity): rows without a valid position are left out. Runs off the main thread;
     * the markers replace those on the map on the main thread, or join them when clear is false.
     */
    public final void loadTripCursor(Cursor cursor, int tripId, DatabaseManager db, boolean clear, int displayDay) {
        this.displayDay = displayDay;
        final List<MapOverlayItem> items = new ArrayList<MapOverlayItem>();
        if (cursor != null && !cursor.isClosed()) {
            // getColumnIndex gives -1 for a missing column; name, subject, symbol, colour and
            // category are read only when their column is found.
            final int idColumn = cursor.getColumnIndex("_id");
            final int nameColumn = cursor.getColumnIndex("ZA_ZNAME");
            final int subjectColumn = cursor.getColumnIndex("ZA_ZSUBJECT");
            final int latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
            final int longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
            final int symbolColumn = cursor.getColumnIndex("ZSYMBOL");
            final int colorColumn = cursor.getColumnIndex("ZA_MAINCOLOR");
            final int categoryColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
            // Rewinds before the loop, so every row is read no matter where the cursor was left.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                final double latitude = cursor.getDouble(latitudeColumn);
                final double longitude = cursor.getDouble(longitudeColumn);
                // Rows that fail MapUtils.isValidCoordinate produce no marker.
                if (!MapUtils.isValidCoordinate(latitude, longitude)) {
                    continue;
                }
                final MapPoi poi = new MapPoi(latitude, longitude);
                poi.id = cursor.getInt(idColumn);
                // The row's _id serves as both id and poiId, so selectPoi matches these markers by
                // it.
                poi.poiId = poi.id;
                poi.name = nameColumn >= 0 ? cursor.getString(nameColumn) : null;
                poi.label = poi.name;
                poi.subjectId = subjectColumn >= 0 ? cursor.getInt(subjectColumn) : 0;
                poi.symbol = symbolColumn >= 0 ? cursor.getString(symbolColumn) : null;
                // AppUtils.parseColor turns the colour text into an int; without a colour column
                // the marker gets 0.
                poi.color = colorColumn >= 0 ? AppUtils.parseColor(cursor.getString(colorColumn)) : 0;
                poi.category = categoryColumn >= 0 ? cursor.getString(categoryColumn) : null;
                poi.selectable = true;
                // createMarker draws the bitmap here on the calling thread, before anything is
                // posted.
                items.add(createMarker(poi));
            }
        }
        final boolean replace = clear;
        // One posted task applies all the new markers at once. With clear true the old markers are
        // removed first. With false the new markers are added after the old ones, so the same
        // visit can end up with two markers.
        post(new Runnable() {
            @Override
            public void run() {
                if (replace) {
                    overlayItems.clear();
                }
                overlayItems.addAll(items);
                invalidate();
            }
        });
    }

    public final int getDisplayDay() {
        return displayDay;
    }

    /**
     * The user's position, with the texts of its accuracy and of the distance; when following,
     * the map centers on it.
     */
    public final void showLocation(Location location, String accuracyText, int accuracyFormatId, int accuracyColorId,
            String distanceText, boolean follow) {
        this.following = follow;
        setLastLocation(location);
        // centerOn does nothing for a null location, but the null is still stored as the last
        // location.
        if (follow) {
            centerOn(location);
        }
    }

    public final boolean isFollowing() {
        return following;
    }

    /**
     * Shows the balloon of the visit at the location, with its name; centers the map on it when
     * asked.
     */
    public final void showPoiBalloon(Location location, String title, String category, String subtype, String address,
            boolean center) {
        if (center) {
            centerOn(location);
        }
        if (balloonView != null) {
            // Only a TextView balloon gets the title; any other view is shown unchanged.
            if (balloonView instanceof TextView) {
                ((TextView) balloonView).setText(title);
            }
            balloonView.setVisibility(View.VISIBLE);
        }
        invalidate();
    }
}
