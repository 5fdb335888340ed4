// Stand-in for the map view position of the mapsforge map library under its obfuscated name
// (org.mapsforge.android.maps.b_2): the center and zoom level of an offline map view, kept for the
// view that owns it. Nothing is drawn here.
package org.mapsforge.android.maps;

import org.mapsforge.a.a.a;

public class b_2
{
	private a center = new a();
	private byte zoomLevel;

	public void a(byte zoomLevel)
	{
		this.zoomLevel = zoomLevel;
	}

	public void a(double latitude, double longitude)
	{
		center = new a(latitude, longitude);
	}

	public void a(a center)
	{
		this.center = new a(center);
	}

	public a getCenter()
	{
		return center;
	}

	public byte getZoomLevel()
	{
		return zoomLevel;
	}
}
