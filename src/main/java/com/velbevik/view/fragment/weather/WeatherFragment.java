/*
 * Shows the current weather and a row of forecast items. onCreateView inflates the layout from
 * getLayoutId, which subclasses override, caches the views and hides the root view and the unit
 * switch. loadWeather starts a WeatherLoadTask, which fetches through WeatherLoader in the
 * background and calls showWeather on the main thread. Toggling the unit switch goes through
 * UnitChangeListener to changeTemperatureUnit, which saves the unit and reloads. onDestroy nulls
 * the view fields, and showWeather returns early when they are null.
 */
package com.velbevik.view.fragment.weather;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.location.LocationProvider;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.WeatherConstants;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.weather.view.SwitchTemperatureUnitButton;
import com.velbevik.weather.model.WeatherData;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The fragment showing the current weather and a forecast list.
 */
public class WeatherFragment extends BaseFragment3 {

	/** Switch between Celsius and Fahrenheit. */
	private SwitchTemperatureUnitButton temperatureSwitch;

	/** Forecast weather items container, may be {@code null}. */
	private ViewGroup forecastContainer;

	private TextView tempText;
	private TextView iconText;
	private TextView titleText;
	
	// ~ Static Methods/Constructors ///////////////////////////////////

	/**
	 * Creates new instance of fragment that shows the current weather
	 * as the first item of the forecast list.
	 */
	public static WeatherFragment newInstance() {
		WeatherFragment fragment = new WeatherFragment();
		Bundle args = new Bundle();
		// showNow true puts the current weather into the forecast row instead of the header.
		args.putBoolean(WeatherConstants.weatherShowNowKey, true);
		fragment.setArguments(args);
		return fragment;
	}

	// ~ Lifecycle  ////////////////////////////////////////////////////

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A task finishing after destruction then hits showWeather's null checks and draws
		// nothing.
		this.temperatureSwitch = null;
		this.forecastContainer = null;
		this.tempText = null;
		this.iconText = null;
		this.titleText = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		View view = inflater.inflate(getLayoutId(), container, false);

