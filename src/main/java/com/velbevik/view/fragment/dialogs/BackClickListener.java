/*
 * Click handler bound to one update fragment; any click on its view dismisses that fragment,
 * whichever view was passed in.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

/**
 * Closes the update screen when the back button is tapped.
 */
final class BackClickListener implements View.OnClickListener {

	private final GuideUpdateFragment fragment;

	public BackClickListener(final GuideUpdateFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		fragment.dismiss();
	}

}
