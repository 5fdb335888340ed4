/*
 * Click listener that forwards every click to the activity's onBackRequested, so the view acts as
 * a back button.
 */
package com.velbevik.view.poi;

import android.view.View;

final class BrowsePoiClickListener implements View.OnClickListener {
	
	private final BaseBrowsePoiActivity activity;
	
	public BrowsePoiClickListener(BaseBrowsePoiActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		this.activity.onBackRequested();
	}
	
}
