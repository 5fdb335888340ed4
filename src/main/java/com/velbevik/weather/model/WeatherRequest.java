/*
 * A mutable holder: the constructor sets location and type, and language stays null until it is
 * assigned.
 */
package com.velbevik.weather.model;

/**
 * One weather request: where, which kind (a RequestType value) and, if set, the language of the
 * descriptions.
 */
public final class WeatherRequest
{
	public LocationInfo location;
	
	public int type;
	
	public String language;
	
	public WeatherRequest(final LocationInfo location, final int type)
	{
		this.location = location;
		this.type = type;
	}
}
