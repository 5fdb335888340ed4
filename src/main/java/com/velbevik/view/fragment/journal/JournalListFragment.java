/*
 * Lists the main journal's entries for the day stored in preferences and opens
 * JournalEntryFragment for a tapped row. refresh reads the day, cancels any running load and
 * starts a new one. Its result replaces the adapter's cursor and then applies any scroll requested
 * through selectPosition, which waits in pendingPosition until the rows exist. A null listView
 * marks a destroyed view, so a late result is closed instead of shown.
 */
package com.velbevik.view.fragment.journal;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/**
 * The entries of the main journal for the day chosen in the journal screen (preference
 * KY_T_J_D), oldest first; a tap shows the entry.
 */
public class JournalListFragment extends Fragment {

    private ListView listView;
    private EntryAdapter adapter;
    /**
     * Position to scroll to once enough rows are loaded; -1 means none is pending.
     */
    private int pendingPosition = -1;
    /**
     * The latest load, kept so a new refresh or onDestroyView can cancel it.
     */
    private AsyncTask<Void, Void, Cursor> loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.journal_list_fragment, container, false);
        listView = view.findViewById(R.id.journalEntriesLV);
        listView.setEmptyView(view.findViewById(R.id.journalEmptyTV));
        adapter = new EntryAdapter(inflater.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The dialog is shown through this fragment's own FragmentManager, so its parent
                // fragment, and therefore its EntryListener, is this fragment's parent or the
                // activity, not this list.
                JournalEntryFragment.show(getFragmentManager(), (int) id, position);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits for the activity because refresh needs it for the context.
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask != null) {
            // A cancelled task's cursor is closed in onCancelled instead of being shown.
            loadTask.cancel(true);
        }
        if (adapter != null) {
            // Closes the cursor the list was showing.
            adapter.changeCursor(null);
        }
        listView = null;
    }

    /**
     * Scrolls to the entry at this position, now or once the entries are loaded.
     */
    public void selectPosition(int position) {
        // The position is stored first and cleared only after it is applied, so a position beyond
        // the loaded rows waits for a later load. Example: selectPosition(5) with 3 rows keeps 5
        // pending, and a later load with 8 rows scrolls to row 5.
        pendingPosition = position;
        if (listView != null && adapter != null && position >= 0 && position < adapter.getCount()) {
            listView.setSelection(position);
            pendingPosition = -1;
        }
    }

    /**
     * Reads the entries of the chosen day again.
     */
    public void refresh() {
        // Without an activity there is no context, so the call does nothing; onActivityCreated
        // loads the entries later.
        if (getActivity() == null) {
            return;
        }
        final Context ctx = getActivity().getApplicationContext();
        // The day is read at call time, so a refresh after the preference changes lists the new
        // day.
        final long day = AppPreferences.getInstance(ctx).getLong("KY_T_J_D");
        if (loadTask != null) {
            // Cancelling the older load stops its result from replacing a newer one; cancel(true)
            // sends its cursor to onCancelled instead of onPostExecute.
            loadTask.cancel(true);
        }
        loadTask = new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                return AppUtils.toCursor(new JournalDao(ctx, DatabaseManager.getInstance(ctx)).queryDayEntries(day));
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                if (listView == null) {
                    AppUtils.closeCursor(cursor);
                    return;
                }
                adapter.changeCursor(cursor);
                // Applies a selection that was requested before these rows arrived.
                if (pendingPosition >= 0) {
                    selectPosition(pendingPosition);
                }
            }

            @Override
            protected void onCancelled(Cursor cursor) {
                // Receives the cursor if doInBackground finished before the cancel; no list will
                // take it, so it is closed.
                AppUtils.closeCursor(cursor);
            }
        };
        loadTask.execute();
    }

    private static final class EntryAdapter extends CursorAdapter {

        EntryAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.journal_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String place = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZPOINAME"));
            String text = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT"));
            TextView placeTV = view.findViewById(R.id.journalItemPlaceTV);
            placeTV.setText(StringUtils.nullToEmpty(place));
            // The place line is removed for entries without a place, so it takes up no space.
            placeTV.setVisibility(StringUtils.isEmpty(place) ? View.GONE : View.VISIBLE);
            ((TextView) view.findViewById(R.id.journalItemTextTV)).setText(StringUtils.nullToEmpty(text));
        }
    }
}
