/*
 * Opens the near-accommodation map from the fragment's activity, which is looked up at click time,
 * not when the listener is built.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

import com.velbevik.ActivityLauncher;

final class CloseClickListener implements View.OnClickListener {

    private final NearAccommodationListFragment fragment;

    public CloseClickListener(NearAccommodationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        ActivityLauncher.openNearAccommodationMap(fragment.getActivity());
    }
}
