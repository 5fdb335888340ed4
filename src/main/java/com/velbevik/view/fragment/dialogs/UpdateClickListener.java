/*
 * Click handler bound to one update fragment; any click on its view passes that fragment to
 * GuideUpdateFragment.checkConnectionAndSync, which does the checks.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

/**
 * Updates the guide: a sync when online and no download is running.
 */
final class UpdateClickListener implements View.OnClickListener {

	private final GuideUpdateFragment fragment;

	public UpdateClickListener(final GuideUpdateFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		GuideUpdateFragment.checkConnectionAndSync(fragment);
	}

}
