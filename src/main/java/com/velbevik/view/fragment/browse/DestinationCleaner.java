/*
 * Handles a tap on the on-my-way list's header. It removes, in one call, the two preference
 * entries keyed by the fragment's current description text and title, then opens trip mode from
 * the fragment's activity.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

import com.velbevik.ActivityLauncher;
import com.velbevik.tools.AppPreferences;

/**
 * The on-my-way list's header: a tap drops the destination that the list is built on and goes
 * back to the trip, as back does when no search is open.
 */
final class DestinationCleaner implements View.OnClickListener {

    private final OnMyWayListFragment fragment;

    public DestinationCleaner(OnMyWayListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        AppPreferences.getInstance(view.getContext().getApplicationContext()).removeAll(new String[]{fragment.getDescriptionText(), fragment.getTitle()});
        ActivityLauncher.openTripMode(fragment.getActivity(), true);
    }
}
