/*
 * Lists one subject's places around the last known location. onCreateView sets the header and
 * adapter and calls load, which queries the places in the background and gives the cursor to
 * PlaceAdapter. The location read at load time stays on the adapter, so every distance uses the
 * same fix as the query. setHeading can come at any time; it stores the compass heading and
 * rebinds the rows so each arrow turns.
 */
package com.velbevik.view.fragment.guide.nearby.page;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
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
import com.velbevik.location.LocationProvider;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.poi.PoiDialogFragment;

import org.mapsforge.a.a.a;

/**
 * The places of one subject, nearest first, each with its distance and an arrow that points to
 * it from the device's heading. A tap opens the place.
 */
public class NearbyPageFragment extends Fragment implements PageFragment {

    /**
     * Set to null when the view is destroyed; load's callback checks it to learn whether a list
     * still exists for the cursor.
     */
    private ListView listView;
    private PlaceAdapter adapter;
    /**
     * Device heading in degrees, -1 until setHeading supplies one; rows hide their arrow while it
     * is negative.
     */
    private float heading = -1f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nearby_page_fragment, container, false);
        listView = view.findViewById(R.id.nearbyPlacesLV);
        TextView headerTV = view.findViewById(R.id.nearbyHeaderTV);
        String header = getArguments().getString(PageFragmentFactory.ARG_HEADER);
        // The heading argument takes priority. If it is null or empty the subject name is shown
        // instead, and a null name shows as empty text.
        headerTV.setText(StringUtils.isEmpty(header) ? StringUtils.nullToEmpty(getArguments().getString(PageFragmentFactory.ARG_NAME)) : header);
        adapter = new PlaceAdapter(inflater.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // id is the row's _id as CursorAdapter reports it, narrowed to int. The subject
                // and the row position are also passed to the place dialog.
                PoiDialogFragment.showDefaultPoi(getChildFragmentManager(), (int) id, getArguments().getInt(PageFragmentFactory.ARG_SUBJECT), position, null);
            }
        });
        load(inflater.getContext().getApplicationContext());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // changeCursor closes the cursor it replaces, so the places cursor is released along with
        // the view.
        adapter.changeCursor(null);
        listView = null;
    }

    private void load(final Context ctx) {
        final int subject = getArguments().getInt(PageFragmentFactory.ARG_SUBJECT);
        // Read once per load. Without a fix the query gets no area, and every row shows no
        // distance and no arrow.
        final Location location = LocationProvider.getInstance().getLastLocation();
        adapter.location = location;
        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                try {
                    return AppUtils.toCursor(Poi.queryInArea(DatabaseManager.getInstance(ctx), subject, location != null ? new a(location) : null, -1));
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                // The view was destroyed while the query ran, so no adapter will take the cursor
                // and it is closed here.
                if (listView == null) {
                    AppUtils.closeCursor(cursor);
                    return;
                }
                // changeCursor also closes any cursor that was shown before.
                adapter.changeCursor(cursor);
            }
        }.execute();
    }

    @Override
    public void setHeading(float heading) {
        this.heading = heading;
        // setHeading may arrive before onCreateView; in that case only the value is stored, and
        // the first bind uses it.
        if (adapter != null) {
            // Rebinds the visible rows so their arrows use the new heading.
            adapter.notifyDataSetChanged();
        }
    }

    private final class PlaceAdapter extends CursorAdapter {
        /**
         * The fix the current cursor was queried with; null means no location, and bindView then
         * blanks the distance and the arrow.
         */
        Location location;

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
            TextView arrowTV = view.findViewById(R.id.nearbyArrowTV);
            if (location == null) {
                distanceTV.setText("");
                arrowTV.setVisibility(View.INVISIBLE);
                return;
            }
            Location place = new Location("poi");
            place.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
            place.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
            // The distance in metres is rounded to a whole number before formatting; for example,
            // 1234.6 m becomes 1235.
            distanceTV.setText(AppUtils.formatMeters(Math.round(location.distanceTo(place)), context));
            // The arrow points to the place relative to where the device faces; without a
            // heading it stays hidden.
            arrowTV.setVisibility(heading < 0 ? View.INVISIBLE : View.VISIBLE);
            // bearingTo gives degrees east of true north; subtracting the heading makes the angle
            // relative to where the device faces. Example: a place due east (90) with the device
            // facing 30 turns the arrow 60 degrees clockwise.
            arrowTV.setRotation(location.bearingTo(place) - heading);
        }
    }
}
