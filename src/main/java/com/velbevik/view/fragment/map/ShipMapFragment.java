/*
 * Builds a dialog around a map view created in code and fills it from three arguments: a latitude,
 * a longitude and a save time. With a valid coordinate pair, the map gets an anchor marker at that
 * point and is centered and zoomed on it, and the formatted save time appears below when one was
 * given. Otherwise the map is centered on the region selected in the database, if there is one.
 * The user's own location is enabled in both cases.
 */
package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skobbler.ngx.SKCoordinate;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.ViewUtils;

/**
 * Where the cruise ship is (GuideVoyageActivity): the place the user remembered, marked on the
 * map, with the time it was remembered. Without a remembered place (-500), the map shows the
 * guide's region.
 */
public class ShipMapFragment extends DialogFragment {

    /**
     * A host of the ship map.
     */
    public interface Listener {
        /** The remembered ship place changed. */
        void onCruiseDataChanged();
    }

    private static final String TAG = "ship_map";
    private static final String KEY_LATITUDE = "ship_latitude";
    private static final String KEY_LONGITUDE = "ship_longitude";
    private static final String KEY_SAVED_AT = "ship_saved_at";
    /**
     * Id of the ship's marker on the map.
     */
    private static final int SHIP_MARKER_ID = -700;
    /**
     * Zoom level used when centering on the remembered place; the region branch uses the region's
     * own minimum zoom instead.
     */
    private static final byte SHIP_ZOOM = 16;

    public static void show(FragmentManager fm, double latitude, double longitude, long savedAt) {
        final ShipMapFragment fragment = new ShipMapFragment();
        final Bundle args = new Bundle();
        args.putDouble(KEY_LATITUDE, latitude);
        args.putDouble(KEY_LONGITUDE, longitude);
        args.putLong(KEY_SAVED_AT, savedAt);
        fragment.setArguments(args);
        fragment.show(fm, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // -500 lies outside any real latitude or longitude and stands for a place that was never
        // remembered.
        final double latitude = args.getDouble(KEY_LATITUDE, -500.0);
        final double longitude = args.getDouble(KEY_LONGITUDE, -500.0);
        // -1 means no save time, and only a positive time is displayed.
        final long savedAt = args.getLong(KEY_SAVED_AT, -1L);

        final LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        final SKMapSurfaceViewIMap map = new SKMapSurfaceViewIMap(inflater.getContext());
        // Height 0 with weight 1 gives the map all the space not taken by the optional time line
        // below it.
        root.addView(map, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        if (MapUtils.isValidCoordinate(latitude, longitude)) {
            map.addAnnotation(ViewUtils.createStopMarker(SHIP_MARKER_ID, latitude, longitude, "\u2693",
                    inflater.getContext(), null));
            map.setCenterAndZoom(new org.mapsforge.a.a.a(latitude, longitude), SHIP_ZOOM);
            if (savedAt > 0) {
                final TextView time = new TextView(inflater.getContext());
                // Formats the millisecond time for the device's locale, showing both date and
                // time.
                time.setText(DateUtils.formatDateTime(inflater.getContext(), savedAt,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                root.addView(time);
            }
        } else {
            final MapRegion region = MapRegion.getSelected(DatabaseManager.getInstance(inflater.getContext()));
            // With no selected region, or a region without a center, the map keeps its default
            // view.
            final org.mapsforge.a.a.a center = region != null ? region.getCenter() : null;
            if (center != null) {
                // This coordinate is built longitude first, the reverse of the latitude-first
                // point used in the other branch.
                map.centerMap(new SKCoordinate(center.getLongitude(), center.getLatitude()));
                // The region's minimum zoom is cast to a byte to match the map's zoom type.
                map.setZoomLevel((byte) region.minZoom);
            }
        }
        // Set after either branch, so the user's position shows even when no place was remembered.
        map.setEnableMyLocation(true);
        return root;
    }
}
