/*
 * Shows the visits of the current trip day as a horizontal pager of cards and mirrors the selected
 * card on the map fragment. The data comes from support loaders that all run the same itinerary
 * query. Loader 0 fills the pager. Loader 3 refills the pager after a day change or a deletion,
 * then restarts loader 4, which hands its cursor to the map. Each card view carries a
 * PoiViewHolder under tag key -111 and its cursor position as its plain tag, and the page listener
 * uses these to find the selected card and show it on the map. The selected poi, zoom, subject and
 * position are stored in preferences under keys built from the browser class name and city; they
 * are written when a card is tapped and the poi and zoom are consumed once at startup.
 */
package com.velbevik.view.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapAction;
import com.velbevik.types.RouteOrigin;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.ModelCursorProvider;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;
import com.velbevik.model.NavigationRepository;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.adapter.CursorPagerAdapter;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.calendar.TripDateFragment;
import com.velbevik.view.editor.DateSelector;
import com.velbevik.view.fragment.map.MapFragment2;
import com.velbevik.view.fragment.poi.PoiDialogFragment;
import com.velbevik.view.fragment.review.RatingDialogFragment;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.dialog.PoiActionDialog;
import com.velbevik.view.trip.dialog.VisitedDialog;

/**
 * Base map activity of the trip. It shows the visits of the current trip day
 * in a banner gallery and on the map.
 */
