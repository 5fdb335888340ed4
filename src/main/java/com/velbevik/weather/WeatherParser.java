/*
 * Turns weather-service JSON responses into WeatherData objects. parseCurrent reads one
 * current-conditions object. parseForecast reads each entry of a "list" array into a WeatherData
 * that carries the response's coordinates. Both pass the service's icon code through parseIcon to
 * get a ClimatIcon name. On bad input parseCurrent gives null, while parseForecast returns
 * whatever entries it built before the failure.
 */
package com.velbevik.weather;

import com.velbevik.weather.model.Temperature;
import com.velbevik.weather.model.WeatherData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.a.a.a;

public final class WeatherParser
{
	/**
	 * Any exception makes the whole result null rather than a partial object, for example a
	 * NullPointerException when "main" or "weather" is absent. Missing numeric fields come back
	 * from optDouble as NaN, which Temperature rounds to 0.
	 */
	public static WeatherData parseCurrent(final JSONObject jsonObject)
	{
		try
		{
			final WeatherData weatherData = new WeatherData();
			
			final JSONObject mainObject = jsonObject.optJSONObject("main");
			weatherData.temp = new Temperature(mainObject.optDouble("temp"));
			weatherData.tempMax = new Temperature(mainObject.optDouble("temp_max"));
			weatherData.tempMin = new Temperature(mainObject.optDouble("temp_min"));
			weatherData.humidity = mainObject.optDouble("humidity");
			
			// Only the first element of the "weather" array is used. An empty array gives null
			// here, so the next line throws and the catch returns null.
			final JSONObject weatherObject = jsonObject.optJSONArray("weather").optJSONObject(0);
			weatherData.description = weatherObject.optString("description");
			
			final ClimatIcon climatIcon = parseIcon(weatherObject.optString("icon"));
			weatherData.icon = climatIcon.iconName;
			
			weatherData.timestamp = jsonObject.optLong("dt");
			// valid is set only after every field has been read, so any object this method returns
			// is marked valid.
			weatherData.valid = true;
			
			return weatherData;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Matches the icon code case-insensitively. Day ("d") and night ("n") codes share an icon
	 * except 01, 02 and 10, which get sun or moon variants. Any unlisted code falls back to the
	 * sun icon, including the empty string optString gives for a missing "icon"; for example "99d"
	 * gives CLIMAT_ICON_SUN.
	 */
	private static ClimatIcon parseIcon(final String iconStr)
	{
		// default icon
		ClimatIcon icon = ClimatIcon.CLIMAT_ICON_SUN;
		
		if(iconStr.equalsIgnoreCase("01d"))
		{
			icon = ClimatIcon.CLIMAT_ICON_SUN;
		}
		else if(iconStr.equalsIgnoreCase("02d"))
		{
			icon = ClimatIcon.CLIMAT_ICON_CLOUD_SUN;
		}
		else if(iconStr.equalsIgnoreCase("03d"))
		{
			icon = ClimatIcon.CLIMAT_ICON_CLOUD;
		}
		else if(iconStr.equalsIgnoreCase("04d"))
		{
			icon = ClimatIcon.CLIMAT_ICON_CLOUD;
		}
		else if(iconStr.equalsIgnoreCase("09d"))
		{
			icon = ClimatIcon.CLIMAT_ICON_RAIN;
		}
		else if(iconStr.equalsIgnoreCase("10d"))
		{
			icon = ClimatIcon.CLIMAT_ICON_RAIN_SUN;
		}
		else if(iconStr.equalsIgnoreCase("11d"))
		{
			icon = ClimatIcon.CLIMAT_ICON_LIGHTNING;
		}
		else if(iconStr.equalsIgnoreCase("13d"))
		{
			icon = ClimatIcon.CLIMAT_ICON_SNOW;
		}
		else if(iconStr.equalsIgnoreCase("50d"))
		{
			icon = ClimatIcon.CLIMAT_ICON_FOG;
		}
		else if(iconStr.equalsIgnoreCase("01n"))
		{
			icon = ClimatIcon.CLIMAT_ICON_MOON;
		}
		else if(iconStr.equalsIgnoreCase("02n"))
		{
			icon = ClimatIcon.CLIMAT_ICON_CLOUD_MOON;
		}
		else if(iconStr.equalsIgnoreCase("03n"))
		{
			icon = ClimatIcon.CLIMAT_ICON_CLOUD;
		}
		else if(iconStr.equalsIgnoreCase("04n"))
		{
			icon = ClimatIcon.CLIMAT_ICON_CLOUD;
		}
		else if(iconStr.equalsIgnoreCase("09n"))
		{
			icon = ClimatIcon.CLIMAT_ICON_RAIN;
		}
		else if(iconStr.equalsIgnoreCase("10n"))
		{
			icon = ClimatIcon.CLIMAT_ICON_RAIN_MOON;
		}
		else if(iconStr.equalsIgnoreCase("11n"))
		{
			icon = ClimatIcon.CLIMAT_ICON_LIGHTNING;
		}
		else if(iconStr.equalsIgnoreCase("13n"))
		{
			icon = ClimatIcon.CLIMAT_ICON_SNOW;
		}
		else if(iconStr.equalsIgnoreCase("50n"))
		{
			icon = ClimatIcon.CLIMAT_ICON_FOG;
		}
		
		return icon;
	}
	
	/**
	 * requestedDays is compared with RequestType.HOURLY and RequestType.DAILY to pick the entry
	 * layout. Any other value still adds entries but leaves tempMax, tempMin and humidity unset.
	 */
	public static ArrayList<WeatherData> parseForecast(final JSONObject jsonObject, final int requestedDays)
	{
		final ArrayList<WeatherData> forecastData = new ArrayList<WeatherData>();
		
		try
		{
			// A response without "list" yields an empty list, not null.
			final JSONArray Jarray = jsonObject.optJSONArray("list");
			if(Jarray != null)
			{
				if(jsonObject.length() > 0)
				{
					// coordinates details
					final a coords;
					// The position comes from a top-level "coord" object, otherwise from "city"
					// then "coord". The same coords value is passed to every entry.
					if(jsonObject.has("coord"))
					{
						final JSONObject coordObject = jsonObject.optJSONObject("coord");
						coords = new a(coordObject.optDouble("lat"), coordObject.optDouble("lon"));
					}
					else
					{
						final JSONObject cityObject = jsonObject.optJSONObject("city");
						final JSONObject coordObject = cityObject.optJSONObject("coord");
						coords = new a(coordObject.optDouble("lat"), coordObject.optDouble("lon"));
					}
					
					for(int i = 0; i < Jarray.length(); i++)
					{
						final JSONObject JObject = Jarray.optJSONObject(i);
						final WeatherData wData = new WeatherData(coords);
						
						// Hourly entries nest temperatures under "main" as temp_max/temp_min.
						// Daily entries use a "temp" object with max/min and keep humidity at the
						// entry's top level.
						if(requestedDays == RequestType.HOURLY)
						{
							final JSONObject mainObject = JObject.optJSONObject("main");
							
							wData.tempMax = new Temperature(mainObject.optDouble("temp_max"));
							wData.tempMin = new Temperature(mainObject.optDouble("temp_min"));
							wData.humidity = mainObject.optDouble("humidity");
						}
						else if(requestedDays == RequestType.DAILY)
						{
							final JSONObject tempObject = JObject.optJSONObject("temp");
							
							wData.tempMax = new Temperature(tempObject.optDouble("max"));
							wData.tempMin = new Temperature(tempObject.optDouble("min"));
							wData.humidity = JObject.optDouble("humidity");
						}
						
						wData.timestamp = JObject.optLong("dt");
						
						JSONObject weatherObject = JObject.optJSONArray("weather").optJSONObject(0);
						wData.description = weatherObject.optString("description");
						
						final ClimatIcon climatIcon = parseIcon(weatherObject.optString("icon"));
						wData.icon = climatIcon.iconName;
						
						forecastData.add(wData);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		// An exception mid-loop stops parsing but keeps the entries already added; a failure at
		// index 3 returns entries 0 to 2.
		return forecastData;
	}
}
