/*
 * Handles taps on the pager's back button by asking the owning PoiPagerFragment to reload its
 * content.
 */
package com.velbevik.view.fragment.poi.detail;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    private final PoiPagerFragment fragment;

    public BackClickListener(PoiPagerFragment fragment2) {
        this.fragment = fragment2;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.reload();
    }
}
