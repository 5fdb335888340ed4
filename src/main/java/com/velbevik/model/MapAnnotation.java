package com.velbevik.model;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;

/**
 * Map annotation that carries display state next to the SDK's unique id.
 */
public final class MapAnnotation extends SKAnnotation
{
	public boolean visible = false;
    public boolean selected;
	public int priority;
	public boolean highlighted;
	public int category;
	/**
	 * The id of the city or area of an area marker (ZBOUNDINGBOX_ZMODELID).
	 */
	public int modelId;
	/**
	 * The view that draws the marker.
	 */
	public View markerView;
	/**
	 * A marker of a POI shown with its full detail.
	 */
	public boolean detailed;
	public boolean clickable = false;
	public boolean pinned = false;

	/**
	 * Copies the marker position into an SDK coordinate; with no position the location stays
	 * unset.
	 */
	public MapAnnotation(Marker marker,int uniqueId) {
		super(uniqueId);
		LatLng position = marker.getPosition();
		if (position != null)
		{
			SKCoordinate coord = new SKCoordinate();
			coord.setLatitude(position.latitude);
			coord.setLongitude(position.longitude);
			this.setLocation(coord);
		}
	}

	public MapAnnotation(int annotationId) {
		super(annotationId);
	}

	/**
	 * Two annotations are equal only if the id and the pinned flag both match, so a pinned and an
	 * unpinned copy of one id differ. hashCode is not overridden to match.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof MapAnnotation)){
			return false;
		}
		MapAnnotation v = (MapAnnotation)o;
		return getUniqueID() == v.getUniqueID() && pinned == v.pinned;
	}
}
