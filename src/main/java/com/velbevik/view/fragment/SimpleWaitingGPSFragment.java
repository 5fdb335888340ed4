/*
 * Only the layout changes; the parent checks the settings button for null, so a layout without it
 * works.
 */
package com.velbevik.view.fragment;

import com.Kurdistan_tourism.guide.R;

/**
 * The waiting banner as a single line, without the settings button.
 */
public class SimpleWaitingGPSFragment extends WaitingGPSFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.waiting_gps_simple_fragment;
    }
}
