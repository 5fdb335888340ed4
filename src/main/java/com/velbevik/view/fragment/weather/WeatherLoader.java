package com.velbevik.view.fragment.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.weather.LocationType;
import com.velbevik.weather.RequestType;
import com.velbevik.weather.WeatherParser;
import com.velbevik.weather.WeatherUrls;
import com.velbevik.weather.model.LocationInfo;
import com.velbevik.weather.model.WeatherRequest;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * Loads current weather and forecast, reusing a cached copy while it is fresh.
 */
public final class WeatherLoader {

	/**
	 * Fetches the weather data for the location, or for the city when no valid
	 * location is known, and updates the cache file.
	 */
	public static WeatherFragment.WeatherResult fetchWeatherData(
			Location loc, DatabaseManager db, String city, Context ctx) {
		try {
			WeatherFragment.WeatherResult result = new WeatherFragment.WeatherResult();
			WeatherRequest request = null;
			Location userLocation = loc;

			LocationInfo provider = null;

			provider = new LocationInfo();
			provider.code = LocationType.COORDINATES;

			// Only the guide fragment passes a database, so only it can fall back to the guide
			// region center.
			if (db != null) {
				// Find the map region of the guide.
				MapRegion rg = MapRegion.findForGuide(city, db);

				// Without a location inside the guide region, the guide center location is used.
				if (userLocation == null || (rg == null || !rg.containsCoordinate(
						userLocation.getLatitude(), userLocation.getLongitude()))) {

					// If there is no region the location stays as given, which may be null or
					// outside the region.
					org.mapsforge.a.a.a guideCenter =
							rg != null? rg.computeCenter() : null;

					if (guideCenter != null) {
						userLocation = new Location(LocationManager.GPS_PROVIDER);

						userLocation.setLatitude(guideCenter.getLatitude());
						userLocation.setLongitude(guideCenter.getLongitude());
					}
				}
			}

			// Process location provider to be by coordinates or name.
			if (userLocation != null && MapUtils.isValidLocation(userLocation)) {
                provider.setLatitude(userLocation.getLatitude());
				provider.setLongitude(userLocation.getLongitude());

			} else {
				// With no valid coordinates the request is made by city name instead.
				provider.code = LocationType.NAME_AND_COUNTRY;
				provider.name = city;
			}

			request = new WeatherRequest(provider, RequestType.CURRENT);

			// Read weather data to JSON object.
			JSONObject json;

			// Explicitly set the request language.
			request.language = AppPreferences.getInstance(ctx).locale.getLanguage();
			
			// The cache file is per city and language, so each language keeps its own copy.
			String path = AppPaths.getInstance(ctx).getWeatherCachePath(
					city + "_weather_" + request.language);

			// Try to use existing weather text data downloaded e.g. for other fragments (transport), 
			// to avoid cost weather fetch if not needed.
			if ((new File(path)).exists()) {
				try {
					json = new JSONObject(StringUtils.readText(new FileInputStream(path)));

					// Fetch time is stored in epoch seconds; 0 or missing means the cache is
					// unusable and gets deleted.
					long date = json.optLong("last_fetch_" + city);

					if (date > 0) {
						// Age of the cached data in minutes.
						long elapsed = StringUtils.secondsBetween(StringUtils.toDateTime(date),
								StringUtils.toDateTime(System.currentTimeMillis() / 1000L)) / 60;

						// Over 120 minutes the cache is always dropped; from 31 to 120 minutes it
						// is dropped only when online, so offline users still see older data.
						if (elapsed > 120) {
							// Clear to remove old data.
							json = new JSONObject();

							(new File(path)).delete();

						} else if (elapsed > 30
								&& AppUtils.isOnline(ctx)) {
							// Clear to refresh data.							
							json = new JSONObject();

							(new File(path)).delete();

						} else {

							if (provider.code == LocationType.NAME_AND_COUNTRY) {
								if (json.has("current_condition_" + city)) {

									result.current = WeatherParser.parseCurrent(json
											.optJSONObject("current_condition_" + city));
								}

								if (json.has("weather_forcast_" + city)) {

									result.forecast = WeatherParser.parseForecast(json
											.optJSONObject("weather_forcast_" + city), RequestType.DAILY);
								}

							} else {
								// Missing coordinates make optDouble return NaN, and the cache is
								// then neither used nor deleted, so fresh data is fetched.
								double lat = json.optDouble("USER_LOCATION_LAT_KEY_" + city);
								double lng = json.optDouble("USER_LOCATION_LON_KEY_" + city);

								if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
									org.mapsforge.a.a.a loc1 = new org.mapsforge.a.a.a(lat, lng);

									// Cached data more than 20 km away from the location is discarded.
									if (userLocation != null && MapUtils.distanceBetween(loc1,
											new org.mapsforge.a.a.a(userLocation)) > 20000.0) {
										// Clear to get new data.										
										json = new JSONObject();

										(new File(path)).delete();

									} else {
										if (json.has("current_condition_" + city)) {

											result.current = WeatherParser.parseCurrent(json
													.optJSONObject("current_condition_" + city));
										}

										if (json.has("weather_forcast_" + city)) {

											result.forecast = WeatherParser.parseForecast(json
													.optJSONObject("weather_forcast_" + city), RequestType.DAILY);
										}
									}
								}
							}
						}

					} else {
						// Clear to get new data.
						json = new JSONObject();

						(new File(path)).delete();
					}

				} catch (Exception e) {
					// An unreadable or corrupt cache is treated as empty.
					json = new JSONObject();
				}

			} else {
				json = new JSONObject();
			}

			WeatherUrls builder = new WeatherUrls();

			boolean merged = false;

			// Fetch the current conditions if not cached.
			if ((result.current == null) && (AppUtils.isOnline(ctx))) {

				if (userLocation != null || provider.code != LocationType.COORDINATES) {
					request.type = RequestType.CURRENT;

					JSONObject current = new JSONObject(WeatherUrls.fetch(request, ctx));

					json.put("last_fetch_"
							+ city, (System.currentTimeMillis() / 1000L));
					
					json.put("current_condition_" + city, current);

					result.current = WeatherParser.parseCurrent(current);

					merged = true;

				} else {
					// Null makes showWeather hide the view.
					return null;
				}
			}

			// Fetch forecast if necessary
			if ((result.current != null && result.forecast == null) && (AppUtils.isOnline(ctx))) {

				if (userLocation != null || provider.code != LocationType.COORDINATES) {

					request.type = RequestType.DAILY;

					JSONObject forecast = new JSONObject(WeatherUrls.fetch(request, ctx));

					json.put("weather_forcast_" + city, forecast);

					result.forecast = WeatherParser.parseForecast(forecast, request.type);

					merged = true;

				} else {
					return null;
				}
			}
			
			// Save the cache when anything was fetched.
			if (merged && result.current != null) {
				
				json.put("LANGUAGES_KEY_" + city, request.language);

				if (userLocation != null) {
					json.put("USER_LOCATION_LAT_KEY_" + city,
							userLocation.getLatitude());
					
					json.put("USER_LOCATION_LON_KEY_" + city,
							userLocation.getLongitude());
				}

				StringUtils.writeText(path, json.toString());
			}

			return result;

		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		return null;
	}
}
