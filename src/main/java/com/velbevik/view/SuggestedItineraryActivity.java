/*
 * Shows the trip planner's list screen: a section for the user's current itinerary, or a
 * date-picking placeholder when none is saved, followed by suggested itineraries read from the
 * local database. startBackgroundServices builds the UI and runs a background task that reads the
 * current itinerary's dates and asks whether a sync is needed. It then restarts loader 0, and may
 * start the sync service through syncItineraries. Local broadcasts received by refreshReceiver
 * restart the loader and toggle the spinner, and onLoadFinished installs a fresh ItineraryAdapter
 * on each load. The arrivalTime and departureTime fields are shared by the background task, the
 * date dialog callback and DateHeaderHolder. The scroll position is saved in onPause and restored
 * once under a key built per class and per city.
 */
package com.velbevik.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.handler.AppPaths;
import com.velbevik.net.ImageUrlBuilder;
import com.velbevik.model.Itinerary;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.adapter.layout.GridLayoutDecorator;
import com.velbevik.view.adapter.sticky.StickyHeaderAdapter;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.dialog.ItineraryOptionsDialog;
import com.velbevik.view.fragment.dialog.SingleChoiceListDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * StaticFieldLeak is the lint check for inner AsyncTask and loader classes; the anonymous task,
 * loader and receiver here each hold an implicit reference to this activity.
 */
