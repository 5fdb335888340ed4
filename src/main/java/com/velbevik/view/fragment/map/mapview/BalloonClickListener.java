/*
 * Click handler for the POI balloon. When the balloon is clicked, it passes the stored map POI to
 * the owning fragment's onPoiSelected, which then chooses between map selection and a detail
 * dialog.
 */
package com.velbevik.view.fragment.map.mapview;

import android.view.View;

import com.velbevik.osm.region.MapPoi;

final class BalloonClickListener implements View.OnClickListener {

    private final MapFragment2 fragment;
    private final org.mapsforge.android.maps.c.f position;
    private final MapPoi poi;

    public BalloonClickListener(final MapFragment2 fragment, final org.mapsforge.android.maps.c.f position,
            final MapPoi poi) {
        this.fragment = fragment;
        this.position = position;
        this.poi = poi;
    }

    @Override
    public final void onClick(final View v) {
        fragment.onPoiSelected(poi);
    }
}
