// Stand-in for the Skobbler map SDK's coordinate (com.skobbler.ngx.SKCoordinate), which no registry
// serves: a plain latitude/longitude pair. Its two-value constructor takes the longitude first. It is
// Serializable because the app's MapRegion, which is, keeps a geo point built on it.
package com.skobbler.ngx;

import java.io.Serializable;

public class SKCoordinate implements Serializable
{
	private double latitude;
	private double longitude;

	public SKCoordinate()
	{
	}

	public SKCoordinate(double longitude, double latitude)
	{
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
}
