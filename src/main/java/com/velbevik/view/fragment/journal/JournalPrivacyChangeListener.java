/*
 * Forwards every change of the checked radio button to PublishJournalDialog.onPrivacyChecked with
 * the id of the newly checked button; it keeps the dialog and nothing else.
 */
package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

/**
 * Stores the privacy of the journal on every change of the checked radio button.
 */
final class JournalPrivacyChangeListener implements RadioGroup.OnCheckedChangeListener {

    private final PublishJournalDialog fragment;

    public JournalPrivacyChangeListener(final PublishJournalDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
        fragment.onPrivacyChecked(checkedId);
    }
}
