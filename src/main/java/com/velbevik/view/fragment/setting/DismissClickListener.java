/*
 * Click listener that closes the settings dialog it holds; the dialog uses it for its back button.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	private final AppSettingsDialog fragment;

	public DismissClickListener(AppSettingsDialog fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.dismiss();
	}
}
