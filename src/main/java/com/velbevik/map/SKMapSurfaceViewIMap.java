/*
 * Wraps Skobbler's map holder. Annotation, zoom and centre calls go straight to its map surface
 * view, while the region, location and display flags are only kept in fields for callers. Marker
 * views are built per POI from the subject found in the database, falling back to grey with no
 * symbol. Area labels are drawn as rounded dark-grey boxes.
 */
package com.velbevik.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.SubjectItem;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.osm.views.marker.MarkerViewFactory;

import java.util.List;

/**
 * The Skobbler map of a map layout (id glSurface): the region that it shows (its map definition),
 * its annotations, the user's location and the markers of the POIs, drawn in the colour and with
 * the symbol of their subject.
 */
public class SKMapSurfaceViewIMap extends SKMapViewHolder implements BaseMapView {

    /**
     * Zoom level of a map on which no zoom was set.
     */
    private static final byte DEFAULT_ZOOM = 17;

    private MapRegion mapDef;
    private boolean myLocationEnabled;
    /**
     * Starts true, so the compass flag stays on until setCompassShown(false).
     */
    private boolean compassShown = true;
    /**
     * The last location given to showLocation, null included.
     */
    private Location location;
    private boolean translatedPoiNames;

    public SKMapSurfaceViewIMap(Context context) {
        super(context);
    }

    public SKMapSurfaceViewIMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final MapRegion getMapDef() {
        return mapDef;
    }

    public final void setMapDef(MapRegion mapDef) {
        this.mapDef = mapDef;
    }

    public final void setEnableMyLocation(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * POI names in the language of the guide (true) or in the local language.
     */
    public final void setTranslatedPoiNames(boolean translated) {
        translatedPoiNames = translated;
    }

    public final void setCompassShown(boolean shown) {
        compassShown = shown;
    }

    public final void addAnnotation(SKAnnotation annotation) {
        addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
    }

    public final void addAnnotation(SKAnnotation annotation, int animation) {
        getMapSurfaceView().addAnnotation(annotation, animation);
    }

    public final void removeAnnotation(int uniqueId) {
        getMapSurfaceView().removeAnnotation(uniqueId);
    }

    public final List<SKAnnotation> getAllAnnotations() {
        return getMapSurfaceView().getAllAnnotations();
    }

    public final void clearOverlays() {
        getMapSurfaceView().clearOverlays();
    }

    /**
     * The zoom level of the map, or 17 when none was set.
     */
    public final byte getZoomLevel() {
        // A zoom of 0 or below counts as unset; otherwise it is rounded, so 14.6 gives 15 and 14.4
        // gives 14.
        final float zoom = getMapSurfaceView().getZoomLevel();
        return zoom <= 0 ? DEFAULT_ZOOM : (byte) Math.round(zoom);
    }

    public final void setZoomLevel(byte zoomLevel) {
        getMapSurfaceView().setZoomLevel(zoomLevel);
    }

    public final void centerMap(SKCoordinate center) {
        getMapSurfaceView().setCenter(center);
    }

    public final void setCenterAndZoom(org.mapsforge.a.a.a center, byte zoomLevel) {
        // The centre is set before the zoom, each with a separate call on the surface view.
        getMapSurfaceView().setCenter(center);
        getMapSurfaceView().setZoomLevel(zoomLevel);
    }

    /**
     * Shows the user's location; moveMap centers the map on it too.
     */
    public final void showLocation(Location location, boolean moveMap) {
        // Stored even when null or when moveMap is false, so getLocation() reflects the last call.
        this.location = location;
        if (location != null && moveMap) {
            centerMap(new org.mapsforge.a.a.a(location));
        }
    }

    public final Location getLocation() {
        return location;
    }

    /**
     * The marker of a POI of the subject source.
     */
    public final View createMarkerView(int source, int category, String tile) {
        return createPoiMarker(source, 1f);
    }

    /**
     * The marker of the selected POI: the same, half as big again.
     */
    public final View createSelectedMarkerView(int source, int category, String tile) {
        // Scale 1.5 enlarges the same marker around its pivot, by default its centre, without
        // changing its layout size.
        return createPoiMarker(source, 1.5f);
    }

    private View createPoiMarker(int source, float scale) {
        // The application context is used so the view holds no reference to the activity.
        final Context context = getContext().getApplicationContext();
        // The subject is looked up by the source number written as text; for example, source 12
        // looks up "12".
        final SubjectItem subject = ActivityDateHelper.getSubject(String.valueOf(source),
                DatabaseManager.getInstance(context));
        // An unknown subject gives a grey marker with no symbol instead of failing.
        final int color = subject != null ? subject.markerColor : Color.GRAY;
        final String symbol = subject != null ? subject.markerIcon : null;
        final View marker = new View(context);
        marker.setBackgroundDrawable(MarkerViewFactory.createMarkerDrawable(color, symbol, context, null));
        marker.setScaleX(scale);
        marker.setScaleY(scale);
        return marker;
    }

    /**
     * The marker of an area of the city (offline maps zoomed out): a label with the area's tile
     * name.
     */
    public final View createAreaMarkerView(int modelId, String tile) {
        final Context context = getContext().getApplicationContext();
        final TextView label = new TextView(context);
        label.setText(tile);
        // The model id rides on the view's tag, so whoever handles the label can read it back with
        // getTag().
        label.setTag(modelId);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        // The size is in sp, so it follows the user's font scale.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Padding is 4 dp in pixels: at density 2.0 it is 8 px, giving 16 px left and right, 8 px
        // top and bottom, and a 16 px corner radius.
        final int padding = Math.round(4 * context.getResources().getDisplayMetrics().density);
        label.setPadding(2 * padding, padding, 2 * padding, padding);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(Color.DKGRAY);
        background.setCornerRadius(2 * padding);
        label.setBackgroundDrawable(background);
        return label;
    }
}
