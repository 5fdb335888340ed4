/*
 * Handles taps on the banner's upgrade button by starting the purchase for the city from
 * AppSettings, reading the name through the banner root's context. The tap is ignored when that
 * context or the activity is null, or when the activity is finishing, so no purchase starts from a
 * closing screen.
 */
package com.velbevik.view.fragment.preview;

import android.content.Context;
import android.view.View;

import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;

final class UpgradeClickListener implements View.OnClickListener {
    private final View rootView;
    private final BaseMtripActivity activity;

    public UpgradeClickListener(View rootView, BaseMtripActivity mtripActivity) {
        this.rootView = rootView;
        this.activity = mtripActivity;
    }

    @Override
    public final void onClick(View v) {
        Context ctx = rootView.getContext();
        if (ctx != null && activity != null && !activity.isFinishing()) {
            AppSettings.getInstance(ctx);
            activity.launchPurchase(AppSettings.getCityName(ctx),
                    true);

        }
    }
}
