/*
 * Click handler bound to one update fragment; any click on its view passes that fragment to
 * GuideUpdateFragment.showSyncDetails.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

/**
 * Shows the list of the items waiting to be shared.
 */
final class DetailClickListener implements View.OnClickListener {

	private final GuideUpdateFragment fragment;

	public DetailClickListener(final GuideUpdateFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		GuideUpdateFragment.showSyncDetails(fragment);
	}

}
