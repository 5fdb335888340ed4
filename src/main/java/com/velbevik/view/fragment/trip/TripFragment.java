/*
 * Lists the places of the current itinerary in a ListView backed by a CursorAdapter. refresh runs
 * on every onResume and reads the rows on an AsyncTask, then swaps the cursor on the main thread.
 * onDestroyView closes the cursor and sets listView to null, and a late task result checks that to
 * know it must close its cursor instead of showing it. bindView compares each row's day with the
 * row before it to decide where a day header appears, so the query is expected to return rows
 * grouped by day.
 */
package com.velbevik.view.fragment.trip;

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
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.poi.PoiDialogFragment;

/**
 * The current trip as a list: its places by day, period and visit order, with the day number
 * above the first place of each day. A tap opens the place.
 */
public class TripFragment extends Fragment {

    private ListView listView;
    private VisitAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trip_fragment, container, false);
        listView = view.findViewById(R.id.tripVisitsLV);
        // The empty view is shown both for a null cursor, such as after a failed load, and for a
        // trip with no places.
        listView.setEmptyView(view.findViewById(R.id.tripEmptyTV));
        adapter = new VisitAdapter(inflater.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item is the adapter's cursor already moved to the tapped row. The id comes
                // from the cursor's "_id" column, which CursorAdapter needs, and is passed on as
                // the place id.
                Cursor c = (Cursor) adapter.getItem(position);
                int subject = c.getInt(c.getColumnIndex("ZA_ZSUBJECT"));
                PoiDialogFragment.showDefaultPoi(getChildFragmentManager(), (int) id, subject, position, null);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // changeCursor closes the old cursor, so none stays open once the view is gone.
        adapter.changeCursor(null);
        // A null listView is the sign for a pending refresh task that the view no longer exists.
        listView = null;
    }

    /**
     * Reads the trip's places again.
     */
    public void refresh() {
        // getActivity must not be null here. The task keeps only the application context, not the
        // activity.
        final Context ctx = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                try {
                    DatabaseManager db = DatabaseManager.getInstance(ctx);
                    // If there is no current itinerary or the query throws, the exception is
                    // caught and logged, and null is returned, which leaves the empty view
                    // showing.
                    Itinerary trip = Itinerary.getCurrent(db);
                    return AppUtils.toCursor(Poi.queryByTripId(db, trip.id));
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                // The view was destroyed while the task ran, so this cursor would have no owner
                // and is closed here.
                if (listView == null) {
                    AppUtils.closeCursor(cursor);
                    return;
                }
                adapter.changeCursor(cursor);
            }
        }.execute();
    }

    private static final class VisitAdapter extends CursorAdapter {

        VisitAdapter(Context context) {
            // The cursor starts out null until the first refresh, and flags 0 turns off automatic
            // requery.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.trip_fragment_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int dayColumn = cursor.getColumnIndex("ZVISIT_ZDAYNUMBER");
            int day = cursor.getInt(dayColumn);
            boolean firstOfDay = true;
            // The cursor arrives at the row being bound and must be back on it before the name and
            // category are read. moveToPrevious fails only on the first row, where it leaves the
            // cursor before the first row, so moveToFirst puts it back. Example: days 1, 1, 2 show
            // headers on rows 0 and 2 only.
            if (cursor.moveToPrevious()) {
                firstOfDay = cursor.getInt(dayColumn) != day;
                cursor.moveToNext();
            } else {
                cursor.moveToFirst();
            }
            TextView dayTV = view.findViewById(R.id.tripDayTV);
            dayTV.setVisibility(firstOfDay ? View.VISIBLE : View.GONE);
            // The text is set even when the header is hidden, because a recycled view may be shown
            // with a header later.
            dayTV.setText(context.getString(R.string.trip_day_number, day));
            ((TextView) view.findViewById(R.id.tripPoiNameTV)).setText(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
            ((TextView) view.findViewById(R.id.tripPoiCategoryTV)).setText(cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME")));
        }
    }
}
