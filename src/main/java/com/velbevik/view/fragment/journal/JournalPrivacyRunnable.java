/*
 * Pairs a PublishJournalDialog with one of its RadioGroups, so that when the runnable finally runs
 * the dialog checks the button of its stored privacy in that group.
 */
package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

/**
 * Checks the radio button of the stored privacy once the group is laid out.
 */
final class JournalPrivacyRunnable implements Runnable {

    private final PublishJournalDialog fragment;
    private final RadioGroup radioGroup;

    public JournalPrivacyRunnable(final PublishJournalDialog fragment, final RadioGroup radioGroup) {
        this.fragment = fragment;
        this.radioGroup = radioGroup;
    }

    @Override
    public final void run() {
        fragment.selectPrivacyRadio(radioGroup);
    }
}
