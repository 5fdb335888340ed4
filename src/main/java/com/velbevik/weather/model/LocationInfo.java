/*
 * Location for a request; code selects which naming fields WeatherUrls uses.
 */
package com.velbevik.weather.model;

import org.mapsforge.a.a.a;

public final class LocationInfo extends a
{
	public String name;
	
	public String region;
	
	public String country;
	
	public int code;
}
