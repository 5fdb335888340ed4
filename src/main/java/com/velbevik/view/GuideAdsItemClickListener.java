/*
 * Forwards a click to GuideAdsActivity.AdLoader.openGuide with the loader and string array
 * captured at construction, so every click on the view passes the same items.
 */
package com.velbevik.view;

import android.view.View;

final class GuideAdsItemClickListener implements View.OnClickListener {
    private final GuideAdsActivity.AdLoader outer;
    private final String[] items;

    public GuideAdsItemClickListener(GuideAdsActivity.AdLoader outer, String[] items) {
        this.outer = outer;
        this.items = items;
    }

    @Override
    public final void onClick(View v) {
        GuideAdsActivity.AdLoader.openGuide(outer, items);
    }
}
