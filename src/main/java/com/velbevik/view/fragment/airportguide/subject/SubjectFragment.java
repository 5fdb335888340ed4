/*
 * Lists the places of one subject in a single-choice ListView, each with its distance from a
 * reference spot. The subject id comes from the arguments set in newInstance. onActivityCreated
 * starts a loader that runs Poi.queryInArea around that spot in the background, and its cursor is
 * swapped into PlaceAdapter. center() picks the spot, which is also stored on the adapter so the
 * shown distances match the spot the query used. Hosts drive the list through selectSubject and
 * setItemOffset; while no view exists, selectSubject does nothing and setItemOffset only stores
 * the value.
 */
package com.velbevik.view.fragment.airportguide.subject;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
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
import com.velbevik.location.LocationProvider;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.poi.PoiDialogFragment;

import org.mapsforge.a.a.a;

/**
 * One page of the airport guide: the places of one subject, nearest first to the traveller, or
 * to the gate when "near my gate" is on (preference distance_unit_key3). A tap opens the place.
 */
public class SubjectFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_SUBJECT = "subject_id";

    /**
     * The screen that shows the airport map next to the pages.
     */
    public interface MapHost {
        void refreshMap();

        void setCenter(a center);

        /**
         * The gate of the flight, or null when unknown.
         */
        a getGateSpot();
    }

    private ListView listView;
    private PlaceAdapter adapter;
    /**
     * Kept across view re-creation, so onCreateView can reapply a bottom padding that was set
     * before the view existed.
     */
    private float itemOffset;

    public static SubjectFragment newInstance(int subjectId) {
        SubjectFragment fragment = new SubjectFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SUBJECT, subjectId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.airport_subject_fragment, container, false);
        listView = view.findViewById(R.id.subjectPlacesLV);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        adapter = new PlaceAdapter(inflater.getContext());
        // Set here so rows can show distances even before the loader delivers its cursor;
        // onCreateLoader computes it again.
        adapter.center = center(inflater.getContext().getApplicationContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The id a CursorAdapter reports is the row's _id column, passed on as the place
                // id together with this page's subject and the row position.
                PoiDialogFragment.showDefaultPoi(getChildFragmentManager(), (int) id, getArguments().getInt(ARG_SUBJECT), position, null);
            }
        });
        applyItemOffset();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the list is dropped; selectSubject and applyItemOffset check it for null, so calls
        // made after the view is gone skip the list work.
        listView = null;
    }

    /**
     * Marks the place at this position and scrolls to it; -1 clears the mark.
     */
    public void selectSubject(int position) {
        if (listView == null) {
            return;
        }
        // Any position outside the adapter's rows clears every check instead of failing, including
        // -1 or any position while the list is still empty.
        if (position < 0 || position >= adapter.getCount()) {
            listView.clearChoices();
            listView.requestLayout();
            return;
        }
        listView.setItemChecked(position, true);
        listView.smoothScrollToPosition(position);
    }

    /**
     * The height that the bottom sheet covers: the list keeps its last rows above it.
     */
    public void setItemOffset(float itemOffset) {
        this.itemOffset = itemOffset;
        applyItemOffset();
    }

    private void applyItemOffset() {
        if (listView != null) {
            // Only the bottom padding changes; the float is truncated and negatives are clamped,
            // e.g. 123.7 gives 123 pixels and -5 gives 0.
            listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), Math.max(0, (int) itemOffset));
        }
    }

    /**
     * The gate when "near my gate" is on and the host knows it, else the last known position.
     */
    private a center(Context ctx) {
        // When the preference is off, no host is found or the host has no gate, the last known
        // location is used instead. With no location either, the result is null and rows show no
        // distance.
        if (AppPreferences.isDistanceUnitKey3(ctx)) {
            Fragment parent = getParentFragment();
            while (parent != null && !(parent instanceof MapHost)) {
                parent = parent.getParentFragment();
            }
            if (parent != null && ((MapHost) parent).getGateSpot() != null) {
                return ((MapHost) parent).getGateSpot();
            }
        }
        Location location = LocationProvider.getInstance().getLastLocation();
        return location != null ? new a(location) : null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Context ctx = getActivity().getApplicationContext();
        final int subject = getArguments().getInt(ARG_SUBJECT);
        // Computed once per loader and captured by the background task; the adapter gets the same
        // value so distances are measured from the spot the query used.
        final a center = center(ctx);
        adapter.center = center;
        return new AsyncTaskLoader<Cursor>(ctx) {
            @Override
            protected void onStartLoading() {
                forceLoad();
            }

            @Override
            public Cursor loadInBackground() {
                try {
                    // A failed query is logged and delivered as a null cursor, which leaves the
                    // list empty.
                    return AppUtils.toCursor(Poi.queryInArea(DatabaseManager.getInstance(ctx), subject, center, -1));
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties the list when the loader's data goes away.
        adapter.swapCursor(null);
    }

    private static final class PlaceAdapter extends CursorAdapter {
        a center;

        PlaceAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.nearby_page_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.nearbyNameTV)).setText(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
            TextView distanceTV = view.findViewById(R.id.nearbyDistanceTV);
            view.findViewById(R.id.nearbyArrowTV).setVisibility(View.GONE);
            // The text must be set even here, because recycled row views could still hold an older
            // row's distance.
            if (center == null) {
                distanceTV.setText("");
                return;
            }
            float[] meters = new float[1];
            // distanceBetween writes the distance in metres into meters[0], which is rounded
            // before formatting, e.g. 152.6 becomes 153.
            Location.distanceBetween(center.getLatitude(), center.getLongitude(),
                    cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")), cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")), meters);
            distanceTV.setText(AppUtils.formatMeters(Math.round(meters[0]), context));
        }
    }
}
