/*
 * Base activity that pages through points of interest, one PoiDetailFragment2 per row of a cursor
 * whose first column holds poi ids. onCreateActivity styles the bar buttons, then builds that
 * cursor on a background task from stored preferences (subject id, sort options, date range, tag,
 * municipality) and the subclass's getPoiQuery, and fills the pager with it. It then restores the
 * saved page. The page-change listener saves the selected poi and page back into preferences, and
 * scroll callbacks recolour the top banner and buttons. Subclasses supply getPoiClass and
 * getPoiQuery, and the class name is part of every preference key.
 */
package com.velbevik.view.poi;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.facebook.FacebookSdk;
import com.velbevik.ActivityLauncher;
import com.velbevik.session.AppSession;
import com.velbevik.types.MapAction;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.LocationService;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.handler.CursorQuery;
import com.velbevik.location.LocationProvider;
import com.velbevik.share.ShareTask;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.CityCache;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.LabelProvider;
import com.velbevik.view.adapter.CursorFragmentPagerAdapter;
import com.velbevik.view.component.BackgroundTask;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.accommodation.AccommodationSearchFragment;
import com.velbevik.view.fragment.dialog.ShareChoiceDialog;
import com.velbevik.view.fragment.poi.PoiMenu;
import com.velbevik.view.fragment.poi.detail.ConsumeTouchListener;
import com.velbevik.view.fragment.poi.detail.PoiDetailFragment2;
import com.velbevik.view.fragment.poi.detail.PoiPagerFragment.PoiListener;

import java.util.ArrayList;
import java.util.Date;

/**
 * base class for activities that show a pager of pois
 * the pager is filled from a cursor whose first column holds the poi ids
 */
