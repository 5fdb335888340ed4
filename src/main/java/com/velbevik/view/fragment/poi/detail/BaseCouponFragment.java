/*
 * Shows a list of places, from a query the subclass supplies, inside a dialog fragment. onCreate
 * reads the place, subject and category ids from the arguments, and onCreateView sets up the list
 * and its listeners. onActivityCreated starts a background load, whose cursor goes to the adapter
 * only if the view still exists. The scroll position and the last tapped place are saved in app
 * preferences under keys the subclass names, and the saved position is restored after the next
 * load. When the parent is a dialog fragment, an empty list or a declined see-all action closes
 * it.
 */
package com.velbevik.view.fragment.poi.detail;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.CursorQuery;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.poi.PoiDialogFragment;

/**
 * A list of coupons (deals of places) inside the POI dialog. The subclass gives the query and
 * the preference keys under which the list keeps its state; the list keeps its scroll position
 * and the last opened place. A tap opens the place; "see all" runs handleAction.
 */
public abstract class BaseCouponFragment extends Fragment {

    /** Dialog mode, from the argument "mode_poi_dialog". */
    protected int modePoiDialog;
    /** The place, from "ID_POI_KEY". */
    protected int poiId;
    /** The subject, from "SUBJECT_ID_MTRIP_1", or -1. */
    protected int subjectId;
    /** The category of the coupons, from "ID_M_POI_KEY". */
    protected int categoryActivityKey;
    /** The loaded rows. */
    protected Cursor listData;

    /**
     * Set in onCreateView and cleared in onDestroyView; when a load completes, null here tells it
     * the view is gone.
     */
    private ListView listView;
    private CouponAdapter adapter;

    /**
     * Called on the main thread at each load; the returned query then runs in the background.
     */
    public abstract CursorQuery createDataSource();

    /** The screen that lists every coupon. */
    protected abstract Class<?> getActivityClass();

    public abstract String getSearchOpenKey();

    public abstract String getMessKey();

    public abstract String getStartDateKey();

    public abstract String getEndDateKey();

    public abstract String getCompKey();

    public abstract String getCategoryKey();

    public abstract String getSelectionKey();

    /** Key of the last opened place. */
    public abstract String getPoiKey();

    /** Key of the scroll position. */
    public abstract String getCurrentPositionKey();

    public abstract String getMunicipalityKey();

    /**
     * "See all": returns true when the action was done here and the dialog may stay.
     */
    public abstract boolean handleAction();

    /**
     * Whether an empty list is shown; otherwise the dialog around it closes.
     */
    public abstract boolean allowsEmpty();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        modePoiDialog = args.getInt("mode_poi_dialog");
        // Absent ids default to -1, and the dialog mode defaults to 0.
        poiId = args.getInt("ID_POI_KEY", -1);
        subjectId = args.getInt("SUBJECT_ID_MTRIP_1", -1);
        categoryActivityKey = args.getInt("ID_M_POI_KEY", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.coupon_list_fragment, container, false);
        listView = view.findViewById(R.id.couponsLV);
        listView.setEmptyView(view.findViewById(R.id.couponsEmptyTV));
        adapter = new CouponAdapter(inflater.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row id from the adapter, cast to int, is stored as the last opened place
                // before that place's dialog opens; the list position is passed along too.
                AppPreferences.getInstance(getActivity().getApplicationContext()).setInt(getPoiKey(), (int) id);
                PoiDialogFragment.showDefaultPoi(getChildFragmentManager(), (int) id, subjectId, position, null);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Saved only once scrolling stops and while the fragment is attached, so a fling
                // writes a single value: the first visible row.
                if (scrollState == SCROLL_STATE_IDLE && getActivity() != null) {
                    AppPreferences.getInstance(getActivity().getApplicationContext()).setInt(getCurrentPositionKey(), view.getFirstVisiblePosition());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        view.findViewById(R.id.couponsAllBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When handleAction returns true the dialog stays; when it returns false the
                // dialog closes, if the parent is a dialog fragment.
                if (!handleAction() && getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) getParentFragment()).dismissAllowingStateLoss();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until this point because load needs getActivity.
        load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // changeCursor closes the old cursor, so the rows are released along with the view.
        adapter.changeCursor(null);
        // Tells a load that is still running that its result has no view to fill.
        listView = null;
    }

    private void load() {
        // The application context is taken on the main thread, so the background work does not
        // need the activity.
        final Context ctx = getActivity().getApplicationContext();
        final CursorQuery query = createDataSource();
        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                try {
                    DatabaseManager db = DatabaseManager.getInstance(ctx);
                    String language = AppPreferences.get(ctx).locale.getLanguage();
                    // Only the subject id and the language are given; the other arguments are left
                    // empty or -1.
                    Cursor c = query.query(null, subjectId, null, null, null, db, -1, language, -1, null, -1, null, null, 0, false);
                    // A query that gives ids only (one place) is read again with its columns.
                    if (c != null && c.getColumnIndex("ZA_ZNAME") < 0 && c.moveToFirst()) {
                        // The first column of the first row is taken as the place id, and any
                        // later rows are ignored.
                        int id = c.getInt(0);
                        c.close();
                        c = Poi.queryById(db, id);
                    }
                    return AppUtils.toCursor(c);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    // A failed load yields null, which the completion below treats as zero rows.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                // The view was destroyed during the load, so no adapter will own this cursor and
                // it is closed here.
                if (listView == null) {
                    AppUtils.closeCursor(cursor);
                    return;
                }
                listData = cursor;
                adapter.changeCursor(cursor);
                int count = cursor != null ? cursor.getCount() : 0;
                // An empty result closes the enclosing dialog unless the subclass allows empty
                // lists; when it does, the empty view shows instead.
                if (count == 0 && !allowsEmpty() && getParentFragment() instanceof DialogFragment) {
                    ((DialogFragment) getParentFragment()).dismissAllowingStateLoss();
                    return;
                }
                int position = AppPreferences.getInstance(ctx).getInt(getCurrentPositionKey(), 0);
                // The saved scroll is restored only when it falls inside the new rows. With a
                // saved 12 and 10 rows the list stays at the top, and a saved 0 needs no move.
                if (position > 0 && position < count) {
                    listView.setSelection(position);
                }
            }
        }.execute();
    }

    /**
     * Binds each row's name and, when the query provides it, the category. CursorAdapter needs an
     * _id column, and that column supplies the ids the click handler stores.
     */
    private static final class CouponAdapter extends CursorAdapter {

        CouponAdapter(Context context) {
            // Starts with no cursor and flags 0, so it never requeries on its own; load supplies
            // the cursor.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.trip_fragment_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The shared row layout's day label is not used in this list and is hidden.
            view.findViewById(R.id.tripDayTV).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.tripPoiNameTV)).setText(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
            // The category column is optional, and without it the category text is blank; the name
            // column ZA_ZNAME must be present.
            int category = cursor.getColumnIndex("ZCATEGORY_ZNAME");
            ((TextView) view.findViewById(R.id.tripPoiCategoryTV)).setText(category >= 0 ? cursor.getString(category) : "");
        }
    }
}
