// Stand-in for the Skobbler map SDK's map region (com.skobbler.ngx.map.SKCoordinateRegion), which no
// registry serves: the center and zoom level of what a map view shows.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKCoordinateRegion
{
	private final SKCoordinate center;
	private final float zoomLevel;

	public SKCoordinateRegion(SKCoordinate center, float zoomLevel)
	{
		this.center = center;
		this.zoomLevel = zoomLevel;
	}

	public SKCoordinate getCenter()
	{
		return center;
	}

	public float getZoomLevel()
	{
		return zoomLevel;
	}
}
