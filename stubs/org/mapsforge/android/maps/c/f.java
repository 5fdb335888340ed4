// Stand-in for an overlay item of the mapsforge map library under its obfuscated name
// (org.mapsforge.android.maps.c.f): a marker drawable at a geo point, for an offline map overlay.
package org.mapsforge.android.maps.c;

import android.graphics.drawable.Drawable;

import org.mapsforge.a.a.a;

public class f
{
	private final a point;
	private final Drawable marker;

	public f(a point, Drawable marker)
	{
		this.point = point;
		this.marker = marker;
	}

	public a getPoint()
	{
		return point;
	}

	public Drawable getMarker()
	{
		return marker;
	}
}
