/*
 * Shows one journal entry in a dialog and lets the user delete it. show stores the entry id and
 * its list position as arguments. onCreateView loads the entry and its thumbnail in the
 * background, and the delete button removes the entry in the background and then reports through
 * EntryListener. The host, taken from the parent fragment or else the activity, also decides
 * whether the fragment is retained and whether it closes after a delete.
 */
package com.velbevik.view.fragment.journal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.model.Journal;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/**
 * One journal entry: its picture, place and note, with a button to delete it. After a delete
 * the host (parent fragment, else activity) is told which position to show.
 */
public class JournalEntryFragment extends DialogFragment {

    private static final String ARG_ID = "entry_id";
    private static final String ARG_POSITION = "position";

    public interface EntryListener {
        void onEntryChanged(int selectedIndex);

        /** Whether the entry view is kept across a configuration change of the host. */
        boolean shouldRetainState();

        /** Whether the entry view closes itself once its entry is deleted. */
        boolean canRemoveFragment();
    }

    /**
     * Returns null when neither the parent fragment nor the activity implements EntryListener, and
     * every caller handles that case.
     */
    private EntryListener getListener() {
        if (getParentFragment() instanceof EntryListener) {
            return (EntryListener) getParentFragment();
        }
        return getActivity() instanceof EntryListener ? (EntryListener) getActivity() : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EntryListener listener = getListener();
        // The fragment is retained only when a host exists and asks for it; a retained fragment
        // keeps its instance across a configuration change.
        setRetainInstance(listener != null && listener.shouldRetainState());
    }

    /**
     * position is the entry's index in the host's list and is used only to choose the position
     * reported after a delete.
     */
    public static JournalEntryFragment show(FragmentManager fm, int entryId, int position) {
        JournalEntryFragment fragment = new JournalEntryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, entryId);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        fragment.show(fm, JournalEntryFragment.class.getName());
        return fragment;
    }

    private JournalDao dao(Context ctx) {
        // Creates a new dao on each call, using the shared DatabaseManager instance.
        return new JournalDao(ctx, DatabaseManager.getInstance(ctx));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.journal_entry_fragment, container, false);
        // The background work uses the application context, so it holds no reference to the
        // activity.
        final Context ctx = inflater.getContext().getApplicationContext();
        final int entryId = getArguments().getInt(ARG_ID);
        final int position = getArguments().getInt(ARG_POSITION);

        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                try {
                    Journal entry = dao(ctx).getEntry(entryId);
                    // The thumbnail is loaded only for an existing entry that has an image file
                    // name; the result is returned as the pair {entry, bitmap}.
                    Bitmap picture = entry != null && !StringUtils.isEmpty(entry.imageFileName) ? JournalDao.loadThumbnail(entry.imageFileName, ctx) : null;
                    return new Object[]{entry, picture};
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object[] result) {
                // A closed dialog, a failed load or a missing entry leaves the views as they were
                // inflated.
                if (getView() == null || result == null || result[0] == null) {
                    return;
                }
                Journal entry = (Journal) result[0];
                ImageView pictureIV = view.findViewById(R.id.journalEntryIV);
                if (result[1] != null) {
                    pictureIV.setImageBitmap((Bitmap) result[1]);
                } else {
                    // Without a thumbnail the image view is removed from the layout so it takes up
                    // no space.
                    pictureIV.setVisibility(View.GONE);
                }
                ((TextView) view.findViewById(R.id.journalEntryPlaceTV)).setText(StringUtils.nullToEmpty(entry.poiName));
                ((TextView) view.findViewById(R.id.journalEntryTextTV)).setText(StringUtils.nullToEmpty(entry.text));
            }
        }.execute();

        view.findViewById(R.id.journalEntryDeleteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is read at click time, so the delete result still reaches it after the
                // dialog is dismissed below.
                final EntryListener host = getListener();
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return dao(ctx).deleteEntry(entryId);
                    }

                    @Override
                    protected void onPostExecute(Boolean deleted) {
                        // Reported only when the dao confirms the deletion. Example: deleting at
                        // position 3 reports 2, and deleting at position 0 reports 0.
                        if (deleted && host != null) {
                            // The entry before the deleted one takes its place.
                            host.onEntryChanged(Math.max(position - 1, 0));
                        }
                    }
                }.execute();
                // The dialog closes right away without waiting for the delete. It always closes
                // when there is no host, and otherwise only when the host allows it;
                // dismissAllowingStateLoss works even after state has been saved.
                if (host == null || host.canRemoveFragment()) {
                    dismissAllowingStateLoss();
                }
            }
        });
        return view;
    }
}
