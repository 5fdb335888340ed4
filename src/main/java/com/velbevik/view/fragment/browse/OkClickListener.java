/*
 * Header click handler for the near-accommodation list: it sets RESULT_OK on the fragment's
 * activity, then opens trip mode, reading the activity at click time.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.view.View;

import com.velbevik.ActivityLauncher;

final class OkClickListener implements View.OnClickListener {

    private final NearAccommodationListFragment fragment;

    public OkClickListener(NearAccommodationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // The caller reads this result before trip mode opens.
        fragment.getActivity().setResult(Activity.RESULT_OK);
        ActivityLauncher.openTripMode(fragment.getActivity(), true);
    }
}
