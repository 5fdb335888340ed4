// Stand-in for the map position of the mapsforge map library under its obfuscated name
// (org.mapsforge.a.a.b): a center point (a) and a zoom level (b).
package org.mapsforge.a.a;

public class b
{
	public final a a;
	public final byte b;

	public b(a center, byte zoomLevel)
	{
		this.a = center;
		this.b = zoomLevel;
	}
}
