/*
 * Holds the checks that list fragments run before loading or syncing, plus two hooks,
 * useCurrentDate and handleBackPressed, that subclasses override and that both return false here.
 */
package com.velbevik.view.fragment;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.BaseMainMtripActivity;

/**
 * Base of the browse lists: a location-aware fragment (see BaseFragment) with the checks the
 * lists make before loading and syncing.
 */
public class BaseMtripFragment extends BaseFragment {

    /** True once the list can't be shown any more (detached, or its screen closing). */
    public final boolean isNotAlive() {
        // Either condition alone is enough: the screen may be finishing while the view still
        // exists, and a detached fragment has no view.
        return isActivityFinishing() || getView() == null;
    }

    /** A sync of the user's lists can start: the device is online (else the user is told). */
    public final boolean canSync() {
        // The finishing check runs first, so the host is cast and asked only while its screen is
        // alive; the host must be a BaseMainMtripActivity or the cast throws.
        return !isActivityFinishing()
                && ((BaseMainMtripActivity) getActivity()).requireNetwork(R.string.You_are_not_connected_to_the_Internet);
    }

    /** Whether the list is dated from today rather than from the trip's start. */
    public boolean useCurrentDate() {
        return false;
    }

    /** Back pressed on the host screen: true when the list consumed it (closed a panel, left the search). */
    public boolean handleBackPressed() {
        return false;
    }
}
