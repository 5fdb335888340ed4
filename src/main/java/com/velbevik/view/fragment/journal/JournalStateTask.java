/*
 * Looks up the main journal name on a worker thread and writes it into the dialog's
 * tripNameEditText on the main thread. Only the main-thread callback touches the field.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;

import com.velbevik.tools.AppUtils;

/**
 * Reads the name of the main journal in the background and shows it in the trip name field of
 * the publish dialog.
 */
final class JournalStateTask extends AsyncTask<Void, Void, String> {

    private final PublishJournalDialog fragment;

    public JournalStateTask(final PublishJournalDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    protected final String doInBackground(Void... params) {
        try {
            // The data store is taken from the fragment and read on the worker thread; any error
            // is logged and becomes null, which leaves the field as it was.
            return fragment.getDataStore().getMainJournalName();
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    @Override
    protected final void onPostExecute(String name) {
        // The field is cleared in onDestroy, so a late result is dropped.
        if (name == null || fragment.tripNameEditText == null) {
            return;
        }
        fragment.tripNameEditText.setText(name);
    }
}
