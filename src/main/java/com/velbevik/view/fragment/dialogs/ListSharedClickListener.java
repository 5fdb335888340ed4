/*
 * Click handler bound to one update fragment; any click on its view passes that fragment to
 * GuideUpdateFragment.openSharedList.
 */
package com.velbevik.view.fragment.dialogs;

import android.view.View;

/**
 * Opens the posts saved to be shared later.
 */
final class ListSharedClickListener implements View.OnClickListener {

	private final GuideUpdateFragment fragment;

	public ListSharedClickListener(final GuideUpdateFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		GuideUpdateFragment.openSharedList(fragment);
	}

}
