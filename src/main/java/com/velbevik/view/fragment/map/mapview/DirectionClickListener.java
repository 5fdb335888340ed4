/*
 * Click handler for the balloon's directions button. When clicked, it passes the stored map POI to
 * the fragment's openDirections, which opens that POI's detail screen.
 */
package com.velbevik.view.fragment.map.mapview;

import android.view.View;

import com.velbevik.osm.region.MapPoi;

final class DirectionClickListener implements View.OnClickListener {

    private final MapFragment2 fragment;
    private final MapPoi poi;

    public DirectionClickListener(final MapFragment2 fragment, final MapPoi poi) {
        this.fragment = fragment;
        this.poi = poi;
    }

    @Override
    public final void onClick(final View arg0) {
        fragment.openDirections(poi);
    }
}
