/*
 * Plugs a place map view into the shared map fragment base. It names the layout and the tracking
 * label, creates the map view with the fragment's database helper, and adds that view to the
 * layout together with its zoom buttons. showLocation then reloads the markers for one day from
 * the journal store and centers the map on the first entry loaded.
 */
package com.velbevik.view.fragment.map.mapview;

import android.view.View;
import android.widget.LinearLayout;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.map.BaseMapView;
import com.velbevik.osm.views.map.MarkerUtils;
import com.velbevik.osm.views.map.PoiMapView;
import com.velbevik.osm.views.overlay.MapOverlayItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.map.MapFragment2;

import java.util.ArrayList;
import java.util.List;

/**
 * Map mode of the travel journal (GuideTripJournalActivity): the located entries of the day
 * picked in the date strip, one marker each, the map centred on the latest.
 */
public final class JournalMapFragment extends MapFragment2 {

    @Override
    protected int getLayoutId() {
        return R.layout.map_view;
    }

    @Override
    protected String getTrackingName() {
        return "Map-Journal";
    }

    @Override
    public BaseMapView createMapView(final View view) {
        // Built on the application context, so the view's context is not the activity.
        return new PoiMapView(getActivity().getApplicationContext(), getDbHelper());
    }

    @Override
    protected void attachMapView() {
        ((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) mapView);
        ((MarkerUtils) mapView).setZoomButtons(getView().findViewById(R.id.zoomPlusIB),
                getView().findViewById(R.id.zoomMinusIB));
    }

    /**
     * Shows the located entries of the day (a time in it); entries are loaded newest first, so
     * the map centres on the latest.
     */
    public void showLocation(final long day) {
        // Called before the map view exists, or while the fragment is invalid, this does nothing.
        if (mapView == null || isInvalid()) {
            return;
        }
        final MarkerUtils map = (MarkerUtils) mapView;
        try {
            // Called first on every reload, before the day's entries are added.
            map.releaseResources();
            final List<org.mapsforge.android.maps.c.f> entries = getJournalDao().loadMapEntries(day,
                    new ArrayList<org.mapsforge.android.maps.c.f>(), map);
            for (org.mapsforge.android.maps.c.f entry : entries) {
                // Loaded items that are not MapOverlayItem are left off the map.
                if (entry instanceof MapOverlayItem) {
                    map.addOverlayItem((MapOverlayItem) entry);
                }
            }
            // An empty day keeps the current map position.
            if (!entries.isEmpty()) {
                map.getMapViewPosition().a(entries.get(0).getPoint());
            }
            map.refresh();
        } catch (Exception e) {
            // Any failure is logged and swallowed. The refresh is then skipped, and the map may
            // show a partly loaded day.
            AppUtils.logException(e, false);
        }
    }
}
