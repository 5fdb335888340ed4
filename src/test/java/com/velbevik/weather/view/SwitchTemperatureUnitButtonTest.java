/*
 * Checks SwitchTemperatureUnitButton under Robolectric. It starts on Fahrenheit with the Celsius
 * label greyed, and each performClick flips the unit, calls the listener with true for Celsius or
 * false for Fahrenheit, and moves the grey colour to the label of the unit not in use.
 */
package com.velbevik.weather.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.component.SwitchButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitchTemperatureUnitButtonTest {

	/**
	 * The button starts on Fahrenheit; each tap flips the unit, reports it (true for Celsius) and
	 * greys the other label.
	 */
	@Test
	public void aTapSwitchesTheUnitAndReportsIt() {
		Context context = RuntimeEnvironment.getApplication();
		SwitchTemperatureUnitButton button = new SwitchTemperatureUnitButton(context);
		// Stores each reported value in call order, so index 0 is the first tap's report and index
		// 1 the second's.
		final List<Boolean> reported = new ArrayList<>();
		button.setOnCheckedChangeListener(new SwitchButton.OnCheckedListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				reported.add(isChecked);
			}
		});
		// The label of the unit not in use is expected in exactly this colour.
		int grey = ContextCompat.getColor(context, R.color.ultraLightGreyColor);
		TextView celsius = (TextView) button.findViewById(R.id.switchToCelsiusTV);
		TextView fahrenheit = (TextView) button.findViewById(R.id.switchToFahrenheitTV);
		// Before any tap only Celsius is grey, which shows that Fahrenheit is the starting unit.
		assertEquals(grey, celsius.getCurrentTextColor());

		button.performClick();
		assertEquals(Boolean.TRUE, reported.get(0));
		// The active label is only checked to differ from grey; its exact colour is not fixed
		// here.
		assertNotEquals(grey, celsius.getCurrentTextColor());
		assertEquals(grey, fahrenheit.getCurrentTextColor());

		button.performClick();
		// The second tap returns to Fahrenheit, reports false and greys Celsius again.
		assertEquals(Boolean.FALSE, reported.get(1));
		assertEquals(grey, celsius.getCurrentTextColor());
	}
}
