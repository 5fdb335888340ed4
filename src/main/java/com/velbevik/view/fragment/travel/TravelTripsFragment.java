/*
 * Shows the user's trips from the local database in a two-level list: a background cursor loader
 * runs the voyage query, and each result is bound through an inner cursor adapter. The
 * facebookSession argument, read in onAttach, picks the query variant, the empty-state text and
 * whether rows use the coming-trip or the past-trip layout. Refresh is shared with whichever host
 * (parent fragment first, then activity) implements RefreshController: a pull asks the host to
 * fetch, and onLoadFinished asks it whether to keep the spinner running. Hosts implementing
 * LoadListener hear about each load and reset, and reload() reruns the query on demand.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.NavigationHelper;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.layout.GridLayoutDecorator;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseFragment3;

import java.text.DateFormat;
import java.util.Date;

/**
 * Loader callbacks for loader id 0 come back to this fragment, which owns the adapter and both
 * refresh-related views.
 */
public final class TravelTripsFragment
        extends BaseFragment3
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created on the first load result and kept by the fragment instance across view recreation;
     * cleared only in onDestroy.
     */
    private TripsAdapter adapter;
    /**
     * Set once in onAttach, before onCreateView and onCreateLoader run, so every later branch on
     * it sees the argument value.
     */
    private boolean facebookSession;
    StickyListHeadersRecyclerGridView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Built in onViewCreated; both row holders format dates with it, so binding must never happen
     * before the view exists.
     */
    private DateFormat dateFormat;
    private LayoutInflater inflater;

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results that arrive after isUnavailable() reports true, or after onDestroy has nulled
        // the views, are dropped instead of touching detached widgets.
        if (isUnavailable() || swipeRefresh == null || recyclerView == null) {
            return;
        }

        // The first result builds the adapter and attaches it; later results only hand the new
        // cursor to the existing adapter.
        if (adapter == null) {
            adapter = new TripsAdapter(data);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.swapCursor(data);
        }

        // While the host still needs a refresh, the spinner keeps running and the empty view stays
        // hidden, so a stale empty cursor does not flash "no trips"; with no controlling host the
        // spinner always stops here.
        if (getParentFragment() instanceof RefreshController) {
            if (((RefreshController) getParentFragment()).isRefreshRequired()) {
                recyclerView.hideEmptyView();
            } else {
                swipeRefresh.setRefreshing(false);
            }
        } else if (getActivity() instanceof RefreshController) {
            if (((RefreshController) getActivity()).isRefreshRequired()) {
                recyclerView.hideEmptyView();
            } else {
                swipeRefresh.setRefreshing(false);
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }

        // The same parent-then-activity lookup as above, so a parent fragment that implements the
        // interface takes precedence over the activity.
        if (getParentFragment() instanceof LoadListener) {
            ((LoadListener) getParentFragment()).onTripsLoaded();
        } else if (getActivity() instanceof LoadListener) {
            ((LoadListener) getActivity()).onTripsLoaded();
        }
    }

    /**
     * Arguments are the only way the session flag reaches the fragment, so instances should be
     * built here rather than with the bare constructor.
     */
    public static TravelTripsFragment newInstance(boolean facebookSession, boolean executeFetchOperation) {
        TravelTripsFragment fragment = new TravelTripsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("facebook-session", facebookSession);
        bundle.putBoolean("EXECUTE_FETCH_OPERATION", executeFetchOperation);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // getArguments() is non-null only when the fragment came from newInstance or had arguments
        // set otherwise; a bare instance fails here.
        facebookSession = getArguments().getBoolean("facebook-session");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_load_travel_past_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // LONG style in the default locale, so the same stored date can print differently per
        // device language.
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // The spinner starts on before any data exists and is switched off only by onLoadFinished
        // or by the host through isRefreshRequired.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        // 128 dp is converted to pixels with the current display metrics, so the pull distance is
        // the same physical length on any screen density.
        swipeRefresh.setDistanceToTriggerSync(AppUtils.dpToPx(128, getResources().getDisplayMetrics()));
        swipeRefresh.setOnRefreshListener(new TripRefreshListener(this));

        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);

        TextView tripTextStatus = (TextView) view.findViewById(R.id.tripTextStatusTV);
        // The empty-state text follows the same flag that picks the query, matching the message to
        // the kind of list shown.
        if (facebookSession) {
            tripTextStatus.setText(R.string.You_have_no_coming_trips);
        } else {
            tripTextStatus.setText(R.string.No_past_trips);
        }
        recyclerView.setEmptyView(view.findViewById(R.id.emptyView));

        GridLayoutDecorator.apply(recyclerView, getActivity().getApplicationContext(), false, 2);
        // A recreated view reuses the adapter kept by the fragment instance.
        if (adapter != null) {
            // Without this, a view recreated after the first load would show nothing until the
            // next loader result.
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        swipeRefresh.setRefreshing(true);
        // initLoader reuses loader 0 if it already exists, so a recreated view gets the last
        // cursor delivered again instead of a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    public final LayoutInflater getInflater() {
        if (inflater == null) {
            // Uses the application context and is cached until onDestroy, so every row inflation
            // shares one inflater.
            inflater = LayoutInflater.from(getActivity().getApplicationContext());
        }
        return inflater;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Destroying the loader stops further callbacks; nulling the fields afterwards makes any
        // late callback hit the guards in the loader callbacks.
        getLoaderManager().destroyLoader(0);

        recyclerView = null;
        dateFormat = null;
        swipeRefresh = null;
        inflater = null;
        adapter = null;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // onStartLoading only delegates to the superclass, so start behaviour is whatever
        // AsyncCursorLoader defines.
        return new AsyncCursorLoader(getActivity()) {

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
            }

            @Override
            public final Object loadInBackground() {
                // Runs off the main thread; the flag picks which voyages the query returns, and
                // the cursor is passed through prepareCursor before delivery.
                return AppUtils.prepareCursor(VoyageQueries.listVoyages(getDatabase(), facebookSession));
            }
        };
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // Same guard as onLoadFinished, so a reset after the views are gone is ignored.
        if (isUnavailable() || swipeRefresh == null || recyclerView == null) {
            return;
        }

        // Hands the adapter a null cursor so rows stop reading from the cursor being reset.
        adapter.swapCursor(null);
        if (getParentFragment() instanceof LoadListener) {
            ((LoadListener) getParentFragment()).onTripsReset();
        } else if (getActivity() instanceof LoadListener) {
            ((LoadListener) getActivity()).onTripsReset();
        }
    }

    public final void reload() {
        // restartLoader drops loader 0's current result and runs loadInBackground again, ending in
        // a fresh onLoadFinished.
        getLoaderManager().restartLoader(0, null, this);
    }

    // Starts a pull-to-refresh cycle and lets the hosting fragment or activity fetch new data.
    static void onSwipeRefresh(TravelTripsFragment fragment) {
        // The empty view is hidden and the spinner forced on first; if no host implements
        // RefreshController, nothing is fetched and the spinner stays on until the next
        // onLoadFinished.
        fragment.recyclerView.hideEmptyView();
        fragment.swipeRefresh.setRefreshing(true);
        if (fragment.getParentFragment() instanceof RefreshController) {
            ((RefreshController) fragment.getParentFragment()).startRefresh();
        } else if (fragment.getActivity() instanceof RefreshController) {
            ((RefreshController) fragment.getActivity()).startRefresh();
        }
    }

    /**
     * The row type is chosen by the fragment-wide flag, not per row, so every row in one list
     * shares a single layout.
     */
    private final class TripsAdapter extends CursorRecyclerAdapter {

        private final int rowIdColumn;
        private final int titleColumn;
        private final int startDateColumn;
        private final int endDateColumn;
        private final int tripIdColumn;
        private final int imageColumn;

        /**
         * Column indexes are fixed, so the voyage query must return title, start date, end date,
         * trip id and image in positions 1 to 5.
         */
        private TripsAdapter(Cursor cursor) {
            super(cursor);
            rowIdColumn = 0;
            titleColumn = 1;
            startDateColumn = 2;
            endDateColumn = 3;
            tripIdColumn = 4;
            imageColumn = 5;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both holder classes inflate through the fragment's cached application-context
            // inflater.
            if (facebookSession) {
                return new ComingTripHolder(getInflater().inflate(R.layout.guide_load_trip_items_coming_trip, parent,
                        false));
            }
            return new PastTripHolder(getInflater().inflate(R.layout.guide_load_trip_items_new, parent, false));
        }

        @Override
        public final void bindView(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
            if (facebookSession) {
                ComingTripHolder comingHolder = (ComingTripHolder) holder;

                Context context = getFragment().getActivity().getApplicationContext();
                String imageUrl = cursor.getString(imageColumn);
                String imageParams;
                // A null or empty image value becomes an empty URL; otherwise a suffix is
                // appended, so a stored value "abc" requests "abc_header_img.jpg" from the
                // graphics directory.
                if (!StringUtils.isEmpty(imageUrl)) {
                    imageParams = imageUrl + "_header_img.jpg";
                } else {
                    imageParams = "";
                }
                ImageLoader.loadUrl(imageParams, "graphics", comingHolder.photoView,
                        AppPaths.getInstance(context).getGraphicsDir());

                comingHolder.titleView.setText(cursor.getString(titleColumn));

                long startDate = cursor.getLong(startDateColumn);
                long endDate = cursor.getLong(endDateColumn);
                // Reset to visible first because a recycled holder may still be hidden from a row
                // that had no dates.
                comingHolder.dateView.setVisibility(View.VISIBLE);
                // Both dates positive gives "start - end"; one positive gives that date alone;
                // zero or negative in both hides the date line.
                if (startDate > 0 && endDate > 0) {
                    String startDateStr = getFragment().dateFormat.format(new Date(StringUtils.toMillis(startDate)));
                    String endDateStr = getFragment().dateFormat.format(new Date(StringUtils.toMillis(endDate)));
                    comingHolder.dateView.setText(String.format("%s - %s", startDateStr, endDateStr));

                } else if (startDate > 0) {
                    String startDateStr = getFragment().dateFormat.format(new Date(StringUtils.toMillis(startDate)));
                    comingHolder.dateView.setText(startDateStr);

                } else if (endDate > 0) {
                    String endDateStr = getFragment().dateFormat.format(new Date(StringUtils.toMillis(endDate)));
                    comingHolder.dateView.setText(endDateStr);

                } else {
                    comingHolder.dateView.setVisibility(View.GONE);
                }

                // Stored on the holder so a later click opens the trip shown in this row.
                comingHolder.tripId = cursor.getInt(tripIdColumn);
            } else {
                ((PastTripHolder) holder).bind(cursor);
            }
        }

        private TravelTripsFragment getFragment() {
            // Gives the holder code explicit access to the enclosing fragment's date format and
            // activity.
            return TravelTripsFragment.this;
        }

        final class ComingTripHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public final TextView titleView;
            public final TextView dateView;
            public final ImageViewWithCallBack photoView;
            public int tripId;

            public ComingTripHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.titleNameTV);
                dateView = (TextView) itemView.findViewById(R.id.dateTV);

                // Integer division of the stored screen height, so every coming-trip card gets the
                // same height in pixels.
                final int size = AppPreferences.getInstance(itemView.getContext()).screenHeight
                        / AppPreferences.getHeightDivisor();

                final View contentItem = itemView.findViewById(R.id.contentItemLL);
                contentItem.setMinimumHeight(size);

                photoView = (ImageViewWithCallBack) itemView.findViewById(R.id.photoIV);
                photoView.getLayoutParams().height = size;

                // On load the minimum height is applied again; on error the image is cleared and
                // the default destination background is shown in its place.
                photoView.setImageCallBack(new ImageLoadCallback() {
                    @Override
                    public final void onImageLoaded() {
                        contentItem.setMinimumHeight(size);
                    }

                    @Override
                    public final boolean onImageError() {
                        photoView.setImageBitmap(null);
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setBackgroundResource(R.drawable.default_destination_bkg);
                        return false;
                    }
                });

                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v) {
                // Taps are ignored while a refresh runs or after onDestroy cleared the spinner;
                // the host activity must be a BaseMtripActivity or the cast fails.
                if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                    NavigationHelper.selectVoyage(tripId, (BaseMtripActivity) getActivity());
                }
            }
        }

        final class PastTripHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public final TextView titleView;
            public final TextView dateView;
            private final CircleImageView photoView;
            public int tripId;

            public PastTripHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.titleNameTV);
                dateView = (TextView) itemView.findViewById(R.id.dateTV);
                photoView = (CircleImageView) itemView.findViewById(R.id.travelImg);

                photoView.setNoImageIcon("~");

                photoView.setImageCallBack(new ImageLoadCallback() {
                    @Override
                    public final boolean onImageError() {
                        // getResources needs an attached fragment, so a late image error after
                        // detach does nothing.
                        if (isUnavailable()) {
                            return false;
                        }

                        photoView.setVisibility(View.VISIBLE);
                        Bitmap image = AppUtils.decodeBitmap(getResources(), R.drawable.default_destination_bkg);
                        photoView.setImageBitmap(image);

                        return false;
                    }

                    @Override
                    public final void onImageLoaded() {
                        // do nothing
                    }
                });

                itemView.setOnClickListener(this);
            }

            public final void bind(Cursor cursor) {
                // Reads the image, title and dates like the coming-trip branch above, but asks for
                // the larger "@2x" header image.
                Context context = getActivity().getApplicationContext();
                String imageUrl = cursor.getString(imageColumn);
                String imageParams;
                if (!StringUtils.isEmpty(imageUrl)) {
                    imageParams = imageUrl + "_header_img@2x.jpg";
                } else {
                    imageParams = "";
                }
                ImageLoader.loadUrl(imageParams, "graphics", photoView,
                        AppPaths.getInstance(context).getGraphicsDir());

                titleView.setText(cursor.getString(titleColumn));

                long startDate = cursor.getLong(startDateColumn);
                long endDate = cursor.getLong(endDateColumn);
                dateView.setVisibility(View.VISIBLE);
                // Same date rules as the coming-trip rows: both positive, one positive, or hidden.
                if (startDate > 0 && endDate > 0) {
                    String startDateStr = dateFormat.format(new Date(StringUtils.toMillis(startDate)));
                    String endDateStr = dateFormat.format(new Date(StringUtils.toMillis(endDate)));
                    dateView.setText(String.format("%s - %s", startDateStr, endDateStr));

                } else if (startDate > 0) {
                    String startDateStr = dateFormat.format(new Date(StringUtils.toMillis(startDate)));
                    dateView.setText(startDateStr);

                } else if (endDate > 0) {
                    String endDateStr = dateFormat.format(new Date(StringUtils.toMillis(endDate)));
                    dateView.setText(endDateStr);

                } else {
                    dateView.setVisibility(View.GONE);
                }

                tripId = cursor.getInt(tripIdColumn);
            }

            @Override
            public final void onClick(View v) {
                // Same rules as the coming-trip click: no navigation while refreshing or once the
                // views are destroyed.
                if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                    NavigationHelper.selectVoyage(tripId, (BaseMtripActivity) getActivity());
                }
            }
        }
    }

    /**
     * Found through the same parent-then-activity lookup; onTripsLoaded follows every accepted
     * load and onTripsReset follows every accepted loader reset.
     */
    public interface LoadListener {
        void onTripsLoaded();

        void onTripsReset();
    }

    /**
     * startRefresh is called on each pull-to-refresh; isRefreshRequired is asked after each load
     * to decide whether the spinner keeps running.
     */
    public interface RefreshController {
        void startRefresh();

        boolean isRefreshRequired();
    }
}
