/*
 * Maps each weather condition to the text that stands for its pictogram, with separate day and
 * night constants for the cloudy and rainy cases.
 */
package com.velbevik.weather;

/**
 * Weather pictograms; iconName is the text a weather TextView shows for it.
 */
public enum ClimatIcon
{
	CLIMAT_ICON_SUN("\u2600"),
	CLIMAT_ICON_MOON("\u263E"),
	CLIMAT_ICON_CLOUD("\u2601"),
	CLIMAT_ICON_CLOUD_SUN("\u26C5"),
	/**
	 * This constant and the two rain ones below join two characters, so iconName is not always one
	 * character long.
	 */
	CLIMAT_ICON_CLOUD_MOON("\u2601\u263E"),
	CLIMAT_ICON_RAIN("\u2614"),
	CLIMAT_ICON_RAIN_SUN("\u2614\u2600"),
	CLIMAT_ICON_RAIN_MOON("\u2614\u263E"),
	CLIMAT_ICON_LIGHTNING("\u26A1"),
	CLIMAT_ICON_SNOW("\u2744"),
	CLIMAT_ICON_FOG("\u2261");
	
	public final String iconName;
	
	ClimatIcon(final String iconName)
	{
		this.iconName = iconName;
	}
}
