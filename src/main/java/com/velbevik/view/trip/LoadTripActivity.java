/*
 * Lists the user's itineraries fetched through UserDataSync and imports the one tapped.
 * startBackgroundServices builds the views and starts loader 0. That loader's AsyncTaskLoader
 * fetches the itineraries, parses them into TripPayload items and imports the user's POIs from the
 * same response. It then hands the list to onLoadFinished, which installs a TripListAdapter or
 * shows the empty view. Tapping a row runs TripOpenTask, which imports that trip off the main
 * thread and opens trip mode on success. Swiping or the refresh button restarts the loader, and
 * onDestroy tears the loader down and drops the view references that the callbacks check.
 */
package com.velbevik.view.trip;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.SyncTask;
import com.velbevik.model.TripPayload;
import com.velbevik.sync.UserDataSync;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.layout.GridLayoutDecorator;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class LoadTripActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks<ArrayList<TripPayload>> {

    /**
     * Shown when a load yields no trips, and hidden again each time loading starts.
     */
    private android.view.View emptyView;
    /**
     * Swipe-to-refresh container; onLoadFinished stops its spinner whatever the outcome.
     */
    private android.support.v4.widget.SwipeRefreshLayout refreshLayout;

    private com.velbevik.view.component.list.StickyListHeadersRecyclerGridView recyclerView;
    private com.velbevik.view.component.waiting.DotProgressView progressView;

    /**
     * Format from AppUtils used to print each trip's date range. It is nulled in onDestroy, and
     * bind then leaves the date label untouched.
     */
    private java.text.DateFormat dateFormat;

    /**
     * Adapter over the loaded list: a null list counts as empty, and out-of-range positions
     * resolve to no item rather than throwing.
     */
    private final class TripListAdapter extends RecyclerView.Adapter {

        private final ArrayList<TripPayload> items;

        private TripListAdapter(final ArrayList<TripPayload> list) {
            items = list;
        }
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final android.view.ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = (LayoutInflater)getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            return new TripItemViewHolder(inflater.inflate(R.layout.guide_load_trip_items, parent, false));
        }
        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            final TripPayload payload = getItem(position);
            if (payload == null) return ;

            ((TripItemViewHolder) viewHolder).bind(payload, position);
        }
        @Override
        public final long getItemId(int position) {
            final TripPayload item = getItem(position);
            // Gives -1 for negative or unmatched positions, otherwise the trip's own tripId.
            if (position < 0 || item == null) return -1L;

            return item.tripId;
        }
        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }
        private TripPayload getItem(final int position) {
            // Covers negative positions, a null list and positions past the end; for example,
            // position 3 in a list of three gives null.
            return position < 0 || items == null || position >= items.size() ? null : items.get(position);
        }

        final class TripItemViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * Adapter position captured at bind time, which the click handler uses to pick the
             * trip.
             */
            private int position;

            public final TextView titleView, dateView;
            public TripItemViewHolder(final View view) {
                super(view);

                titleView = (TextView) view.findViewById(R.id.titleNameTV);
                dateView = (TextView) view.findViewById(R.id.dateTV);

                view.setOnClickListener(this);
            }
            public final void bind(final TripPayload payload, final int pos) {
                position = pos;

                titleView.setText(payload.name);
                if (dateFormat != null) {
                    // Prints the start date, a hyphen, then the end date, each through the same
                    // format.
                    dateView.setText(String.format("%s-%s", dateFormat.format(payload.startDate), dateFormat.format(payload.endDate)));
                }
            }
            @Override
            public final void onClick(final View view) {
                // Imports the tapped trip in the background; the task disables the list so further
                // taps are blocked while it runs.
                new TripOpenTask().execute(getItem(position));
            }
        }
    }
    /**
     * Imports one trip. While it runs, the list is disabled and waiting dialog 95 is shown; both
     * are undone afterwards unless the activity is finishing.
     */
    final class TripOpenTask extends AsyncTask<TripPayload, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(final TripPayload ... params) {
            // Only the first argument is used, and the Boolean from importTrip decides whether
            // trip mode opens.
            return UserDataSync.importTrip(params[0],DatabaseManager.getInstance(getApplicationContext()));
        }
        @Override
        protected final void onPostExecute(final Boolean navigateToTrip) {
            if (!isFinishing()) {
                hideWaitingDialog(95);
                recyclerView.setEnabled(true);
                if (navigateToTrip) {
                    // Trip mode opens, with the flag true, only after a successful import.
                    ActivityLauncher.openTripMode(LoadTripActivity.this, true);
                }
            }
        }
        @Override
        protected final void onPreExecute() {
            recyclerView.setEnabled(false);
            showWaitingDialog(95);
        }
    }
    @Override
    public void onLoadFinished(final android.support.v4.content.Loader<ArrayList<TripPayload>> loader, final ArrayList<TripPayload> payloads) {
        try {
            if (isFinishing()) return ;

            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }

            // A null result (failed fetch or logout) and an empty list both end in the empty view.
            if (payloads != null && payloads.size() > 0) {
                recyclerView.setAdapter(new TripListAdapter(payloads));
            } else {
                if (recyclerView != null) {
                    recyclerView.setAdapter(null);
                }
                emptyView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            // Runs on every path, including the early return, so the swipe spinner is switched off
            // each time.
            refreshLayout.setRefreshing(false);
        }
    }
    @Override
    public final void onBackRequested() {
        try {
            // When the launching screen passed its own intent under KY_PARENT_INTENT, that intent
            // is started again. Either way this activity finishes, even if starting the parent
            // throws.
            if (getIntent().hasExtra("KY_PARENT_INTENT")) {
                final Intent parent = getIntent().getParcelableExtra("KY_PARENT_INTENT");
                startActivity(parent);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            finish();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loader 0 is the only loader this activity starts; destroying it stops further callbacks
        // into the cleared views.
        getSupportLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.resetAdapter();
        }

        // Views and format are dropped so that late callbacks find null, which onLoaderReset and
        // bind check for.
        recyclerView = null;
        refreshLayout = null;
        dateFormat = null;
        emptyView = null;
        progressView = null;
    }
    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);

        // The content must be set before the findViewById calls below. All views must exist before
        // initLoader, because the loader's onStartLoading touches emptyView.
        setContentView(R.layout.guide_load_trip_activity);

        progressView = (com.velbevik.view.component.waiting.DotProgressView) findViewById(R.id.loadingViewProgress);
        // The dot progress stays visible until the first result arrives, and onLoadFinished hides
        // it.
        progressView.setVisibility(View.VISIBLE);

        emptyView = findViewById(R.id.no_itinerarie_found_ll);
        emptyView.setVisibility(View.GONE);

        dateFormat = AppUtils.getDateFormat(getApplicationContext());
        refreshLayout = (android.support.v4.widget.SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        // A pull of 128 dp, converted to pixels with the display metrics, is needed to trigger a
        // refresh.
        refreshLayout.setDistanceToTriggerSync(AppUtils.dpToPx(128, getResources().getDisplayMetrics()));
        refreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Restarting discards the current load and runs a new fetch; the swipe gesture has
                // already shown the spinner.
                getSupportLoaderManager().restartLoader(0, null, LoadTripActivity.this);
            }
        });

        recyclerView = (StickyListHeadersRecyclerGridView) findViewById(R.id.recyclerViewList);
        GridLayoutDecorator.apply(recyclerView, getApplicationContext(), false, 2);

        findViewById(R.id.refreshBtn).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // The button turns the spinner on itself, since no swipe gesture did.
                refreshLayout.setRefreshing(true);
                getSupportLoaderManager().restartLoader(0, null, LoadTripActivity.this);
            }
        });
        // initLoader reuses an existing loader 0 if one survives; otherwise it creates one through
        // onCreateLoader.
        getSupportLoaderManager().initLoader(0, null, this);
    }
    @Override
    public android.support.v4.content.Loader<ArrayList<TripPayload>> onCreateLoader(int id, Bundle args) {
        // forceLoad is called on every start, so each start of the loader fetches again instead of
        // reusing the last result.
        return new android.support.v4.content.AsyncTaskLoader<ArrayList<TripPayload>>(this) {
            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                emptyView.setVisibility(View.GONE);
                forceLoad();
            }
            @Override
            public final ArrayList<TripPayload> loadInBackground() {
                return loadTrips();
            }
            private ArrayList<TripPayload> loadTrips() {
                final ArrayList<TripPayload> items = new ArrayList<>();
                try {
                    // A fresh formatter is built for each load and parses both trip and user-POI
                    // dates in the response.
                    final java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    final DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
                    final JSONObject response = UserDataSync.fetchUserItineraries(getApplicationContext(), db);
                    // Null, unlike an empty list, means nothing was fetched; onLoadFinished treats
                    // both as no trips.
                    if (response == null) return null;

                    // 203: the session is no longer valid, so the user is logged out
                    if (response.optInt("result") == 203) {
                        AppPreferences.getInstance(getApplicationContext()).logout(getApplicationContext(), DatabaseManager.getInstance(getApplicationContext()));
                        return null;
                    }
                    final JSONArray array = response.optJSONArray("trips");
                    if (array != null) {
                        final int length = array.length();
                        // Parsing stops early if the activity starts finishing, keeping the trips
                        // read so far.
                        for (int position = 0; position < length && !isFinishing(); position++) {
                            items.add(new TripPayload(array.getJSONObject(position), format));
                        }
                    }
                    // User POIs from the same response are imported too. The SyncTask reports
                    // ready only while the activity is not finishing and ignores its callbacks.
                    UserDataSync.importUserPois(format, db, response.optJSONArray("user_pois"),
                            getApplicationContext(), new SyncTask() {
                                @Override public final boolean isReady() { return !isFinishing(); }
                                @Override public final void run(){}
                                @Override public final void onDataReady(int[] ids, String poiIds, GuideFileStatus status) {}});
                } catch (final Exception e) {
                    // An error partway through is logged, and the trips added before it are still
                    // returned.
                    AppUtils.logException(e, false);
                }
                return items;
            }
        };
    }

    @Override
    public void onLoaderReset(final android.support.v4.content.Loader<ArrayList<TripPayload>> loader) {
        // Nothing is cleared once the activity is finishing; otherwise the list drops its adapter
        // so it no longer shows the reset data.
        if (isFinishing()) return ;

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * This screen registers no location receiver, and location results are ignored.
     */
    @Override public final boolean shouldRegisterLocationReceiver() { return false; }
    @Override public final void onLocationResult(int requestCode, int resultCode, final Location position) {}
}
