package com.velbevik.osm.views.overlay;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velbevik.osm.region.MapPoi;

/**
 * A marker of an offline map: the POI that it stands for, drawn at the POI's position.
 */
public class MapOverlayItem extends org.mapsforge.android.maps.c.f {

    public final MapPoi poi;

    public MapOverlayItem(MapPoi poi, Drawable marker) {
        super(poi, marker);
        this.poi = poi;
    }

    /**
     * Frees the picture of the marker; the marker is not drawn afterwards.
     */
    public final void recycle() {
        final Drawable marker = getMarker();
        if (marker instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) marker).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
