/*
 * Hosts a Google Maps MapView inside a support fragment and gives the rest of the app one place to
 * reach the map once it has loaded. The fragment forwards its lifecycle calls to the view, while
 * the map itself arrives later through getMapAsync. Until then, callers queue work with
 * whenMapReady, and setRegion and setEnableMyLocation store their values so they are applied when
 * the map comes. Camera and marker calls made before that are dropped or return null. Destroying
 * the view drops the map and the tracked markers, but queued callbacks stay for the next map.
 */
package com.velbevik.map.google;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.map.BaseMapView;
import com.velbevik.osm.region.MapRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * The Google map of a map layout (child fragment mapViewId): a Google Maps MapView, given the
 * fragment's life cycle, with the region of the guide and the markers added to it.
 */
public class GoogleMtripMap extends Fragment implements BaseMapView {

    /**
     * Null before onCreateView and after onDestroyView, which is why every lifecycle forward
     * checks it.
     */
    private MapView mapView;
    /**
     * Set only by the getMapAsync callback and cleared in onDestroyView; while it is null, the map
     * methods below do nothing or defer.
     */
    private GoogleMap googleMap;
    /**
     * Callbacks waiting for the map. They are drained once when it becomes ready and are not
     * cleared when the view is destroyed, so any still queued carry over to the next map.
     */
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
    /**
     * Markers added through addMarker, so that clearMarkers can remove exactly those.
     */
    private final List<Marker> markers = new ArrayList<Marker>();
    private MapRegion region;
    /**
     * The requested my-location state, kept so onMapReady can apply a request made before the map
     * existed.
     */
    private boolean myLocationEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        // MapView needs its owner's onCreate, with the saved state, forwarded before the map can
        // load.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                // Applies a my-location request that arrived while googleMap was still null.
                if (myLocationEnabled) {
                    setEnableMyLocation(true);
                }
                // Copies and clears before running, so each pending callback runs exactly once and
                // the loop never walks a list a callback changes; any whenMapReady call from
                // inside a callback runs at once because googleMap is already set.
                final List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
        return mapView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lifecycle events outside the span from onCreateView to onDestroyView find mapView null
        // and are ignored.
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        // Pause and stop reach the view before super, the mirror of start and resume, which reach
        // it after super.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mapView != null) {
            mapView.onStop();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        // The markers belonged to the destroyed map, so the list is emptied; a recreated view gets
        // a new map through getMapAsync.
        googleMap = null;
        markers.clear();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Runs the callback with the map: at once when the map is ready, else when it gets ready.
     */
    public final void whenMapReady(OnMapReadyCallback callback) {
        if (googleMap != null) {
            callback.onMapReady(googleMap);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    public final GoogleMap getGoogleMap() {
        return googleMap;
    }

    /**
     * The region of the guide. With fit the camera frames it at once (animated when asked), and
     * the map keeps the camera inside it.
     */
    public final void setRegion(MapRegion region, boolean fit, boolean animate) {
        this.region = region;
        // Before the map exists, the region is stored and the call replayed later, and the replay
        // checks identity so only the latest region applies. Example: setRegion(A) then
        // setRegion(B) before loading queues two replays; A's sees region == B and does nothing,
        // and B's applies B.
        if (googleMap == null && region != null) {
            final MapRegion regionLater = region;
            final boolean fitLater = fit;
            final boolean animateLater = animate;
            whenMapReady(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (GoogleMtripMap.this.region == regionLater) {
                        setRegion(regionLater, fitLater, animateLater);
                    }
                }
            });
            return;
        }
        if (googleMap == null || region == null) {
            return;
        }
        // Southwest corner from the minimums, northeast from the maximums, so LatLngBounds only
        // accepts a region whose minLat is not above maxLat.
        final LatLngBounds bounds = new LatLngBounds(new LatLng(region.minLat, region.minLon),
                new LatLng(region.maxLat, region.maxLon));
        // Keeps the camera target inside the region even when fit is false.
        googleMap.setLatLngBoundsForCameraTarget(bounds);
        if (fit) {
            final com.google.android.gms.maps.CameraUpdate update =
                    com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 0);
            if (animate) {
                googleMap.animateCamera(update);
            } else {
                googleMap.moveCamera(update);
            }
        }
    }

    public final MapRegion getRegion() {
        return region;
    }

    /**
     * Shows the user's location on the map; the app's location permission must be held.
     */
    public final void setEnableMyLocation(boolean enabled) {
        myLocationEnabled = enabled;
        if (googleMap != null) {
            try {
                // Throws SecurityException without the location permission; the flag is then
                // reset, so onMapReady on a later map does not try again.
                googleMap.setMyLocationEnabled(enabled);
            } catch (SecurityException e) {
                myLocationEnabled = false;
            }
        }
    }

    /**
     * Redraws the map with the markers it holds.
     */
    public final void refreshMap() {
        if (mapView != null) {
            // Only asks the view to redraw; no marker is added or removed.
            mapView.invalidate();
        }
    }

    /**
     * The center and zoom of the camera, or null before the map is ready.
     */
    public final org.mapsforge.a.a.b getMapPosition() {
        if (googleMap == null) {
            return null;
        }
        final CameraPosition camera = googleMap.getCameraPosition();
        // The zoom is rounded to the nearest whole level and narrowed to a byte, so 14.6 becomes
        // 15.
        return new org.mapsforge.a.a.b(new org.mapsforge.a.a.a(camera.target), (byte) Math.round(camera.zoom));
    }

    public final void animateCamera(CameraUpdate update) {
        // Unlike setRegion, camera updates made before the map is ready are dropped, not queued.
        if (googleMap != null) {
            googleMap.animateCamera(update);
        }
    }

    public final void moveCamera(CameraUpdate update) {
        if (googleMap != null) {
            googleMap.moveCamera(update);
        }
    }

    public final Marker addMarker(MarkerOptions options) {
        // With no map, the caller gets null and nothing is tracked.
        if (googleMap == null) {
            return null;
        }
        final Marker marker = googleMap.addMarker(options);
        if (marker != null) {
            markers.add(marker);
        }
        return marker;
    }

    public final void clearMarkers() {
        // Only markers from addMarker are removed; ones added directly through getGoogleMap() stay
        // on the map.
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }
}