@SuppressLint("StaticFieldLeak")
public class SuggestedItineraryActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks,
        AbsListView.OnScrollListener, DatePickerFragment.DateSelectedListener,
        com.velbevik.view.fragment.dialog.SingleChoiceListDialog.ItemChoiceListener
{

    /**
     * The receiver is registered with LocalBroadcastManager only between onResume and onPause, so
     * broadcasts with this action sent while the screen is paused are not delivered here.
     */
    private final IntentFilter refreshFilter = new IntentFilter("com.velbevik.dl5");
    private StickyListHeadersRecyclerGridView recyclerView;
    /**
     * Package-private so the inner holders and the receiver can reach it; onDestroy sets it to
     * null, which is why most uses check it first.
     */
    SwipeRefreshLayout swipeRefresh;

    /**
     * Starts true and is rewritten by onScrollStateChanged on each scroll state change.
     */
    private boolean isScrolling = true;
    /**
     * Set by onBackRequested so that onPause, which runs as the activity leaves, does not write
     * back the scroll position that was just cleared.
     */
    private boolean skipScrollSave;
    /**
     * Trip dates in epoch milliseconds; a value below 1 counts as unset, and bindDates then
     * substitutes defaults and writes them back here. They are written from the worker thread in
     * prepareItineraries, by onDateSelected and by bindDates.
     */
    private long arrivalTime;
    private long departureTime;
    /**
     * Assigned in startBackgroundServices and read by the SavedItineraryHolder constructor, so
     * that holder must be created after startup and before onDestroy clears this.
     */
    private DateFormat dateFormat;
    /**
     * Only intents whose rq_code extra is 15 are acted on; the fbMode extra then decides whether
     * the spinner turns on or off and whether the list is reloaded.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // A broadcast arriving while the activity is finishing is dropped, so no loader
            // restart is started on a dying screen.
            if (! isFinishing()) {
                if (intent.getIntExtra("rq_code", -1) == 15) {
                    int mode = intent.getIntExtra("fbMode", -1);
                    // Mode 124 turns the spinner on and reloads at once, mode 121 only turns the
                    // spinner off, and mode 122 reloads and then turns it off; any other mode
                    // value is ignored.
                    if (mode == 124) {
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(true);
                        }
                        // restartLoader with id 0 discards any load in progress and starts a fresh
                        // one, so the list is rebuilt from the database as it is now.
                        getSupportLoaderManager().restartLoader(0, null, SuggestedItineraryActivity.this);
                    } else if (mode == 121) {
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    } else if (mode == 122) {
                        getSupportLoaderManager().restartLoader(0, null, SuggestedItineraryActivity.this);
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            }
        }

    };

    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location)
    {

    }

    /**
     * Returns false, so this screen asks the base activity for no location receiver;
     * onLocationResult above is accordingly empty.
     */
    @Override
    public final boolean shouldRegisterLocationReceiver()
    {
        return false;
    }

    @Override
    public final void onBackRequested()
    {
        // Removing the saved position for the current city means the next visit to this screen
        // starts at the top of the list.
        userPrefs.clearKey(getSelectionKey());
        skipScrollSave = true;
        ActivityLauncher.openGuideActivity(this);
    }

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState)
    {
        super.startBackgroundServices(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup would return null.
        setContentView(R.layout.guide_suggested_itinerary_activity);
        AnalyticsEvents.logActivityView("Suggested");
        Context context = getApplicationContext();
        // Read once here, before the loader can create any SavedItineraryHolder, which formats its
        // dates with it.
        dateFormat = AppUtils.getDateFormat(context);
        final View btnRefresh = findViewById(R.id.refreshBtn);
        btnRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ignored while a refresh is already running
                if (! ((swipeRefresh != null && swipeRefresh.isRefreshing()) || isFinishing())
                        && requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                    syncItineraries();
                }
            }
        });
        // The online button from the shared layout is not used on this screen.
        findViewById(R.id.onlineBtn).setVisibility(View.GONE);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // The pull gesture has already shown the spinner by the time onRefresh runs, so without a
        // network it must be switched off explicitly or it would spin indefinitely.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if (requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                    syncItineraries();
                } else if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
        // The pull distance is given as 128 dp and converted with the display metrics, so the
        // threshold has the same physical size on screens of different density.
        swipeRefresh.setDistanceToTriggerSync(AppUtils.dpToPx(128, getResources().getDisplayMetrics()));
        recyclerView = (StickyListHeadersRecyclerGridView) findViewById(R.id.recyclerViewList);
        // The list is configured before any adapter exists; onLoadFinished supplies one only after
        // the first load completes.
        GridLayoutDecorator.apply(recyclerView, context, false, 2);
        // The database work runs off the main thread, and the loader starts only in onPostExecute,
        // so the first list build sees the dates this task read.
        new AsyncTask()
        {

            @Override
            protected Object doInBackground(Object[] params)
            {
                return prepareItineraries();
            }

            @Override
            protected void onPostExecute(Object needsActualization)
            {
                if (! isFinishing()) {
                    // The list is loaded whatever the sync decision, so rows already in the
                    // database appear while any sync runs.
                    getSupportLoaderManager().restartLoader(0, null, SuggestedItineraryActivity.this);
                    // A sync starts only when prepareItineraries returned TRUE, which is the case
                    // where needsSync reported true. A null result means needsSync was false or an
                    // exception occurred, and then the spinner is only stopped.
                    if (needsActualization != null && (boolean) needsActualization) {
                        syncItineraries();
                    } else if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            }

            @Override
            protected void onPreExecute()
            {
                // The offset is set before the spinner is shown, so the indicator first appears 24
                // dp down from the top of the layout.
                swipeRefresh.setProgressViewOffset(false, 0,
                        AppUtils.dpToPx(24, getResources().getDisplayMetrics()));
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(true);
                }
            }

            // Runs on the worker thread and has two outcomes: TRUE when a sync is due, and null
            // otherwise. As a side effect it copies the current itinerary's dates into the
            // activity fields.
            private Boolean prepareItineraries () {
                DatabaseManager dao = DatabaseManager.getInstance(getApplicationContext());
                try {
                    // Initialization comes before the queries below, which read itinerary data.
                    Itinerary.initialize(context);
                    Itinerary currentItinerary = Itinerary.getCurrent(dao);
                    // With no current itinerary the date fields keep their previous values, 0 on
                    // first start, and bindDates later falls back to its default dates.
                    if (currentItinerary != null) {
                        arrivalTime = currentItinerary.getStartTime();
                        departureTime = currentItinerary.getEndTime();
                    }
                    if (Itinerary.needsSync(dao)) {
                        return true;
                    }
                } catch (Exception e) {
                    // Logging and falling through leaves any dates already copied in place and
                    // returns null, so onPostExecute only stops the spinner.
                    AppUtils.logError(e, false);
                }
                // Null covers both "needsSync returned false" and "an exception was logged".
                return null;
            }
        }.execute();
    }

    /**
     * Shows the spinner and asks AutoSyncManadgerIntentService for action 15 with the current
     * city. Nothing here turns the spinner off; in this class that happens in refreshReceiver for
     * modes 121 and 122.
     */
    public final void syncItineraries()
    {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        Context context = getApplicationContext();
        // start intent service
        AppSettings settings = AppSettings.getInstance(getApplicationContext());
        String city = settings.getCity();
        try {
            Intent i = new Intent(context, AutoSyncManadgerIntentService.class);
            i.putExtra("action", 15);
            // The city goes under this extra key as it stands; an empty or null city is passed
            // through unchanged.
            i.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", city);
            context.startService(i);
        } catch (Exception e) {
            // A failure to start the service is logged and not rethrown, so callers carry on
            // normally.
            AppUtils.logError(e, false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState)
    {
        // Any state other than idle, touch scrolling or flinging, counts as scrolling.
        isScrolling = scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 30 always switches to trip mode and closes this screen, whatever the result code
        // or data.
        switch (requestCode) {
            case 30:
                ActivityLauncher.openTripMode(this, true);
                finish();
                break;
            case 34:
                // Request 34 acts only on RESULT_OK with data; the chosen value is read from the
                // facebook-session extra, with -1 when it is missing, which falls to the default
                // branch.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    int reSelected = data.getIntExtra("facebook-session", -1);
                    switch (reSelected) {
                        case 12111111:
                            // Without a network the requireNetwork call handles the message and
                            // nothing is opened.
                            if (requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                                Context context = getApplicationContext();
                                // A logged-in user goes straight to loading the trip with this
                                // activity's own intent; otherwise login selection is opened with
                                // the chosen value passed on.
                                if (AppPreferences.isLoggedIn(context)) {
                                    ActivityLauncher.openLoadTripWithIntent(this, getIntent());
                                } else {
                                    ActivityLauncher.openApiLoginSelection(this, reSelected);
                                }
                            }
                            break;
                        // The same effect as request 30 above, reached through a choice returned
                        // in the result data.
                        case 30:
                            ActivityLauncher.openTripMode(this, true);
                            finish();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering here and unregistering in onPause limits delivery of refresh broadcasts to
        // the time the screen is in the foreground.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshReceiver, refreshFilter);
    }

    @Override
    protected void onPause()
    {
        // save current position
        if (! skipScrollSave && recyclerView != null && recyclerView.getFirstVisiblePosition() > 0) {
            // Position 0 is never written, because onLoadFinished already scrolls to the top when
            // the stored value is 0 or missing.
            userPrefs.setInt(getSelectionKey(), recyclerView.getFirstVisiblePosition());
        }
        super.onPause();
        // Unregistering after super.onPause keeps the receiver registered only as long as the
        // onResume registration above.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // References are dropped so the destroyed activity's views and formatter are not reached
        // by late callbacks; the receiver and the async callbacks check for null or isFinishing
        // before use.
        dateFormat = null;
        if (recyclerView != null) recyclerView.resetAdapter();
        recyclerView = null;
        swipeRefresh = null;
    }

    /**
     * Builds a key from the fixed prefix, this class's name and the current city, e.g.
     * current_selection_com.velbevik.view.SuggestedItineraryActivity_X for a city X, so each city
     * keeps its own saved position.
     */
    private String getSelectionKey()
    {
        return  "current_selection_"
                + SuggestedItineraryActivity.this.getClass().getName()
                + "_"
                + AppSettings.getInstance(getApplicationContext()).getCity();
    }

    @Override
    public final void onItemChosen (int reqCode, int itemId)
    {
        // Only request code 1045 is handled; choice 12111111 turns trip edit mode on, and 12111112
        // opens the trip genius screen with false and request 30. Other codes and choices are
        // ignored. DateHeaderHolder also calls this directly.
        if (reqCode == 1045)
        {
            switch (itemId) {
                case 12111111:
                    ActivityLauncher.setTripEditMode(this, true);
                    break;
                case 12111112:
                    ActivityLauncher.openTripGenius(this, false, 30);
                    break;
            }
        }
    }

    @Override
    public final void onDateSelected (long dateMillis, boolean isStartDate)
    {
        if (isStartDate) {
            // Only the picked side changes; if the other side is still below 1 when the list
            // rebinds, bindDates replaces both dates with its defaults.
            arrivalTime = dateMillis;
        } else {
            departureTime = dateMillis;
        }
        // Reloading rebuilds the adapter, so the date placeholder row binds again with the new
        // date.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount)
    {
    }

    @Override
    public Loader<ArrayList<ItineraryItem>> onCreateLoader(int id, Bundle params)
    {
        // The id and params arguments are ignored; each restart gets a new loader for the same
        // list.
        return new AsyncTaskLoader<ArrayList<ItineraryItem>>(this)
        {
            @Override
            public ArrayList<ItineraryItem> loadInBackground()
            {
                return loadItineraryList();
            }

            @Override
            protected void onStartLoading()
            {
                super.onStartLoading();
                // AsyncTaskLoader does not load by itself when started; forceLoad makes each
                // start, including each restartLoader, rerun loadInBackground, so no earlier
                // result is reused.
                forceLoad();
            }

            // Builds the rows in display order. First comes the Your Itinerary header, then a
            // no-saved placeholder if the user query is empty, then at most one saved row. A
            // Suggested Itineraries header follows, with one row per suggested record. Example: no
            // user rows and 3 suggestions give 6 items: header, placeholder, header and three
            // suggestions.
            private ArrayList<ItineraryItem> loadItineraryList()
            {
                ArrayList<ItineraryItem> ids = null;
                try {
                    ids = new ArrayList<ItineraryItem>();
                    final DatabaseManager database = DatabaseManager.getInstance(getContext());
                    Cursor userCursor = null;
                    try {
                        userCursor = Itinerary.queryUserItineraries(database);

                        // Both branches make this the first row with section type and id, so the
                        // list always starts with this header when the user query succeeds.
                        ItineraryItem l = new ItineraryItem();

                        l.title = getString(R.string.Your_Itinerary);
                        if (userCursor != null && userCursor.getCount() > 0) {
                            l.type = SECTION_ITINERARY_SUGGESTION;
                            l.id = SECTION_ITINERARY_SUGGESTION;
                            ids.add(l);
                        } else {
                            l.type = SECTION_ITINERARY_SUGGESTION;
                            l.id = SECTION_ITINERARY_SUGGESTION;
                            ids.add(l);
                            l = new ItineraryItem();
                            l.id = TYPE_NO_SAVED_ITINERARY;
                            l.type = TYPE_NO_SAVED_ITINERARY;
                            ids.add(l);
                        }
                        // moveToNext is called once, so only the first user itinerary becomes a
                        // row; its columns are read as 0 id, 1 title, 3 image and 4 image id.
                        if (userCursor != null && userCursor.moveToNext() && ! isFinishing()) {
                            l = new ItineraryItem();
                            l.type = TYPE_ITINERARY_ITEM;
                            l.title = StringUtils.formatTitle(userCursor.getString(1));
                            l.id = userCursor.getInt(0);
                            l.image = userCursor.getString(3);
                            l.imageId = userCursor.getInt(4);
                            ids.add(l);
                        }
                    } catch (Exception e) {
                        // A failure here is logged and the rows added so far are kept; the
                        // suggested part below still runs.
                        AppUtils.logError(e, false);
                    } finally {
                        AppUtils.closeQuietly(userCursor);
                    }
                    // Each isFinishing check stops building early and returns the partial list,
                    // which the finishing activity then ignores in onLoadFinished.
                    if (! isFinishing()) {
                        Cursor suggestedCursor = null;
                        try {
                            suggestedCursor = Itinerary.querySuggestedItineraries(database);
                            // With no suggested records, no Suggested Itineraries header is added
                            // either.
                            if (suggestedCursor != null && suggestedCursor.getCount() > 0) {
                                if (! isFinishing()) {
                                    ItineraryItem l = new ItineraryItem();
                                    l.title = getString(R.string.Suggested_Itineraries);
                                    l.id = SECTION_ITINERARY_SUGGESTION;
                                    l.type = SECTION_ITINERARY_SUGGESTION;
                                    ids.add(l);

                                    // Suggested columns are read by position as 0 id, 1 title, 2
                                    // duration, 3 theme, 4 description, 6 image, 7 code and 8
                                    // image id.
                                    while (suggestedCursor.moveToNext()) {
                                        if (! isFinishing()) {
                                            l = new ItineraryItem();
                                            l.type = TYPE_ITINERARY_SUGGESTION_LIST;
                                            l.title = suggestedCursor.getString(1);
                                            l.duration = suggestedCursor.getInt(2);
                                            l.theme = suggestedCursor.getString(3);
                                            l.description = suggestedCursor.getString(4);
                                            l.id = suggestedCursor.getInt(0);
                                            l.code = suggestedCursor.getString(7);
                                            l.image = suggestedCursor.getString(6);
                                            l.imageId = suggestedCursor.getInt(8);
                                            // The share id is looked up by column name; if the
                                            // column is absent, getColumnIndex gives -1, getInt
                                            // then throws, and the catch below keeps only the rows
                                            // added before.
                                            l.shareId = suggestedCursor.getInt(suggestedCursor.getColumnIndex("ztrip_zidshare"));
                                            ids.add(l);
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        } finally {
                            AppUtils.closeQuietly(suggestedCursor);
                        }
                    }

                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    // Null is delivered to onLoadFinished, which then removes the adapter and
                    // leaves the list empty.
                    return null;
                }
                return ids;
            }
        };
    }

    /**
     * Each non-empty result gets a new adapter. A saved position is restored only when it lies in
     * the range 0 < current < size, and its key is then cleared so it is used once. Example: saved
     * 4 with 6 rows restores row 4; saved 7 with 6 rows scrolls to the top and keeps the key.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        ArrayList<ItineraryItem> ids = (ArrayList<ItineraryItem>) data;
        if (! isFinishing() && recyclerView != null) {
            if (ids != null && ! ids.isEmpty()) {
                recyclerView.setAdapter(new ItineraryAdapter(ids));
                final String selectionKey = getSelectionKey();
                int current = userPrefs.getInt(selectionKey, 0);
                final int longLastGridItem = ids.size();
                if (current > 0 && longLastGridItem > 0 && current < longLastGridItem) {
                    // restoring last position
                    recyclerView.setSelection(current);
                    // clear selection cache
                    userPrefs.clearKey(selectionKey);
                } else {
                    recyclerView.scrollToPosition(0);
                }
            } else {
                // A null or empty result removes the adapter, so the list shows no rows.
                recyclerView.setAdapter(null);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // The adapter holds the list of the loader being reset, so it is dropped.
        if (! isFinishing() && recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * is used to hold information for suggested itinerary
     */
    public static final class ItineraryItem
    {
        /**
         * One list row. The type field picks the view holder and decides which fields are filled:
         * headers use only title, the saved row uses title, id, image and imageId, and suggestion
         * rows fill all fields.
         */
        public String title;
        // duration
        public long duration;
        // theme
        public String theme;
        // description
        public String description;
        // id
        public int id;
        // code
        public String code;
        // image
        public String image;
        // type
        public int type;
        /** image ID */
        public int imageId;
        /** share id */
        public int shareId;
    }

    /**
     * These values act both as view types and as row ids for headers and the placeholder; the
     * section value is 0, so every header row has id 0. getItemViewType returns -1 for
     * out-of-range positions, which matches none of these.
     */
    private static final int TYPE_ITINERARY_SUGGESTION_LIST = -443;
    private static final int SECTION_ITINERARY_SUGGESTION = 0;
    private static final int TYPE_NO_SAVED_ITINERARY = -1001;
    private static final int TYPE_ITINERARY_ITEM = -442;
    private static final int TYPE_ADVERTISING_SUGGESTION = -441;

    /**
     * Serves the loader's rows and answers the sticky-header contract minimally: one column, each
     * position its own section, header id -1 and no separate header holder. Headers are ordinary
     * section rows that isHeader marks.
     */
    private final class ItineraryAdapter
            extends RecyclerView.Adapter
            implements
                StickyHeaderAdapter
    {
        /**
         * The loader's list is stored as given, not copied, and is not modified by the adapter.
         */
        private final ArrayList<ItineraryItem> items;

        private ItineraryAdapter(ArrayList<ItineraryItem> items)
        {
            this.items = items;
        }

        /**
         * Maps each view type to a layout and holder; the suggestion type, and any value not
         * listed, falls to the final else.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
        {
            if (type == TYPE_NO_SAVED_ITINERARY) {
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // load the item
                View view = li.inflate(R.layout.guide_suggested_no_user_iti, parent, false);
                return new DateHeaderHolder(view);
            } else if (type == SECTION_ITINERARY_SUGGESTION) {
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // load the item
                View view = li.inflate(R.layout.guide_suggested_iti_list_hearder, parent, false);
                return new SectionHeaderHolder(view);
            } else if (type == TYPE_ITINERARY_ITEM) {
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // load the item
                View view = li.inflate(R.layout.guide_suggested_itit_itinerary_items, parent, false);
                return new SavedItineraryHolder(view);
            } else if (type == TYPE_ADVERTISING_SUGGESTION) {
                // This branch inflates through the parent's context, while the others use the
                // activity's inflater service.
                LayoutInflater li = LayoutInflater.from(parent.getContext());
                // load the item
                final View view = li.inflate(R.layout.guide_suggested_itit_itinerary_items_buy_sugg, parent, false);
                View upgrade = view.findViewById(R.id.upgradeBtn);
                upgrade.setVisibility(View.VISIBLE);
                upgrade.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        Context context = getApplicationContext();
                        if (context != null && ! isFinishing()) {
                            // The purchase flow gets the display name of the current city.
                            launchPurchase(AppSettings.getInstance(context).getCityName(context), true);
                        }
                    }
                });
                // An anonymous holder is enough because this row binds no data per position.
                return new RecyclerView.ViewHolder(view){};
            } else {
                // type is default
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // load the item
                View view = li.inflate(R.layout.guide_suggested_itit_suggested_items, parent, false);
                return new SuggestedItineraryHolder(view);
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder rowHolder, int position)
        {
            // The type is read again from the row, so each cast below relies on onCreateViewHolder
            // having built the matching holder for that type.
            int type = getItemViewType(position);
            if (type == TYPE_ADVERTISING_SUGGESTION) {
                // nothing to bind for advertising
            } else if (type == TYPE_NO_SAVED_ITINERARY) {
                DateHeaderHolder holder = (DateHeaderHolder) rowHolder;
                // The activity's date fields are passed in, and bindDates writes any defaults it
                // chooses back into them.
                holder.bindDates (arrivalTime, departureTime, getApplicationContext());
            } else if (type == SECTION_ITINERARY_SUGGESTION) {
                final SectionHeaderHolder holder = (SectionHeaderHolder) rowHolder;
                ItineraryItem item = getItem(position);
                String actual = item.title;
                if (! StringUtils.isEmpty(actual)) {
                    // An empty title clears the text, so a recycled header holder does not keep
                    // the previous title.
                    holder.titleText.setText(actual.toUpperCase());
                } else {
                    holder.titleText.setText("");
                }
            } else if (type == TYPE_ITINERARY_ITEM) {
                SavedItineraryHolder holder = (SavedItineraryHolder) rowHolder;
                ItineraryItem item = getItem(position);
                ImageLoader.loadLocalImage(item.image, holder.photoView, false);
                holder.titleText.setText(StringUtils.formatTitle(item.title));
                holder.itineraryId = item.id;
            } else if (type == TYPE_ITINERARY_SUGGESTION_LIST) {
                SuggestedItineraryHolder holder = (SuggestedItineraryHolder) rowHolder;
                ItineraryItem currentPoi = getItem(position);
                // photo
                String imageAdvertisingUrl = currentPoi.image;
                // A URL is built only when imageId is positive; e.g. imageId 0 gives a null URL,
                // and the loader receives only the image string.
                String imageUrl = (currentPoi.imageId > 0
                        ? ImageUrlBuilder.build(currentPoi.imageId, imageAdvertisingUrl)
                        : null);
                ImageLoader.loadUrl(imageAdvertisingUrl, imageUrl, holder.photoView, AppPaths.getInstance(getApplicationContext()).getGraphicsDir());
                holder.titleText.setText(StringUtils.formatTitle(currentPoi.title));
                // duration
                if (currentPoi.duration > 0) {
                    long m = currentPoi.duration;
                    holder.durationText.setText(getString(R.string.Duration_tow_points__STRING,
                            AppUtils.formatDuration(getApplicationContext(), m)));
                } else {
                    holder.durationText.setText("");
                }
                // theme
                String theme = currentPoi.theme;
                if (theme != null && theme.length() > 0) {
                    holder.themeText.setText(getString(R.string.Topic_tow_points__STRING, theme));
                } else {
                    holder.themeText.setText("");
                }
                // description
                String description = currentPoi.description;
                if (! StringUtils.isEmpty(description)) {
                    holder.descriptionText.setVisibility(View.VISIBLE);
                    holder.descriptionText.setText(description);
                } else {
                    holder.descriptionText.setVisibility(View.GONE);
                    holder.descriptionText.setText(description);
                }
                // The click handler selects by the share id, not by the row id.
                holder.itineraryItemId = currentPoi.shareId;
                holder.itineraryCode = currentPoi.code;
            }

        }

        @Override
        public final int getItemViewType(int position)
        {
            ItineraryItem i = getItem(position);
            // Out-of-range positions report -1 instead of throwing.
            return i == null ? -1 : i.type;
        }

        @Override
        public final long getItemId(int position)
        {
            ItineraryItem i = getItem(position);
            // Header rows all report id 0 and the placeholder reports -1001, so ids here repeat
            // across headers.
            return i != null ? i.id : -1;
        }

        @Override
        public final int getItemCount()
        {
            return items != null ? items.size() : 0;
        }

        private ItineraryItem getItem(int position)
        {
            // Negative, too large or null-list positions yield null; callers then fall back to -1.
            return position >= 0 && items != null && position < items.size() ? items.get(position) : null;
        }

        @Override
        public final boolean hasHeaders()
        {
            return true;
        }

        @Override
        public final int getColumnCount()
        {
            return 1;
        }

        @Override
        public final int getSectionForPosition(int position)
        {
            return position;
        }

        @Override
        public final boolean isHeader(int position)
        {
            // Only section rows count as headers; in the six-item example above, these are
            // positions 0 and 2.
            return getItemViewType(position) == SECTION_ITINERARY_SUGGESTION;
        }

        @Override
        public final long getHeaderId(int position)
        {
            return -1;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent)
        {
            return null;
        }

        @Override
        public final void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position)
        {
        }

        @Override
        public final int getPositionForSection(int sectionIndex)
        {
            return sectionIndex;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final long getHeaderIdForPosition(int position)
        {
            return -1;
        }

    }

    /**
     * a ViewHolder describes an item view and metadata about its place within the RecyclerView.
     */
    final class SavedItineraryHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /**
         * Set on bind, but the click handler works on the current itinerary from the database
         * instead.
         */
        public int itineraryId;
        public final TextView titleText;
        public final ImageViewWithCallBack photoView;
        public final TextView visitText;

        public SavedItineraryHolder(View v)
        {
            super(v);
            v.setOnClickListener(this);
            titleText = (TextView) v.findViewById(R.id.titleNameTV);
            visitText = (TextView) v.findViewById(R.id.visitTV);
            Context context = getApplicationContext();
            DatabaseManager dao = DatabaseManager.getInstance(context);
            // The current itinerary is read on the main thread each time a holder is created, and
            // its date range is shown once; binding does not update it.
            Itinerary iti = Itinerary.getCurrent(dao);

            long selection = iti.getStartTime();
            long end = iti.getEndTime();
            // The range appears only when both dates are positive; otherwise the visit text keeps
            // its layout default.
            if (selection > 0 && end > 0) {
                visitText.setText(String.format("%s - %s",
                            dateFormat.format(selection),
                            dateFormat.format(end)
                        ));
            }

            photoView = (ImageViewWithCallBack) v.findViewById(R.id.photoIV);
            AppPreferences appPreferences = AppPreferences.getInstance(v.getContext());
            // The photo height is screen height divided by AppPreferences.getThree(), and the same
            // value is the photo container's minimum height, so the container can grow taller but
            // not shrink below it.
            int minHeight = appPreferences.screenHeight / AppPreferences.getThree();
            photoView.getLayoutParams().height = minHeight;
            // setup callback
            photoView.setImageCallBack(new ImageLoadCallback()
                {

                    @Override
                    public void onImageLoaded()
                    {
                    }

                    @Override
                    public boolean onImageFailed()
                    {
                        // A failed load clears any old bitmap and shows the default destination
                        // background.
                        photoView.setImageBitmap(null);
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setBackgroundResource(R.drawable.default_destination_bkg);
                        return false;
                    }
                });
            // setup photo LL to be a minimum height but be also able to be extanded
            View photoLL = v.findViewById(R.id.photoLL);
            photoLL.setMinimumHeight(minHeight);
        }

        @Override
        public final void onClick(View view)
        {
            Context context = getApplicationContext();
            DatabaseManager dao = DatabaseManager.getInstance(context);
            Itinerary iti = Itinerary.getCurrent(dao);
            // With dates set, edit mode is flipped by inverting the stored trip_is_edit_mode
            // preference, which defaults to false. Without dates, the date dialog opens with the
            // same flag as the departure picker below and -1 in place of a preset time.
            if (iti.hasDates()) {
                ActivityLauncher.setTripEditMode(SuggestedItineraryActivity.this, ! AppPreferences.getInstance(context).getBoolean("trip_is_edit_mode", false));
            } else {
                ActivityLauncher.showDateDialog(getSupportFragmentManager(), false, -1L, false);
            }
        }

    }

    /**
     * a ViewHolder describes an item view and metadata about its place within the RecyclerView.
     */
    public final class SectionHeaderHolder extends RecyclerView.ViewHolder
    {
        public final TextView titleText;

        public SectionHeaderHolder(View v)
        {
            super(v);
            // The inflated header layout's root view must itself be a TextView, since it is cast
            // directly.
            titleText = (TextView) v;
        }
    }

    /**
     * a ViewHolder describes an item view and metadata about its place within the RecyclerView.
     */
    final class SuggestedItineraryHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /**
         * Holds the suggestion's share id, copied in on bind and passed to selectSuggested on
         * click.
         */
        public int itineraryItemId;
        public String itineraryCode;
        public final TextView titleText;
        public final TextView durationText;
        public final TextView themeText;
        public final TextView descriptionText;
        public final ImageViewWithCallBack photoView;

        public SuggestedItineraryHolder(View v)
        {
            super(v);
            v.setOnClickListener(this);
            titleText = (TextView) v.findViewById(R.id.titleNameTV);
            durationText = (TextView) v.findViewById(R.id.durationTV);
            themeText = (TextView) v.findViewById(R.id.themeTV);
            descriptionText = (TextView) v.findViewById(R.id.descriptionTV);

            photoView = (ImageViewWithCallBack) v.findViewById(R.id.photoIV);
            AppPreferences appPreferences = AppPreferences.getInstance(v.getContext());
            int minHeight = appPreferences.screenHeight / AppPreferences.getThree();
            photoView.getLayoutParams().height = minHeight;
            // setup callback
            photoView.setImageCallBack(new ImageLoadCallback()
            {

                @Override
                public void onImageLoaded()
                {
                }

                @Override
                public boolean onImageFailed()
                {
                    photoView.setImageBitmap(null);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setBackgroundResource(R.drawable.default_destination_bkg);
                    return false;
                }
            });
            // setup photo LL to be a minimum height but be also able to be extanded
            View photoLL = v.findViewById(R.id.photoLL);
            photoLL.setMinimumHeight(minHeight);
        }

        @Override
        public final void onClick(View view)
        {
            // Clicks during a refresh are ignored, so a suggestion is not selected while a sync
            // may still be rewriting the data.
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                return;
            }
            new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        // The selection is written on a worker thread; trip mode opens only after
                        // it completes, and only if the activity is not finishing.
                        Itinerary.selectSuggested (itineraryItemId, DatabaseManager.getInstance(getActivity().getApplicationContext()));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result)
                    {
                        super.onPostExecute(result);
                        if (! isFinishing()) {
                            ActivityLauncher.openTripMode(SuggestedItineraryActivity.this, false);
                        }
                    }
                }.execute();
        }

        private SuggestedItineraryActivity getActivity()
        {
            // Gives the nested anonymous task access to the outer activity.
            return SuggestedItineraryActivity.this;
        }

    }

    /**
     * a ViewHolder describes an item view and metadata about its place within the RecyclerView.
     */
    public final class DateHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        /**
         * The six views show each date split into day of month, month and year, and weekday.
         */
        private final TextView arrivalDayText;
        private final TextView departureDayText;
        private final TextView departureMonthText;
        private final TextView arrivalMonthText;
        private final TextView departureWeekdayText;
        private final TextView arrivalWeekdayText;
        /**
         * -1 until bindDates first runs; the click handlers then use these values as the dates
         * currently shown.
         */
        private long arrivalTimeMillis = -1;
        private long departureTimeMillis = -1;

        public DateHeaderHolder(View v)
        {
            super(v);
            View addToTrip = v.findViewById(R.id.addToTripTL);
            addToTrip.setVisibility(View.GONE);
            View button = v.findViewById(R.id.createYourItineraryBtn);
            button.setOnClickListener(this);
            v.findViewById(R.id.manualyAddPlaceLL).setOnClickListener(this);

            this.arrivalDayText = (TextView) v.findViewById(R.id.dayNumberArrivalTV);
            this.departureDayText = (TextView) v.findViewById(R.id.dayNumberDepartureTV);
            this.departureMonthText = (TextView) v.findViewById(R.id.mounthDepartureTV);
            this.arrivalMonthText = (TextView) v.findViewById(R.id.mounthArrivalTV);
            this.departureWeekdayText = (TextView) v.findViewById(R.id.dayNameDepartureTV);
            this.arrivalWeekdayText = (TextView) v.findViewById(R.id.dayNameArrivalTV);
            View dateTripArrivalLL = v.findViewById(R.id.dateTripArrivalLL);
            dateTripArrivalLL.setOnClickListener(this);
            View dateTripDepartureLL = v.findViewById(R.id.dateTripDepartureLL);
            dateTripDepartureLL.setOnClickListener(this);
        }

        /**
         * If either date is below 1, both are replaced: arrival becomes now and departure now plus
         * two days. Example: arrival 0 with a set departure gives arrival now and departure two
         * days later, discarding the given departure. The chosen values are written back to the
         * activity fields, and the parameters are reassigned so the formatting below uses them.
         */
        public final void bindDates (long arrivalTime, long departureTime, Context context)
        {
            Calendar calenday = Calendar.getInstance();
            if (arrivalTime < 1 || departureTime < 1) {
                arrivalTimeMillis = calenday.getTimeInMillis();
                calenday.add(Calendar.DAY_OF_MONTH, 2);
                departureTimeMillis = calenday.getTimeInMillis();
            } else {
                arrivalTimeMillis = arrivalTime;
                departureTimeMillis = departureTime;
            }
            arrivalTime = SuggestedItineraryActivity.this.arrivalTime = arrivalTimeMillis;
            departureTime = SuggestedItineraryActivity.this.departureTime = departureTimeMillis;

            calenday.setTimeInMillis(arrivalTime);
            Date arrivalDate = calenday.getTime();
            Locale l = Locale.getDefault();
            // Each date is shown as dd, then with the month-year and weekday patterns from string
            // resources, all uppercased in the default locale.
            arrivalDayText.setText(AppUtils.formatDate("dd", arrivalDate.getTime(), context).toUpperCase(l));
            arrivalMonthText.setText(AppUtils.formatDate(getString(R.string.MMM_y), arrivalDate.getTime(), context).toUpperCase(l));
            arrivalWeekdayText.setText(AppUtils.formatDate(getString(R.string.EEEE), arrivalDate.getTime(), context).toUpperCase(l));
            calenday.setTimeInMillis(departureTime);
            Date departureDate = calenday.getTime();
            departureDayText.setText(AppUtils.formatDate("dd", departureDate.getTime(), context).toUpperCase(l));
            departureMonthText.setText(AppUtils.formatDate(getString(R.string.MMM_y), departureDate.getTime(), context).toUpperCase(l));
            departureWeekdayText.setText(AppUtils.formatDate(getString(R.string.EEEE), departureDate.getTime(), context).toUpperCase(l));
            departureDayText.invalidate();
            departureMonthText.invalidate();
            departureWeekdayText.invalidate();
            arrivalDayText.invalidate();
            arrivalMonthText.invalidate();
            arrivalWeekdayText.invalidate();
        }

        @Override
        public final void onClick(View view)
        {
            switch (view.getId()) {
                case R.id.createYourItineraryBtn:
                case R.id.manualyAddPlaceLL:
                    Context context = getApplicationContext();
                    DatabaseManager dao = DatabaseManager.getInstance(context);
                    Itinerary iti = Itinerary.getCurrent(dao);
                    // The dates shown, possibly bindDates' defaults, are stored on the current
                    // itinerary and saved before leaving this list.
                    iti.setStartTime(arrivalTimeMillis);
                    iti.setEndTime(departureTimeMillis);
                    Itinerary.save(iti, true, dao);
                    AppState appstate = AppState.getInstance(getApplicationContext());
                    // With no sync pending, this takes the same path as choosing option 12111111
                    // in the options dialog; with a sync pending, the dialog lets the user choose.
                    if (! appstate.isSyncPending) {
                        onItemChosen(1045, 12111111);
                    } else {
                        ItineraryOptionsDialog.show(getSupportFragmentManager());
                    }
                    break;
                case R.id.geniusLL:
                    // Has no effect here; the constructor registers no listener for this view.
                    break;
                // The dialog opens preset to the displayed date. Its result comes back through
                // onDateSelected with the start flag set as shown.
                case R.id.dateTripArrivalLL:
                    ActivityLauncher.showDateDialog(getSupportFragmentManager(), true,
                            arrivalTimeMillis, false);
                    break;
                case R.id.dateTripDepartureLL:
                    ActivityLauncher.showDateDialog(getSupportFragmentManager(), false,
                            departureTimeMillis, false);
                    break;
                default:
                    break;

            }
        }
    }
}
