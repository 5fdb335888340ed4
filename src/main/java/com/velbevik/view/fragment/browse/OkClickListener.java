package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.view.View;

import com.velbevik.ActivityLauncher;

final class OkClickListener implements View.OnClickListener {

    private final NearAccommodationListFragment fragment;

    public OkClickListener(NearAccommodationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // The value -1 is Activity.RESULT_OK, which the caller reads before trip mode opens.
        fragment.getActivity().setResult(-1);
        ActivityLauncher.openTripMode((Context) fragment.getActivity(), true);
    }
}