public abstract class BaseTripMapActivity<T extends MapFragment2> extends BaseMapViewActivity<T> implements
        LoaderManager.LoaderCallbacks, DateSelector.DateSelectionListener, MapFragment2.Listener,
        PoiActionDialog.PoiActionListener {
    /**
     * Card width in pixels, set in startBackgroundServices to the screen width minus an eighth of
     * it, and applied to each row inflated in newView.
     */
    private int listItemWidth;
    /**
     * Pager of visit cards; it is nulled in onDestroy, and the page, loader and reset callbacks
     * check isFinishing before touching it.
     */
    protected BannerGallery bannerGallery;
    /**
     * Poi id restored from preferences at startup; reset to -1 whenever a fresh cursor is shown.
     */
    protected int savedPosition;
    /**
     * Zoom level stored by the last card tap, or -1 when none was stored; its key is removed right
     * after reading.
     */
    protected int savedZoom;
    /**
     * Set once startBackgroundServices has finished its setup.
     */
    protected boolean initialized;
    /**
     * When true, the next handled page change shows the poi on the map without centering on it; it
     * is cleared after that one page.
     */
    protected boolean suppressSelection = false;
    /**
     * Copied from AppState.isMapReady at startup.
     */
    protected boolean hasSettingEnabled;
    /**
     * Current itinerary; if null it is loaded lazily on the loader's background thread, and its
     * displayDay and periodType are updated by the day callbacks and the tap handler.
     */
    protected Itinerary tripSession;
    /**
     * Visit treated as the current one: its row shows the symbol instead of a number, and the
     * first row's walking distance is measured from it.
     */
    protected Poi currentPlan;

    private LayoutInflater inflater;
    private TripDateFragment dateFragment;
    /**
     * True when the last tapped card was the first row; it is passed to showBookingOptions
     * together with its negation.
     */
    boolean firstDayOfTrip;
    /**
     * Starts true, so the first page selection event is dropped; the listener clears it after
     * dropping one event, and reloadTripData sets it again.
     */
    boolean ignorePageChange = true;
    /**
     * Poi id of the row before the last tapped card, -1 until set; a tap on the first row leaves
     * it unchanged.
     */
    int selectedIndex = -1;
    /**
     * Display day copied from the session on each background load.
     */
    int currentDay = 0;
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageSelected(int page) {
            if (isFinishing()) {
                return;
            }
            if (ignorePageChange) {
                ignorePageChange = false;
                return;
            }
            // Let's center the map on the new selected index.
            final View selected = bannerGallery.findViewWithTag(bannerGallery.getCurrentItem());
            // If no view carries that position tag there is nothing to show, and both flags stay
            // as they are.
            if (selected == null) {
                return;
            }
            // The holder stored under -111 is a PoiTag filled in by bindView, so its coordinates
            // and ids are those of the row last bound to this view.
            final PoiTag tag = (PoiTag) selected.getTag(-111);
            if (tag != null) {
                double latitude = tag.latitude;
                double longitude = tag.longitude;

                // Next step is to send it to the map so that it is visible and
                // selected.
                if (MapUtils.isValidCoordinate(latitude, longitude)) {
                    final Location point = new Location("");
                    point.setLatitude(latitude);
                    point.setLongitude(longitude);
                    // dayIndex, the row's one-based position, is passed as a string; for the third
                    // card that is "3".
                    mapFragment.showPoi(point, ("" + tag.dayIndex), tag.subjectId, tag.mainColor, tag.symbol,
                            true, tag.poiId, false);
                    // Centering is skipped when suppressSelection was set, and that flag is then
                    // cleared, so only one page change is affected.
                    if (!ignorePageChange && !suppressSelection) {
                        mapFragment.centerOn(point);
                    }
                    suppressSelection = false;
                    // Storing the poi id under the poi key lets startBackgroundServices restore it
                    // as savedPosition on the next start.
                    preferences.setInt(getPoiKey(), tag.poiId);
                    ignorePageChange = false;
                }
            }
        }

        @Override
        public final void onPageScrollStateChanged(int arg0) {
            // Do nothing.
        }

        @Override
        public final void onPageScrolled(int arg0, float arg1, int arg2) {
            // Do nothing.
        }
    };

    private String[] projectionColumns = new String[] { "_id", "ZA_ZRATING", "ZA_ZNAME", "ZA_ZPICTURE",
            "ZCATEGORY_ZNAME", "ZVISIT_ZDAYNUMBER", "ZVISIT_ZPERIODTYPE", "ZA_ZLATITUDE", "ZA_ZLONGITUDE",
            "ZVISIT_ZORDERINPERIOD", "ZA_ZIDMTRIP", "ZCITYAREA_ZNAME", "ZA_ZSUBJECT" };

    /**
     * Extends PoiTag, so the single object stored under tag -111 holds both the row's views and
     * the data that the page listener and the click handler read.
     */
    static final class PoiViewHolder extends PoiTag {

        public TextView titleView;
        public TextView addressView;
        public RatingTextView ratingView;
        public PositionImageView thumbnailView;
        public TextView positionView;
        public TextView timeView;
        public View walkIcon;

        /**
         * Looks up each child view once, when the row is inflated, so bindView only has to set
         * values.
         */
        public PoiViewHolder(View view) {
            timeView = (TextView) view.findViewById(R.id.poiTimeTV);
            titleView = (TextView) view.findViewById(R.id.poiTitleTV);
            ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);
            addressView = (TextView) view.findViewById(R.id.poiAdressTV);
            thumbnailView = (PositionImageView) view.findViewById(R.id.pictureThumbPIV);
            positionView = (TextView) view.findViewById(R.id.positionTV);
            walkIcon = view.findViewById(R.id.walkIV);
        }

        @Override
        public final String toString() {
            // Falls back to PoiTag's summary of position, id and period when there is no title
            // view.
            return titleView != null ? titleView.getText().toString() : super.toString();
        }

    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorReady(loader, (Cursor) data);

    }

    @Override
    public final void onDaySelected(int day) {
        // All three day callbacks perform the same reload, and each is ignored while mapFragment
        // is still null.
        if (mapFragment == null) {
            return;
        }
        reloadTripData();
    }

    @Override
    public final void onDayChanged(int day) {
        if (mapFragment == null) {
            return;
        }
        reloadTripData();
    }

    @Override
    public final void onDayRefresh(int day) {
        if (mapFragment == null) {
            return;
        }
        reloadTripData();
    }

    /**
     * Arms ignorePageChange, saves the date fragment's display day for the current trip, then
     * restarts loader 3; its result refills the pager and restarts loader 4 for the map.
     */
    private void reloadTripData() {
        ignorePageChange = true;
        if (tripSession != null) {
            tripSession.displayDay = dateFragment.getDisplayDay();
            Itinerary.save(DatabaseManager.getInstance(getApplicationContext()), tripSession.displayDay,
                    tripSession.tripId, tripSession.subject);
        }
        final Bundle bundle = new Bundle();
        bundle.putBoolean("facebook-session", true);
        getSupportLoaderManager().restartLoader(3, bundle, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loaders 0, 3 and 4 are torn down so that no cursor is delivered after destruction; the
        // view and data references are dropped after that.
        getSupportLoaderManager().destroyLoader(0);
        getSupportLoaderManager().destroyLoader(3);
        getSupportLoaderManager().destroyLoader(4);
        inflater = null;
        if (bannerGallery != null) {
            bannerGallery.setAdapter(null);
            bannerGallery = null;
        }
        currentPlan = null;
        StringUtils.clearArray(projectionColumns);
        projectionColumns = null;
        tripSession = null;


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. Every result reaches super, except requests 30 and
        // 43, which recreate the activity and return first.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 30:
                    //fall through.
                case 43:
                    // Recreating rebuilds the activity, which reruns its setup and its loaders.
                    recreate();
                    return;
                case 249:
                    // The toast appears only when the result reports a new journal entry; a
                    // missing intent skips it.
                    if (data != null && data.getBooleanExtra("IS_NEW_ENTRY", false)) {
                        GuideUtils.showShortToastRes(this, R.string.Added_to_your_Journal);
                    }
                    break;
                case 645:
                    //Fall through;
                case 923:
                    // -500.0 is the default when an extra is absent, and it lies outside any valid
                    // latitude or longitude.
                    final double latitude = data.getDoubleExtra("start_lat", -500.0);
                    final double longitude = data.getDoubleExtra("start_lon", -500.0);
                    // The route runs from the returned start point to the end poi id kept in
                    // AppPreferences.
                    ActivityLauncher.openRouteMapFor(AppPreferences.getEndPoiId(getApplicationContext()),
                            new org.mapsforge.a.a.a(latitude, longitude), MapAction.ROUTAGE, this);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        isFinishing();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences.setBoolean("IS_MAP_MODE", true);
        // The stored poi id and zoom are read, then their keys are removed, so each saved
        // selection is used by one start only; savedZoom falls back to -1.
        savedPosition = preferences.getInt(getPoiKey());
        savedZoom = preferences.getInt(getZoomKey(), -1);
        preferences.removeKeys(new String[] { getPoiKey(), getZoomKey() });

        AppState appState = AppState.getInstance(getApplicationContext());
        final int screenWidth = this.preferences.screenWidth;

        hasSettingEnabled = appState.isMapReady;
        // Example: a 1080 pixel screen gives 1080 - 135 = 945 pixel cards.
        listItemWidth = screenWidth - (screenWidth / 8);
        initialized = true;
    }

    public final String getZoomKey() {
        // The zoom key depends on getBrowserClass, so a subclass returning another class keeps
        // separate zoom values, while getPoiKey stays fixed to TripActivity.
        return new StringBuilder().append("id_poi_zoom_key_of_br_").append(getBrowserClass().getName()).toString();
    }

    @Override
    protected void initMap() {
        // reloadTripData reads the display day from this fragment.
        dateFragment = (TripDateFragment) getSupportFragmentManager().findFragmentById(R.id.tripDateFragment);
        bannerGallery = (BannerGallery) findViewById(R.id.horzListView1);
        // Swiping between cards reaches the map only through this listener.
        bannerGallery.setPageChangeListener(pageChangeListener);
        LinearLayout.LayoutParams params = new TableLayout.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        findViewById(R.id.listBtn).setOnClickListener(new MapActivityClickListener(this));
    }

    @Override
    public String getDisplayName() {
        // Builds a preference key rather than a label: the prefix, the browser class name, an
        // underscore and the current city. getInstance runs before the static getCity call, and
        // the tap handler stores the card's subject id under this key.
        final String name = getBrowserClass().getName();
        AppSettings.getInstance(getApplicationContext());
        return new StringBuilder().append("KY_CURRENT_SUBJECT_").append(name).append("_")
                .append(AppSettings.getCity()).toString();
    }

    @Override
    public String getDescriptionText() {
        return null;
    }

    @Override
    public String getStartDateKey() {
        return null;
    }

    @Override
    public String getEndDateKey() {
        return null;
    }

    @Override
    public String getOptionKey() {
        return null;
    }

    @Override
    public Class getBrowserClass() {
        return TripActivity.class;
    }

    @Override
    public String getHeaderText() {
        return null;
    }

    @Override
    public String getMessageKey() {
        // Follows the same key pattern as getDisplayName, with the mess_ prefix.
        final String name = getBrowserClass().getName();
        AppSettings.getInstance(getApplicationContext());
        return new StringBuilder().append("mess_").append(name).append("_")
                .append(AppSettings.getCity()).toString();
    }

    @Override
    public String getSelectionKey() {
        // Follows the same key pattern with the current_selection_ prefix; onBackRequested removes
        // this key.
        final String name = getBrowserClass().getName();
        AppSettings.getInstance(getApplicationContext());
        return new StringBuilder().append("current_selection_").append(name).append("_")
                .append(AppSettings.getCity()).toString();
    }

    @Override
    public boolean isExtraEnabled(int id) {
        return false;
    }

    /**
     * Use TripACT only for POI BROWSE.
     */
    @Override
    public String getPoiKey() {
        // Fixed to TripActivity instead of getBrowserClass, so every subclass shares one saved poi
        // id.
        return new StringBuilder().append("id_poi_key_of_br_").append(TripActivity.class.getName()).toString();
    }

    @Override
    public String getSubtitle() {
        // Returns a preference key, under which the tap handler stores the card's cursor position.
        final String name = getBrowserClass().getName();
        AppSettings.getInstance(getApplicationContext());
        return new StringBuilder().append("CURRENT_POSITION_POI_").append(name).append("_")
                .append(AppSettings.getCity()).toString();
    }

    protected void leaveEditMode() {
        preferences.setBoolean("trip_is_edit_mode", false);
        ActivityLauncher.openTripItinerary(this, true);
    }

    @Override
    public void onBackRequested() {
        try {
            // Removes every per-screen key, so the next visit to this screen starts with no saved
            // selection.
            preferences.removeKeys(new String[] { getPoiKey(), getZoomKey(), getDisplayName(), getSelectionKey(),
                    getSubtitle() });
            if (tripSession.modified) {
                ActivityLauncher.openSuggestedItinerary(this);
            } else {
                ActivityLauncher.openSuggestedItinerary(this);
            }
        } catch (Exception e) {
            // Any exception, including one from a null tripSession, falls back to the guide
            // screen.
            ActivityLauncher.openGuideActivity(this);
        }
    }

    @Override
    public final void onConfirm(int request, final String poi, final Object tag) {
        // We should call delete poi here.
        if (request == R.string.Do_you_want_to_delete_this_visit_from_your_trip__ && !StringUtils.isEmpty(poi)) {
            final int rId = Integer.valueOf(poi);
            if (rId > 0) {
                final Itinerary session = tripSession;
                final int periodType = session.periodType;
                final int displayDay = session.displayDay;
                final DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
                boolean removeVisit;
                // A planned period type goes through deleteTripDay with the trip id; any other
                // type removes only visit rId on the display day.
                if (NavigationRepository.isPlanned(db, periodType)) {
                    removeVisit = DayCursors.deleteTripDay(tripSession.tripId, db);
                    if (removeVisit) {
                        // There is no new current trip, make sure to null it.
                        final Poi newCurrent = Poi.loadCurrent(db);
                        // Before the old plan is dropped, its poiId is set to -8, which no row id
                        // above 0 can match, so no card is drawn as current.
                        if (newCurrent == null && currentPlan != null) {
                            currentPlan.poiId = -8;
                        }
                        currentPlan = newCurrent;
                    }
                } else{
                    removeVisit = DayCursors.removeVisit(rId, displayDay, periodType, true, true, tripSession.tripId,
                            true, this, db);
                }
                // On success the pager is reloaded through loader 3, and that loader's chain
                // reloads the map as well.
                if (removeVisit) {
                    GuideUtils.showShortToastRes(this, R.string.Removed_from_your_itinerary);
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("facebook-session", true);
                    getSupportLoaderManager().restartLoader(3, bundle, this);
                }
            }
        } else {
            super.onConfirm(request, poi, tag);
        }
    }

    protected final int getCurrentDay() {
        // Falls back to day 1 while no itinerary is loaded.
        return tripSession == null ? 1 : tripSession.displayDay;
    }

    @Override
    public final void onMoreInfoRequested(int period, int id, int show) {
        PoiDialogFragment.showPoiWithPosition(getSupportFragmentManager(), 21000, period, id, true, show);
    }

    @Override
    public final void onVisitedToggled(final int poiId) {

        // Toggles the visited flag off the UI thread. The result is TRUE only when the poi went
        // from not visited to visited, so the dialog appears on marking, not on unmarking or on an
        // error.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected final Boolean doInBackground(Void[] params) {
                return saveVisited();

            }

            @Override
            protected final void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    VisitedDialog.show(getSupportFragmentManager(), poiId);
                }

            }

            private Boolean saveVisited() {
                try {
                    if (!DatabaseManager.getInstance(getApplicationContext()).isVisited(poiId)) {
                        DatabaseManager.getInstance(getApplicationContext()).setVisited(true, poiId, tripSession.tripId);
                        return Boolean.TRUE;
                    }
                    DatabaseManager.getInstance(getApplicationContext()).setVisited(false, poiId, tripSession.tripId);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return Boolean.FALSE;
            }

        }.execute();

    }

    @Override
    public final void onRateItRequested(int poiId) {
        RatingDialogFragment.show(getSupportFragmentManager(), poiId, false);
    }

    @Override
    public final void onDeleteRequested(int poiId) {
        getApplicationContext();
        // computeIndex receives selectedIndex, which is the previous row's poi id stored by the
        // last card tap.
        final int index = Poi.computeIndex(selectedIndex, (DatabaseManager) DatabaseManager.getInstance(getApplicationContext()));
        ActivityLauncher.showBookingOptions(poiId, selectedIndex, index, this,
                firstDayOfTrip, !firstDayOfTrip, RouteOrigin.TRIP, getSupportFragmentManager());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The loader id does not change the query, so loaders 0, 3 and 4 all get the visits for
        // tripSession's display day and trip.
        return new AsyncCursorLoader(this) {
            @Override
            public final Object loadInBackground() {
                // With no current itinerary the result is null, and showCursor or
                // showCursorAndReset then hides the pager.
                if (tripSession == null) {
                    tripSession = Itinerary.getCurrent(DatabaseManager.getInstance(getApplicationContext()));
                }
                if (tripSession == null) {
                    return null;
                }
                currentDay = tripSession.displayDay;
                final ModelCursorProvider provider = new ModelCursorProvider();
                final DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
                return AppUtils.toCursor(provider.query(null, -1, null, null, null,
                        db, 0, null, tripSession.displayDay, null, -1, null,
                        null, tripSession.tripId, false));
            }
        };

    }

    /**
     * Dispatches by loader id: 0 fills the pager, 3 restarts 4 and refills the pager, and 4
     * updates the map's cursor. Results that arrive while the activity is finishing are dropped.
     */
    public void onCursorReady(Loader<Cursor> loader, Cursor cursor) {
        if (isFinishing()) {
            return;
        }
        if (loader.getId() == 0) {
            showCursor(cursor);
        }
        if (loader.getId() == 3) {
            // Loader 4 is restarted before the pager refresh, so the map gets a fresh cursor from
            // the same query.
            getSupportLoaderManager().restartLoader(4, null, this);
            showCursorAndReset(cursor);
        }
        if (loader.getId() == 4) {
            mapFragment.updateCursor(cursor);
        }
    }

    /**
     * ignorePageChange is cleared before setSelection(0), so a page event raised there is not
     * dropped. The pager is hidden when the cursor is null or the adapter has no rows.
     */
    public final void showCursor(Cursor cursor) {
        bannerGallery.setAdapter(new PoiListAdapter(cursor));
        ignorePageChange = false;
        bannerGallery.setSelection(0);
        // Any restored selection is discarded once a fresh cursor is shown.
        savedPosition = -1;
        bannerGallery.setVisibility(View.VISIBLE);
        // Set view gone for 0 rows too.
        if (cursor == null || bannerGallery.getCount() <= 0) {
            bannerGallery.setVisibility(View.GONE);
        }
    }

    /**
     * Works like showCursor, but clears the flag before the adapter swap and decides visibility
     * from the cursor's own row count.
     */
    public final void showCursorAndReset(Cursor cursor) {
        ignorePageChange = false;
        bannerGallery.setAdapter(new PoiListAdapter(cursor));
        bannerGallery.setSelection(0);
        savedPosition = -1;
        bannerGallery.setVisibility(View.VISIBLE);
        if (cursor == null || cursor.getCount() <= 0) {
            bannerGallery.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (isFinishing()) {
            return;
        }
        // Only loader 0 detaches the adapter on reset; resets of loaders 3 and 4 leave the pager
        // as it is.
        if (loader.getId() == 0) {
            bannerGallery.setAdapter(null);

        }

    }

    @Override
    public void reloadPoiList() {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("facebook-session", false);
        getSupportLoaderManager().restartLoader(0, bundle, this);
    }


    /**
     * Pages over the visit cursor, one card per row. Column indexes are cached per cursor, and
     * reads of neighbouring rows move the shared cursor temporarily and then restore it.
     */
    protected final class PoiListAdapter extends CursorPagerAdapter {
        int nameColumn;
        int pictureColumn;
        int ratingColumn;
        int categoryColumn;
        int periodColumn;
        int tripIdColumn;
        int subjectColumn;
        int latitudeColumn;
        int longitudeColumn;
        int idColumn;
        int symbolColumn;
        int colorColumn;
        int yelpColumn;
        /**
         * Holds the value from the most recently bound row, and is passed to PoiActionDialog when
         * a card is tapped.
         */
        String yelpFlag;

        /**
         * Cursor position saved before a temporary move, to be put back by restoreCursorPosition.
         */
        private int cachedPosition;

        public PoiListAdapter(Cursor cursor) {
            super(cursor);
            // Resolves the column indexes at construction so bindView can read by index; with a
            // null cursor they stay at 0.
            onCursorChanged(cursor);
        }

        @Override
        public final void onCursorChanged(Cursor cursor) {
            if (cursor == null || isFinishing()) {
                return;
            }
            // getColumnIndex returns -1 for any column the cursor lacks.
            idColumn = cursor.getColumnIndex("_id");
            ratingColumn = cursor.getColumnIndex("ZA_ZRATING");
            nameColumn = cursor.getColumnIndex("ZA_ZNAME");
            pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
            categoryColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
            periodColumn = cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
            tripIdColumn = cursor.getColumnIndex("ZIDMTRIP");
            subjectColumn = cursor.getColumnIndex("ZA_ZSUBJECT");
            latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
            longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
            symbolColumn = cursor.getColumnIndex("ZSYMBOL");
            colorColumn = cursor.getColumnIndex("ZA_MAINCOLOR");
            yelpColumn = cursor.getColumnIndex("ZA_HAS_YELP");
        }

        @Override
        public final View newView(Cursor cursor, ViewGroup parent) {
            View v = inflater.inflate(R.layout.trip_activity_map_row, parent, false);
            // Each card is sized to listItemWidth, replacing the width from the layout.
            v.getLayoutParams().width = listItemWidth;
            final PoiViewHolder holder = new PoiViewHolder(v);
            holder.thumbnailView.setVisibility(View.VISIBLE);
            final View pictureContainer = v.findViewById(R.id.pictureCanBeGoneLL);
            // The picture container follows the image view's callback: it is shown on onShow and
            // set to GONE on onHide, which returns true.
            holder.thumbnailView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public final void onShow() {
                    pictureContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public final boolean onHide() {
                    pictureContainer.setVisibility(View.GONE);
                    return true;
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    final int tagId = holder.poiId;
                    // Rows with a negative poi id do nothing when tapped.
                    if (tagId < 0) {
                        return;
                    }
                    // Read here, on the UI thread, which the binding of the pages shares the
                    // cursor with.
                    final int previousPoiId = getPoiIdAt(holder.dayIndex - 1);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected final Void doInBackground(Void[] params) {
                            return saveVisit();
                        }

                        @Override
                        protected final void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            if (!isFinishing()) {
                                // The dialog opens only after the visit has been saved, and not
                                // once the activity is finishing.
                                PoiActionDialog.show(getSupportFragmentManager(), holder.subjectId, tagId, yelpFlag, holder.cursorPosition);
                            }
                        }

                        private Void saveVisit() {
                            try {
                                // Saves the current day and the card's period type as the
                                // itinerary's state before the dialog opens.
                                Itinerary session = Itinerary.getCurrent(DatabaseManager.getInstance(getApplicationContext()));
                                session.displayDay = getCurrentDay();
                                session.periodType = holder.periodType;
                                Itinerary.save(session.displayDay, session.periodType, session.tripId, session.subject,
                                        DatabaseManager.getInstance(getApplicationContext()));
                                // Replace the local settings.
                                preferences.setInt(getPoiKey(), tagId);
                                // The poi id and zoom are read back at the next start by
                                // startBackgroundServices; the subject id and cursor position go
                                // under the getDisplayName and getSubtitle keys.
                                preferences.setInt(getZoomKey(), mapFragment.getZoomLevel());
                                preferences.setInt(getDisplayName(), holder.subjectId);
                                preferences.setInt(getSubtitle(), holder.cursorPosition);
                                firstDayOfTrip = holder.dayIndex == 1;
                                // For the first row selectedIndex keeps its old value; for any
                                // other row it takes the previous row's poi id.
                                if (!firstDayOfTrip) {
                                    selectedIndex = previousPoiId;
                                }
                                tripSession.periodType = holder.periodType;

                            } catch (Exception e) {
                                // Any failure, such as having no current itinerary, is logged, and
                                // the dialog still opens afterwards.
                                AppUtils.logError(e, false);
                            }
                            return null;
                        }
                    }.execute();
                }
            });
            // -111 is the tag key holding the row holder.
            v.setTag(-111, holder);
            // Update the position of this element.
            v.setTag(Integer.valueOf(cursor.getPosition()));
            return v;
        }

        @Override
        public final void bindView(View view, Cursor cursor) {

            // Binds into the holder stored by newView, so the page listener and the tap handler
            // see this row's data.
            final PoiViewHolder holder = (PoiViewHolder) view.getTag(-111);
            final Context context = getApplicationContext();
            final int planId = cursor.getInt(idColumn);
            // The trip id column takes priority; only a 0 there falls back to the subject column.
            int subjectId = cursor.getInt(tripIdColumn);
            if (subjectId == 0) {
                subjectId = cursor.getInt(subjectColumn);
            }
            holder.cursorPosition = cursor.getPosition();
            holder.subjectId = subjectId;
            holder.symbol = cursor.getString(symbolColumn);
            holder.mainColor = AppUtils.parseColor(cursor.getString(colorColumn));
            holder.latitude = cursor.getDouble(latitudeColumn);
            holder.longitude = cursor.getDouble(longitudeColumn);
            // hasLocation gates both walking-distance branches below.
            holder.hasLocation = MapUtils.isValidCoordinate(cursor.getDouble(latitudeColumn),
                    cursor.getDouble(longitudeColumn));
            holder.poiId = planId;
            holder.periodType = cursor.getInt(periodColumn);

            holder.positionView.setVisibility(View.VISIBLE);
            // Rows whose id is not above 0 get only the holder data; their visible fields are not
            // refreshed.
            if (planId > 0) {
                final int row = cursor.getPosition();
                // position is one-based, so row 0 shows 1.
                final int position = row + 1;
                final PositionImageView imageView = holder.thumbnailView;
                // The row that matches currentPlan shows its symbol in bold with padding and
                // position -1; every other row shows its number.
                final boolean isCurrent = currentPlan != null && planId == currentPlan.poiId;
                imageView.setBackgroundColor(AppUtils.getColor(context, R.color.shadow_light_light));
                imageView.symbol = cursor.getString(symbolColumn);
                if (isCurrent) {
                    holder.positionView.setBackgroundColor(holder.mainColor);
                    holder.positionView.setTypeface(FontUtils.getBoldTypeface(context));
                    holder.positionView.setText(imageView.symbol);
                    holder.positionView.setPadding(4, 4, 4, 4);
                    imageView.setPosition(-1);
                } else {
                    holder.positionView.setPadding(0, 0, 0, 0);
                    holder.positionView.setBackgroundColor(holder.mainColor);
                    holder.positionView.setTypeface(FontUtils.getRegularTypeface(context));
                    holder.positionView.setText(String.format("%d", position));
                    imageView.setPosition(position);
                }
                String imageFileName = cursor.getString(pictureColumn);
                // An OutOfMemoryError while loading the picture is logged, and the rest of the row
                // is still bound.
                try {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    getApplicationContext();
                    ImageLoader.loadLocalImage(imageFileName, imageView, false);
                } catch (OutOfMemoryError e) {
                    AppUtils.logError(e, false);
                }

                holder.titleView.setText(cursor.getString(nameColumn));
                yelpFlag = cursor.getString(yelpColumn);
                holder.ratingView.setVisibility(View.VISIBLE);
                holder.ratingView.setRating(cursor.getFloat(ratingColumn));
                String subtitle = cursor.getString(categoryColumn);
                holder.addressView.setText(subtitle);
                holder.walkIcon.setVisibility(View.INVISIBLE);
                // dayIndex reuses the one-based position, which the page listener sends to the map
                // and the tap handler uses to find the previous row.
                holder.dayIndex = position;
                holder.timeView.setText("");

                // The walking label starts empty and is filled in only when a distance can be
                // measured.
                if (position == 1) {
                    // Distance from the current plan to the first visit.
                    double distance;
                    // The distance is measured from currentPlan only when this first row is not
                    // itself the current plan and both have usable locations.
                    if (!isCurrent && currentPlan != null && holder.hasLocation && currentPlan.isValidForDay()) {
                        distance = currentPlan.distanceTo(cursor.getDouble(latitudeColumn),
                                cursor.getDouble(longitudeColumn));
                        // The raw value is converted with pixelsToMeters, truncated to int and
                        // formatted; an empty formatted string keeps the walk icon invisible.
                        distance = MapUtils.pixelsToMeters(distance);
                        final String walking = AppUtils.formatMeters((int) distance, context);
                        holder.walkIcon.setVisibility(StringUtils.isEmpty(walking) ? View.INVISIBLE : View.VISIBLE);
                        holder.timeView.setText(walking);
                    }
                } else {
                    // Distance from the previous visit.
                    org.mapsforge.a.a.a previousPoint = null;
                    // The row being bound shares the adapter's cursor, so the previous row is read
                    // by moving to row - 1, and the saved position is restored before this row's
                    // coordinates are read again.
                    if (row > 0 && getCount() > 1) {
                        final Cursor c = getCursor();
                        saveCursorPosition();
                        AppUtils.trace();
                        c.moveToPosition(row - 1);
                        // A negative id on the previous row means that row gives no starting
                        // point.
                        if (c.getInt(idColumn) >= 0) {
                            previousPoint = new org.mapsforge.a.a.a(c.getDouble(latitudeColumn),
                                    c.getDouble(longitudeColumn));
                        }
                        restoreCursorPosition();
                    }

                    // The distance is computed only when the previous point passes isValidLatLong
                    // and this row has a location.
                    if (previousPoint != null && holder.hasLocation && MapUtils.isValidLatLong(previousPoint)) {
                        double distance = previousPoint.b(cursor.getDouble(latitudeColumn),
                                cursor.getDouble(longitudeColumn));
                        distance = MapUtils.pixelsToMeters(distance);
                        String walking = AppUtils.formatMeters((int) distance, context);
                        holder.walkIcon.setVisibility(StringUtils.isEmpty(walking) ? View.INVISIBLE : View.VISIBLE);
                        holder.timeView.setText(walking);

                    }

                }
            }
        }

        /**
         * Returns the _id of row index - 1, or -1 for index 0 or when that row does not exist,
         * then restores the cursor position. Example: index 3 reads row 2.
         */
        public final int getPoiIdAt(int index) {
            if (index == 0) {
                return -1;
            }
            int poiId = -1;
            final Cursor c = getCursor();
            saveCursorPosition();
            AppUtils.trace();
            c.moveToPosition(-1);
            if (c.moveToPosition(index - 1)) {
                poiId = c.getInt(c.getColumnIndex("_id"));
            }
            restoreCursorPosition();
            return poiId;
        }

        /**
         * A null cursor leaves the previous cachedPosition in place.
         */
        private void saveCursorPosition() {
            Cursor cursor = getCursor();
            if (cursor != null) {
                cachedPosition = cursor.getPosition();
            }
        }

        private void restoreCursorPosition() {
            // Saved positions outside the rows, such as -1 before the first row, are not restored.
            if (cachedPosition < 0 || cachedPosition >= getCount()) {
                return;
            }
            Cursor c = getCursor();
            AppUtils.trace();
            if (c != null) {
                c.moveToPosition(cachedPosition);
            }
        }

        /**
         * Returns the position of the POI with the given id, or -1 if it does
         * not exist.
         * 
         * @param poiId
         *            - The id of the POI we are looking for the position.
         * @return the position of the POI, or -1
         */
        public final int getPositionForId(int poiId) {
            // Ids of 0 or below never match.
            if (poiId <= 0) {
                return -1;
            }
            final Cursor cursor = getCursor();
            int position = -1;
            if (cursor == null) {
                return position;
            }
            saveCursorPosition();
            AppUtils.trace();
            cursor.moveToPosition(-1);
            // Scans linearly from row 0. A match returns at once and leaves the cursor on that
            // row, and restoreCursorPosition runs only when nothing matches. Example: ids 12, 7,
            // 30 with poiId 7 give 1.
            for (int i = 0, size = getCount(); i < size; i++) {
                AppUtils.trace();
                cursor.moveToPosition(i);
                if (cursor.getInt(idColumn) == poiId) {
                    return cursor.getPosition();
                }
            }
            restoreCursorPosition();
            return position;
        }
    }

    /**
     * Per-row data copied from the cursor in bindView; the page listener reads it through a cast
     * of the holder stored under -111.
     */
    private static class PoiTag {
        public int subjectId;
        public int poiId;
        /**
         * One-based row number within the current cursor.
         */
        public int dayIndex;
        /**
         * Colour value parsed by AppUtils.parseColor from the row's colour column.
         */
        protected int mainColor;
        protected String symbol;

        public double latitude;
        public double longitude;
        public boolean hasLocation;
        public int cursorPosition;
        public int periodType;

        @Override
        public String toString() {
            return new StringBuilder().append("position: ").append(dayIndex).append(" id ").append(poiId)
                    .append(" dayPeriod : ").append(periodType).toString();
        }
    }

}
