/*
 * Hands every click on the view it is set on to PublishJournalDialog.publishJournal; the clicked
 * view itself is not used.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

/**
 * The publish button of the publish dialog: saves the typed name and starts publishing.
 */
final class JournalPublishClickListener implements View.OnClickListener {

    private final PublishJournalDialog fragment;

    public JournalPublishClickListener(final PublishJournalDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.publishJournal();
    }
}
