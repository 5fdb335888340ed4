/*
 * Hands the ContactHelpDialog given at construction to the static callEmergencyPhone on every tap;
 * the clicked view is ignored.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Dials the emergency number.
 */
final class CallClickListener implements View.OnClickListener {

	private final ContactHelpDialog fragment;

	public CallClickListener(final ContactHelpDialog fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		ContactHelpDialog.callEmergencyPhone(fragment);
	}

}
