/*
 * Dismisses the ClearDataFragment given at construction on every tap, whichever view fires the
 * click; it keeps no other state.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Closes the clear-data screen when the back button is tapped.
 */
final class BackClickListener implements View.OnClickListener {

	private final ClearDataFragment fragment;

	public BackClickListener(final ClearDataFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		fragment.dismiss();
	}

}
