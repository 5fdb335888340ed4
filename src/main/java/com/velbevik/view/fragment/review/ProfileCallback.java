/*
 * Handles the Graph API reply to the current-user request, copying its "name" field into the
 * fragment's name box. It does nothing if the activity is finishing or the reply is null;
 * optString yields an empty string when the field is absent, and any exception is ignored.
 */
package com.velbevik.view.fragment.review;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

final class ProfileCallback implements GraphRequest.GraphJSONObjectCallback {

	private final RateReviewFragment fragment;

	public ProfileCallback(final RateReviewFragment fragment) {
	    super();
	    this.fragment = fragment;
    }

	@Override
	public void onCompleted(final JSONObject object, final GraphResponse response) {
		if (!fragment.isActivityFinishing() && (object != null)) {
			try {
				fragment.nameEditText.setText(object.optString("name"));
			} catch (Exception e) {
				// ignored
			}
		}
	}

}
