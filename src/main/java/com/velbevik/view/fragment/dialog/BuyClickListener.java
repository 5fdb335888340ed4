package com.velbevik.view.fragment.dialog;

import android.view.View;

/**
 * Listen to the "Buy" button click (see {@link R.id#buyBtn}).
 * <p>Notifies the buy action and dismisses the dialog.
 */
final class BuyClickListener implements View.OnClickListener {
    private final GuideInAppDialog dialog;

    /**
     * Create a listener.
     * @param dialog The parent {@link GuideInAppDialog} dialog.
     */
    public BuyClickListener(GuideInAppDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Code 43 means buy; the dialog picks the listener and then dismisses itself.
        this.dialog.notifyActionAndDismiss(43);
    }
}
