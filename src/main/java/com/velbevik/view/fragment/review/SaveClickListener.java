/*
 * Forwards each tap to saveReview on the RateReviewFragment given at construction; the tapped view
 * is not used.
 */
package com.velbevik.view.fragment.review;

import android.view.View;

/**
 * Stores the rating and the review when the save button is tapped.
 */
final class SaveClickListener implements View.OnClickListener {

	private final RateReviewFragment fragment;

	public SaveClickListener(final RateReviewFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		fragment.saveReview();
	}

}
