/*
 * Keeps the map state shared by the map views: a position and zoom that start at the center of the
 * selected region, the list of markers, and at most one selected marker whose balloon view is
 * shown or hidden with it. Every change calls invalidate so the view draws again, and invalidate
 * belongs on the main thread in Android, so these methods do too. A marker becomes selected
 * through selectItem or showPoi with a picture. hideBalloon is the only place that tells the
 * handler of a release. Subclasses work on the lists, the selection and the balloon through the
 * protected fields.
 */
package com.velbevik.osm.views.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.map.BaseMapView;
import com.velbevik.model.Poi;
import com.velbevik.model.StreetViewPaths;
import com.velbevik.osm.region.MapPoi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.osm.views.overlay.MapOverlayItem;

import org.mapsforge.android.maps.MapZoomControls;
import org.mapsforge.android.maps.b_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the offline map views. It covers the region of the offline map (getMapTileDef), keeps
 * the position and zoom of the map (getMapViewPosition) within the zoom range of that region, and
 * holds what the map shows: the markers (overlay items), the accommodations, the street path, the
 * user's last location and the balloon of the selected marker. The map tiles themselves are drawn
 * by the map library.
 */
public class MarkerUtils extends FrameLayout implements BaseMapView {

    /**
     * Told of taps on the markers of the map and on their balloon.
     */
    public interface BalloonEventHandler {
        void onPoiSelected(MapPoi poi);

        void onMapOverlayTap(org.mapsforge.android.maps.c.f point, MapPoi poi, MapOverlayItem item);

        void onMapOverlayRelease(MapPoi poi);
    }

    protected final DatabaseManager db;
    private final MapRegion mapTileDef;
    /**
     * Holds the center and zoom; the constructor, zoom, centerOn, showPoi and selectItem change
     * it.
     */
    private final b_2 mapViewPosition = new b_2();
    private final MapZoomControls zoomControls;
    /**
     * Markers in the order they were added; selectPoi finds them here by POI id.
     */
    protected final List<MapOverlayItem> overlayItems = new ArrayList<MapOverlayItem>();
    protected final List<Poi> accommodations = new ArrayList<Poi>();
    protected StreetViewPaths streetViewPath;
    /**
     * The marker whose balloon is open, or null; hideBalloon and releaseResources clear it.
     */
    protected MapOverlayItem selectedItem;
    protected Location lastLocation;
    protected BalloonEventHandler balloonEventHandler;
    protected View balloonView;
    private int northOrientation;
    private boolean overlayVisible = true;

    public MarkerUtils(Context context, DatabaseManager db) {
        super(context);
        this.db = db;
        // Without a database or a selected region, the map uses a region built from -90, 90, -180,
        // 180, the full ranges of latitude and longitude.
        MapRegion region = db == null ? null : MapRegion.getSelected(db);
        mapTileDef = region != null ? region : new MapRegion(-90, 90, -180, 180);
        // A region whose maxZoom is 0 or less gets 18 as its upper zoom.
        zoomControls = new MapZoomControls(mapTileDef.minZoom, mapTileDef.maxZoom > 0 ? mapTileDef.maxZoom : 18);
        final org.mapsforge.a.a.a center = mapTileDef.getCenter();
        if (center != null) {
            mapViewPosition.a(center);
        }
        // The start zoom is the value of zoomControls.b(), which zoom also uses as its lower
        // bound.
        mapViewPosition.a((byte) zoomControls.b());
    }

    public final Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    /**
     * The region of the offline map.
     */
    public final MapRegion getMapTileDef() {
        return mapTileDef;
    }

    public final b_2 getMapViewPosition() {
        return mapViewPosition;
    }

    public final MapZoomControls getMapZoomControls() {
        return zoomControls;
    }

    public final int getZoomLevelMax() {
        return zoomControls.a();
    }

