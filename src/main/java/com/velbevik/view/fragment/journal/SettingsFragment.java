/*
 * Shows a two-item list, whose first item opens a second dialog for a new main journal name and
 * whose second asks the listener to leave the journal. The listener is the parent fragment when it
 * implements SettingsListener, else the activity when it does, else none, and then the items only
 * close the list. The rename runs in the background. Only when the DAO reports success is the
 * listener told to reload with index 0 and to refresh its publish text.
 */
package com.velbevik.view.fragment.journal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/**
 * Journal settings: rename the main journal, or leave the journal (to the list of journals, or
 * back to the trip for the journal of a trip).
 */
public class SettingsFragment extends DialogFragment {

    public interface SettingsListener {
        /**
         * After a rename it is called with 0.
         */
        void onSettingsChanged(int selectedIndex);

        /**
         * The journal screen goes back to its default mode (list, not editing) and to the list
         * of journals.
         */
        void resetPreferences();

        /** The publish button shows again whether the journal is to be published or synced. */
        void updatePublishText();

        /** The list of journals is asked for. */
        void onJournalMainRequested();

        /**
         * The journal is left: the journal of a trip goes back to its trip; any other journal
         * goes to the list of journals.
         */
        default void onTravelSelected() {
            // The default delegates so that a listener with no trip of its own just opens the list
            // of journals.
            onJournalMainRequested();
        }
    }

    public static SettingsFragment show(FragmentManager fm) {
        SettingsFragment dialog = new SettingsFragment();
        dialog.show(fm, SettingsFragment.class.getName());
        return dialog;
    }

    /**
     * Looked up on every call rather than stored, so it follows whatever parent or activity the
     * fragment has at that moment.
     */
    private SettingsListener getListener() {
        if (getParentFragment() instanceof SettingsListener) {
            return (SettingsListener) getParentFragment();
        }
        return getActivity() instanceof SettingsListener ? (SettingsListener) getActivity() : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Item order is the contract of the click handler below: index 0 renames, any other index
        // leaves the journal.
        String[] items = {getString(R.string.journal_rename), getString(R.string.journal_all_journals)};
        return new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showRename();
                        } else {
                            SettingsListener listener = getListener();
                            if (listener != null) {
                                listener.onTravelSelected();
                            }
                        }
                    }
                })
                .create();
    }

    private void showRename() {
        // Needs an attached fragment, since the activity is used without a null check; the
        // application context keeps the background rename free of the activity.
        final Context ctx = getActivity().getApplicationContext();
        // Fetched now and kept, because the list dialog is closed by the time the rename finishes.
        final SettingsListener listener = getListener();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.journal_note_dialog, null);
        final EditText nameET = view.findViewById(R.id.journalNoteET);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.journal_rename)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed before the check, so a name of only spaces counts as empty and
                        // nothing is renamed.
                        final String name = nameET.getText().toString().trim();
                        if (StringUtils.isEmpty(name)) {
                            return;
                        }
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                try {
                                    // The DAO's answer decides success; an exception is logged and
                                    // counts as not renamed.
                                    return new JournalDao(ctx, DatabaseManager.getInstance(ctx)).renameMainJournal(name);
                                } catch (Exception e) {
                                    AppUtils.logException(e, false);
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean renamed) {
                                // renamed is unboxed here, and it is never null because
                                // doInBackground returns a value on every path.
                                if (renamed && listener != null) {
                                    listener.onSettingsChanged(0);
                                    listener.updatePublishText();
                                }
                            }
                        }.execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
