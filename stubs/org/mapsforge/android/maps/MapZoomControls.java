// Stand-in for the zoom controls of the mapsforge map library (obfuscated in the app's copy; the
// app calls a() for the highest zoom level): the zoom range of an offline map view. Nothing is
// drawn here.
package org.mapsforge.android.maps;

public class MapZoomControls
{
	private final int zoomLevelMin;
	private final int zoomLevelMax;

	public MapZoomControls(int zoomLevelMin, int zoomLevelMax)
	{
		this.zoomLevelMin = zoomLevelMin;
		this.zoomLevelMax = Math.max(zoomLevelMin, zoomLevelMax);
	}

	/**
	 * The highest zoom level.
	 */
	public int a()
	{
		return zoomLevelMax;
	}

	/**
	 * The lowest zoom level.
	 */
	public int b()
	{
		return zoomLevelMin;
	}
}
