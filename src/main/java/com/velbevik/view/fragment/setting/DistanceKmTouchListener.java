/*
 * Touch listener for the kilometers button: on each touch event it sets metric distance on
 * AppState and stores true under "distance_unit_key".
 */
package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

import com.velbevik.tools.AppState;
import com.velbevik.view.BaseMtripActivity;

final class DistanceKmTouchListener implements View.OnTouchListener {
	private final AppSettingsDialog fragment;

	public DistanceKmTouchListener(AppSettingsDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		AppState.getInstance(fragment.getActivity().getApplicationContext()).metricDistance = true;
		((BaseMtripActivity) fragment.getActivity()).loadPreferences().setBooleanCached("distance_unit_key", true);
		// Returning true consumes every touch event, so the button's own touch handling does not
		// run.
		return true;
	}
}
