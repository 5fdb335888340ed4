/*
 * Sets its one view to VISIBLE when run; the login screen posts it to reveal the form after the
 * entry animation.
 */
package com.velbevik.view.account;

import android.view.View;

final class ShowViewRunnable implements Runnable {

    private final View view;

    public ShowViewRunnable(final View view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.setVisibility(View.VISIBLE);
    }

}