		this.iconText = ((TextView) view.findViewById(R.id.weatherIcon));
		this.iconText.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext()));
		this.tempText = ((TextView) view.findViewById(R.id.weatherTemp));
		this.titleText = ((TextView) view.findViewById(R.id.titleWeather));
		this.forecastContainer = (ViewGroup) view.findViewById(R.id.weatherForcastLL);

		this.temperatureSwitch = (SwitchTemperatureUnitButton) view
				.findViewById(R.id.switchTemperatureUnitLL);
		// Checked shows Celsius, matching onViewCreated, which checks the switch when the Celsius
		// preference is set.
		this.temperatureSwitch.setTextOn("\u2103");
		this.temperatureSwitch.setTextOff("\u2109");
		// Stays hidden until showWeather has data to show.
		this.temperatureSwitch.setVisibility(View.GONE);

		this.temperatureSwitch
				.setOnCheckedChangeListener(new UnitChangeListener(this));

		// The whole view stays hidden until showWeather gets a non-empty result.
		view.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Set by subclasses before loading and cleared in showWeather's finally block.
	 */
	protected boolean loading = false;

	public void loadWeather () {
		// The last known location may be null, in which case the loader falls back to the guide
		// region center or the city name.
		new WeatherLoadTask(this).execute(new Location[]{LocationProvider.getInstance().getLastLocation()});
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (this.temperatureSwitch != null) {
			this.temperatureSwitch
					.setChecked(AppPreferences.isCelsiusTemperature(getActivity().getApplicationContext()));
		}
	}

	/**
	 * Shows weather data. Title, icon and temperature are set from the current
	 * weather unless it is shown inside the forecast list. The forecast list
	 * is built when forecast data is present.
	 */
	protected final void showWeather(WeatherResult result) {
		try {
			// Avoid NullPointerException since this method is associated with a View State
			if (isDetachedFromHost() || this.temperatureSwitch == null || this.iconText == null ||
					this.titleText == null) {
				return;
			}

			View view = getView();

			// Because && binds tighter than ||, the view is hidden when the result is null or has
			// no current weather and no forecast items; a result with only a forecast is still
			// shown.
			if ( result == null || result.current == null
					&& (result.forecast == null || result.forecast.isEmpty()) ) {
				if (view != null) {
                    view.setVisibility(View.GONE);
                }

			} else {
				// Clearing first keeps repeated loads, such as after a unit change, from stacking
				// duplicate items.
				this.forecastContainer.removeAllViews();

				Context ctx = getActivity().getApplicationContext();

				boolean showNow = getArguments() != null && getArguments().getBoolean(WeatherConstants.weatherShowNowKey, false);

				// Header fields are filled only when the current weather is not shown in the list;
				// otherwise they are emptied below.
				if (result.current != null && !showNow) {
					this.iconText.setText(result.current.icon);

					if (AppPreferences.isCelsiusTemperature(getActivity().getApplicationContext())) {
						this.tempText.setText(result.current.temp.formatCelsius());
					} else {
						this.tempText.setText(result.current.temp.formatFahrenheit());
					}

					this.titleText.setText(StringUtils.capitalizeFirst(result.current.description));

				} else {
					this.iconText.setText("");
					this.tempText.setText("");
					this.titleText.setText("");
				}

				this.temperatureSwitch.setVisibility(View.VISIBLE);

				// Build of displaying forecast list
				if (result.forecast != null && !result.forecast.isEmpty()) {

					// A 7 dp margin, converted to pixels for the current screen density.
					int marginSize = AppUtils.dpToPx(7, getResources().getDisplayMetrics());

					// The pattern "E" gives the short weekday name in the app locale.
					SimpleDateFormat dayFormat = new SimpleDateFormat("E",
							AppPreferences.getLocale(ctx));

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.weight = 1;

					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

					int count = result.forecast.size();

					boolean celsius = AppPreferences.isCelsiusTemperature(getActivity().getApplicationContext());

					// The current weather item is built with index 0, so it gets first-item
					// margins, and the separate now block is hidden.
					if (result.current != null && showNow) {
						View v = view.findViewById(R.id.now_ll);

						if (v != null)
							v.setVisibility(View.GONE);

						// count is the forecast size only, so the current item does not change
						// which forecast item counts as last.
						View nowView = createForecastItem(ctx, marginSize, dayFormat, inflater,
								count, celsius, 0, result.current);

						forecastContainer.addView(nowView);
					}

					// Stops adding items if the fragment detaches while the row is being built.
					for (int i=0; i<count && !isDetachedFromHost() && forecastContainer != null; i++) {
						WeatherData w = result.forecast.get(i);

						View v = createForecastItem(ctx, marginSize, dayFormat, inflater, count,
								celsius, i, w);

						forecastContainer.addView(v);
					}
				}

				if (view != null)
                    view.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			AppUtils.logException(e, false);

		} finally {
			// Runs on the early return and on exceptions too, so a later load is not blocked.
			this.loading = false;
		}
	}

	private View createForecastItem(Context ctx, int marginSize,
			SimpleDateFormat dayFormat, LayoutInflater inflater, int count,
			boolean celsius, int i, WeatherData w) {

		View view = inflater.inflate(R.layout.weather_forcast_items, this.forecastContainer, false);
		TextView icon = (TextView) view.findViewById(R.id.weatherIconTV);
		icon.setTypeface(FontUtils.getTypeface(ctx));
		icon.setText(w.icon);

		// A valid item shows one temperature; otherwise it shows a min-max range such as 12° -
		// 20°.
		if (celsius) {
			((TextView) view.findViewById(R.id.temperatureTV)).setText(w.valid ?
					w.temp.formatCelsius() : w.tempMin.formatCelsius() + " - " + w.tempMax.formatCelsius());

		} else {
			((TextView) view.findViewById(R.id.temperatureTV)).setText(w.valid ?
					w.temp.formatFahrenheit() : w.tempMin.formatFahrenheit() + " - " + w.tempMax.formatFahrenheit());
		}

		// Valid items are labelled with the now string, others with the weekday from their
		// timestamp, which is in seconds and so is multiplied by 1000.
		if (w.valid) {
			((TextView) view.findViewById(R.id.dateTV)).setText(com.welsanix.sky.grabsdk.R.string.now);

		} else {
			((TextView) view.findViewById(R.id.dateTV)).setText(
					dayFormat.format(StringUtils.toDate(w.timestamp * 1000L)));
		}

		// These are the layout params produced by inflating against forecastContainer.
		LinearLayout.LayoutParams cellParams = (LinearLayout.LayoutParams) view.getLayoutParams();

		cellParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		cellParams.weight = 1;

		// For five items, index 0 has no left margin, index 4 no right margin, and indexes 1 to 3
		// have all four; a single item takes the first branch.
		if (i == 0)  {
			cellParams.setMargins(0, marginSize, marginSize, marginSize);

		} else if (i == count-1)  {
			cellParams.setMargins(marginSize, marginSize, 0, marginSize);

		} else {
			cellParams.setMargins(marginSize, marginSize, marginSize, marginSize);
		}
		return view;
	}

	/** Stores the chosen temperature unit and reloads the weather. */
	static void changeTemperatureUnit(WeatherFragment fragment, boolean celsius) {
		// The reload redraws every temperature with the newly chosen unit.
		fragment.settings.putBoolean("IS_CELSIUS_TEMPERATURE_UNIT", celsius);
		// In subclasses that use the loading flag, this returns early while a fetch is still
		// running.
		fragment.loadWeather();
	}

	/**
	 * Subclasses return their own layout, which needs the same view ids that onCreateView looks
	 * up.
	 */
	protected int getLayoutId() {
		return R.layout.weather_fragment;
	}

	/**
	 * Asynchronous task for loading weather data and showing it in the fragment.
	 */
	private static final class WeatherLoadTask extends AsyncTask {

		/** This garbage collection safe wrapper holds indirect reference to enclosing instance. */
		private final WeakReference<WeatherFragment> fragmentRef;

		WeatherLoadTask(WeatherFragment fragment) {
			// The weak reference keeps a running task from holding the fragment in memory.
			this.fragmentRef = new WeakReference<WeatherFragment>(fragment);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return fetchWeather((Location[]) params);
		}

		@Override
		protected final void onPostExecute(Object result) {
			WeatherResult w = (WeatherResult) result;
			WeatherFragment fragment = this.fragmentRef.get();

			// A result is dropped when the fragment was collected or has left its host.
			if (fragment != null && !fragment.isDetachedFromHost()) {
				fragment.showWeather(w);
			}
		}

		/**
		 * Executes weather fetch for the given location and the current guide.
		 */
		private WeatherResult fetchWeather(Location... params) {
			try {
				WeatherFragment fragment = this.fragmentRef.get();

				// The fragment is already gone, so a null result is passed on and onPostExecute
				// shows nothing.
				if (fragment == null) {
					return null;
				}

				Context ctx = fragment.getActivity().getApplicationContext();

				Location loc = (params != null && params.length > 0) ? params[0] : null;

				DatabaseManager db = fragment.getDatabase();
				// Settings are initialized before getCity is read.
				AppSettings.init(ctx);
				// Passing the database lets the loader use the guide region center when the
				// location is missing or outside the region.
				return WeatherLoader.fetchWeatherData(
						loc, db, AppSettings.getCity(), ctx);

			} catch (Exception e) {
				AppUtils.logException(e, false);
			}
			return null;
		}
	}

	/**
	 * Helper classes only to pass both current and forecast data.
	 */
	public static final class WeatherResult {

		/**
		 * Either field may stay null; showWeather checks both before drawing.
		 */
		WeatherData current;
		ArrayList<WeatherData> forecast;
	}
}
