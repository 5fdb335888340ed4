/*
 * Footer click handler for the on-my-way list; it opens the on-my-way map from the fragment's
 * current activity.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

import com.velbevik.ActivityLauncher;

final class OnMyWayCloseClickListener implements View.OnClickListener {

    private final OnMyWayListFragment fragment;

    public OnMyWayCloseClickListener(OnMyWayListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        ActivityLauncher.openOnMyWayMap(fragment.getActivity());
    }
}
