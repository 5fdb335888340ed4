/*
 * Click handler bound to one update fragment; any click on its view passes that fragment to
 * GuideUpdateFragment.startSync.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

/**
 * Shares the modified items by starting a sync.
 */
final class ShareClickListener implements View.OnClickListener {

	private final GuideUpdateFragment fragment;

	public ShareClickListener(final GuideUpdateFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		GuideUpdateFragment.startSync(fragment);
	}

}