@Deprecated
public abstract class BaseBrowsePoiActivity extends BaseFacebookActivity implements View.OnClickListener,
        ScrollViewParallaxAnim.OnScrollListener, AccommodationSearchFragment.AccommodationListener,
        ShareChoiceDialog.Listener, LabelProvider {

    /**
     * Last known device location, filled by prepareState from LocationProvider when nothing has
     * set it.
     */
    protected Location currentLocation;

    /**
     * Id of the subject being browsed; -1 means not yet known, and prepareState then tries the
     * stored value under getDisplayName.
     */
    protected int poiId = -1;
    /** Whether the Facebook share is offered: only when Facebook is set up in the app. */
    boolean facebookEnabled = FacebookSdk.isInitialized();
    ViewPager pager;
    private View waitingView;
    private View bannerView;
    PoiPagerAdapter pagerAdapter;
    /**
     * True while the pager is being dragged or settling, and from creation until the adapter is
     * set; notifyFragment ignores position updates while it is true.
     */
    boolean scrollingState = true;
    private TextView shareBtn;
    private TextView backBtn;
    private TextView shareFacebookBtn;
    private TextView postcardBtn;

    /**
     * State sets for the buttons' ColorStateList, paired by index with colour arrays; the empty
     * set matches any state, so it must stay last or it would hide the pressed and disabled
     * entries.
     */
    int[][] textColorStates = {
        // pressed
            {android.R.attr.state_pressed},
            // disabled
            {-android.R.attr.state_enabled},
            // others
            new int[]{}
    };
    /**
     * page shown when the pager was filled and page currently scrolled to
     */
    private int initialPage;
    /**
     * Only onPageScrolled changes currentPage after the adapter is set.
     */
    private int currentPage;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // A swipe counts as reaching the next page once more than 5% of it is visible: at position
        // 3 with offset 0.2, currentPage becomes 4; with offset 0.03 it stays 3. The early returns
        // skip the assignment when the value would not change.
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // in this method, set the current page. DO NOT UPDATE.

            // if positionOffset is not above 0.05
            // set currentPage = position
            // above 0.05
            // set currentPage = position + 1
            if (position == initialPage) {
                if (positionOffset > 0.05) {
                    if ((position + 1) == currentPage) {
                        return;
                    } else {
                        currentPage = position + 1;
                    }
                } else {
                    if (position == currentPage) {
                        return;
                    } else {
                        currentPage = position;
                    }
                }
            } else {
                if (positionOffset > 0.05) {
                    if ((position + 1) == currentPage) {
                        return;
                    } else {
                        currentPage = position + 1;
                    }
                } else {
                    if (position == currentPage) {
                        return;
                    } else {
                        currentPage = position;
                    }
                }
            }
        }

        @Override
        public final void onPageSelected(int position) {
            // The fragment is fetched from the adapter by position, so this is null when the
            // adapter has no item there.
            final PoiListener poiFragment = getPoiFragmentAt(position);
            if (poiFragment != null) {
                if (shareBtn != null && shareFacebookBtn != null) {
                    final Poi poi = poiFragment.getCurrentPoi();
                    if (poi != null) {
                        AnalyticsEvents.logActivityView("POI-SWIPE");
                        final int poiId = poi.id;
                        // The poi id and page index are saved per poi class and city, and the next
                        // load's onPostExecute reads the index back under getSubtitle to reopen
                        // the same page.
                        appPrefs.setInt(getPoiIdKey(), poiId);
                        appPrefs.setInt(getSubtitle(), position);
                        appPrefs.setInt(getSelectionKey(), position);

                        // Both share buttons are hidden for a poi without pictures, and the
                        // Facebook one also needs facebookEnabled.
                        final boolean canSharePic = poi.pictureCount > 0;
                        shareBtn.setVisibility(canSharePic ? View.VISIBLE : View.GONE);
                        shareFacebookBtn.setVisibility(canSharePic && facebookEnabled?View.VISIBLE: View.GONE);

                        // Marking the poi as viewed hits the database, so it runs on a background
                        // task; a failure is only logged and does not affect the pager.
                        if (poi.pictureCount > 0) {
                            new BackgroundTask() {
                                @Override
                                protected Void doInBackground2() {
                                    try {
                                        Poi.markViewed(DatabaseManager.getDatabase(getApplicationContext()), poiId,
                                                BaseBrowsePoiActivity.this);
                                    } catch (Exception e) {
                                        AppUtils.logError(e, false);
                                    }
                                    return null;
                                }

                            }.execute();
                        }
                    }
                }
            }
            // Math.max keeps the value passed to updateTopBarColors at zero or above.
            updateTopBarColors(Math.max(0, pager.getVerticalScrollbarPosition()));
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            // Any state other than idle, whether dragging or settling, counts as scrolling.
            scrollingState = (state != ViewPager.SCROLL_STATE_IDLE);
        }

    };

    @SuppressWarnings("null")
    @Override
    public void onClick(View v) {
        // Any exception in a click, including one thrown because no fragment is at the current
        // page, is logged and the guide activity is opened instead.
        try {
            if (isFinishing()) {
                return;
            }
            final int id = v.getId();

            // The postcard opens only when the current fragment has a poi, with the session's
            // picture source and this activity's intent passed along.
            if (id == R.id.postcardBtn2) {
                Poi poi = getCurrentPoiFragment().getCurrentPoi();

                if (poi != null) {
                    ActivityLauncher.openPostCard(poi.id, this, AppSession.getInstance().pictureSource, getIntent());
                }
            } else if (id == R.id.shareBtn2) {
                final Poi poi = getCurrentPoiFragment().getCurrentPoi();

                new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] params) {
                        final boolean network = false;
                        return network;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute((Boolean) result);
                        if (isFinishing() || poi == null) {
                            return;
                        }
                        if ((Boolean) result) {
                            ShareChoiceDialog.show(
                                    getSupportFragmentManager(),
                                    poi.id);
                        } else {
                            // ShareTask gets the picture count, a "city | address" line, the
                            // description or a single space when it is null, the share URL and the
                            // picture URL.
                            final ShareTask shareTask = new ShareTask(
                                    BaseBrowsePoiActivity.this);
                            shareTask.execute(
                                    poi.pictureCount,
                                    CityCache.getCityName(DatabaseManager.getDatabase(getApplicationContext()), poi.id)
                                    + " | " + poi.address,
                                    poi.description != null ? poi.description
                                    : " ", poi.shareUrl,
                                    poi.pictureUrl);
                        }
                    }

                }.execute();
            } else if (id == R.id.shareFacebookBtn) {
                getCurrentPoiFragment();

                // Facebook sharing goes through the base class with request code 302;
                // publishToFacebook later passes the code to the current fragment.
                shareOnFacebook(302);
            }
        } catch (Exception e) {
            // The user is sent back to the guide after the error is logged, so a failed click
            // never leaves the screen in a half-updated state.
            AppUtils.logError(e, false);
            ActivityLauncher.openGuideActivity(this);
        }
    }

    /**
     * Synchronized on the activity, like getPoiFragmentAt, so the pager lookup and the adapter
     * read happen under the same lock.
     */
    final synchronized PoiListener getCurrentPoiFragment() {
        return getPoiFragmentAt(pager.getCurrentItem());
    }

    /**
     * The adapter item is cast to PoiListener; a null item gives null, and callers check for that
     * before using it.
     */
    public final synchronized PoiListener getPoiFragmentAt(int position) {
        final Object item = pagerAdapter.getItemAt(position);
        return (PoiListener) item;
    }

    /**
     * Runs on the background thread of the cursor load, before any preference key that includes
     * poiId is built, so those keys use the restored id.
     */
    protected final void prepareState() {
        try {
            // An existing location is kept; the provider's last location is used only when none is
            // set.
            if (this.currentLocation == null) {
                this.currentLocation = LocationProvider.getInstance().getLastLocation();
            }

            //if the app was killed the current subject id is read back from the preferences
            if (poiId == -1) {
                poiId = appPrefs.getInt(getDisplayName());
            }

            // Still -1 means neither the intent state nor the preferences held a subject, so the
            // stored keys for this class and city are removed and the guide is opened.
            if (poiId == -1) {
                //no subject left: clear the stored browse state and return to the guide
                AppUtils.reportLostState();
                appPrefs.removeKeys(new String[]{
                        getDisplayName(),
                        "is_search_open_" + getPoiClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getCity(),
                        getMessageKey(),
                        getDisplayName(),
                        getSubtitle(),
                        getPoiIdKey(),
                        getSelectionKey()
                });
                ActivityLauncher.openGuideActivity(this);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (waitingView != null) {
            waitingView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onOperationFailed(final Integer titleId, final Integer messageId, final String email) {
        // Failures may be reported from any thread, so the dialog is posted to the UI thread.
        this.runOnUiThread(new BrowsePoiRunnable(this, titleId, messageId, email));
    }

    /** The base handling of onOperationFailed, run by BrowsePoiRunnable on the UI thread. */
    final void showOperationFailed(final Integer titleId, final Integer messageId, final String email) {
        super.onOperationFailed(titleId, messageId, email);
    }

    @Override
    public final void publishToFacebook(int requestCode) {
        getCurrentPoiFragment().onPositionSelected(requestCode);

    }

    /**
     * appPrefs is checked for null before the key is removed.
     */
    public void clearSuggestedPoiKey() {
        if (appPrefs != null) {
            appPrefs.removeKey("HK_CURRENT_POI_ID_FOR_SUGGESSTED");
        }
    }

    @Override
    public final void onDialogResult(final int titleId, final String tag, final Object data) {
        // Only the "show in Maps" dialog is handled here; every other result goes to the base
        // class.
        if (titleId != R.string.Do_you_want_to_show_this_location_in_the_Maps_application__) {
            super.onDialogResult(titleId, tag, data);
            return;
        }
        PoiListener currentPoiFragment = getCurrentPoiFragment();
        if (currentPoiFragment == null) {
            return;
        }

        final Poi poi = currentPoiFragment.getCurrentPoi();
        // The maps URL is built from the poi's latitude and longitude and opened in the browser
        // only when online; otherwise isOnline is given the not-connected message.
        if (isOnline(R.string.You_are_not_connected_to_the_Internet) && poi != null) {
            String request = String.format("http://maps.google.com/maps?q=%s,%s",
                    String.valueOf(poi.getLatitude()).replace(',', '.'),
                    String.valueOf(poi.getLongitude()).replace(',', '.'));
            ActivityLauncher.openUrlInBrowser(request, this);
        }
    }

    @Override
    public final void onLocationSettingsRequested() {
        super.onLocationSettingsRequested();
        // After the base handling, a content download starts for the current city, translation
        // setting and category.
        ContentDownloader.download(this, AppSettings.getInstance(getApplicationContext()).getCity(), AppSettings.isPoiTranslated(getApplicationContext()), AppSettings.getCategoryId(getApplicationContext()), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is released and cleared first, and the pager's own adapter is released too
        // in case it is a different instance.
        if (pagerAdapter != null) {
            pagerAdapter.release();
            pagerAdapter = null;
        }
        if (pager != null) {
            PoiPagerAdapter adapt = (PoiPagerAdapter) pager.getAdapter();
            if (adapt != null) {
                adapt.release();
            }
        }

        //allowing GC to kill objects
        pager = null;
        // The listener, views and textColorStates are cleared here; updateTopBarColors checks
        // these fields for null and returns, so a scroll callback that arrives after destroy does
        // nothing.
        pageChangeListener = null;
        currentLocation = null;
        waitingView = null;
        shareBtn = null;
        backBtn = null;
        shareFacebookBtn = null;
        postcardBtn = null;
        bannerView = null;
        textColorStates = null;


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request codes 645 or 923 opens the route map; every other result
        // goes to the base class.
        if (resultCode == RESULT_OK && (requestCode == 645 || requestCode == 923)) {
            // A missing extra gives -500 for either coordinate, which is outside the range of any
            // latitude or longitude.
            final double lat = data.getDoubleExtra("start_lat", -500);
            final double lon = data.getDoubleExtra("start_lon", -500);

            int endPoi = AppPreferences.getEndPoiId(getApplicationContext());

            final org.mapsforge.a.a.a fromPoint = new org.mapsforge.a.a.a(lat,
                    lon);
            // The route runs from the returned start point to the end poi id stored in
            // AppPreferences.
            ActivityLauncher.openRouteMapFor(endPoi, fromPoint, MapAction.ROUTAGE, this);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The class returned here is used by name in every preference key, so two subclasses never
     * share stored state.
     */
    protected abstract Class<?> getPoiClass();

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        AnalyticsEvents.logActivityView("POI");
        setContentView(R.layout.guide_html_poi_pager_activity);

        this.bannerView = findViewById(R.id.bannerPoiViewFL);
        this.bannerView.setOnTouchListener(ConsumeTouchListener.INSTANCE);
        this.bannerView.setBackgroundColor(Color.TRANSPARENT);

        final int topBarBkgColor =
        		AppUtils.getColor(getApplicationContext(), R.color.TGTopBarBkgColor);
        // Each colour is split into 8-bit channels by shifting and masking; for 0xFF336699 this
        // gives red 0x33, green 0x66 and blue 0x99. updateTopBarColors later rebuilds colours from
        // these channels with a new alpha.
        topBarRed = (topBarBkgColor >> 16) & 0xff;
        topBarGreen = (topBarBkgColor >> 8) & 0xff;
        topBarBlue = (topBarBkgColor >> 0) & 0xff;

        final int darkColor = AppUtils.getColor(getApplicationContext(), R.color.darkGreyColor_shadow);
        shadowRed = (darkColor >> 16) & 0xff;
        shadowGreen = (darkColor >> 8) & 0xff;
        shadowBlue = (darkColor >> 0) & 0xff;

        final int bottomBarTextIconColor = AppUtils.getColor(getApplicationContext(), R.color.bottomBarTextIconColor);
        bottomBarRed = (bottomBarTextIconColor >> 16) & 0xff;
        bottomBarGreen = (bottomBarTextIconColor >> 8) & 0xff;
        bottomBarBlue = (bottomBarTextIconColor >> 0) & 0xff;

        pressedColor = AppUtils.getColor(getApplicationContext(), R.color.bottomBarTextIconColor_pressed);
        ultraLightGreyColor = AppUtils.getColor(getApplicationContext(), R.color.ultraLightGreyColor);
        this.waitingView = findViewById(R.id.waitingV);
        if (this.waitingView != null) {
            this.waitingView.setVisibility(View.VISIBLE);
        }
        pager = (ViewPager) findViewById(R.id.pager);

        this.shareFacebookBtn = (TextView) findViewById(R.id.shareFacebookBtn);
        shareFacebookBtn.setVisibility(this.facebookEnabled ? View.VISIBLE : View.GONE);
        shareFacebookBtn.setOnClickListener(this);

        shareBtn = (TextView) findViewById(R.id.shareBtn2);
        shareBtn.setOnClickListener(this);

        postcardBtn = (TextView) findViewById(R.id.postcardBtn2);

        backBtn = (TextView) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new BrowsePoiClickListener(this));

        // Alpha 127 is about half opacity, the starting shade of the button backgrounds before any
        // scroll.
        final int alpha = Math.abs(127);
        this.shareFacebookBtn.setBackgroundColor(Color.argb(alpha, shadowRed, shadowGreen, shadowBlue));
        shareBtn.setBackgroundColor(Color.argb(alpha, shadowRed, shadowGreen, shadowBlue));
        postcardBtn.setBackgroundColor(Color.argb(alpha, shadowRed, shadowGreen, shadowBlue));
        backBtn.setBackgroundColor(Color.argb(alpha, shadowRed, shadowGreen, shadowBlue));

        // Colours match textColorStates by index: pressedColor when pressed, ultraLightGreyColor
        // when disabled, opaque white otherwise.
        final ColorStateList colorList = new ColorStateList(textColorStates, new int[]{
                pressedColor,
                ultraLightGreyColor,
                0xffffffff
        });
        this.shareFacebookBtn.setTextColor(colorList);
        shareBtn.setTextColor(colorList);
        postcardBtn.setTextColor(colorList);
        backBtn.setTextColor(colorList);

        postcardBtn.setOnClickListener(this);

        // The poi list is built off the UI thread; waitingView stays visible until the result is
        // handled.
        new BackgroundTask() {
            @Override
            protected void onPreExecute() {
                if (waitingView != null) {
                    waitingView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Cursor doInBackground2() {
                Cursor copy = null;
                try {
                    try {
                        // isFinishing is checked between the slow steps below, so a closing
                        // activity stops the load early and returns no cursor.
                        prepareState();

                        Itinerary itinerary = Itinerary.getCurrent(
                                DatabaseManager.getDatabase(getApplicationContext()));

                        if (isFinishing()) {
                            return null;
                        }

                        // The options key includes poiId, so each subject keeps its own sort or
                        // filter choice.
                        String options = appPrefs.getString(getOptionsKey());
                        final BrowseSettings browseSettings = ActivityDateHelper.getBrowseSettings(
                                (DatabaseManager) DatabaseManager.getDatabase(getApplicationContext())
                                , poiId);
                        // When no options are stored, they are built from the itinerary dates and
                        // browse settings and saved, so later loads reuse the same value.
                        if (StringUtils.isBlank(options)) {
                            options = GuideUtils.buildSortKey(itinerary.getDates(), browseSettings.getValue());
                            appPrefs.setString(getOptionsKey(), options);
                        }

                        Date startDate = null;
                        Date endDate = null;

                        // Only the "trip_dates" and "ac_date" options, in any case, restrict the
                        // query by date; otherwise both dates stay null.
                        if ("trip_dates".equalsIgnoreCase(options) || "ac_date".equalsIgnoreCase(options)) {
                            long startTime = appPrefs.getLong(getStartDateKey(), -1L);
                            long endTime = appPrefs.getLong(getEndDateKey(), -1L);

                            browseSettings.getValue();
                            // Stored start and end times default to -1 when missing; GuideUtils
                            // turns them and the itinerary into the two dates used.
                            Date[] rangeDates = GuideUtils.getDateRange(startTime, endTime, itinerary);
                            startDate = rangeDates[0];
                            endDate = rangeDates[1];
                        }

                        if (isFinishing()) {
                            return null;
                        }

                        // The subclass supplies the query, so the rows and their order depend on
                        // the concrete activity.
                        CursorQuery cquery = getPoiQuery();

                        final String descriptionText = getDescriptionText();
                        ArrayList<Integer> idList = StringUtils.toIdList(appPrefs.getString(descriptionText, ""), null);

                        // The filters come from preferences, with an empty string for a missing
                        // message or municipality and -1 for a missing tag, plus the itinerary's
                        // trip id and filter value.
                        final Cursor cursor = cquery.query(
                                idList, poiId,
                                options, startDate, endDate,
                                DatabaseManager.getDatabase(getApplicationContext()),
                                0,
                                appPrefs.getString(getMessageKey(), ""),
                                itinerary.tripId,
                                null,
                                appPrefs.getInt(getTagKey(), -1),
                                appPrefs.getString(getMunicipalityKey(), ""),
                                browseSettings,
                                itinerary.filterValue,
                                false
                        );

                        if (isFinishing()) {
                            return null;
                        }

                        // A copy of the query cursor is returned; on any exception before this
                        // point the result stays null.
                        copy = AppUtils.copyCursor(cursor);
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                } catch (Throwable t) {
                    throw t;
                }

                return copy;
            }

            @Override
            protected void onPostExecute(Object result) {
                final Cursor cursor = (Cursor) result;
                if (isFinishing()) {
                    return;
                }

                try {
                    // A null cursor, from an error or an early return, only hides the spinner and
                    // leaves the pager without an adapter.
                    if (cursor == null) {
                        if (waitingView != null) {
                            waitingView.setVisibility(View.GONE);
                        }
                        return;
                    }

                    // The page saved by onPageSelected is restored; without a saved value the
                    // first page (0) is shown.
                    int position = appPrefs.getInt(getSubtitle(), 0);

                    // The extra "takeFirstCurrentDayNumber" defaults to false when the intent
                    // lacks it.
                    pagerAdapter = new PoiPagerAdapter(
                            getSupportFragmentManager(), cursor,
                            getIntent().getBooleanExtra("takeFirstCurrentDayNumber", false));

                    pager.setAdapter(pagerAdapter);
                    // Passing false jumps straight to the page with no smooth scroll, and
                    // initialPage and currentPage start from that page.
                    pager.setCurrentItem(position, false);
                    initialPage = position;
                    currentPage = position;

                    if (waitingView != null) {
                        waitingView.setVisibility(View.GONE);
                    }
                    // Clearing this lets notifyFragment reach fragments once the pager is ready.
                    scrollingState = false;

                    // The location service is started only after the pager is filled.
                    LocationService.startLocationService(BaseBrowsePoiActivity.this, false, 3992);

                    // The listener is removed before it is added so that repeated loads never
                    // register it twice.
                    pager.removeOnPageChangeListener(pageChangeListener);
                    pager.addOnPageChangeListener(pageChangeListener);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        }.execute();
    }

    /**
     * Passes a stop position to the current fragment, but does nothing while the pager is
     * scrolling or the activity is finishing.
     */
    protected final void notifyFragment(int currentStop) {
        if (isFinishing() || scrollingState) {
            return;
        }
        PoiListener currentFragment = getCurrentPoiFragment();
        if (currentFragment != null) {
            currentFragment.onPositionSelected(currentStop);
        }
    }

    /**
     * Pager adapter that makes one detail fragment per cursor row.
     */
    private static final class PoiPagerAdapter extends CursorFragmentPagerAdapter {

        private final boolean takeFirstCurrentDayNumber;

        public PoiPagerAdapter(FragmentManager fm, Cursor cursor,
                               boolean takeFirstCurrentDayNumber) {
            super(fm, cursor);
            this.takeFirstCurrentDayNumber = takeFirstCurrentDayNumber;
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            // Column 0 must hold the poi id; the fragment is created with -1 and false for its
            // other arguments.
            final int poiId = cursor.getInt(0);
            cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");

            return PoiDetailFragment2.newInstance(poiId, -1, false);
        }
    }


    /**
     * Every key getter below is built as prefix, poi class name, optionally poiId, then the
     * current city, so stored state never crosses classes or cities.
     */
    @Override
    public final String getDisplayName() {
        return "KY_CURRENT_SUBJECT_" + getPoiClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getCity();
    }

    public final String getMessageKey() {
        return "mess_" + getPoiClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getCity();
    }

    /**
     * The start date, end date, options and municipality keys include poiId, so they change once
     * prepareState restores the id.
     */
    public final String getStartDateKey() {
        return "optComp_new_startdate_" + getPoiClass().getName() + "_" + poiId + "_" + AppSettings.getInstance(getApplicationContext()).getCity();
    }

    public final String getEndDateKey() {
        return "optComp_new_enddate_" + getPoiClass().getName() + "_" + poiId + "_" + AppSettings.getInstance(getApplicationContext()).getCity();
    }

    public final String getOptionsKey() {
        return "optComp_new_" + getPoiClass().getName() + "_" + poiId + "_" + AppSettings.getInstance(getApplicationContext()).getCity();
    }

    public final String getSelectionKey() {
        return "current_selection_" + getPoiClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getCity();
    }

    public String getPoiIdKey() {
        return "id_poi_key_of_br_" + getPoiClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getCity();
    }

    @Override
    public final String getSubtitle() {
        return "CURRENT_POSITION_POI_" + getPoiClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getCity();
    }

    public final String getTagKey() {
        return "KY_KEY_TAG_" + getPoiClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getCity();
    }


    public final String getMunicipalityKey() {
        return "current_municipality_key_" + getPoiClass().getName() + "_" + poiId + "_" + AppSettings.getInstance(getApplicationContext()).getCity();
    }

    /**
     * The subclass's query that onCreateActivity runs with the stored filters.
     */
    public abstract CursorQuery getPoiQuery();

    @Override
    public final String getDescriptionText() {
        return null;
    }

    /**
     * Content scroll offsets go straight to updateTopBarColors.
     */
    @Override
    public final void onScrollChanged(int l) {
        updateTopBarColors(l);
    }

    private int topBarRed;
    private int topBarGreen;
    private int topBarBlue;
    private int shadowRed;
    private int shadowGreen;
    private int shadowBlue;
    private int bottomBarRed;
    private int bottomBarGreen;
    private int bottomBarBlue;
    private int pressedColor;
    private int ultraLightGreyColor;

    /**
     * Maps the scroll offset l to the banner alpha and the button colours. The fade range is four
     * button heights; with 50-pixel buttons that is 200. At l = 0 the banner is clear and the text
     * is white: scroll becomes 60, fade 60/100 gives 0.6, so fade and the text alpha are 255 - 153
     * = 102. At l = 100 the banner alpha reaches 127, and the text switches to the bottom bar
     * colour.
     */
    private void updateTopBarColors(int l) {
        if (isFinishing() || shareBtn == null
                || postcardBtn == null
                || backBtn == null
                || textColorStates == null
                || bannerView == null
                || shareFacebookBtn == null) {
            return;
        }
        //set color (heuristic for appearing range is height 4*h
        final int height = postcardBtn.getHeight() * 4;
        // The offset is capped at the range and scaled to 0..255, then clamped.
        int alpha = Math.min(height, l);
        float ar = (float) alpha / height;
        alpha = (int) (ar * 255);
        /*alpha becomes a value between 0 and 255*/
        alpha = Math.max(0, Math.min(255, alpha));

        //get saturation
        final boolean white = alpha < 127;

        // Offsets below 60 count as 60, so the buttons never start fully opaque.
        final int scroll = Math.max(l, 60);
        int fade = height / 2;
        fade = Math.min(scroll, fade);
        ar = (float) fade / (height / 2);
        fade = 255 - (int) (ar * 255);

        // The button background alpha is capped at 127, half opacity, while the text alpha may
        // reach 255.
        int saturationTop = Math.max(0, Math.min(127, fade));
        int saturation = Math.max(0, Math.min(255, fade));

        this.bannerView.setBackgroundColor(Color.argb(alpha, topBarRed, topBarGreen, topBarBlue));
        final ColorStateList colorList;
        // Below half banner opacity the text stays white and fades with scroll, with alpha never
        // under 0x23.
        if (white) {
            colorList = new ColorStateList(textColorStates, new int[]{
                pressedColor,
                ultraLightGreyColor,
                Color.argb(Math.max(0x23, saturation), 0xff, 0xff, 0xff)
            });
        } else {
            // The remaining distance to the end of the range, kept between 60 and half the range,
            // sets how strongly the bottom bar colour shows, with alpha never under 0x1e. These
            // divisions are float, so a button height of 0 gives NaN, which casts to 0, rather
            // than an exception.
            int fadeOut = Math.min(Math.max(height - l, 60), height / 2);
            ar = (float) fadeOut / (height / 2);
            ar *= 255;
            fadeOut = (int) ar;
            fadeOut = 255 - Math.max(0, Math.min(255, fadeOut));
            colorList = new ColorStateList(textColorStates, new int[]{
                pressedColor,
                ultraLightGreyColor,
                Color.argb(Math.max(0x1e, fadeOut), bottomBarRed, bottomBarGreen, bottomBarBlue)
            });
        }

        this.shareFacebookBtn.setTextColor(colorList);
        shareBtn.setTextColor(colorList);
        postcardBtn.setTextColor(colorList);
        backBtn.setTextColor(colorList);

        // Button backgrounds use the shadow colour with the capped alpha computed above.
        final int argb = Color.argb(saturationTop, shadowRed, shadowGreen, shadowBlue);
        this.shareFacebookBtn.setBackgroundColor(argb);
        shareBtn.setBackgroundColor(argb);
        postcardBtn.setBackgroundColor(argb);
        backBtn.setBackgroundColor(argb);

    }

    public final boolean canShowMap() {
        return true;
    }

    @Override
    public final void onLocationResult(int reqId, int result, Location location) {

    }

    @Override
    public final void onAccommodationAdded() {
    }

    /**
     * An updated accommodation opens the trip screen.
     */
    @Override
    public final void onAccommodationUpdated() {
        ActivityLauncher.openVoyage(this);
    }

    /**
     * A deleted accommodation removes the stored suggested poi key.
     */
    @Override
    public final void onAccommodationDeleted() {
        clearSuggestedPoiKey();
    }

    @Override
    public final void onShareChoice(int choiceId) {
        // The share choice needs both a current fragment and a poi; if either is missing, nothing
        // is shown.
        final PoiListener fragment = getCurrentPoiFragment();
        if (fragment == null) {
            return;
        }
        Poi poi = fragment.getCurrentPoi();
        if (poi == null) {
            return;
        }
        PoiMenu.show(this, null, poi, choiceId);
    }


}
