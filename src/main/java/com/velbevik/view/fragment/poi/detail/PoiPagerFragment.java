/*
 * Shows a swipeable pager of point-of-interest detail pages, built from a cursor returned by a
 * subclass-supplied query. onViewCreated styles the floating bar buttons, then a background task
 * reads the filter, date range and preference values and runs the query. Those preference keys are
 * built from the subject class, subject id and city. The resulting cursor feeds PoiPagerAdapter,
 * which makes one page per row. The page-change listener tracks the visible page, shows or hides
 * the share buttons and preloads Poi details, while onScrollChanged and page selection fade the
 * top bar through updateBarAlpha. Clicks and share choices act on the PoiListener of the page
 * currently shown, and onDestroy releases the adapter and clears view fields, after which
 * updateBarAlpha does nothing.
 */
package com.velbevik.view.fragment.poi.detail;

import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.CityCache;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.handler.CursorQuery;
import com.velbevik.session.AppSession;
import com.velbevik.share.ShareTask;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.LabelProvider;
import com.velbevik.view.adapter.CursorFragmentPagerAdapter;
import com.velbevik.view.component.BackgroundTask;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.BaseFragment2;
import com.velbevik.view.fragment.accommodation.AccommodationSearchFragment.AccommodationListener;
import com.velbevik.view.fragment.dialog.ShareChoiceDialog;
import com.velbevik.view.fragment.poi.PoiDialogFragment;
import com.velbevik.view.fragment.poi.PoiMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public abstract class PoiPagerFragment extends BaseFragment2 implements View.OnClickListener, ScrollViewParallaxAnim.OnScrollListener, AccommodationListener, ShareChoiceDialog.Listener, LabelProvider {
    // Preference key of the selected tag, scoped to the subject class and city.
    public String keyTagName() {
        // With a subject class named com.example.Museum and a city value of 7, the key is
        // KY_KEY_TAG_com.example.Museum_7; unlike the keys below it omits subjectId, so it is
        // shared by all subjects of one class in one city.
        String name = getSubjectClass().getName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "KY_KEY_TAG_" + name + "_" + AppSettings.getCity();
    }

    // Creates one detail page per cursor row.
    private static final class PoiPagerAdapter extends CursorFragmentPagerAdapter {
        /**
         * mapMode and startOffset are copied from the fragment at construction and passed
         * unchanged to every page this adapter creates.
         */
        private final boolean mapMode;

        private final int startOffset;

        private final boolean takeFirstDay;

        public PoiPagerAdapter(final FragmentManager fm, final Cursor cursor, final boolean takeFirstDay, int startOffset, boolean mapMode) {
            super(fm, cursor);
            this.takeFirstDay = takeFirstDay;
            this.startOffset = startOffset;
            this.mapMode = mapMode;
        }

        @Override
        public final Fragment createFragment(final Cursor cursor) {
            // Column 0 of the row the adapter has positioned the cursor on is read as an int and
            // becomes the page's first argument, so the data source query must put that value
            // first.
            final int type = cursor.getInt(0);
            return PoiDetailFragment2.newInstance(type, this.startOffset, this.mapMode);
        }
    }

    /**
     * Relays messages to a PoiListener held only weakly, so a pending message does not keep a page
     * alive; once the listener is collected, messages are dropped.
     */
    public static final class PoiHandler extends Handler {

        private final WeakReference<PoiListener> listenerRef;

        PoiHandler(final PoiListener listener) {
            this.listenerRef = new WeakReference<PoiListener>(listener);
        }

        @Override
        public final void handleMessage(final Message msg) {
            PoiListener listener = this.listenerRef.get();
            if (listener != null) {
                listener.onMessage(msg);
            }
        }

    }

    /**
     * Contract every pager page must meet: getPoiAt casts each page to this type, and the fragment
     * uses getCurrentPoi for clicks, swipes and share choices.
     */
    public interface PoiListener {
        Poi getCurrentPoi();

        void onDataLoaded(Integer requestCode, Integer error, String picture);

        void onMessage(Message message);

        void onPositionSelected(int index);

        void setHeaderOffset(int index);
    }

    protected boolean mapMode;

    protected int startOffset;

    /**
     * These ids are read from the arguments in onCreate and stay 0 when their keys are absent.
     */
    protected int poiId;
    protected int mPoiId;
    protected int sharePoiId;
    /**
     * -1 means no subject was passed; ensureSubjectReady treats it as an error.
     */
    protected int subjectId = -1;

    /**
     * Page to show once the cursor loads; it also seeds anchorPage and currentPage.
     */
    protected int currentPosition = 0;

    /**
     * Filled from LocationProvider's last location by ensureSubjectReady, only while still null.
     */
    protected Location location;

    PoiPagerAdapter pagerAdapter;

    /**
     * anchorPage is the page selected when the adapter was set; currentPage follows the drag in
     * onPageScrolled.
     */
    private int anchorPage;
    private int currentPage;

    private boolean takeFirstCurrentDay;

    private boolean openedFromMap;

    private TextView postcardButton;

    private TextView shareButton;

    private TextView backButton;

    private TextView shareFacebookButton;

    /**
     * Colors are read once in onViewCreated; the red, green and blue parts are kept separately so
     * updateBarAlpha can rebuild each color with a new alpha.
     */
    private int normalTextColor;

    private int pressedColor;
    private int topBarRed;
    private int topBarGreen;
    private int topBarBlue;

    private int bottomBarRed;
    private int bottomBarGreen;
    private int bottomBarBlue;

    private int shadowRed;
    private int shadowGreen;
    private int shadowBlue;

    protected double latitude;

    protected double longitude;


    /**
     * True from creation until the cursor is applied, then mirrors the pager's drag state.
     */
    boolean isScrolling  = true;

    /**
     * Order matters: a ColorStateList uses the first matching state set, so the empty default set
     * must stay last or it would match every state. onDestroy sets this to null, which turns
     * updateBarAlpha into a no-op.
     */
    int[][] colorStates = new int[][]{
            new int[]{android.R.attr.state_pressed}, // pressed
            new int[]{-android.R.attr.state_enabled}, // disabled
            new int[]{} // default
    };

    /**
     * Passed through from the arguments to the data source query.
     */
    private String message;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageScrollStateChanged(int state) {
            // isScrolling is true only while the pager is being dragged or is settling.
            PoiPagerFragment.this.isScrolling = state != ViewPager.SCROLL_STATE_IDLE;
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // This branch and the one below apply the same rule: once the swipe offset passes 5%
            // the next page counts as current, otherwise the left page does. Example: position 3
            // at offset 0.3 gives currentPage 4; at offset 0.02 it gives 3.
            if (position == PoiPagerFragment.this.anchorPage) {
                if (positionOffset > 0.05) {
                    int nextPage = position + 1;
                    if (nextPage != PoiPagerFragment.this.currentPage) {
                        PoiPagerFragment.this.currentPage = nextPage;
                        return;
                    }
                } else if (position != PoiPagerFragment.this.currentPage) {
                    PoiPagerFragment.this.currentPage = position;
                    return;
                } else {
                    return;
                }
            }
            if (positionOffset > 0.05) {
                int nextPage = position + 1;
                if (nextPage != PoiPagerFragment.this.currentPage) {
                    PoiPagerFragment.this.currentPage = nextPage;
                    return;
                }
            } else if (position != PoiPagerFragment.this.currentPage) {
                PoiPagerFragment.this.currentPage = position;
                return;
            } else {
                return;
            }
        }

        @Override
        public final void onPageSelected(int position) {
            // If the page, its Poi or a share button is missing, the button and detail steps are
            // skipped and only the bar alpha is refreshed.
            PoiListener listener = PoiPagerFragment.this.getPoiAt(position);
            if (!(listener == null || PoiPagerFragment.this.shareButton == null || PoiPagerFragment.this.shareFacebookButton == null)) {
                Poi poi = listener.getCurrentPoi();
                if (poi != null) {
                    // Logged each time a selected page already has its Poi.
                    AnalyticsEvents.logActivityView("POI-SWIPE");
                    final int poiId = poi.id;
                    // Share buttons are shown only for a Poi with at least one picture; with none
                    // they are GONE and free their layout space.
                    final boolean visible = poi.pictureCount > 0;
                    PoiPagerFragment.this.shareButton.setVisibility(visible ? View.VISIBLE : View.GONE);
                    PoiPagerFragment.this.shareFacebookButton.setVisibility(visible ? View.VISIBLE : View.GONE);
                    if (poi.pictureCount > 0) {
                        // Details for the selected Poi are loaded through a BackgroundTask; any
                        // exception goes to handleException and is swallowed.
                        new BackgroundTask() {

                            @Override
                            protected final Object doInBackground2() {
                                return loadPoi();
                            }

                            private Void loadPoi() {
                                try {
                                    Poi.loadDetails(PoiPagerFragment.this.getDatabase(), poiId, (BaseMtripActivity) PoiPagerFragment.this.getActivity());
                                    return null;
                                } catch (Exception ex) {
                                    AppUtils.handleException(ex, false);
                                    return null;
                                }
                            }
                        }.execute(new Void[0]);
                    }
                }
            }
            // A negative scrollbar position is clamped to 0 before the bar colors are recomputed.
            PoiPagerFragment.this.updateBarAlpha(Math.max(0, PoiPagerFragment.this.pager.getVerticalScrollbarPosition()));
        }
    };
    ViewPager pager;
    private View bannerView;
    private View waitingView;

    /**
     * Uses the pager's current item; it is synchronized on the fragment, like getPoiAt.
     */
    private synchronized PoiListener currentPoi() {
        return getPoiAt(this.pager.getCurrentItem());
    }

    /**
     * Requires pagerAdapter, which is assigned only when the cursor load succeeds, and requires
     * the page to implement PoiListener, or the cast throws.
     */
    public final synchronized PoiListener getPoiAt(int position) {
        return (PoiListener) this.pagerAdapter.getFragment(position);
    }

    /**
     * Supplies the query run by the background load in onViewCreated.
     */
    public abstract CursorQuery getDataSource();

    /**
     * Its class name is part of every preference key built in this class.
     */
    protected abstract Class<?> getSubjectClass();

    // Preference key of the selected category, scoped to the subject and city.
    @Override
    public String getDescriptionText() {
        // Despite the method name, this returns a preference key, e.g.
        // current_category_key_com.example.Museum_12_7 for subject 12 and city value 7; the string
        // stored under it is split into the category values passed to the query.
        String name = getSubjectClass().getName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "current_category_key_" + name + "_" + this.subjectId + "_" + AppSettings.getCity();
    }

    /**
     * Default extra query argument; subclasses may override it to pass a value through to the
     * query.
     */
    protected Object getExtraQueryArg() {
        return null;
    }

    // Preference key of the selected municipality, scoped to the subject and city.
    @Override
    public String getTitle() {
        // Also a preference key; the string stored under it is passed to the query as the
        // municipality value.
        String name = getSubjectClass().getName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "current_municipality_key_" + name + "_" + this.subjectId + "_" + AppSettings.getCity();
    }

    /**
     * Keys of the stored trip start and end times, read only when the filter is trip_dates or
     * ac_date.
     */
    public String startDateKey() {
        String name = getSubjectClass().getName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "optComp_new_startdate_" + name + "_" + this.subjectId + "_" + AppSettings.getCity();
    }

    public String endDateKey() {
        String name = getSubjectClass().getName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "optComp_new_enddate_" + name + "_" + this.subjectId + "_" + AppSettings.getCity();
    }

    @Override
    public final String getDisplayName() {
        // Built like keyTagName, scoped only by subject class and city.
        String name = getSubjectClass().getName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getCity();
    }

    @Override
    public String getSubtitle() {
        String name = getSubjectClass().getName();
        AppSettings.getInstance(getActivity().getApplicationContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppSettings.getCity();
    }

    @Override
    public void onClick(View view) {
        // Any exception in a click is handled by opening the guide activity, which leaves this
        // screen.
        try {
            if (!isActivityFinishing()) {
                int id = view.getId();
                // If the page has no Poi yet, the click does nothing.
                if (id == R.id.postcardBtn2) {
                    // A null page listener throws here and lands in the catch below.
                    Poi poi = currentPoi().getCurrentPoi();
                    if (poi != null) {
                        ActivityLauncher.openPostCard(poi.id, getActivity(), AppSession.getInstance().pictureSource, getActivity().getIntent());
                        return;
                    }
                } else if (id == R.id.shareBtn2) {
                    final Poi poi2 = currentPoi().getCurrentPoi();
                    new AsyncTask() {

                        // The background step always yields FALSE, so the share always goes
                        // through ShareTask and never the choice dialog.
                        @Override
                        protected final Object doInBackground(Object[] objArr) {
                            return Boolean.FALSE;
                        }

                        @Override
                        protected final void onPostExecute(Object obj) {
                            Boolean isShared = (Boolean) obj;
                            super.onPostExecute(isShared);
                            if (!PoiPagerFragment.this.isActivityFinishing() && poi2 != null) {
                                if (isShared) {
                                    ShareChoiceDialog.show(PoiPagerFragment.this.getActivity().getSupportFragmentManager(), poi2.id);
                                    return;
                                }
                                ShareTask shareLinkTask = new ShareTask((BaseMtripActivity) PoiPagerFragment.this.getActivity());
                                // ShareTask takes five positional arguments. A null
                                // description is sent as a single space.
                                Object[] objArr = new Object[5];
                                objArr[0] = poi2.pictureCount;
                                // The title is the city name for the Poi, then " | ", then the Poi
                                // name, e.g. "Oslo | Museum".
                                objArr[1] = CityCache.getCityName(PoiPagerFragment.this.getDatabase(), poi2.id) + " | " + poi2.name;
                                objArr[2] = poi2.description == null ? " " : poi2.description;
                                objArr[3] = poi2.address;
                                objArr[4] = poi2.phone;
                                shareLinkTask.execute(objArr);
                            }
                        }
                    }.execute(new Void[0]);
                    return;
                } else if (id == R.id.shareFacebookBtn) {
                    currentPoi();
                    // Delegates to requestFacebookShare with code 302.
                    requestFacebookShare(302);
                    return;
                }
            }
        } catch (Exception e) {
            AppUtils.handleException(e, false);
            ActivityLauncher.openGuideActivity(getActivity());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, every field keeps its declared default, including subjectId -1.
        Bundle args = getArguments();
        if (args != null) {
            takeFirstCurrentDay = args.getBoolean("takeFirstCurrentDayNumber");
            // startOffset defaults to 0 and subjectId to -1 when their keys are missing; the other
            // keys, which have no explicit default, fall back to false, 0 or null.
            this.startOffset = args.getInt(PoiDialogFragment.modePoiDialogKey, 0);
            this.subjectId = args.getInt("SUBJECT_ID_MTRIP_1", -1);
            this.currentPosition = args.getInt("CURRENT_POSITION_POI", 0);

            this.mapMode = args.getBoolean("KY_MAP_MODE");
            this.poiId = args.getInt("ID_POI_KEY");
            this.sharePoiId = args.getInt("ID_SHARE_POI");
            this.mPoiId = args.getInt("ID_M_POI_KEY");
            this.message = args.getString("mess");
            this.openedFromMap = args.getBoolean(PoiDialogFragment.IS_FROM_SUGGESTION_KEY);
            this.latitude = args.getDouble("com.velbevik.osm.views.latitude");
            this.longitude = args.getDouble("com.velbevik.osm.views.longitude");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_html_poi_pager_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bannerView = view.findViewById(R.id.bannerPoiViewFL);
        // The banner swallows touches so taps on it do not reach the pager beneath, and it starts
        // fully transparent (color 0).
        this.bannerView.setOnTouchListener(ConsumeTouchListener.INSTANCE);
        this.bannerView.setBackgroundColor(0);
        int outColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGTopBarBkgColor);
        // Splits the ARGB int into channels: for 0xFF336699, red is 0x33 = 51, green 0x66 = 102
        // and blue 0x99 = 153. The alpha byte is dropped and supplied later.
        this.topBarRed = outColor >> 16 & 255;
        this.topBarGreen = outColor >> 8 & 255;
        this.topBarBlue = outColor >> 0 & 255;
        outColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.darkGreyColor_shadow);
        this.shadowRed = outColor >> 16 & 255;
        this.shadowGreen = outColor >> 8 & 255;
        this.shadowBlue = outColor >> 0 & 255;
        outColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.bottomBarTextIconColor);
        this.bottomBarRed = outColor >> 16 & 255;
        this.bottomBarGreen = outColor >> 8 & 255;
        this.bottomBarBlue = outColor >> 0 & 255;
        this.pressedColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.bottomBarTextIconColor_pressed);
        this.normalTextColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.ultraLightGreyColor);
        // The waiting view stays visible until the background load finishes or fails.
        this.waitingView = view.findViewById(R.id.waitingV);
        if (this.waitingView != null) {
            this.waitingView.setVisibility(View.VISIBLE);
        }
        this.pager = (ViewPager) view.findViewById(R.id.pager);
        this.shareFacebookButton = (TextView) view.findViewById(R.id.shareFacebookBtn);
        // onPageSelected later resets this visibility by the picture rule, so it becomes visible
        // for any Poi with pictures.
        this.shareFacebookButton.setVisibility(showFacebookShare ? View.VISIBLE : View.GONE);
        this.shareFacebookButton.setOnClickListener(this);
        this.shareButton = (TextView) view.findViewById(R.id.shareBtn2);
        this.shareButton.setOnClickListener(this);
        this.postcardButton = (TextView) view.findViewById(R.id.postcardBtn2);
        this.backButton = (TextView) view.findViewById(R.id.backBtn);
        this.backButton.setOnClickListener(new BackClickListener(PoiPagerFragment.this));
        // A starting alpha of 127, about half opacity, equals updateBarAlpha's cap on the shadow
        // alpha.
        int alpha = Math.abs(127);
        this.shareFacebookButton.setBackgroundColor(Color.argb(alpha, this.shadowRed, this.shadowGreen, this.shadowBlue));
        this.shareButton.setBackgroundColor(Color.argb(alpha, this.shadowRed, this.shadowGreen, this.shadowBlue));
        this.postcardButton.setBackgroundColor(Color.argb(alpha, this.shadowRed, this.shadowGreen, this.shadowBlue));
        this.backButton.setBackgroundColor(Color.argb(alpha, this.shadowRed, this.shadowGreen, this.shadowBlue));
        // The colors line up with colorStates: pressed, disabled, then default. -1 is opaque white
        // as an ARGB int.
        ColorStateList colorSelector = new ColorStateList(this.colorStates, new int[]{this.pressedColor, this.normalTextColor, -1});
        this.shareFacebookButton.setTextColor(colorSelector);
        this.shareButton.setTextColor(colorSelector);
        this.postcardButton.setTextColor(colorSelector);
        this.backButton.setTextColor(colorSelector);
        this.postcardButton.setOnClickListener(this);
        // onPreExecute shows the waiting view, loadCursor builds and runs the query, and
        // onPostExecute installs the adapter or just hides the waiting view.
        new BackgroundTask() {

            @Override
            protected final Object doInBackground2() {
                return loadCursor();
            }

            private Cursor loadCursor() {
                try {
                    // Reports and redirects when subjectId is -1, but does not stop this load,
                    // which goes on with -1.
                    PoiPagerFragment.this.ensureSubjectReady();
                    Itinerary itinerary = Itinerary.getCurrent(PoiPagerFragment.this.getDatabase());
                    // Each isActivityFinishing check returns null early, so onPostExecute only
                    // hides the waiting view.
                    if (PoiPagerFragment.this.isActivityFinishing()) {
                        return null;
                    }
                    // A filter passed in the arguments takes priority; otherwise the itinerary's
                    // default sort and the subject's browse settings choose one.
                    String filter = PoiPagerFragment.this.getArguments().getString("KEY_FILTER");
                    BrowseSettings browseSettings = ActivityDateHelper.getBrowseSettings((DatabaseManager) PoiPagerFragment.this.getDatabase(), PoiPagerFragment.this.subjectId);
                    if (StringUtils.isNullOrEmpty(filter)) {
                        filter = GuideUtils.resolveSortKey(itinerary.getDefaultSort(), browseSettings.getSortOrder());
                    }
                    Date startDate = null;
                    Date endDate = null;
                    // Only date-based filters read the stored trip range, where a key never stored
                    // yields -1; both values go to getDateRange with the itinerary. For any other
                    // filter the dates stay null.
                    if ("trip_dates".equalsIgnoreCase(filter) || "ac_date".equalsIgnoreCase(filter)) {
                        long tripStart = PoiPagerFragment.this.preferences.getLong(PoiPagerFragment.this.startDateKey(), -1L);
                        long tripEnd = PoiPagerFragment.this.preferences.getLong(PoiPagerFragment.this.endDateKey(), -1L);
                        browseSettings.getSortOrder();
                        Date[] range = GuideUtils.getDateRange(tripStart, tripEnd, itinerary);
                        startDate = range[0];
                        endDate = range[1];
                    }
                    if (PoiPagerFragment.this.isActivityFinishing()) {
                        return null;
                    }
                    // The query gets values from preferences keyed by the methods above: split
                    // category values, the tag (-1 when unset) and the municipality string (empty
                    // when unset), plus the filter, dates, message and itinerary fields.
                    Cursor result = PoiPagerFragment.this.getDataSource().query(StringUtils.splitValues(PoiPagerFragment.this.preferences.getString(PoiPagerFragment.this.getDescriptionText(), ""), (ArrayList) null), PoiPagerFragment.this.subjectId, filter, startDate, endDate, PoiPagerFragment.this.getDatabase(), 0, PoiPagerFragment.this.message, itinerary.tripId, PoiPagerFragment.this.getExtraQueryArg(), PoiPagerFragment.this.preferences.getInt(PoiPagerFragment.this.keyTagName(), -1), PoiPagerFragment.this.preferences.getString(PoiPagerFragment.this.getTitle(), ""), browseSettings, itinerary.filterValue, false);
                    if (PoiPagerFragment.this.isActivityFinishing()) {
                        return null;
                    }
                    return AppUtils.safeCursor(result);
                } catch (Exception ex) {
                    // Any failure in the load yields null and is handled like a finished activity.
                    AppUtils.handleException(ex, false);
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Object obj) {
                Cursor cursor = (Cursor) obj;
                if (!PoiPagerFragment.this.isActivityFinishing()) {
                    try {
                        // A null cursor leaves the pager without an adapter, so nothing may call
                        // getPoiAt; only the waiting view is hidden.
                        if (cursor == null) {
                            if (PoiPagerFragment.this.waitingView != null) {
                                PoiPagerFragment.this.waitingView.setVisibility(View.GONE);
                                return;
                            }
                            return;
                        }
                        PoiPagerFragment.this.pagerAdapter = new PoiPagerAdapter(PoiPagerFragment.this.getChildFragmentManager(), cursor, PoiPagerFragment.this.takeFirstCurrentDay, PoiPagerFragment.this.startOffset, PoiPagerFragment.this.mapMode);
                        PoiPagerFragment.this.pager.setAdapter(PoiPagerFragment.this.pagerAdapter);
                        // Passing false jumps straight to currentPosition without a scroll
                        // animation.
                        PoiPagerFragment.this.pager.setCurrentItem(currentPosition, false);
                        // Anchor and current page start equal, so onPageScrolled measures from the
                        // initial page.
                        PoiPagerFragment.this.anchorPage = currentPosition;
                        PoiPagerFragment.this.currentPage = currentPosition;
                        if (PoiPagerFragment.this.waitingView != null) {
                            PoiPagerFragment.this.waitingView.setVisibility(View.GONE);
                        }
                        // Marks scrolling as idle now that the pager has content.
                        PoiPagerFragment.this.isScrolling = false;
                        // Starts the location service with code 3992 once the pages exist.
                        LocationService.startLocationService((BaseMtripActivity) PoiPagerFragment.this.getActivity(), false, 3992);
                        // Removing before adding keeps a single registration if this load runs
                        // again on the same pager.
                        PoiPagerFragment.this.pager.removeOnPageChangeListener(PoiPagerFragment.this.pageChangeListener);
                        PoiPagerFragment.this.pager.addOnPageChangeListener(PoiPagerFragment.this.pageChangeListener);
                    } catch (Exception e) {
                        AppUtils.handleException(e, false);
                    }
                }
            }

            @Override
            protected final void onPreExecute() {
                if (PoiPagerFragment.this.waitingView != null) {
                    PoiPagerFragment.this.waitingView.setVisibility(View.VISIBLE);
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the waiting view when the view hierarchy is torn down.
        if (this.waitingView != null) {
            this.waitingView.setVisibility(View.GONE);
        }
    }

    protected final void ensureSubjectReady() {
        try {
            if (this.location == null) {
                this.location = LocationProvider.getInstance().getLastLocation();
            }
            // subjectId -1 means no SUBJECT_ID_MTRIP_1 argument was given; the error is reported
            // and the guide activity opened.
            if (this.subjectId == -1) {
                AppUtils.reportError();
                ActivityLauncher.openGuideActivity(getActivity());
            }
        } catch (Exception e) {
            AppUtils.handleException(e, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once the adapter is released and these fields are nulled, updateBarAlpha returns at its
        // guard, because it checks the buttons, banner and colorStates first.
        if (this.pagerAdapter != null) {
            this.pagerAdapter.release();
            this.pagerAdapter = null;
        }
        if (this.pager != null) {
            PoiPagerAdapter poiPagerAdapter = (PoiPagerAdapter) this.pager.getAdapter();
            if (poiPagerAdapter != null) {
                poiPagerAdapter.release();
            }
        }
        this.pager = null;
        this.pageChangeListener = null;
        this.waitingView = null;
        this.backButton = null;
        this.shareFacebookButton = null;
        this.shareButton = null;
        this.postcardButton = null;
        this.bannerView = null;
        this.colorStates = null;
    }

    @Override
    public final void onScrollChanged(int alpha) {
        updateBarAlpha(alpha);
    }

    // Fades the top bar in and the floating buttons out as the content scrolls.
    private void updateBarAlpha(final int alpha) {
        // Returns without changes once onDestroy has cleared the views or colorStates, or when the
        // activity is finishing.
        if (!isActivityFinishing() && this.shareButton != null && this.postcardButton != null && this.backButton != null && this.colorStates != null && this.bannerView != null && this.shareFacebookButton != null) {
            // The fade distance is four times the postcard button height, not half. Example: a
            // height of 40 gives 160, so topAlpha = min(alpha, 160) / 160 * 255, and alpha 80
            // gives 127. Before layout the height is 0, and the float divisions give NaN, which
            // casts to 0.
            int button_height_half = this.postcardButton.getHeight() * 4;
            int topAlpha = Math.max(0, Math.min(255, (int) (((float) Math.min(alpha, button_height_half)) / ((float) button_height_half) * 255.0f)));
            int middle = button_height_half / 2;
            // The scroll is clamped to the range 60 to middle, so fade never reaches 255. With
            // middle 80, alpha 0 gives tmp 60 and fade 255 - 191 = 64, while alpha 80 gives fade
            // 0.
            int tmp = Math.max(alpha, 60);
            tmp = Math.min(tmp, middle);
            int fade = 255 - ((int) (((float) tmp) / ((float) middle) * 255.0f));
            // The shadow behind the buttons stays at or below half opacity (127); the text alpha
            // may use the full range.
            int shadowAlpha = Math.max(0, Math.min(127, fade));
            int middleAlpha = Math.max(0, Math.min(255, fade));
            this.bannerView.setBackgroundColor(Color.argb(topAlpha, this.topBarRed, this.topBarGreen, this.topBarBlue));
            ColorStateList colorSelector;
            // While the top bar is under half opaque, the default text is white with alpha at
            // least 35; at half opacity or more, it takes the bottom bar color with alpha at least
            // 30.
            if (topAlpha < 127) {
                colorSelector = new ColorStateList(this.colorStates, new int[]{this.pressedColor, this.normalTextColor, Color.argb(Math.max(35, middleAlpha), 255, 255, 255)});
            } else {
                // bottomAlpha grows as the scroll nears the fade distance: with 160 and middle 80,
                // alpha 80 gives max(80, 60) = 80, capped at 80, so 255 - 255 = 0, then raised to
                // 30 below.
                int bottomAlpha = 255 - Math.max(0, Math.min(255, (int) (((float) Math.min(Math.max(button_height_half - alpha, 60), middle)) / ((float) middle) * 255.0f)));
                colorSelector = new ColorStateList(this.colorStates, new int[]{this.pressedColor, this.normalTextColor, Color.argb(Math.max(30, bottomAlpha), this.bottomBarRed, this.bottomBarGreen, this.bottomBarBlue)});
            }
            this.shareFacebookButton.setTextColor(colorSelector);
            this.shareButton.setTextColor(colorSelector);
            this.postcardButton.setTextColor(colorSelector);
            this.backButton.setTextColor(colorSelector);
            int shadowColor = Color.argb(shadowAlpha, this.shadowRed, this.shadowGreen, this.shadowBlue);
            this.shareFacebookButton.setBackgroundColor(shadowColor);
            this.shareButton.setBackgroundColor(shadowColor);
            this.postcardButton.setBackgroundColor(shadowColor);
            this.backButton.setBackgroundColor(shadowColor);
        }
    }

    @Override
    public final void onAccommodationAdded() {
    }

    @Override
    public final void onAccommodationUpdated() {
        // An updated accommodation leaves this screen for the voyage activity, while a deletion
        // reloads in place.
        ActivityLauncher.openVoyage(getActivity());
    }

    @Override
    public final void onAccommodationDeleted() {
        reload();
    }

    @Override
    public final void onShareChoice(int shareType) {
        // The share choice applies to the Poi on the page currently shown; nothing happens if that
        // page has no Poi.
        PoiListener listener = currentPoi();
        if (listener != null) {
            Poi poi = listener.getCurrentPoi();
            if (poi != null) {
                PoiMenu.show((BaseMtripActivity) getActivity(), this, poi, shareType);
            }
        }
    }
}
