/*
 * Touch listener for the miles button: on each touch event it clears metric distance on AppState
 * and stores false under "distance_unit_key".
 */
package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

import com.velbevik.tools.AppState;
import com.velbevik.view.BaseMtripActivity;

final class DistanceMilesTouchListener implements View.OnTouchListener {
	private final AppSettingsDialog fragment;

	public DistanceMilesTouchListener(AppSettingsDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		AppState.getInstance(fragment.getActivity().getApplicationContext()).metricDistance = false;
		((BaseMtripActivity) fragment.getActivity()).loadPreferences().setBooleanCached("distance_unit_key", false);
		// Returning true consumes every touch event, so the button's own touch handling does not
		// run.
		return true;
	}
}
