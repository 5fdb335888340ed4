/*
 * Builds a request URL from a WeatherRequest and downloads it with FileDownloader, returning the
 * response text or null. The request type picks the endpoint and the location's code picks the
 * query form. The fixed unit and key parameters follow, then an optional language.
 */
package com.velbevik.weather;

import android.content.Context;

import com.velbevik.sync.FileDownloader;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.weather.model.WeatherRequest;

import java.net.URLEncoder;
import java.util.Formatter;
import java.util.Locale;

public final class WeatherUrls
{
	private static final String API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";
	private static final String URL_PREFIX = "http://api.openweathermap.org/data/2.5/";
	
	private static final String WEATHER_URL = URL_PREFIX + "weather?";
	private static final String FORECAST_URL = URL_PREFIX + "forecast/hourly?";
	/**
	 * Ends with "&" so the location query appended later joins as one more parameter; the other
	 * two endpoints end with "?".
	 */
	private static final String DAILY_FORECAST_URL = URL_PREFIX + "forecast/daily?cnt=5&";
	/**
	 * Requests imperial units, which matches Temperature treating incoming values as Fahrenheit.
	 */
	private static final String FILE_PARAMETERS = "&fbMode=json" + "&units=imperial" + "&appid=" + API_KEY;
	
	private static final int TIMEOUT = 10000;
	
	public static String fetch(final WeatherRequest weatherRequest, final Context context)
	{
		try
		{
			String targetUrl = URL_PREFIX;
			
			// An unrecognised type keeps the bare prefix, which has no "?", so the query is
			// appended straight to the path.
			if(weatherRequest.type == RequestType.CURRENT)
				targetUrl = WEATHER_URL;
			else if(weatherRequest.type == RequestType.HOURLY)
				targetUrl = FORECAST_URL;
			else if(weatherRequest.type == RequestType.DAILY)
				targetUrl = DAILY_FORECAST_URL;
			
			if(weatherRequest.location == null)
				return null;
			
			if(weatherRequest.location.code == LocationType.COORDINATES)
			{
				if(!MapUtils.isValidLatLong(weatherRequest.location))
					return null;
				
				// Locale.US keeps a dot as the decimal separator whatever the device locale.
				// Values are rounded to four places, so latitude 36.19126 gives "lat=36.1913".
				targetUrl += new Formatter(Locale.US).format("lat=%.4f&lon=%.4f", weatherRequest.location.getLatitude(), weatherRequest.location.getLongitude()).toString();
			}
			
			else if(weatherRequest.location.code == LocationType.NAME_AND_REGION)
			{
				if(StringUtils.isEmpty(weatherRequest.location.name) || StringUtils.isEmpty(weatherRequest.location.region))
					return null;
				
				// Both parts are URL-encoded as UTF-8, so a space becomes "+" and a comma inside a
				// name is escaped, leaving the separating comma unambiguous.
				targetUrl += String.format("q=%s,%s", URLEncoder.encode(weatherRequest.location.name, "UTF-8"), URLEncoder.encode(weatherRequest.location.region, "UTF-8"));
			}
			
			else if(weatherRequest.location.code == LocationType.NAME_AND_COUNTRY)
			{
				// Unlike NAME_AND_REGION, an empty country falls back to a name-only query. An
				// empty name adds no query at all, and the request is still sent.
				if(!StringUtils.isEmpty(weatherRequest.location.name) && !StringUtils.isEmpty(weatherRequest.location.country))
					targetUrl += String.format("q=%s,%s", URLEncoder.encode(weatherRequest.location.name, "UTF-8"), URLEncoder.encode(weatherRequest.location.country, "UTF-8"));
				else if(!StringUtils.isEmpty(weatherRequest.location.name))
					targetUrl += String.format("q=%s", URLEncoder.encode(weatherRequest.location.name, "UTF-8"));
			}
			
			else
			{
				return null;
			}
			
			targetUrl += FILE_PARAMETERS;
			
			// The language value is appended without URL encoding.
			if(weatherRequest.language != null)
			{
				targetUrl += "&lang=" + weatherRequest.language;
			}
			
			// Returns the response body; any failure is logged and gives null.
			return FileDownloader.download(targetUrl, context, false, null, TIMEOUT, TIMEOUT);
		}
		catch(Throwable t)
		{
			// Throwable is caught, so even errors such as OutOfMemoryError end as a logged null
			// result.
			AppUtils.logException(t, false);
			return null;
		}
	}
}
