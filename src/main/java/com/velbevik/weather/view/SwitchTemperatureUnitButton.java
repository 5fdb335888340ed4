/*
 * Two-label toggle for the temperature unit. Each click flips checked: true highlights the Celsius
 * label, false highlights the Fahrenheit label, and both are greyed while disabled. Every state or
 * enabled change goes through forceAppearanType, which both recolors the labels and notifies the
 * listener.
 */
package com.velbevik.weather.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.SwitchButton;

public class SwitchTemperatureUnitButton extends LinearLayout
{
	private boolean checked = false;
	
	private SwitchButton.OnCheckedListener checkedListener;
	
	private TextView celsiusView;
	
	private TextView fahrenheitView;
	
	public SwitchTemperatureUnitButton(final Context context)
	{
		super(context);
		init();
	}
	
	public SwitchTemperatureUnitButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	private void init()
	{
		// In the layout editor nothing is inflated, so the label fields stay null.
		if(isInEditMode())
			return;
		
		LayoutInflater.from(getContext()).inflate(R.layout.weather_switch_unit_layout, this, true);
		
		celsiusView = (TextView) findViewById(R.id.switchToCelsiusTV);
		fahrenheitView = (TextView) findViewById(R.id.switchToFahrenheitTV);

		/***** click listener *****/
		setOnClickListener(new OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				checked = !checked;
				forceAppearanType();
			}
		});
		
		// apply changes
		performClick();
		// performClick flips checked to true, then setChecked(false) resets it, so a new button
		// starts unchecked with Fahrenheit highlighted.
		setChecked(false);
	}
	
	private void forceAppearanType()
	{
		if(isInEditMode())
			return;
		
		// Disabled takes precedence over checked: both labels get the light grey.
		if(this.isEnabled() == false)
		{
			celsiusView.setTextColor(AppUtils.getColor(getContext(), R.color.ultraLightGreyColor));
			fahrenheitView.setTextColor(AppUtils.getColor(getContext(), R.color.ultraLightGreyColor));
		}
		else
		{
			if(checked)
			{
				celsiusView.setTextColor(AppUtils.getDrawableColor(getContext(), R.drawable._txt_icon_dark_gray_color));
				fahrenheitView.setTextColor(AppUtils.getColor(getContext(), R.color.ultraLightGreyColor));
			}
			else
			{
				fahrenheitView.setTextColor(AppUtils.getDrawableColor(getContext(), R.drawable._txt_icon_dark_gray_color));
				celsiusView.setTextColor(AppUtils.getColor(getContext(), R.color.ultraLightGreyColor));
			}
		}
		
		fahrenheitView.invalidate();
		celsiusView.invalidate();
		invalidate();
		requestLayout();
		forceLayout();
				
		// Runs on every refresh, including setEnabled, so the listener can receive the same value
		// more than once. null is passed as the source switch, and exceptions thrown by the
		// listener are discarded.
		if(checkedListener != null)
		{
			try
			{
				checkedListener.onCheckedChanged(null, checked);
			}
			catch(Exception ignore)
			{
			}
		}
	}
	
	public void setChecked(final boolean check)
	{
		checked = check;
		forceAppearanType();
	}
	
	/**
	 * The off label is the Fahrenheit one and the on label is the Celsius one, matching checked
	 * false and true.
	 */
	public void setTextOff(final String offStr)
	{
		fahrenheitView.setText(offStr);
		
		fahrenheitView.invalidate();
		celsiusView.invalidate();
		invalidate();
		requestLayout();
		forceLayout();
	}
	
	public void setTextOn(final String onStr)
	{
		celsiusView.setText(onStr);

		fahrenheitView.invalidate();
		celsiusView.invalidate();
		invalidate();
		requestLayout();
		forceLayout();
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		forceAppearanType();
	}
	
	/**
	 * Registering does not call the listener; it first hears the state on the next change or
	 * refresh.
	 */
	public void setOnCheckedChangeListener(final SwitchButton.OnCheckedListener ocl)
	{
		checkedListener = ocl;
	}
}
