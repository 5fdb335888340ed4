/*
 * Shows weather for a named place passed in at creation, with optional center coordinates.
 * newInstance stores a lowercase-underscore form of the name, the display title and the
 * coordinates in the arguments. loadWeather turns valid coordinates into a Location and starts a
 * TransportLoadTask, which calls WeatherLoader.fetchWeatherData with no database and the stored
 * name, then hands the result to the inherited showWeather. The loading flag set here is cleared
 * only in showWeather's finally block, so repeated calls during a fetch return early.
 */
package com.velbevik.view.fragment.weather;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.WeatherConstants;
import com.velbevik.weather.ClimatIcon;

/**
 * Weather fragment for a named place with optional center coordinates.
 */
public class TransportWeatherFragment extends WeatherFragment {

	// ~ Static Methods/Constructors ///////////////////////////////////

	/**
	 * Creates new instance of fragment.
	 */
	public static TransportWeatherFragment newInstance(String location, double latitude, double longitude) {
		TransportWeatherFragment fragment = new TransportWeatherFragment();
		Bundle args = new Bundle();

		// fetchWeather reads this key and passes it to the loader as the city, so it names the
		// cache file and is the lookup name when there is no usable location.
		args.putString("mess", GuideUtils.toLowerUnderscore(location));
		args.putString("title_key", location);
		args.putDouble("center_latitude_key", latitude);
		args.putDouble("center_longitude_key", longitude);
		// With showNow true, showWeather puts the current weather as the first forecast item and
		// leaves the header fields empty.
		args.putBoolean(WeatherConstants.weatherShowNowKey, true);
		fragment.setArguments(args);

		return fragment;
	}

	
	private final class TransportLoadTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			return fetchWeather((Location[]) params);
		}

		@Override
		protected final void onPostExecute(Object result) {
			WeatherFragment.WeatherResult w = (WeatherResult) result;
			showWeather(w);
		}

		/**
		 * Executes weather fetch depending on fragment parameters.
		 */
		private WeatherFragment.WeatherResult fetchWeather(Location... params) {
			try {
				// The empty array sent for invalid coordinates becomes a null location here.
				Location loc = (params != null && params.length > 0) ? params[0] : null;
								
				// A null database skips the guide region lookup, so a null location makes the
				// loader request by name.
				return WeatherLoader.fetchWeatherData(
						loc, null, getArguments().getString("mess"),
						getActivity().getApplicationContext());

			} catch (Exception e) {
				AppUtils.logException(e, false);
			}
			return null;
		}
	}
	
	// ~ Lifecycle  ////////////////////////////////////////////////////

	@Override
	protected final int getLayoutId() {
		return R.layout.weather_transport_fragment;
	}

	@Override
	public final void loadWeather() {
		// Prevents overlapping fetches, for example when the unit switch is toggled during a load.
		if (this.loading)
			return;

		this.loading = true;

		double lat = getArguments().getDouble("center_latitude_key");
		double lng = getArguments().getDouble("center_longitude_key");

		// When the coordinates fail MapUtils.isValidCoordinate, an empty array is sent instead of
		// a Location.
		if (MapUtils.isValidCoordinate(lat, lng)) {
			Location loc = new Location("network");
			loc.setLatitude(lat);
			loc.setLongitude(lng);

			(new TransportLoadTask()).execute(new Location[]{loc});

		} else {
			(new TransportLoadTask()).execute(new Location[0]);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		final TextView icon = ((TextView) view.findViewById(R.id.iconWeater));
		icon.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext()));
		// Gives the icon view the icon typeface and the sun glyph.
		icon.setText(ClimatIcon.CLIMAT_ICON_SUN.iconName);

		final TextView forecastTitle = ((TextView) view.findViewById(R.id.weatherForcastTitle));
		forecastTitle.setText(getString(R.string.Weather_forecast_for_STRING,
				getArguments().getString("title_key")));
	}
}
