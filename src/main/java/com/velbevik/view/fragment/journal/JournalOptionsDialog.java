/*
 * Shows a one-field dialog and, on OK, saves any non-blank text as a new type 2 journal entry
 * dated now, off the main thread. The listening host is picked when the save starts: the parent
 * fragment if it implements OptionsListener, else the activity, which is called only if it
 * implements the listener too. The background work packs journal id, entry date and the entry's
 * index within its day into one long array. On any failure it returns null instead, and the host
 * hears nothing.
 */
package com.velbevik.view.fragment.journal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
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
import com.velbevik.model.Journal;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/**
 * "Write a note": a text entry (type 2) added to the main journal now. The host (parent
 * fragment, else activity) is then told the journal and date of the new entry, and its
 * position in that day's list.
 */
public class JournalOptionsDialog extends DialogFragment {

    public interface OptionsListener {
        /** A note was added to the journal with this id, dated date (milliseconds). */
        void onJournalCreated(int id, long date);

        /** The position of the new note in its day's list, for hosts that show that list. */
        default void onOptionsChanged(int selectedIndex) {
        }
    }

    /**
     * Creates the dialog and adds it to fm with the class name as tag; the instance returned is
     * already showing.
     */
    public static JournalOptionsDialog show(FragmentManager fm) {
        JournalOptionsDialog dialog = new JournalOptionsDialog();
        dialog.show(fm, JournalOptionsDialog.class.getName());
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog takes the view; SettingsFragment
        // reuses this layout and field for renaming.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.journal_note_dialog, null);
        final EditText noteET = view.findViewById(R.id.journalNoteET);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Write_a_note)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read only when OK is pressed; the cancel button has a null
                        // listener, so it just dismisses.
                        saveNote(noteET.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void saveNote(final String text) {
        // Whitespace-only or empty text saves nothing, as StringUtils.isBlank decides; without an
        // activity there is no context to save with.
        if (StringUtils.isBlank(text) || getActivity() == null) {
            return;
        }
        // The application context is kept so the background work does not hold on to the activity.
        final Context ctx = getActivity().getApplicationContext();
        // Captured now, since the fragment may be gone when onPostExecute runs and
        // getParentFragment would no longer give the host.
        final Object host = getParentFragment() instanceof OptionsListener ? getParentFragment() : getActivity();
        new AsyncTask<Void, Void, long[]>() {
            @Override
            protected long[] doInBackground(Void... params) {
                Cursor c = null;
                try {
                    DatabaseManager db = DatabaseManager.getInstance(ctx);
                    JournalDao dao = new JournalDao(ctx, db);
                    Journal entry = new Journal(2);
                    entry.text = text.trim();
                    entry.setDate(System.currentTimeMillis());
                    // The entry returned by saveEntry is the one read from here on; its journalId
                    // and date fill the result.
                    entry = dao.saveEntry(entry, null, db);
                    // Entries of a day are listed oldest first, so the new one is the last.
                    c = dao.queryDayEntries(entry.getDateMillis());
                    // The day's count minus one is the new entry's index: with 3 entries that day
                    // it is 2. A null cursor gives -1, and an int id and index travel as longs
                    // beside the date.
                    return new long[]{entry.journalId, entry.getDateMillis(), c != null ? c.getCount() - 1 : -1};
                } catch (Exception e) {
                    // Any error in saving or querying is logged and becomes null, so onPostExecute
                    // calls nothing.
                    AppUtils.logException(e, false);
                    return null;
                } finally {
                    // Runs on success and failure alike; c is still null when the failure came
                    // before the query.
                    AppUtils.closeCursor(c);
                }
            }

            @Override
            protected void onPostExecute(long[] result) {
                // No callbacks without a result or a listening host; otherwise the id is cast back
                // to int and an index of -1 is raised to 0 by Math.max before onOptionsChanged.
                if (result == null || !(host instanceof OptionsListener)) {
                    return;
                }
                ((OptionsListener) host).onJournalCreated((int) result[0], result[1]);
                ((OptionsListener) host).onOptionsChanged((int) Math.max(result[2], 0));
            }
        }.execute();
    }
}
