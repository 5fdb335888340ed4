/*
 * Click handler bound to one share-items dialog; any click on its view dismisses that dialog,
 * whichever view was passed in.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

/**
 * Closes the list of items to share when the back button is tapped.
 */
final class ItemsBackClickListener implements View.OnClickListener {

	private final ShareItemsDialog fragment;

	public ItemsBackClickListener(final ShareItemsDialog fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		fragment.dismiss();
	}

}