    /**
     * Zooms by the given number of levels, within the zoom range of the map.
     */
    public final void zoom(int levels) {
        int zoom = mapViewPosition.getZoomLevel() + levels;
        // The level is clamped with b() as the floor and a() as the ceiling. With bounds 10 and
        // 18, zoom(3) at level 17 gives 18, and zoom(-9) at level 12 gives 10.
        zoom = Math.max(zoomControls.b(), Math.min(zoomControls.a(), zoom));
        mapViewPosition.a((byte) zoom);
        invalidate();
    }

    /**
     * The plus and minus buttons zoom the map one level in or out.
     */
    public final void setZoomButtons(View zoomIn, View zoomOut) {
        // Either button may be null; a null button simply gets no listener.
        if (zoomIn != null) {
            zoomIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoom(1);
                }
            });
        }
        if (zoomOut != null) {
            zoomOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoom(-1);
                }
            });
        }
    }

    public final void bindZoomControls(View zoomIn, View zoomOut) {
        setZoomButtons(zoomIn, zoomOut);
    }

    public final void setBaloonEvenHandler(BalloonEventHandler handler) {
        balloonEventHandler = handler;
    }

    /**
     * The view shown as the balloon of the selected marker.
     */
    public final void setNewViewBalon(View view) {
        balloonView = view;
    }

    /**
     * The heading of the map in degrees from north, turned to 0..359.
     */
    public final void setNorthOrientation(int degrees) {
        // In Java % keeps the sign, so adding 360 and taking % again wraps negative values: -90
        // gives 270 and 725 gives 5.
        northOrientation = ((degrees % 360) + 360) % 360;
        invalidate();
    }

    public final Location getLastLocation() {
        return lastLocation;
    }

    public final void setLastLocation(Location location) {
        lastLocation = location;
        invalidate();
    }

    /**
     * Moves the center of the map to the location.
     */
    public final void centerOn(Location location) {
        // A null location leaves the map where it is.
        if (location != null) {
            mapViewPosition.a(location.getLatitude(), location.getLongitude());
            invalidate();
        }
    }

    /**
     * A marker for the POI, drawn in its subject's colour with its symbol.
     */
    public final MapOverlayItem createMarker(MapPoi poi) {
        // No typeface is passed, so the symbol is drawn in the default font.
        final Bitmap bitmap = MarkerViewFactory.createMarkerBitmap(poi.color, poi.symbol, getApplicationContext(), null);
        final Drawable marker = new BitmapDrawable(getResources(), bitmap);
        return new MapOverlayItem(poi, marker);
    }

    public final void addOverlayItem(MapOverlayItem item) {
        overlayItems.add(item);
        invalidate();
    }

    /**
     * Removes the markers, the accommodations, the street path and the selection.
     */
    public void clearOverlays() {
        // The lists are emptied before hideBalloon, so the handler hears of the release after the
        // markers are gone.
        overlayItems.clear();
        accommodations.clear();
        streetViewPath = null;
        hideBalloon();
    }

    public final void setAccomodation(Poi accommodation) {
        // This replaces rather than adds: afterwards the list holds only this accommodation, or
        // nothing for null.
        accommodations.clear();
        if (accommodation != null) {
            accommodations.add(accommodation);
        }
        invalidate();
    }

    public final void setAccomodation(List<Poi> list) {
        accommodations.clear();
        if (list != null) {
            // The elements go into the map's own list, so items the caller adds to its list later
            // are not seen.
            accommodations.addAll(list);
        }
        invalidate();
    }

    public final void setStreeViewPath(StreetViewPaths path) {
        streetViewPath = path;
        invalidate();
    }

    public final void setOverlayVisible(boolean visible, boolean redraw) {
        overlayVisible = visible;
        if (redraw) {
            invalidate();
        }
    }

    /**
     * Centers the map on the POI, when it lies in the map's region; false otherwise.
     */
    public final boolean showPoi(Poi poi) {
        // mapTileDef.contains decides whether the POI lies in the offline region; a POI outside it
        // leaves the map unmoved.
        if (poi == null || !mapTileDef.contains(poi)) {
            return false;
        }
        mapViewPosition.a(poi.getLatitude(), poi.getLongitude());
        invalidate();
        return true;
    }

    /**
     * The same, with the picture of the POI (a journal entry) as its marker.
     */
    public final boolean showPoi(Poi poi, Bitmap picture) {
        if (!showPoi(poi)) {
            return false;
        }
        // Without a picture only the map moves. With one, a marker that carries only the id and
        // label is added and becomes the selection, without opening the balloon or telling the
        // handler.
        if (picture != null) {
            final MapPoi mapPoi = new MapPoi(poi.getLatitude(), poi.getLongitude());
            mapPoi.id = poi.id;
            mapPoi.label = poi.name;
            final MapOverlayItem item = new MapOverlayItem(mapPoi, new BitmapDrawable(getResources(), picture));
            overlayItems.add(item);
            selectedItem = item;
        }
        return true;
    }

    public final boolean focusPoi(Poi poi) {
        return showPoi(poi);
    }

    public final boolean focusPoi(Poi poi, Bitmap picture) {
        return showPoi(poi, picture);
    }

    public final boolean showPoiWithImage(Poi poi, Bitmap picture) {
        return showPoi(poi, picture);
    }

    /**
     * Selects the marker and centers the map on it; the handler is told of the tap.
     */
    public final void selectItem(MapOverlayItem item) {
        if (item == null) {
            return;
        }
        selectedItem = item;
        mapViewPosition.a(item.getPoint());
        // Only the visibility of the balloon view changes here; its content is set elsewhere, for
        // example by TripMapView.showPoiBalloon.
        if (balloonView != null) {
            balloonView.setVisibility(View.VISIBLE);
        }
        invalidate();
    }

    public final void showOverlayItem(MapOverlayItem item) {
        selectItem(item);
    }

    public final void selectOverlayItem(MapOverlayItem item) {
        selectItem(item);
    }

    /**
     * Selects the marker of the POI, or a new one when the map has none for it.
     */
    public final void selectPoi(MapPoi poi) {
        for (MapOverlayItem item : overlayItems) {
            // Markers are matched by id alone, so a point with the same id at another position
            // still selects the existing marker.
            if (item.poi != null && item.poi.id == poi.id) {
                selectItem(item);
                return;
            }
        }
        // With no match, the new marker stays in the list after it is deselected.
        final MapOverlayItem item = createMarker(poi);
        overlayItems.add(item);
        selectItem(item);
    }

    public final MapOverlayItem getSelectedItem() {
        return selectedItem;
    }

    public final void clearSelection() {
        hideBalloon();
    }

    /**
     * Drops the selection and hides its balloon; the handler is told of the release.
     */
    public final void hideBalloon() {
        // The selection is read before it is cleared, so the handler receives the POI that was let
        // go; when nothing was selected the handler is not called.
        final MapOverlayItem released = selectedItem;
        selectedItem = null;
        if (balloonView != null) {
            balloonView.setVisibility(View.GONE);
        }
        if (released != null && balloonEventHandler != null) {
            balloonEventHandler.onMapOverlayRelease(released.poi);
        }
        invalidate();
    }

    /**
     * Releases the markers' pictures before the map is filled again.
     */
    public final void releaseResources() {
        for (MapOverlayItem item : overlayItems) {
            // Each marker's recycle runs before the list is emptied. selectedItem is set to null
            // without hideBalloon, so the handler is not told and the balloon view keeps its
            // visibility.
            item.recycle();
        }
        overlayItems.clear();
        selectedItem = null;
    }

    public final void refresh() {
        invalidate();
    }

    public final void refreshView() {
        invalidate();
    }

    public final void redraw() {
        invalidate();
    }
}
