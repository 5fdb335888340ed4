/*
 * Holds one reading in both units, each rounded to whole degrees once, at construction.
 */
package com.velbevik.weather.model;

public final class Temperature
{
	public int fahrenheit;
	
	public int celsius;
	
	public Temperature(final double fahrenheitDgrees)
	{
		fahrenheit = (int) Math.round(fahrenheitDgrees);
		// Converts from the unrounded input: 70 F gives 21.1, stored as 21.
		celsius = (int) Math.round(((fahrenheitDgrees - 32) * (5d / 9d)));
	}

	public final String formatCelsius()
	{
		return celsius + "°";
	}
	
	public final String formatFahrenheit()
	{
		return fahrenheit + "°";
	}
}
