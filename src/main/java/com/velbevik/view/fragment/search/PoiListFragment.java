/*
 * Shows a point-of-interest search page: a text field whose edits are debounced and fed to loader
 * 0, whose background load queries nearby places and hands back a Cursor that PoiCursorAdapter
 * binds into list rows. Typing calls performSearch, which reposts searchRunnable; the runnable
 * restarts the loader with the current searchText, and onLoadFinished swaps the cursor and updates
 * the footers. The first background load also resolves the itinerary id into tripId, which
 * bindView then uses to mark visited rows. Row taps go to the host's SearchCallbacks, and the
 * footer's add button opens a chain of dialogs.
 */
package com.velbevik.view.fragment.search;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.NearbyCursorProvider;
import com.velbevik.model.Itinerary;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.actionpicker.SubjectListDialog;
import com.velbevik.view.fragment.browse.BrowseActions;
import com.velbevik.view.fragment.dialog.AccommodationDialog;
import com.velbevik.view.fragment.dialog.AddPoiDialogFragment;

public final class PoiListFragment extends BaseFragment3 implements LoaderManager.LoaderCallbacks, AccommodationDialog.AccommodationListener,
        AddPoiDialogFragment.PoiCallback, SubjectListDialog.OnSubjectSelectedListener, SearchFragment.Refreshable
{

    /**
     * Argument key for map mode; when true, the extra POI footer is added to the list and
     * updateFooter manages its empty-state section.
     */
    private static final String KY_MAP_MODE         = "KY_MAP_MODE";
    /**
     * Bundle key for the query text, used both in the fragment arguments and in the loader
     * arguments built by searchRunnable.
     */
    private static final String KY_SEARCH_KEY       = "facebook-session";
    private EditText searchField;
    private LayoutInflater inflater;
    /**
     * Replaced with a new cursor after each load; set to null in onDestroy.
     */
    PoiCursorAdapter       poiAdapter;
    /**
     * Latest query text; searchRunnable reads it when it runs, not when it is posted, so the load
     * uses the newest text.
     */
    private String         searchText;
    private ListView       poiList;
    /**
     * Passed to the nearby query and used in bindView; while it is null, rows show an empty
     * distance.
     */
    private Location       location;
    private View           waitingView;
    private boolean        useMetric;
    /**
     * Posts searchRunnable on the main thread to debounce searches; onDestroy removes the pending
     * run before setting it to null.
     */
    private Handler        handler        = new Handler();
    private boolean        mapMode;
    private View           streetFooter;
    private View           poiFooter;
    private View           clearButton;
    /**
     * Filled in by the first background load from the itinerary lookup; bindView compares it with
     * each row's visit trip.
     */
    private int            tripId         = -3;
    /**
     * Makes sure the itinerary lookup in loadInBackground runs only on the first load.
     */
    private boolean        dataLoaded     = false;

    /**
     * Debounced search step: it restarts loader 0 so that any earlier load is dropped and only the
     * newest query's cursor reaches onLoadFinished.
     */
    Runnable               searchRunnable = new Runnable()
                                          {
                                              @Override
                                              public void run()
                                              {
                                                  // Skips the load when the posted run fires after the
                                                  // activity has started finishing.
                                                  if (isActivityFinishing())
                                                  {
                                                      return;
                                                  }
                                                  Bundle b = new Bundle();
                                                  b.putString(KY_SEARCH_KEY, searchText);
                                                  getLoaderManager().restartLoader(0, b, PoiListFragment.this);
                                              }
                                          };

    public static String getSearchKey()
    {
        return KY_SEARCH_KEY;
    }

    /**
     * Builds a page with the initial query and always turns map mode on, so pages made here always
     * get the POI footer.
     */
    public static PoiListFragment newInstance(String query)
    {
        PoiListFragment fragment = new PoiListFragment();
        Bundle args = new Bundle();
        args.putString(PoiListFragment.getSearchKey(), query);
        args.putBoolean(KY_MAP_MODE, true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.search_poi_fragment_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Read once per view creation; bindView uses it to pick metric or imperial distance text.
        useMetric = AppPreferences.isMetricDistance(this.getActivity().getApplicationContext());
        Bundle b = this.getArguments();
        if (b != null)
        {
            searchText = b.getString(PoiListFragment.getSearchKey());
        }
        waitingView = view.findViewById(R.id.waitingPB);
        searchField = (EditText) view.findViewById(R.id.searchEditText);
        clearButton = view.findViewById(R.id.cleanITV);
        // Clearing empties the field, hides the spinner and schedules an empty search; the loader
        // returns null for an empty query, so the list empties.
        clearButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                searchField.setText("");
                waitingView.setVisibility(View.INVISIBLE);
                performSearch("");
            }
        });
        // Starts hidden; the text watcher below makes it visible or invisible as the field gains
        // or loses text.
        clearButton.setVisibility(View.GONE);
        // Every text change reschedules the search through performSearch, so a run of keystrokes
        // leads to only one load.
        searchField.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                /* if the activity is finishing, don't search */
                if (isActivityFinishing())
                {
                    return;
                }
                // Whitespace-only text counts as empty for the clear button, but the text is still
                // passed on to the search unchanged.
                boolean empty = AppUtils.isBlank(s);
                if (clearButton != null)
                {
                    clearButton.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
                }
                searchText = s.toString();
                performSearch(searchText);
            }

            // The spinner is shown before each edit and hidden again in afterTextChanged, within
            // the same change.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                if (waitingView != null)
                {
                    waitingView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (waitingView != null)
                {
                    waitingView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // The watcher is already attached at this point, so this setText fires onTextChanged and
        // schedules the first search for the query passed in the arguments.
        if (!StringUtils.isEmpty(searchText))
        {
            searchField.setText(searchText);
        }
        poiList = (ListView) view.findViewById(R.id.poinOfInterestLV);
        // Only rows carry a PoiViewHolder tag; footer views fail the checks below and are ignored.
        poiList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                Object holder = view.getTag();
                if (holder == null)
                {
                    return;
                }
                if (holder instanceof PoiViewHolder)
                {
                    PoiViewHolder phld = (PoiViewHolder) holder;
                    // Passes the row's POI id, position and trip id, plus the current query text,
                    // to the host's search callbacks.
                    getSearchCallbacks().startSearch(phld.poiId, pos, phld.mtripId, searchText);
                }
            }
        });
        // Both footers are inflated against the list, without attaching them, so they get the
        // list's layout params.
        poiFooter = getInflater().inflate(R.layout.more_search_poi_list_activity_footer_view, poiList, false);
        streetFooter = getInflater().inflate(R.layout.more_search_street_list_activity_footer_view, poiList, false);
        if (b != null)
        {
            mapMode = b.getBoolean(KY_MAP_MODE);
        }
        if (mapMode)
        {
            poiList.addFooterView(poiFooter);
        }

        // Footers are added before setAdapter; older Android versions reject addFooterView once an
        // adapter is set.
        poiList.addFooterView(streetFooter);
        // The inner section of each footer starts hidden; updateFooter shows the POI one only when
        // a load returns no rows.
        streetFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(View.GONE);
        poiFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(View.GONE);
        // The add button starts the dialog chain: SubjectListDialog, then onSubjectSelected, then
        // AccommodationDialog.
        poiFooter.findViewById(R.id.searchAddPoiBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SubjectListDialog.showDialog(getChildFragmentManager());
            }
        });
        // The adapter starts with no cursor, so the list is empty until the first load finishes.
        poiAdapter = new PoiCursorAdapter();
        poiList.setAdapter(poiAdapter);
        // The keyboard is raised only when this page is the visible one in the pager.
        if (getUserVisibleHint())
        {
            ViewUtils.focusAndShowKeyboard(searchField);
        }
    }

    /**
     * Perform a search after no changes made on text for 700 ms
     */
    public void performSearch(String query)
    {
        if (isActivityFinishing())
        {
            return;
        }

        // Debounce example: typing "a", then "ab" within 700 ms removes the first pending run, so
        // a single load with "ab" starts 700 ms after the last key.
        searchText = query;
        if (handler != null && searchRunnable != null)
        {
            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, 700);
        }
    }

    /**
     * Created on first use from the activity's system service and cached; onDestroy clears it.
     */
    public final LayoutInflater getInflater()
    {
        if (inflater == null)
        {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return inflater;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        AnalyticsEvents.logActivityView("Search POI");
    }

    /**
     * Called when a choice is made in the SubjectListDialog opened from the footer; it opens the
     * accommodation dialog with that value.
     */
    @Override
    public void onSubjectSelected(int roomNo)
    {
        AccommodationDialog.show(getChildFragmentManager(), roomNo);
    }

    @Override
    public void onPrivatePlaceRequested(int entityType, int id)
    {
        ActivityLauncher.showAdDialog(-1, entityType, id, -1, getChildFragmentManager());

    }

    /**
     * Destroys loader 0 and drops view and state references; the pending search is removed before
     * the handler is cleared.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
        inflater = null;
        poiAdapter = null;
        searchText = null;
        poiList = null;
        location = null;
        handler.removeCallbacks(searchRunnable);
        handler = null;
        streetFooter = null;
        poiFooter = null;
        // The pending callback is removed before the handler is nulled, so no queued run can
        // fire after this.
        searchRunnable = null;
    }

    /**
     * Called through SearchFragment's pager adapter when the pager refreshes; it only refocuses
     * the field and raises the keyboard.
     */
    @Override
    public void onRefresh()
    {
        if (this.isActivityFinishing())
        {
            return;
        }
        ViewUtils.focusAndShowKeyboard(searchField);
    }

    /**
     * Search poi cursor loader. It is static, as the support LoaderManager requires, and reads the
     * fragment's state through the fragment passed in.
     *
     */
    private static final class PoiCursorLoader extends AsyncCursorLoader
    {
        private Bundle args;
        /**
         * Strong reference to the fragment; the loader reads and writes its tripId, dataLoaded and
         * location fields from the background thread.
         */
        private final PoiListFragment fragment;

        /**
         * Loader for the given search arguments
         */
        public PoiCursorLoader(PoiListFragment fragment, Bundle args)
        {
            super(fragment.getActivity());
            this.fragment = fragment;
            this.args = args;
        }

        @Override
        protected final void onStartLoading()
        {
            super.onStartLoading();

        }

        /**
         * Runs off the main thread and returns a Cursor, or null when there is nothing to search;
         * the result is delivered to onLoadFinished.
         */
        @Override
        public final Object loadInBackground()
        {

            if (!fragment.dataLoaded)
            {
                // Looks up the itinerary by the fragment's itinerary id and stores its id in
                // tripId for the visited check in bindView.
                Itinerary itin = Itinerary.findById(fragment.getItineraryId());
                fragment.tripId = itin.id;
                fragment.dataLoaded = true;
            }
            // The query comes from the bundle built by searchRunnable, or from whatever args
            // restartLoader was given.
            String query = args.getString(KY_SEARCH_KEY);

            /*
             * search only with a key and if not the default search term
             */
            if (StringUtils.isEmpty(query) || query.equalsIgnoreCase(getContext().getString(R.string.Search_Poi_or_street_by_name)))
            {
                // Returns null for an empty query and for text equal to the search-hint string
                // (compared ignoring case); a null cursor empties the list.
                return null;
            }

            // Runs the nearby query with the fragment's location and database helper, and turns
            // the result into a Cursor for the adapter.
            return AppUtils.toCursor(new NearbyCursorProvider(fragment.location).query(null, -1, null, null, null, fragment.getDbHelper(), 0, query, 1, null, -1,
                    null, null, -1, false));
        }
    }

    /**
     * Caches a row's subviews so that bindView needs no lookups; poiId and mtripId are rewritten
     * on every bind and read back on row click.
     */
    static final class PoiViewHolder
    {
        public int               poiId;
        public int               mtripId;
        public final PositionImageView photoView;

        public TextView          cityAreaView;
        public final TextView    visitedView;
        public final TextView    distanceView;
        public final TextView    titleView;
        public final TextView    addressView;
        public final TextView    chevronView;
        public PriceIconTextView priceView;
        public RatingTextView    ratingView;
        public View              favoriteView;
        public View              tripView;

        /**
         * Looks up each subview once, when newView creates the row.
         */
        public PoiViewHolder(View v)
        {
            cityAreaView = (TextView) v.findViewById(R.id.cityAreaTV);
            distanceView = (TextView) v.findViewById(R.id.poiDistanceTV);
            titleView = (TextView) v.findViewById(R.id.poiTitleTV);
            ratingView = (RatingTextView) v.findViewById(R.id.poiRatingBarRB);
            addressView = (TextView) v.findViewById(R.id.poiAdressTV);
            priceView = (PriceIconTextView) v.findViewById(R.id.priceRangeIV);
            favoriteView = v.findViewById(R.id.favoriteIV);
            tripView = v.findViewById(R.id.useInTripIV);
            photoView = (PositionImageView) v.findViewById(R.id.photoIV);
            visitedView = (TextView) v.findViewById(R.id.checkVisiteIV);
            chevronView = (TextView) v.findViewById(R.id.chevronTV);
        }
    }

    /**
     * Custom {@link CursorAdapter} for custom presentation and faster data access
     *
     */
    private final class PoiCursorAdapter extends ResourceCursorAdapter
    {
        /**
         * Column indexes into the current cursor; bindColumns sets them on each cursor change, and
         * getColumnIndex gives -1 for a missing column.
         */
        private int          idColumn;
        private int          municipalityColumn;
        private int          cityAreaColumn;
        private int          mtripIdColumn;
        private int          poiMtripIdColumn;
        private int          pictureColumn;
        private int          nameColumn;
        private int          ratingColumn;
        private int          categoryColumn;
        private int          distanceColumn;
        private int          priceRangeColumn;
        private int          tripUseColumn;
        private int          latitudeColumn;
        private int          longitudeColumn;
        private int          favoriteColumn;
        private int          visitTripColumn;
        private int          visitedColumn;
        private int          symbolColumn;
        /**
         * Fixed when the adapter is created from the app state's route flag, and passed on when
         * binding the city-area text.
         */
        private final boolean compactMode;
        private int          hasYelpColumn;
        private int          pictureIdColumn;

        /**
         * Create an adapter with a resource layout; column indexes are detected once a cursor is
         * set
         */
        public PoiCursorAdapter()
        {
            // Starts with no cursor and flags 0, so the adapter does no auto-requery; cursors
            // arrive only through swapCursor.
            super(getActivity().getApplicationContext(), R.layout.more_search_poi_list_activity_row, null, 0); // no flags
            // Returns at once for a null cursor, so the indexes keep their default 0 until a real
            // cursor is swapped in.
            bindColumns(null);
            compactMode = AppState.getInstance(getActivity().getApplicationContext()).isRouteEnabled;
        }

        /**
         * Detect column indexes
         *
         * @param cursor
         */
        private void bindColumns(Cursor cursor)
        {
            // A null cursor, as from an empty query or onLoaderReset, leaves the previous indexes
            // in place; they are unused while there are no rows.
            if (cursor == null || isActivityFinishing())
            {
                return;
            }
            // Indexes are looked up by name, so a cursor missing a column gets -1 here; only
            // distanceColumn is checked for that in bindView.
            idColumn = cursor.getColumnIndex(BaseColumns._ID);
            municipalityColumn = cursor.getColumnIndex("ZA_ZMUNICIPALITY");
            pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
            nameColumn = cursor.getColumnIndex("ZA_ZNAME");
            ratingColumn = cursor.getColumnIndex("ZA_ZRATING");
            categoryColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
            distanceColumn = cursor.getColumnIndex("ZA_ZDISTANCE");
            latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
            longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
            priceRangeColumn = cursor.getColumnIndex("ZA_ZPRICERANGE");
            tripUseColumn = cursor.getColumnIndex("ZA_ZUSEDINTRIP");
            cityAreaColumn = cursor.getColumnIndex("ZCITYAREA_ZNAME");
            mtripIdColumn = cursor.getColumnIndex("ZIDMTRIP");
            poiMtripIdColumn = cursor.getColumnIndex("ZA_ZIDMTRIP");

            favoriteColumn = cursor.getColumnIndex("ZA_ZFAVORITE");
            visitedColumn = cursor.getColumnIndex("ZPOIVISIT_ZVISITED");
            visitTripColumn = cursor.getColumnIndex("ZPOIVISIT_ZTRIP");
            symbolColumn = cursor.getColumnIndex("ZSYMBOL");

            hasYelpColumn = cursor.getColumnIndex("ZA_HAS_YELP");
            pictureIdColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");

        }

        /**
         * Inflates a row and attaches a fresh PoiViewHolder, which bindView then fills for each
         * cursor position.
         */
        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = PoiListFragment.this.getInflater().inflate(R.layout.more_search_poi_list_activity_row, null, false);
            view.setTag(new PoiViewHolder(view));
            return view;
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.widget.ResourceCursorAdapter#bindView(android.view.View,
         * android.content.Context, android.database.Cursor)
         */
        @Override
        public final void bindView(View view, Context context, Cursor cursor)
        {
            // Relies on newView having set the tag; every row of this adapter is created there.
            PoiViewHolder viewTag = (PoiViewHolder) view.getTag();
            viewTag.poiId = cursor.getInt(idColumn);
            viewTag.distanceView.setVisibility(View.VISIBLE);

            String poiName = cursor.getString(nameColumn);
            // A row counts as visited only if its visited flag is 1 and its visit trip equals
            // tripId; for example, visited=1 with visit trip 5 while tripId is 7 shows no icon.
            boolean visited = cursor.getInt(visitedColumn) == 1 && tripId == cursor.getInt(visitTripColumn);
            viewTag.mtripId = cursor.getInt(mtripIdColumn);
            viewTag.photoView.symbol = cursor.getString(symbolColumn);
            // The symbol is set on the image view before the picture loads, together with the
            // picture name and its id column.
            ImageLoader.loadResource(viewTag.photoView, cursor.getString(pictureColumn), cursor.getInt(pictureIdColumn));

            // push poi visited icon
            if (visited)
            {
                viewTag.visitedView.setVisibility(View.VISIBLE);
            }
            else
            {
                viewTag.visitedView.setVisibility(View.INVISIBLE);
            }
            // set poi title
            viewTag.titleView.setText(poiName);
            // set rating if available
            viewTag.ratingView.setVisibility(View.VISIBLE);
            viewTag.ratingView.setRating(cursor.getFloat(ratingColumn));
            // push favorite icon on/off
            viewTag.favoriteView.setVisibility(cursor.getFloat(favoriteColumn) == 1 ? View.VISIBLE : View.INVISIBLE);
            // push trip usage icon on/off
            viewTag.tripView.setVisibility(cursor.getInt(tripUseColumn) == 1 ? View.VISIBLE : View.INVISIBLE);

            // show the category name in the address line
            viewTag.addressView.setText(cursor.getString(categoryColumn));
            // set the city area text from the municipality and city area columns
            BrowseActions.bindFirstNonEmpty(viewTag.cityAreaView, compactMode, cursor, municipalityColumn, cityAreaColumn);
          
            // determine the distance location, either from current location or if available from
            // cursor column
            if (location != null && distanceColumn != -1)
            {
                // When the query supplied a distance column, its value is an angle that is
                // converted to meters before formatting.
                viewTag.distanceView.setText(MapUtils.formatDistance(context, MapUtils.angleToMeters(cursor.getDouble(distanceColumn)), useMetric));
            }
            else if (location != null)
            {
                // Without a distance column, the distance is computed from the current location to
                // the row's latitude and longitude.
                final double lon = cursor.getDouble(longitudeColumn);
                final double lat = cursor.getDouble(latitudeColumn);
                viewTag.distanceView.setText(MapUtils.formatDistance(context,
                        MapUtils.distanceMeters(location.getLatitude(), location.getLongitude(), lat, lon), useMetric));
            }
            else
            {
                // With no location, the text is cleared so a reused row does not show a stale
                // distance.
                viewTag.distanceView.setText("");
            }

            // A price range of 0 or less hides the price icon; any positive value is shown.
            int priceRange = cursor.getInt(priceRangeColumn);
            if (priceRange > 0)
            { // show price level only when a price range is set
                viewTag.priceView.setPriceRange(priceRange, false);
                viewTag.priceView.setVisibility(View.VISIBLE);

            }
            else
            {
                viewTag.priceView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Does nothing while the activity is finishing; otherwise it rebinds the indexes before
         * handing the cursor to the superclass.
         */
        @Override
        public final void changeCursor(Cursor cursor)
        {
            // skip when the activity is finishing
            if (PoiListFragment.this.isActivityFinishing())
            {
                return;
            }
            // Indexes must match the new cursor before the superclass triggers a rebind of the
            // visible rows.
            bindColumns(cursor);
            super.changeCursor(cursor);
        }

        @Override
        public final Cursor swapCursor(Cursor cursor)
        {
            // Same order as changeCursor: indexes first, then the swap; the old cursor is
            // returned, not closed.
            bindColumns(cursor);
            return super.swapCursor(cursor);
        }

    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
     * android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Each restartLoader(0, ...) call builds a new loader carrying the current query bundle.
        return new PoiCursorLoader(this, args);
    }
    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content
     * .Loader, java.lang.Object)
     */

    @Override
    public final void onLoadFinished(Loader loader, Object response)
    {

        // The loader's result is a Cursor or null; null leaves the list empty.
        Cursor cursor = (Cursor) response;

        // Swapping rebinds the column indexes and refreshes the rows with the new results.
        poiAdapter.swapCursor(cursor);
        // Setting the adapter again also returns the list to the top for the new results.
        poiList.setAdapter(poiAdapter);
        updateFooter();

    }

    /**
     * Hides the spinner and, in map mode, updates the footers to match whether the last load
     * returned rows.
     */
    private final void updateFooter()
    {
        if (waitingView != null)
        {
            waitingView.setVisibility(View.INVISIBLE);
        }
        if (mapMode)
        {

            // The POI footer's section is shown only when there are no results; for example, a
            // count of 0 makes it VISIBLE and a count of 3 makes it GONE.
            poiFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(poiAdapter != null && poiAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
            // The street footer's section stays hidden on this page in every case.
            streetFooter.findViewById(R.id.hackFooterToHideLL).setVisibility(View.GONE);
        }
    }

    /**
     * Drops the cursor so the list stops using data the loader is releasing.
     */
    @Override
    public final void onLoaderReset(Loader loader)
    {
        poiAdapter.swapCursor(null);
        updateFooter();
    }

    /**
     * Reruns the current query through the debounce so the list picks up the saved POI.
     */
    @Override
    public void onPoiSaved(int id)
    {
        this.performSearch(searchText);

    }

    /**
     * Reruns the current query so the deleted POI leaves the list.
     */
    @Override
    public void onPoiDeleted()
    {
        this.performSearch(searchText);
    }

}
