package com.velbevik.view.fragment.weather;

import android.widget.CompoundButton;

import com.velbevik.view.component.SwitchButton;

/**
 * Weather fragment converter for Celsius <> Fahrenheit temperature units.
 * Change the temperature unit in app settings and perform weather refresh.
 *
 */
final class UnitChangeListener implements SwitchButton.OnCheckedListener {
	
	/**
	 * A strong reference; the listener lives only as long as the switch inside the fragment's
	 * view.
	 */
	private final WeatherFragment fragment;

	public UnitChangeListener(WeatherFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onCheckedChanged(CompoundButton sw, boolean celsius) {
		// Every toggle stores the unit and starts a full reload rather than converting the shown
		// values.
		WeatherFragment.changeTemperatureUnit(this.fragment, celsius);
	}
}
