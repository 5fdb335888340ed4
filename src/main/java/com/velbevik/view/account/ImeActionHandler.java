/*
 * Handles the keyboard action on the login password field: only the send action is consumed, by
 * calling setWaiting(false) on the activity's validation button.
 */
package com.velbevik.view.account;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class ImeActionHandler implements TextView.OnEditorActionListener {

    private final TravelLoginActivity activity;

    public ImeActionHandler(final TravelLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean handled = false;
        // Any other action returns false, leaving it to the default editor handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            activity.validationButton.setWaiting(false);
            handled = true;
        }
        return handled;
    }

}
