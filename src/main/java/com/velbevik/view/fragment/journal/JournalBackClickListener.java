/*
 * Click handler bound to one publish dialog; any click on its view dismisses that dialog,
 * whichever view was passed in.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

/**
 * The back button of the publish dialog: closes the dialog.
 */
final class JournalBackClickListener implements View.OnClickListener {

    private final PublishJournalDialog fragment;

    public JournalBackClickListener(final PublishJournalDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.dismiss();
    }
}
