/*
 * Click listener that asks the RateReviewFragment it was created with to close itself; the
 * fragment wires it to its back button.
 */
package com.velbevik.view.fragment.review;

import android.view.View;

final class BackClickListener implements View.OnClickListener {

	private final RateReviewFragment fragment;

	public BackClickListener(final RateReviewFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		fragment.closeFragment();
	}

}
