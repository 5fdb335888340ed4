/*
 * Wraps a screen's own handler in the base handler, so the base's selection, tap and release calls
 * reach it under that screen's names. It also keeps a list of path legs that are drawn with the
 * markers. clearOverlays empties both the base overlays and these paths.
 */
package com.velbevik.osm.views.map;

import android.content.Context;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.StreetViewPaths;
import com.velbevik.osm.region.MapPoi;
import com.velbevik.osm.views.overlay.MapOverlayItem;

import java.util.ArrayList;

/**
 * Offline map of the exploration and pick-a-place screens: on top of MarkerUtils it draws street
 * paths, and it tells its BalloonEventHandler of taps under the names those screens use.
 */
public class OsmBaseMapView extends MarkerUtils {

    public interface BalloonEventHandler {
        void onItemTapped(org.mapsforge.android.maps.c.f point, MapPoi poi, MapOverlayItem item);

        void onPoiDeselected(MapPoi poi);

        void onPoiSelected(MapPoi poi);
    }

    /**
     * Redraws the overlays of the map after a change.
     */
    public final class OverlayController {
        public void update() {
            invalidate();
        }
    }

    private final OverlayController overlayController = new OverlayController();
    /**
     * Holds the caller's leg lists themselves, not copies, because addAll adds the same inner
     * lists.
     */
    protected final ArrayList<ArrayList<org.mapsforge.a.a.a>> paths = new ArrayList<ArrayList<org.mapsforge.a.a.a>>();

    public OsmBaseMapView(Context context, DatabaseManager db) {
        super(context, db);
    }

    public final void setBaloonEvenHandler(final BalloonEventHandler handler) {
        if (handler == null) {
            // The cast picks the base overload; a bare null would match both overloads and would
            // not compile.
            setBaloonEvenHandler((MarkerUtils.BalloonEventHandler) null);
            return;
        }
        // A tap goes to onItemTapped and a release to onPoiDeselected; selection keeps its name.
        setBaloonEvenHandler(new MarkerUtils.BalloonEventHandler() {
            @Override
            public void onPoiSelected(MapPoi poi) {
                handler.onPoiSelected(poi);
            }

            @Override
            public void onMapOverlayTap(org.mapsforge.android.maps.c.f point, MapPoi poi, MapOverlayItem item) {
                handler.onItemTapped(point, poi, item);
            }

            @Override
            public void onMapOverlayRelease(MapPoi poi) {
                handler.onPoiDeselected(poi);
            }
        });
    }

    public final OverlayController getOverlayController() {
        return overlayController;
    }

    /**
     * Draws the lines of the paths (of a street, when given StreetViewPaths); clear drops the
     * paths drawn before.
     */
    public final void drawPaths(ArrayList<ArrayList<org.mapsforge.a.a.a>> newPaths, boolean clear) {
        if (clear) {
            paths.clear();
        }
        // Street paths are also handed to the base as its single street path, and their legs join
        // paths like any other legs.
        if (newPaths instanceof StreetViewPaths) {
            setStreeViewPath((StreetViewPaths) newPaths);
        }
        // A null list with clear true just empties the drawn paths.
        if (newPaths != null) {
            paths.addAll(newPaths);
        }
        invalidate();
    }

    @Override
    public void clearOverlays() {
        super.clearOverlays();
        paths.clear();
    }
}
