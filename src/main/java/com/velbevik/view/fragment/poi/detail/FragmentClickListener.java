/*
 * Forwards every click on the view it is attached to to the fragment's handleClick, without
 * passing which view was clicked.
 */
package com.velbevik.view.fragment.poi.detail;

import android.view.View;

final class FragmentClickListener implements View.OnClickListener {
    private final PoiDetailFragment2 fragment;

    public FragmentClickListener(PoiDetailFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.handleClick();
    }
}
