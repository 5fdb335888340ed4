/*
 * Forwards list row clicks to GeneralInfoActivity.onArticleClicked, passing only the position; the
 * clicked view and row id are ignored.
 */
package com.velbevik.view.settings;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {

	private final GeneralInfoActivity activity;

	public ItemClickListener(final GeneralInfoActivity generalInfoActivity) {
		this.activity = generalInfoActivity;

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		activity.onArticleClicked(position);
	}
}
