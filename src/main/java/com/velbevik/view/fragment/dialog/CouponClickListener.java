package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.view.View;

import com.velbevik.tools.AppSettings;

/**
 * Listener for the coupon button click (see {@link R.id#addCouponCodeBtn}).
 * Notifies the coupon action and dismisses the dialog.
 */
final class CouponClickListener implements View.OnClickListener {
    /**
     * Holds the application context passed in by the dialog, not the activity.
     */
    private final GuideInAppDialog dialog;
    private final Context context;

    /**
     * Create the listener.
     * @param dialog The parent guide in app dialog
     */
    public CouponClickListener(GuideInAppDialog dialog, Context context) {
        super();
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        dialog.getActivity();
        AppSettings.getInstance(context);
        AppSettings.getCityName(context);
        // Code 40 is routed through the dialog's listener lookup, and the dialog is then
        // dismissed.
        dialog.notifyActionAndDismiss(40);
    }
}
