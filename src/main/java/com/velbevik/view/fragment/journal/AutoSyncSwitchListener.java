/*
 * Saves the auto-sync switch state to app preferences each time the switch in the publish-journal
 * dialog changes.
 */
package com.velbevik.view.fragment.journal;

import android.widget.CompoundButton;

import com.velbevik.tools.AppPreferences;
import com.velbevik.view.component.SwitchButton;

final class AutoSyncSwitchListener implements SwitchButton.OnCheckedListener {

    private final PublishJournalDialog fragment;

    public AutoSyncSwitchListener(final PublishJournalDialog fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // getActivity() must be non-null, which holds only while the fragment is attached.
        AppPreferences.setAutoSyncEnabled(fragment.getActivity().getApplicationContext(), isChecked);
    }
}
