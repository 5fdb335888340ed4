/*
 * Checks WeatherParser on JSON shaped like the weather service's answers. parseCurrent reads one
 * reading from main and weather[0] and gives null when main is missing. parseForecast reads every
 * entry of list, taking temperatures under temp for DAILY and under main for HOURLY, and the
 * position from city.coord or from the top-level coord. Each temperature keeps the Fahrenheit
 * value it was given plus a Celsius value derived from it.
 */
package com.velbevik.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velbevik.weather.model.WeatherData;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

/**
 * The answers of the weather service as the weather screens read them: temperatures come in
 * Fahrenheit, the icon code picks the pictogram, and a forecast is read by its request kind.
 */
public class WeatherParserTest {

	@Test
	public void currentWeatherIsReadInBothUnits() throws Exception {
		// 50 °F gives 10 °C, since (50 − 32) × 5 / 9 = 10; 33 °F gives 0.56, read as 1, so the
		// conversion rounds instead of truncating; 68 °F gives 20.
		JSONObject json = new JSONObject("{\"main\":{\"temp\":50.0,\"temp_min\":33.0,\"temp_max\":68.0,\"humidity\":81},"
				+ "\"weather\":[{\"description\":\"light rain\",\"icon\":\"10n\"}],\"dt\":1700000000}");

		WeatherData data = WeatherParser.parseCurrent(json);

		assertTrue(data.valid);
		assertEquals(50, data.temp.fahrenheit);
		assertEquals(10, data.temp.celsius);
		assertEquals(1, data.tempMin.celsius);
		assertEquals(20, data.tempMax.celsius);
		assertEquals(81.0, data.humidity, 0.0);
		assertEquals("light rain", data.description);
		// night rain has its own pictogram
		assertEquals(ClimatIcon.CLIMAT_ICON_RAIN_MOON.iconName, data.icon);
		// dt is copied into timestamp unchanged.
		assertEquals(1700000000L, data.timestamp);
	}

	@Test
	public void currentWeatherWithoutItsMainPartIsNotRead() throws Exception {
		// A missing main part gives null, not a WeatherData marked invalid.
		assertNull(WeatherParser.parseCurrent(new JSONObject("{\"weather\":[{\"icon\":\"01d\"}],\"dt\":1}")));
	}

	@Test
	public void dailyForecastReadsTheDayTemperaturesAndTheCityPosition() throws Exception {
		// Daily answers carry the position under city.coord, while the hourly answer below carries
		// it at the top level.
		JSONObject json = new JSONObject("{\"city\":{\"coord\":{\"lat\":36.19,\"lon\":44.01}},\"list\":["
				+ "{\"dt\":1,\"temp\":{\"min\":41.0,\"max\":59.0},\"humidity\":40,\"weather\":[{\"description\":\"clear\",\"icon\":\"01d\"}]},"
				+ "{\"dt\":2,\"temp\":{\"min\":50.0,\"max\":77.0},\"humidity\":35,\"weather\":[{\"description\":\"storm\",\"icon\":\"11d\"}]}]}");

		ArrayList<WeatherData> days = WeatherParser.parseForecast(json, RequestType.DAILY);

		assertEquals(2, days.size());
		// 41 °F gives 5 °C and 59 °F gives 15 °C; daily temperatures are read from temp.min and
		// temp.max.
		assertEquals(5, days.get(0).tempMin.celsius);
		assertEquals(15, days.get(0).tempMax.celsius);
		assertEquals(40.0, days.get(0).humidity, 0.0);
		assertEquals(ClimatIcon.CLIMAT_ICON_SUN.iconName, days.get(0).icon);
		assertEquals(ClimatIcon.CLIMAT_ICON_LIGHTNING.iconName, days.get(1).icon);
		// The second day also carries the city's position, so every entry gets it, not only the
		// first.
		assertEquals(36.19, days.get(1).getLatitude(), 1e-9);
		assertEquals(44.01, days.get(1).getLongitude(), 1e-9);
		// forecast entries are ranges, not a single reading
		assertFalse(days.get(0).valid);
	}

	@Test
	public void hourlyForecastReadsTheTemperaturesUnderMain() throws Exception {
		JSONObject json = new JSONObject("{\"coord\":{\"lat\":1.5,\"lon\":2.5},\"list\":["
				+ "{\"dt\":3,\"main\":{\"temp_min\":32.0,\"temp_max\":212.0,\"humidity\":90},\"weather\":[{\"icon\":\"50n\"}]}]}");

		ArrayList<WeatherData> hours = WeatherParser.parseForecast(json, RequestType.HOURLY);

		assertEquals(1, hours.size());
		// 32 °F and 212 °F give exactly 0 °C and 100 °C.
		assertEquals(0, hours.get(0).tempMin.celsius);
		assertEquals(100, hours.get(0).tempMax.celsius);
		// Hourly humidity is read under main, whereas daily humidity sits at the entry's top
		// level.
		assertEquals(90.0, hours.get(0).humidity, 0.0);
		assertEquals(ClimatIcon.CLIMAT_ICON_FOG.iconName, hours.get(0).icon);
		assertEquals(1.5, hours.get(0).getLatitude(), 1e-9);
	}
}
