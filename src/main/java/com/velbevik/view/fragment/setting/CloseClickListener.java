/*
 * Dismisses the ContactHelpDialog given at construction on every tap; the clicked view is not
 * used, so several views may share it.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

/**
 * Closes the help dialog when the close icon is tapped.
 */
final class CloseClickListener implements View.OnClickListener {

	private final ContactHelpDialog fragment;

	public CloseClickListener(final ContactHelpDialog fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		fragment.dismiss();
	}

}
