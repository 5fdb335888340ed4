/*
 * Weather values for one time, and through the position constructor, one place; valid stays false
 * unless parseCurrent sets it.
 */
package com.velbevik.weather.model;

import org.mapsforge.a.a.a;

public final class WeatherData extends a
{
	public Temperature temp;
	
	public Temperature tempMax;
	
	public Temperature tempMin;
	
	public double humidity;
	
	public String description;
	
	public String icon;
	
	public long timestamp;
	
	public boolean valid;
	
	public WeatherData()
	{
		valid = false;
	}
	
	public WeatherData(final a position)
	{
		super(position);
	}
}
