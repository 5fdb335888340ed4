// Stand-in for the Skobbler map SDK's annotation (com.skobbler.ngx.map.SKAnnotation), which no
// registry serves: a marker with a unique id at a coordinate.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKAnnotation
{
	private final int uniqueId;
	private SKCoordinate location;

	public SKAnnotation(int uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public int getUniqueID()
	{
		return uniqueId;
	}

	public SKCoordinate getLocation()
	{
		return location;
	}

	public void setLocation(SKCoordinate location)
	{
		this.location = location;
	}
}
