/*
 * Shows a filterable, sortable list of places for one subject, and leaves the adapter, the query
 * builder and what a tap, the header and the footer do to concrete subclasses. Once the activity
 * is created, a background task loads the settings: subject, sort key, date range, itinerary day
 * and last location. Back on the UI thread, the views, the adapter, the overview blocks and the
 * saved search are wired before the first reload. Loading runs through the LoaderManager: for a
 * city-area or municipality sort, loader 1 first computes section bounds and then restarts loader
 * 0, whose cursor the adapter shows. Sort, date, municipality, tag, favourite, search and sync
 * events mostly end in reload, and the user's choices are kept in preferences under keys built
 * from the class name, the subject and the city.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.AddMode;
import com.velbevik.common.DateUtils;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.CursorQuery;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.AboutContent;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.CategoryQuery;
import com.velbevik.model.Currency2;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;
import com.velbevik.model.NavigationRepository;
import com.velbevik.model.Poi;
import com.velbevik.model.TagQueries;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Defaults;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.LabelProvider;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.adapter.decoration.SectionDecoration;
import com.velbevik.view.adapter.decoration.SpacingDecoration;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.list.holder.CursorViewHolder;
import com.velbevik.view.component.adapter.ListAdapterBase;
import com.velbevik.view.fragment.BackPressHelper;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.browse.holder.PhotoViewHolder;
import com.velbevik.view.fragment.browse.holder.PoiViewHolder;
import com.velbevik.view.fragment.browse.holder.SeparatorViewHolder;
import com.velbevik.view.fragment.browse.filter.BrowseFragment;
import com.velbevik.view.fragment.browse.options.LoadFavoritesDialog;
import com.velbevik.view.fragment.browse.options.MunicipalityDialog;
import com.velbevik.view.fragment.browse.options.SortDialog;
import com.velbevik.view.fragment.browse.filter.TagSelectFragment;
import com.velbevik.view.fragment.dialog.AccommodationDialog;
import com.velbevik.view.fragment.dialog.AddPoiDialogFragment;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.dialog.SingleChoiceListDialog;
import com.velbevik.view.fragment.dialog.events.EventDisplayDialog;
import com.velbevik.view.fragment.preview.PreviewFooterFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class BaseBrowserListFragment extends BaseMtripFragment
		implements LoaderManager.LoaderCallbacks, View.OnClickListener, BrowseFragment.BrowseListener,
		MunicipalityDialog.Listener,
		SortDialog.Listener,
		PoiViewHolder.Callback,
		BackPressHelper.Listener,
		AccommodationDialog.AccommodationListener, AddPoiDialogFragment.PoiCallback, DatePickerFragment.DateSelectedListener,
		EventDisplayDialog.Listener, ResultDialogFragment.ResultListener, SingleChoiceListDialog.ItemChoiceListener, LabelProvider {


	/**
	 * Static, so it is shared by every instance and the last initAddMode call decides it; true in
	 * GUIDE mode. PoiAdapter reads it to choose between the new and the older row layouts.
	 */
	private static boolean useNewLayout;

	protected View mapButton;
	protected ViewGroup noFavoritesLayout;
	/**
	 * Set once in loadSettings when useCurrentDate() is true; isPoiAvailable checks every row
	 * against this instant, so it does not move forward while the fragment lives.
	 */
	protected Date currentDate;
	protected int lightGreyColor;
	protected int mainColor;
	/**
	 * Read from preferences under getSubjectKey in loadSettings; the value 900001 is the one
	 * isEventList, isDeleteVisible, isFavoriteHidden and several branches below test for.
	 */
	protected int subject;
	/**
	 * Read under getTagKey; any value above 0 counts as a chosen tag in canFilterByDate and
	 * loadFromDatabase.
	 */
	protected int selectedTag;
	protected boolean showOverview;
	protected boolean showTours;
	protected BrowseSettings subjectSettings;
	/**
	 * True only when the configured city is one of the two names checked in loadSettings;
	 * TourHolder then multiplies booked prices by the default currency's rate.
	 */
	protected boolean useBookingRate;
	InputMethodManager inputMethodManager;
	private TextView displayText;
	private TextView displayIcon;
	private Date startDate;
	private Date endDate;
	private StaggeredGridLayoutManager layoutManager;
	private DateFormat dateFormat;
	private View searchAddPoiLayout;
	public ListAdapterBase adapter;
	View overviewLayout;
	View tourContainer;
	TextView sortText;
	TextView subjectIcon;
	private TextView municipalityText;
	String municipality;
	protected AddMode addMode;
	protected boolean selectMode;
	protected String sortKey;
	protected boolean sortAscending;
	protected boolean eventList;
	protected String searchText;
	protected View addPoiButton;
	protected boolean keyboardLocked;
	protected Location location;
	protected boolean useMiles;
	protected ViewGroup filterLayout;
	protected EditText searchEditText;
	/**
	 * dayIndex, dayPeriod and tripId come from the current Itinerary in loadSettings and address
	 * the day slot that onAddRemoveClick adds to or removes from.
	 */
	protected int dayIndex;
	protected int dayPeriod;
	protected int tripId;
	protected StickyListHeadersRecyclerGridView recyclerView;
	protected LayoutInflater layoutInflater;
	protected View cancelSearchButton;
	protected View topBanner;
	protected View displayButton;
	protected View sortButton;
	protected View municipalityButton;
	private final boolean listEnabled;
	/**
	 * Registered in onResume and unregistered in onPause through LocalBroadcastManager, so the
	 * receiver only reacts while the fragment is resumed.
	 */
	private final IntentFilter syncFilter;
	private final BroadcastReceiver syncReceiver;
	/**
	 * When true, onPause does not store the scroll position.
	 */
	protected boolean skipSavePosition;
	protected boolean searchOpen;
	/**
	 * Cleared by the first list load in handleLoadResult, which then either reopens the restored
	 * search or resets it; later loads skip that step.
	 */
	protected boolean firstLoad;
	/**
	 * Caches Poi.isAvailableOn results by position. Nothing here clears it on reload, so a
	 * position keeps its first answer until the fragment is destroyed.
	 */
	private SparseBooleanArray availabilityCache;
	/**
	 * Guards restoreSearch so the stored search is read and the TextWatcher attached only once per
	 * instance.
	 */
	boolean searchInitialized;
	/** The subject's overview block: [described flag, photo, resource id]; see setupTourBlock. */
	private Object[] tourInfo;

	/**
	 * Only plain state is prepared here; views, settings and the adapter are set up later from
	 * onActivityCreated.
	 */
	public BaseBrowserListFragment(){
		listEnabled = true;
		syncFilter = new IntentFilter("com.velbevik.dl4");
		// Reacts to the sync broadcast by its extras. fbMode 121 reloads. fbMode 122 with rq_code
		// 14 reloads and shows the favourites-loaded toast, rq_code 12 only shows Done, and any
		// other rq_code reloads. Any other fbMode, including a missing one read as -1, is ignored.
		syncReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				// A broadcast can still arrive while the fragment is being torn down; returning
				// here keeps reload and the toasts away from a dead fragment.
				if(isNotAlive()){
					return;
				}
				int mode = intent.getIntExtra("fbMode",-1) ;
				if(mode != 121){
					if(mode != 122){
						return;
					}
					// A missing rq_code reads as -1 and falls through to the plain reload at the
					// end.
					int requestCode = intent.getIntExtra("rq_code", -1);
					if(requestCode == 14){
						reload();
						GuideUtils.showShortToastRes(getActivity(), R.string.Your_favorites_have_been_loaded);
						return;
					}
					if(requestCode == 12){
						GuideUtils.showShortToastRes(getActivity(), R.string.Done);
						return;
					}
				}
				reload();
			}
		};
		skipSavePosition = false;
		searchOpen = false;
		firstLoad = true;
		availabilityCache = new SparseBooleanArray();
		searchInitialized = false;
	}

	/**
	 * The loader callbacks use raw types, so the result is cast to Cursor here before the real
	 * handling in handleLoadResult.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadResult(loader,(Cursor)data);
	}

	/**
	 * Each back press opens the search panel, and false is returned in every case.
	 */
	@Override
	public boolean handleBackPressed() {
		openSearch();
		return false;
	}

	/**
	 * Hides the tour, overview, filter and banner areas and shows the cancel button; resetSearch
	 * undoes each of these. It relies on initViews having bound these views, and the isNotAlive
	 * check covers calls that arrive after the fragment has gone.
	 */
	protected final void openSearch(){
		if(isNotAlive()){
			return;
		}
		tourContainer.setVisibility(View.GONE);
		overviewLayout.setVisibility(View.GONE);
		filterLayout.setVisibility(View.GONE);
		cancelSearchButton.setVisibility(View.VISIBLE);
		topBanner.setVisibility(View.GONE);
		searchEditText.requestFocusFromTouch();
		searchEditText.requestFocus();
		searchOpen = true;
	}

	@Override
	public void onLocationChanged(int status, int reason, Location location) {
		if(isNotAlive()){
			return;
		}
		// Taken before the field is overwritten, so first is true only for the very first fix this
		// fragment receives.
		boolean first = this.location==null;
		if(MapUtils.isSameLocation(this.location, location)){
			return;
		}
		// Stored even while the search is open, so the next rebind uses it when the rows are drawn
		// again.
		this.location = location;
		if(searchOpen){
			return;
		}
		// Only the first fix under a distance sort triggers a full reload; later fixes just rebind
		// the rows, and PoiRowHolder.bind then recomputes each distance from the new location.
		if(first && "distance".equalsIgnoreCase(sortKey)){
			reload();
			return;
		}
		// A local copy, so the null check and the notify use the same reference.
		ListAdapterBase adapter = this.adapter;
		if(adapter != null ){
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(sortButton != null){
			sortButton.setEnabled(true);
		}
		if(displayButton != null){
			displayButton.setEnabled(true);
		}
		if(municipalityButton != null){
			municipalityButton.setEnabled(true);
		}
		// The application context's LocalBroadcastManager is used here and again in onPause, so
		// registration and unregistration go to the same manager.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(syncReceiver, syncFilter);
	}

	@Override
	public void onPause() {
		if( ! skipSavePosition){
			if (recyclerView != null && recyclerView.getFirstVisiblePosition()>0){
				preferences.put( getSelectionKey(),
						recyclerView.getFirstVisiblePosition());
			}
		}
		super.onPause();
		// Unregistering after super.onPause pairs with the registration in onResume, so a pause or
		// resume cycle never registers the receiver twice.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(syncReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelSearchButton=null;
		overviewLayout = null;
		tourContainer=null;
		dateFormat = null;
		sortText=null;
		subjectIcon=null;
		currentDate=null;
		// Loader 1 (sections) and loader 0 (rows) are the two ids used by reload and
		// onCreateLoader.
		getLoaderManager().destroyLoader(1);
		getLoaderManager().destroyLoader(0);
		noFavoritesLayout = null;
		if(adapter != null){
			adapter = null;
		}
		location = null;
		if( recyclerView != null){
			recyclerView.resetAdapter();
			recyclerView = null;
		}
		sortKey = null;
		searchEditText = null;
		addPoiButton = null;
		sortButton = null;
		searchText = null;
		municipality = null;
		startDate = null;
		endDate = null;
		layoutInflater = null;
		if(filterLayout != null){
			filterLayout.removeAllViews();
			filterLayout = null;
		}
		topBanner = null;
		displayButton = null;
		municipalityButton = null;
		mapButton = null;
		searchAddPoiLayout = null;
		if(availabilityCache != null){
			availabilityCache.clear();
			availabilityCache = null;
		}
		inputMethodManager = null;
		layoutManager = null;
		subjectSettings = null;
		municipalityText = null;
		addMode = null;
		displayText=null;
		displayIcon=null;
	}

	/**
	 * The runtime class name, so each concrete subclass keeps its own set of preference keys even
	 * when several share this base.
	 */
	public String getFragmentKey(){
		return getClass().getName();
	}

	/**
	 * Picks the loader that matches the sort. City-area and municipality sorts go to loader 1,
	 * which fills the section table and then restarts loader 0; any other sort, a null key
	 * included, turns sectioning off and restarts loader 0 directly. restartLoader drops a query
	 * still in flight for the same id, so fast repeated reloads end with the last one.
	 */
	protected final void reload() {
		if(!"cityArea.name".equalsIgnoreCase(sortKey) && !"municipality".equalsIgnoreCase(sortKey)){
			ListAdapterBase adapter = this.adapter;
			if(adapter != null){
				adapter.setSectioned(false);
			}
			getLoaderManager().restartLoader(0, null, this);
			return;
		}
		// section headers are loaded first, then the list itself
		getLoaderManager().restartLoader(1, null, this);
	}

	/**
	 * Builds the list footer for the adapter's footer view type (-1003 in onCreateViewHolder); it
	 * is inflated without a parent and filled by PreviewFooterFragment.
	 */
	protected final RecyclerView.ViewHolder createFooterHolder() {
		View view = getInflater().inflate( R.layout.preview_footer_fragment, null);
		PreviewFooterFragment.populateFooter(view, (BaseMtripActivity) getActivity());
		return new ListAdapterBase.FooterViewHolder(view);
	}

	/**
	 * Created on first use from the activity's system service and cached until onDestroy clears
	 * it.
	 */
	public final LayoutInflater getInflater() {
		if (layoutInflater == null) {
			layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return layoutInflater;
	}

	@Override
	public final void onTagsChanged() {
		reload();
		new SearchColorTask(this).execute();
	}

	@Override
	public final void changeListOrder(String sortKey, Date startDate, Date endDate, boolean sortAscending) {
		if(StringUtils.isEmpty(sortKey)) {
			return;
		}
		if("distance".equalsIgnoreCase(sortKey) && location == null){
			location = LocationProvider.getInstance().getLastLocation();
		}
		// The saved scroll position belongs to the old order, so it is dropped before the new
		// order loads.
		preferences.remove( getSelectionKey());

		this.sortKey = sortKey;
		this.sortAscending=sortAscending;
		this.startDate = startDate;
		this.endDate = endDate;
		reload();
		preferences.putString( getSortPreferenceKey(), this.sortKey);
		preferences.putBoolean( getSortOrderPreferenceKey(), this.sortAscending);

		// Dates are stored only as a pair; with either one null, the earlier stored range stays in
		// preferences.
		if (startDate != null && endDate != null) {
			preferences.put( getStartDateKey(), startDate.getTime());
			preferences.put( getEndDateKey(), endDate.getTime());
		}
		// Single-day subjects label the sort button with the chosen day (startDate required);
		// every other subject gets the sort's own label from ViewUtils.
		if( sortText != null ) {
			if( subjectSettings != null && subjectSettings.isSingleDay() && startDate != null) {
				sortText.setText( getDateFormat().format(startDate));
				sortText.requestLayout();
				sortText.invalidate();
				return;
			}
			ViewUtils.setSortLabel(((BaseMtripActivity) getActivity()), this.sortKey, sortText);
		}
	}

	@Override
	public final Date getStartDate() {
		return startDate;
	}
	@Override
	public final Date getEndDate() {
		return endDate;
	}
	@Override
	public final String getSortKey(){
		return sortKey;
	}

	/**
	 * Same shape as getSortPreferenceKey with a different prefix, so the ascending flag has its
	 * own entry. For example subclass com.x.Foo, subject 5 and city prague give
	 * optComp_new2_com.x.Foo_5_prague. The subject is read when the key is built, so it must be
	 * loaded first, as loadSettings does.
	 */
	private String getSortOrderPreferenceKey(){
		String key = getFragmentKey();
		int subject = this.subject;
		AppSettings.init(getActivity().getApplicationContext());
		return "optComp_new2_" + key + "_" + subject + "_" + AppSettings.getCity();
	}

	/**
	 * Lazily created medium date style for the default locale; onDestroy drops it.
	 */
	private DateFormat getDateFormat() {
		if (dateFormat == null) {
			dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM);
		}
		return dateFormat;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_browser_fragment, container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		sortText = (TextView) view.findViewById(R.id.textSortBtnTV);
		subjectIcon = (TextView) view.findViewById(R.id.iconSubjectITV);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				loadSettings();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if(isNotAlive()){
					return;
				}
				// onPostExecute runs on the UI thread, so every view call from here down happens
				// there.
				initAddMode();
				initViews();
				setupList();
				setupTourBlock();
				new SearchColorTask(BaseBrowserListFragment.this).execute();
				// The sort label, as changeListOrder sets it: the chosen day for single-day
				// subjects, else the sort's name.
				if (sortText != null && subjectSettings != null && subjectSettings.isSingleDay() && startDate != null) {
					sortText.setText(getDateFormat().format(startDate));
				} else if (sortText != null && !StringUtils.isEmpty(sortKey)) {
					ViewUtils.setSortLabel(((BaseMtripActivity) getActivity()), sortKey, sortText);
				}
				// Fills the search box before the TextWatcher is attached, so the restored text
				// does not start its own reload.
				restoreSearch();
				reload();
			}
		}.execute();
	}

	/**
	 * Runs on the AsyncTask's worker thread. The subject is read first because the subject-based
	 * keys built below (sort, order, start and end date) embed it. Only fields are set here; no
	 * view is touched.
	 */
	public void loadSettings() {
		location = LocationProvider.getInstance().getLastLocation();
		if (useCurrentDate()) {
			currentDate = Calendar.getInstance().getTime();
		}
		// useMiles takes AppState's metricDistance flag unchanged and is passed as is to
		// MapUtils.formatDistance.
		useMiles = AppState.getInstance(getActivity().getApplicationContext()).metricDistance;
		keyboardLocked = preferences.isKeyboardLocked();
		subject = preferences.getInt(getSubjectKey());
		subjectSettings = ActivityDateHelper.getSettings(getDatabase(), subject);
		// Same test as isEventList, cached for getItemViewType, which runs for every row.
		eventList = subject == 900001;
		selectedTag = preferences.getInt(getTagKey());
		AppSettings.init(getActivity().getApplicationContext());
		String city = AppSettings.getCity();
		useBookingRate = "budapest".equalsIgnoreCase(city) || "prague".equalsIgnoreCase(city);
		// Moved from the older load task: the trip's day and period, the stored sort and date range,
		// the subject's picture block and its overview block.
		DatabaseManager db = getDatabase();
		// The current itinerary supplies the day slot that onAddRemoveClick works on, and it can
		// feed the sort and date range below.
		Itinerary itinerary = Itinerary.getCurrent(db);
		dayIndex = itinerary.displayDay;
		dayPeriod = itinerary.periodType;
		tripId = itinerary.tripId;
		// The sort field comes from ViewUtils using the subject, the single-day flag, the
		// itinerary and the stored key.
		sortKey = ViewUtils.resolveSortField(subject, subjectSettings != null && subjectSettings.isSingleDay(), itinerary, getSortPreferenceKey(), db);
		sortAscending = preferences.getBoolean(getSortOrderPreferenceKey(), false);
		// A stored area that no longer loads is cleared from the database.
		if (MapRegion.loadSelectedArea(db) == null) {
			MapRegion.clearSelection(db);
		}
		// The date range matters only for the two date sorts; for any other sort, startDate and
		// endDate keep their current values.
		if ("trip_dates".equalsIgnoreCase(sortKey) || "ac_date".equalsIgnoreCase(sortKey)) {
			// -1 means no date is stored under that key; the range then comes from the itinerary.
			Date[] dates = GuideUtils.getDateRange(preferences.getLong(getStartDateKey(), -1L), preferences.getLong(getEndDateKey(), -1L), itinerary);
			startDate = dates[0];
			endDate = dates[1];
		}
		// The picture and overview blocks are shown only in GUIDE mode and outside the pass-tour
		// activity; the overview block when the subject has an overview text.
		if (!(getActivity() instanceof GuideBrowserListPassTourActivity) && AppSession.getInstance().mode == AddMode.GUIDE) {
			// The block's data is loaded here off the UI thread; setupTourBlock later reads
			// indexes 1 and 2 when showTours is true.
			tourInfo = ActivityDateHelper.buildDates(db, subject);
			showTours = tourInfo != null && (tourInfo[0] instanceof Boolean) && (Boolean) tourInfo[0];
			showOverview = AboutContent.getContentText(subject, db) != null;
		}
	}

	/**
	 * Moved from the older load task: wires the adapter and the two footer buttons. The sort button
	 * shows when the subject has sort keys, the display button when the list has a choice to
	 * display (the favourites' display, tags, or more than one category). Subject 900001 in
	 * FAVORITE_LIST mode hides the load button and the display button and shows back; the
	 * add-to-trip modes hide back.
	 */
	private void setupList() {
		// The sort button shows only when the subject's settings define a sort order.
		sortButton.setVisibility(subjectSettings != null && subjectSettings.getSortOrder() != null ? View.VISIBLE : View.GONE);
		// With Java precedence this reads: event list, or settings present and either tag-based or
		// holding more than one category. A subject with null settings that is not an event list
		// hides the button.
		displayButton.setVisibility(isEventList() || subjectSettings != null && (subjectSettings.isTagBased() || subjectSettings.categoryCount > 1)
				? View.VISIBLE : View.GONE);
		if (subject == 900001 && addMode == AddMode.FAVORITE_LIST) {
			View loadFavoriteButton = getView().findViewById(R.id.loadFavoriteBtn);
			loadFavoriteButton.setOnClickListener(this);
			loadFavoriteButton.setVisibility(View.GONE);
			ViewUtils.setBackButtonVisibility(getActivity(), View.VISIBLE);
			if (displayButton != null) {
				displayButton.setVisibility(View.INVISIBLE);
			}
		}
		if (addMode == AddMode.ADD_TO_MY_TRIP || addMode == AddMode.ADD_TO_MY_TRIP_FROM_FAVORITE) {
			ViewUtils.setBackButtonVisibility(getActivity(), View.GONE);
		}
		// Favorite mode is off for 900001 even when the subject is enabled.
		adapter.setFavoriteMode(subject != 900001 && isSubjectEnabled());
		// The adapter is attached only after setFavoriteMode, so the first bind already knows
		// whether favourite marks are active.
		recyclerView.setAdapter(adapter);
		// Single-day subjects turn the sort button into a date button: the icon text changes and
		// the label reads Dates until a date is chosen.
		if (subjectSettings != null && subjectSettings.isSingleDay()) {
			subjectIcon.setText("\'");
			sortText.setText(R.string.Dates);
		}
		// The subclass decides what the add button and the map button do.
		setupHeader(addPoiButton);
		setupFooter(mapButton);
	}

	/**
	 * Whether the display filter narrows the list, read off the UI thread by SearchColorTask: a
	 * tag is chosen, or some of the subject's categories are deselected.
	 */
	final boolean loadFromDatabase(DatabaseManager db) {
		// Reads the settings again from the given database instead of using the cached
		// subjectSettings field. For example a selectedTag of 0 with unfiltered settings gives
		// false, and a selectedTag of 3 gives true whatever the settings say.
		BrowseSettings settings = ActivityDateHelper.getSettings(db, subject);
		return selectedTag > 0 || (settings != null && !settings.isUnfiltered());
	}

	/**
	 * Moved from the older load task. tourInfo is [described flag, photo, resource id]; the photo is
	 * hidden first and shown again only for a non-empty photo string, so a missing photo leaves no
	 * stale image. A tap on either block opens the subject's overview.
	 */
	private void setupTourBlock() {
		// The overview block gets its listener even when the tour block stays hidden.
		overviewLayout.setOnClickListener(v -> openSubjectOverview());
		if (!showTours || tourContainer == null) {
			return;
		}
		ImageView photoView = (ImageView) tourContainer.findViewById(R.id.photoIV);
		photoView.setVisibility(View.GONE);
		if (tourInfo[1] != null && !StringUtils.isEmpty(tourInfo[1].toString())) {
			photoView.setVisibility(View.VISIBLE);
			// tourInfo[2] is parsed with Integer.valueOf on its string form, so a non-numeric
			// value throws NumberFormatException here.
			ImageLoader.loadResource(photoView, tourInfo[1].toString(), Integer.valueOf(tourInfo[2].toString()).intValue());
		}
		tourContainer.setOnClickListener(v -> openSubjectOverview());
	}

	private void openSubjectOverview() {
		ActivityLauncher.openHtml(getActivity(), AboutContent.getContentText(subject, getDatabase()), "",
				"file://" + AppPaths.getInstance(getActivity().getApplicationContext()).getFilesDir(), -16777216);
	}

	/**
	 * A tag-based subject checks TagQueries, limited to favourites in FAVORITE_LIST mode; any
	 * other subject checks its category id, so subjectSettings must be non-null on that path.
	 */
	final boolean isSubjectEmpty(DatabaseManager db) {
		if (subjectSettings != null && subjectSettings.isTagBased()) {
			return !TagQueries.hasPois(subject, addMode == AddMode.FAVORITE_LIST, db);
		}
		return !CategoryQuery.hasPois(subjectSettings.categoryId, (DatabaseManager) db);
	}

	/**
	 * A tag chosen on a subject that is not tag-based rules out date filtering. Event lists need
	 * several open days. Every other subject asks CategoryQuery whether its places carry dates.
	 */
	protected boolean canFilterByDate() {
		if (selectedTag > 0) {
			if (subjectSettings != null && !subjectSettings.isTagBased()) {
				return false;
			}
		}
		if (isEventList()) {
			return ActivityDateHelper.hasSeveralOpenDays(getDatabase());
		}
		return CategoryQuery.hasDates(getDatabase(), subject);
	}

	/**
	 * A session without a mode is treated as GUIDE. The static layout flag is updated here, so the
	 * last fragment initialised decides it for all.
	 */
	public final void initAddMode() {
		addMode = AppSession.getInstance().mode;
		if (addMode == null) {
			addMode = AddMode.GUIDE;
		}
		useNewLayout = isGuideMode();
	}

	/**
	 * Binds and configures every view this class uses later, and hides the optional blocks until a
	 * load or setupTourBlock decides about them. getView() must already exist, which
	 * onActivityCreated ensures. An existing adapter is reused, but the decorations are added
	 * again on each call.
	 */
	protected final void initViews(){

		View view = getView();
		overviewLayout=view.findViewById(R.id.overViewSubjectLL);
		tourContainer = view.findViewById(R.id.tour_container_id);
		tourContainer.setVisibility(View.GONE);
		overviewLayout.setVisibility(View.GONE);
		addPoiButton = view.findViewById(R.id.addNewPoiBtn);
		addPoiButton.setVisibility(View.GONE);

		// The list background comes from the light_light_gray colour resource.
		recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
		recyclerView.setBackgroundColor(AppUtils.getColor(getActivity().getApplicationContext(),R.color.light_light_gray));
		recyclerView.setHasFixedSize(false);
		// GUIDE mode gets the column count ViewUtils chooses for this device; every other mode
		// gets a single column.
		final int spanSize = getSpanCount();
		layoutManager = new StaggeredGridLayoutManager(spanSize, StaggeredGridLayoutManager.VERTICAL);
		// Lets the staggered grid move items between spans to close the gaps left as row heights
		// change.
		layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
		recyclerView.setLayoutManager(layoutManager);
		// With no item animator, swapCursor and notifyDataSetChanged redraw rows without
		// animation.
		recyclerView.setItemAnimator(null);
		mapButton = view.findViewById(R.id.mapBtn);
		if(adapter == null){
			adapter = createAdapter();
		}
		// The section decoration goes in at index 0 and the spacing at index 1, so they keep this
		// order in the recycler's decoration list.
		recyclerView.addItemDecoration(new SectionDecoration(adapter),0);
		recyclerView.addItemDecoration(new SpacingDecoration(  (int) getResources().getDimension(R.dimen.md_icon_margin), adapter), 1);

		noFavoritesLayout = (ViewGroup) view.findViewById(R.id.noFavLL);

		if(noFavoritesLayout != null){
			noFavoritesLayout.setVisibility(View.GONE);
		}

		searchEditText = (EditText) view.findViewById(R.id.searchEditText);
		cancelSearchButton = view.findViewById(R.id.cancelSearchBtn);

		municipalityButton = view.findViewById(R.id.municipalityBtnLL);
		municipalityText = (TextView)view.findViewById(R.id.textDisplayMuniBtnTV);
		if( municipalityButton != null){
			municipalityButton.setVisibility(View.GONE);
		}
		displayButton = view.findViewById(R.id.displayBtnLL);

		displayText = (TextView)view.findViewById(R.id.textDisplayBtnTV);
		displayIcon = (TextView)view.findViewById(R.id.iconDisplayITV);

		displayButton.setOnClickListener(this);
		sortButton = view.findViewById(R.id.sortBtn);
		sortButton.setOnClickListener(this);
		filterLayout=(ViewGroup) view.findViewById(R.id.filterLL);
		filterLayout.setVisibility(View.GONE);
		// A tap on any child of the search bar opens the search, unless it is already open.
		AppUtils.setChildrenClickListener((ViewGroup) view.findViewById(R.id.searchEditBtnLL), v -> onSearchBarTouched());
		topBanner = view.findViewById(R.id.TopBanner);
		view.findViewById(R.id.cancelSearchBtn).setOnClickListener(this);

		// The touch handler returns false, so the EditText still takes focus and places the cursor
		// after openSearch runs.
		searchEditText.setOnTouchListener((v, event) -> onSearchTextTouched(event));

		searchAddPoiLayout = view.findViewById(R.id.searchAddPoiInListLL);
		// The add-a-place prompt stays hidden until handleLoadResult finds a search with no
		// results.
		searchAddPoiLayout.setVisibility(View.GONE);
		searchAddPoiLayout.setOnClickListener(this);

		view.findViewById(R.id.searchAddPoiBtn).setOnClickListener(this);
	}

	/**
	 * Colours the display button's text and icon green while a filter is active and dark grey
	 * otherwise; it does nothing when those views are not bound or the fragment is gone.
	 */
	final void setDisplayFilterActive(boolean active){
		if(displayText != null && displayIcon != null && !isNotAlive()){
			if(active){
				ColorStateList selector = AppUtils.getColorStateList(getContext(), R.drawable._txt_icon_green_color);
				displayText.setTextColor(selector);
				displayIcon.setTextColor(selector);
				return;
			}
			ColorStateList selector = AppUtils.getColorStateList(getContext(), R.drawable._txt_icon_dark_gray_color);
			displayText.setTextColor(selector);
			displayIcon.setTextColor(selector);
		}
	}

	/**
	 * Like changeListOrder, but the label comes from the caller's dateAsString unless the subject
	 * is single-day. There is no empty-key check, no location fallback and no reset of the saved
	 * scroll position. With a single-day subject, startDate must be non-null because it is
	 * formatted directly.
	 */
	public final void setSortOrder(String sortKey, Date startDate, Date endDate, String dateAsString, boolean sortAscending) {
		this.sortKey = sortKey;
		this.sortAscending=sortAscending;
		this.startDate = startDate;
		this.endDate = endDate;
		reload();

		// Stored under the subject-based keys, so each subject of each subclass and city keeps its
		// own sort.
		preferences.putString( getSortPreferenceKey(), sortKey);
		preferences.putBoolean( getSortOrderPreferenceKey(), sortAscending);
		if (startDate != null && endDate != null) {
			preferences.put( getStartDateKey(), startDate.getTime());
			preferences.put( getEndDateKey(), endDate.getTime());
		}

		if( sortText != null ) {
			if( subjectSettings != null && subjectSettings.isSingleDay()) {
				sortText.setText( getDateFormat().format(startDate));
			} else {
				sortText.setText( dateAsString);
			}

			sortText.requestLayout();
			sortText.invalidate();
		}
	}

	/**
	 * Leaves the subject out of the key, since this key is how the subject itself is found. For
	 * example subclass com.x.Foo in city oslo reads KY_CURRENT_SUBJECT_com.x.Foo_oslo.
	 */
	public String getSubjectKey() {
		String key = getFragmentKey();
		AppSettings.init(getActivity().getApplicationContext());
		return "KY_CURRENT_SUBJECT_" + key + "_" + AppSettings.getCity();
	}

	/**
	 * The UI is treated as plain browsing only when initAddMode resolved GUIDE.
	 */
	protected boolean isGuideMode() {
		return addMode == AddMode.GUIDE;
	}

	/**
	 * Only GUIDE mode uses a multi-column grid; the pick-for-trip and accommodation modes list one
	 * row per line.
	 */
	protected int getSpanCount(){
		if(addMode == AddMode.GUIDE){
			return ViewUtils.getColumnCount( getActivity().getApplicationContext());
		}
		return 1;
	}

	/**
	 * Each key getter calls AppSettings.init before reading the city, so a key can be built before
	 * anything else has initialised AppSettings.
	 */
	public String getSearchOpenKey() {
		String key = getFragmentKey();
		AppSettings.init(getActivity().getApplicationContext());
		return "is_search_open_" + key + "_" + AppSettings.getCity();
	}

	public String getSearchTextKey() {
		String key = getFragmentKey();
		AppSettings.init(getActivity().getApplicationContext());
		return "mess_" + key + "_" + AppSettings.getCity();
	}

	/**
	 * The start date, end date, sort, category and municipality keys include the subject, so each
	 * subject keeps its own range and filters. The subject, search, selection, poi, position and
	 * tag keys are per class and city only.
	 */
	public String getStartDateKey() {
		String key = getFragmentKey();
		int subject = this.subject;
		AppSettings.init(getActivity().getApplicationContext());
		return "optComp_new_startdate_" + key + "_" + subject + "_" + AppSettings.getCity();
	}

	public String getEndDateKey() {
		String key = getFragmentKey();
		int subject = this.subject;
		AppSettings.init(getActivity().getApplicationContext());
		return "optComp_new_enddate_" + key + "_" + subject + "_" + AppSettings.getCity();
	}

	public String getSortPreferenceKey() {
		String key = getFragmentKey();
		int subject = this.subject;
		AppSettings.init(getActivity().getApplicationContext());
		return "optComp_new_" + key + "_" + subject + "_" + AppSettings.getCity();
	}

	public String getCategoryKey() {
		String key = getFragmentKey();
		int subject = this.subject;
		AppSettings.init(getActivity().getApplicationContext());
		return "current_category_key_" + key + "_" + subject + "_" + AppSettings.getCity();
	}

	/**
	 * Holds the first visible row between a pause and the next load; handleLoadResult removes it
	 * after scrolling there.
	 */
	public String getSelectionKey() {
		String key = getFragmentKey();
		AppSettings.init(getActivity().getApplicationContext());
		return "current_selection_" + key + "_" + AppSettings.getCity();
	}

	public String getPoiIdKey() {
		String key = getFragmentKey();
		AppSettings.init(getActivity().getApplicationContext());
		return "id_poi_key_of_br_" + key + "_" + AppSettings.getCity();
	}

	public String getPositionKey() {
		String key = getFragmentKey();
		AppSettings.init(getActivity().getApplicationContext());
		return "CURRENT_POSITION_POI_" + key + "_" + AppSettings.getCity();
	}

	/*
	 * The LabelProvider labels are this list's preference keys: the subject, category, municipality
	 * and scroll position keys above.
	 */
	@Override
	public String getDisplayName() {
		return getSubjectKey();
	}

	@Override
	public String getDescriptionText() {
		return getCategoryKey();
	}

	@Override
	public String getTitle() {
		return getMunicipalityKey();
	}

	@Override
	public String getSubtitle() {
		return getPositionKey();
	}

	public String getTagKey(){
		String key = getFragmentKey();
		AppSettings.init(getActivity().getApplicationContext());
		return "KY_KEY_TAG_" + key + "_" + AppSettings.getCity();
	}

	public String getMunicipalityKey() {
		String key = getFragmentKey();
		int subject = this.subject;
		AppSettings.init(getActivity().getApplicationContext());
		return "current_municipality_key_" + key + "_" + subject + "_" + AppSettings.getCity();
	}

	/**
	 * Toggles the favourite flag in the database and reloads, so the row and the favourites list
	 * show the change; it returns false in every case.
	 */
	@Override
	public final boolean onFavoriteClick(final int idmtrip) {
		Poi.toggleFavorite( getDatabase(),
				idmtrip);
		reload();
		return false;
	}

	@Override
	public final boolean isSelectMode() {
		return selectMode;
	}

	/**
	 * Whether rows mark the chosen items in select mode; the screens that only browse switch it off.
	 */
	public boolean isSelectionHighlighted() {
		return selectMode;
	}

	@Override
	public final boolean isEventList() {
		return subject == 900001;
	}

	/**
	 * Rows offer Delete on the favourites screen itself, not where favourites are picked for a trip
	 * or an accommodation.
	 */
	@Override
	public final boolean isDeleteVisible() {
		return subject == 900001 && addMode == AddMode.FAVORITE_LIST;
	}

	/** Every row of the favourites list is a favourite, so its mark says nothing there. */
	@Override
	public final boolean isFavoriteHidden() {
		return subject == 900001;
	}

	/**
	 * The int passed in serves both as the cache key and as the Poi constructor argument, and is
	 * checked against currentDate.
	 */
	@Override
	public final boolean isPoiAvailable(int position) {
		if(availabilityCache.indexOfKey(position) >= 0 ) {
			return availabilityCache.get(position);
		}

		// On a cache miss the database is queried on the calling thread.
		boolean result = new Poi(position).isAvailableOn(currentDate, null, getDatabase());

		availabilityCache.put(position, result);

		return result;
	}

	@Override
	public final void onPoiClick(final int idmtrip, int idmtrip_cityArea) {
		if(subject == 900001 && selectMode){
			adapter.notifyDataSetChanged();
			return;
		}
		openPoi(idmtrip,idmtrip_cityArea,sortKey);
	}

	@Override
	public final boolean isSubjectEnabled() {
		return subjectSettings != null && subjectSettings.enabled;
	}

	/**
	 * Stores the position even when it is 0, but handleLoadResult scrolls back only to positions
	 * above 0.
	 */
	private void savePositionAndReload(){
		preferences.put( getSelectionKey(),
				recyclerView.getFirstVisiblePosition());
		reload();
	}

	@Override
	public final void onAddRemoveClick(AddRemoveButtonTextView tv, int poiId, boolean loading, int mode ) {
		DatabaseManager db = getDatabase();
		// A null subjectSettings counts as not accommodation here, so the add mode alone decides.
		if( subjectSettings == null || ! "accommodation".equalsIgnoreCase(subjectSettings.type)){
			AddMode addMode = this.addMode;
			if(addMode != AddMode.ACCOMODATION_GENIUS && addMode != AddMode.ACCOMODATION){
				switch( addMode){
				case ADD_TO_MY_TRIP:
				case ADD_TO_MY_TRIP_FROM_FAVORITE:
					tv.setChecked(true);
					// With loading true, an add is checked against both day and period; with
					// false, only against the day.
					if(loading){
						// A negative day or period means no day slot is chosen, and nothing is
						// added or removed.
						if( dayIndex >= 0 && dayPeriod >= 0){
							// A place already in the slot is removed; only a successful removal
							// saves the position and reloads.
							if(DayCursors.isPoiInDay(db, poiId, dayIndex, dayPeriod, tripId)){
								if(DayCursors.removePoiFromDay(poiId, dayIndex, dayPeriod, true, true, tripId, true, (BaseMtripActivity) getActivity(), db)){
									tv.setChecked(true);
									savePositionAndReload();
								}
							}else{
								Poi poi = new Poi(poiId, mode);

								// The day's instant is computed in GMT: the trip start plus
								// dayIndex - 1 days from day 2 on. For example dayIndex 3 gives
								// start + 2 days, and dayIndex 0 or 1 keeps the start day.
								Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
								c.setTimeInMillis(Itinerary.getCurrent(db).getStartTime());
								if(dayIndex >= 2){
									c.add(Calendar.DAY_OF_MONTH, dayIndex - 1);
								}

								// if the poi can be added, then add it
								if(poi.isOpen(c.getTime(), db, DateUtils.toPeriod(dayPeriod))) {
									// The button is unchecked only when addPoiToDay reports
									// success.
									if(DayCursors.addPoiToDay(poiId, dayIndex, dayPeriod, tripId, (BaseMtripActivity) getActivity(), db)){
										tv.setChecked(false);
									}
									// When the navigation data reports a change for this period,
									// the trip screen is opened and the button invalidate below is
									// skipped.
									if(NavigationRepository.hasChanged((DatabaseManager) db, dayPeriod)){
										ActivityLauncher.openTrip(getActivity(), db);
										return;
									}
								} else {
									// ask if we request to add it anyway
									ActivityLauncher.showConfirmDialog(getChildFragmentManager(),
											getString(R.string.Cancel),
											getString(R.string.Add_to_the_trip),
											getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
											R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__,
											String.valueOf( poiId));
								}
							}
						}
					}else{
						// Same date computation as above, but isOpen is called without a period.
						Poi poi = new Poi(poiId, mode);

						Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						c.setTimeInMillis(Itinerary.getCurrent(db).getStartTime());
						if(dayIndex >= 2){
							c.add(Calendar.DAY_OF_MONTH, dayIndex - 1);
						}

						// if the poi can be added, then add it
						if(poi.isOpen(c.getTime(), db)) {
							// A successful add either opens the changed trip or keeps the scroll
							// position and reloads.
							if(DayCursors.addPoiToDay(poiId, dayIndex, dayPeriod, tripId, (BaseMtripActivity) getActivity(), db)){
								tv.setChecked(false);
								if(NavigationRepository.hasChanged((DatabaseManager) db, dayPeriod)){
									ActivityLauncher.openTrip(getActivity(), db);
									return;
								}
								savePositionAndReload();
							}
						} else {
							// ask if we request to add it anyway
							ActivityLauncher.showConfirmDialog(getChildFragmentManager(),
									getString(R.string.Cancel),
									getString(R.string.Add_to_the_trip),
									getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
									R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__,
									String.valueOf( poiId));
						}
					}
					// Redraws the button after the checked state may have changed on either path.
					tv.invalidate();
					break;
				default:break;
				}
				return;
			}
		}
		// Accommodation path: mark the place, then let BrowseActions finish in the background with
		// the current day and add mode.
		tv.setChecked(true);
		Poi.setAsAccommodation(poiId, (BaseMtripActivity) getActivity(), db);
		BrowseActions.runTaskInBackground(poiId, dayIndex , (BaseMtripActivity) getActivity(), this.addMode);
	}

	@Override
	public final AddMode getAddMode() {
		return addMode;
	}

	/**
	 * With save true, stores the subject, the search-open flag and the search text; with false,
	 * removes those three and the category, municipality and tag keys.
	 */
	@Deprecated
	protected void saveState(boolean save) {
		if (save) {
			preferences.put(getSubjectKey(), subject);
			preferences.putBoolean(getSearchOpenKey(), searchOpen);
			preferences.putString(getSearchTextKey(), searchText);
			return;
		}
		preferences.removeAll(new String[]{getSearchOpenKey(), getSearchTextKey(), getCategoryKey(), getSubjectKey(), getMunicipalityKey(), getTagKey()});
	}

	/**
	 * Loader 0 returns the list rows. Any other id, which reload only uses as 1, computes the
	 * section table and hands it to the adapter, then yields an empty result. onStartLoading
	 * disables the filter buttons while either query runs.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(final int id, Bundle arg1) {

		return new AsyncCursorLoader(getActivity()) {
			@Override
			public Cursor loadInBackground() {
				return loadCursor();
			}
			private Cursor loadCursor() {
				// Loader 0 passes the chosen sort key; the section query below passes a header
				// variant of it instead.
				if(id == 0) {
					return AppUtils.checkCursor(getQueryBuilder().query(null,
							subject,
							sortKey,
							startDate,
							endDate,
							getDatabase(),
							0,
							searchText,
							1,
							getQueryExtra(),
							selectedTag,
							municipality,
							subjectSettings, -1, sortAscending));
				}
				// Maps each header's cursor position to its Section (row count, start position).
				final SparseArray<ListAdapterBase.Section> sections = new SparseArray<>();
				Cursor newCursor = null;
				try {
					newCursor = getQueryBuilder().query(
							null,
							subject,
							"cityArea.name".equalsIgnoreCase(sortKey) ? "cityArea.name_header" : "municipality_header",
							startDate,
							endDate,
							getDatabase(),
							0,
							searchText,
							1,
							getQueryExtra(),
							selectedTag,
							municipality,
							subjectSettings, -1, sortAscending);
					// sections without a name; if no section has one, the headers are dropped
					int noneItem = 0;
					// Counts the rows already placed before the current header.
					int position = 0;

					while (newCursor != null && newCursor.moveToNext()) {

						// ITEM_NUMBER_OF_SECTION is the number of rows under this header.
						final int cursorSize = newCursor.getInt(newCursor.getColumnIndex("ITEM_NUMBER_OF_SECTION"));
						// The start adds the number of earlier headers to the rows before them,
						// because each header also takes a list position. With counts 3 and 2,
						// section 0 starts at 0 + 0 = 0 and section 1 at 1 + 3 = 4, right after
						// its own header.
						ListAdapterBase.Section sectionHolder =
								new ListAdapterBase.Section(cursorSize, newCursor.getPosition() + position);
						sections.put(newCursor.getPosition(), sectionHolder);
						position += cursorSize;

						// The header name column depends on the sort: city-area name or
						// municipality.
						String sectionName = newCursor.getString(newCursor.getColumnIndex("cityArea.name".equalsIgnoreCase(sortKey)
								? "ZCITYAREA_ZNAME" : "ZA_ZMUNICIPALITY"));

						if (StringUtils.isEmpty(sectionName) || getString(R.string._none_).equalsIgnoreCase(sectionName)) {
							noneItem++;
						}
					}
					// When every section is unnamed or _none_, the table is emptied and the list
					// shows flat.
					if (noneItem == sections.size()) {
						sections.clear();
					}
				} catch (Exception e) {
					AppUtils.logException(e, false);
				} finally {
					// In finally, so the adapter gets the table even when the query fails part
					// way; it is then empty or partly filled.
					if (adapter != null) {
						adapter.setSections(sections);
					}
					// The section cursor is closed and nulled here, so this loader always ends
					// with checkCursor(null); handleLoadResult ignores loader 1's data.
					if( newCursor != null) {
						newCursor.close();
						newCursor = null;
					}
				}
				return AppUtils.checkCursor(newCursor);
			}

			@Override
			protected final void onStartLoading() {
				// The three filter buttons stay disabled until handleLoadResult or onResume
				// enables them again; all three views must be bound, as initViews ensures.
				sortButton.setEnabled(false);
				displayButton.setEnabled(false);
				municipalityButton.setEnabled(false);
				super.onStartLoading();
			}
		};
	}

	/**
	 * Loader 1 only chains to loader 0. Loader 0 toggles the empty-favourites view, swaps the
	 * cursor, restores the saved scroll, enables the buttons and updates the add-a-place prompt.
	 * On the first load only, it then reopens or resets the search.
	 */
	public void handleLoadResult(final Loader<Cursor> loader, Cursor cursor) {
		if(isNotAlive()){
			return;
		}

		if(loader.getId() == 1) {
			getLoaderManager().restartLoader(0, null , this);
			return;
		}
		if(loader.getId()==0){
			if(noFavoritesLayout != null){
				// The empty-favourites view shows only for the 900001 list with no rows; any other
				// subject keeps it hidden.
				if(subject == 900001 && (cursor == null || cursor.getCount() == 0)){
					noFavoritesLayout.setVisibility(View.VISIBLE);
				}else{
					noFavoritesLayout.setVisibility(View.GONE);
				}
			}

			// Without a cursor or a list view, the adapter is emptied and unsectioned, but the
			// buttons are enabled again, so the UI does not stay locked.
			if( cursor == null || recyclerView == null){
				sortButton.setEnabled(true);
				displayButton.setEnabled(true);
				municipalityButton.setEnabled(true);
				adapter.setSectioned(false);
				adapter.swapCursor((Cursor) null);
				return;
			}
			// Uses the same sort test as reload, so sectioning matches the loader chain that ran.
			adapter.setSectioned("cityArea.name".equalsIgnoreCase(sortKey) || "municipality".equalsIgnoreCase(sortKey));
			adapter.swapCursor(cursor);

			// A saved position is used once and then removed, and only when the new cursor has
			// rows.
			if(preferences.getInt( getSelectionKey()) > 0 && cursor.getCount() > 0 ){
				recyclerView.setSelection(preferences.getInt( getSelectionKey()));
				preferences.remove( getSelectionKey());
			}

			if(! isNotAlive()){
				sortButton.setEnabled(true);
				displayButton.setEnabled(true);
				municipalityButton.setEnabled(true);
			}

			if(searchAddPoiLayout != null){
				// The prompt to add a missing place shows only while searching with non-empty text
				// and no results, outside single-day subjects and the 900001 list.
				if( (subjectSettings == null || ! subjectSettings.isSingleDay()) &&( searchAddPoiLayout != null ) && searchOpen && subject != 900001){
					if(searchText != null && searchText.length() > 0 && adapter.getItemCount() <= 0){
						searchAddPoiLayout.setVisibility(View.VISIBLE);
					}else{
						searchAddPoiLayout.setVisibility(View.GONE);
					}
				}else{
					searchAddPoiLayout.setVisibility(View.GONE);
				}
			}

			// From the second load on, the search state is left as the user set it.
			if(! firstLoad){
				return;
			}
			firstLoad = false;
			// A search left open, as restoreSearch read it, is opened again; otherwise the resting
			// layout is restored without a second reload.
			if(searchOpen){
				openSearch();
				return;
			}
			resetSearch(false);
		}
	}

	/**
	 * Returns the screen to the list layout. The tour and overview blocks show per the flags from
	 * loadSettings, the search is closed and cleared, and with reload true the list is loaded
	 * again.
	 */
	protected final void resetSearch(boolean reload){
		tourContainer.setVisibility(showTours?View.VISIBLE:View.GONE);
		overviewLayout.setVisibility(showOverview?View.VISIBLE:View.GONE);
		topBanner.setVisibility(View.VISIBLE);
		// hide the filter buttons when the list of this subject is empty
		if( subject == 900001 && recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() == 0 ) {
			// An empty 900001 list hides the filter bar; every other case shows it.
			filterLayout.setVisibility(View.GONE);
		} else {
			filterLayout.setVisibility(View.VISIBLE);
		}
		cancelSearchButton.setVisibility(View.GONE);
		// Removing the stored flag keeps a later restoreSearch from reopening the search.
		preferences.remove(getSearchOpenKey());
		searchText = "";
		// setText goes through the TextWatcher that restoreSearch attached, which sets searchText
		// again and calls reload.
		searchEditText.setText("");
		// When the keyboard is locked open by preference, it stays up.
		if( ! keyboardLocked){
			inputMethodManager.hideSoftInputFromWindow( searchEditText.getWindowToken(), 0);
		}
		searchEditText.clearFocus();
		if(reload){
			reload();
		}
		// Set last, so code that runs during the steps above still sees the search as open.
		searchOpen = false;
	}

	/**
	 * Drops the adapter's cursor when the loader is reset; nothing happens once the fragment is
	 * gone.
	 */
	@Override
	public void onLoaderReset(Loader arg0) {
		if(isNotAlive()){
			return;
		}
		adapter.swapCursor((Cursor) null);
	}

	/**
	 * Reloads at once and clears the stored selection on a background thread.
	 */
	@Override
	public final void onClearAll() {
		reload();
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				BrowseActions.clearSelection(getDatabase());
				return null;
			}
		}.execute();
	}

	@Override
	public final void onMunicipalitySelected(String municipality) {
		// The raw value is stored and used by the query; only the button label below is
		// translated.
		preferences.putString(getMunicipalityKey() , municipality);
		this.municipality=municipality;
		reload();

		// On the label an empty value reads All cities and _none_ reads Others; the parameter is
		// reused only for that text.
		TextView textView = municipalityText;
		if(textView != null ){
			if(StringUtils.isEmpty(municipality)){
				municipality = getString(R.string.All_cities);
			}else{
				if(municipality.equalsIgnoreCase(getString(R.string._none_))){
					municipality = getString(R.string.Others);
				}
			}
			textView.setText(municipality);
		}
	}

	@Override
	public final String getMunicipality() {
		return municipality;
	}

	/**
	 * Sets the range from a picked day: start is that day's first millisecond in local time.
	 * Single-day subjects end on the same day's last millisecond; other subjects end at the last
	 * millisecond of the month's second-to-last day. For example 10 March gives 10 March
	 * 00:00:00.000 to 30 March 23:59:59.999, since March has 31 days.
	 */
	@Override
	public final void onDateSelected(final long dateAsLongFrom, boolean displayMode) {
		if(isNotAlive()){
			return;
		}
		// The new range changes the rows, so the saved scroll position is dropped.
		preferences.remove( getSelectionKey());
		Calendar calendar = Calendar.getInstance();

		// Taken in the default time zone, so the range follows the device's day boundaries.
		calendar.setTimeInMillis(dateAsLongFrom);
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
		startDate = calendar.getTime();
		// set the to date same as the from date
		calendar.setTimeInMillis(dateAsLongFrom);

		// For a single-day subject, end stays on the chosen day.
		if (subjectSettings == null || !subjectSettings.isSingleDay() ) {
			// move to the day before the last day of the month
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
		}
		// getActualMaximum gives 23, 59, 59 and 999 for these fields.
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
		endDate = calendar.getTime();
		reload();
		// Both dates were just set from a calendar, so they are always stored here.
		if (startDate != null && endDate != null) {
			preferences.put( getStartDateKey(), startDate.getTime());
			preferences.put( getEndDateKey(), endDate.getTime());
		}
		// As in changeListOrder: the chosen day for single-day subjects, otherwise the sort's
		// label when a sort key is set.
		if(sortText != null) {

			// one-day subjects show the selected date
			if( subjectSettings != null && subjectSettings.isSingleDay() && startDate  != null) {
				sortText.setText( getDateFormat().format(startDate));
				sortText.requestLayout();
				sortText.invalidate();
				return;
			}
			if( ! StringUtils.isEmpty( sortKey)) {
				ViewUtils.setSortLabel(((BaseMtripActivity) getActivity()), sortKey, sortText);
			}
		}
	}

	/**
	 * Forwards both ids to the ad dialog; the other arguments are passed as -1.
	 */
	@Override
	public final void onPrivatePlaceRequested(int first, int second) {
		ActivityLauncher.showAdDialog(-1, first, second, -1, getChildFragmentManager());
	}

	/**
	 * The provider-owner question opens the owner dialog for this subject; every other reason goes
	 * to the activity's onDialogCancel.
	 */
	@Override
	public void onCancel2(int reason, String idStr, Object any) {
		if(isNotAlive()){
			return;
		}

		switch(reason){
		case R.string.Are_you_the_provider_owner_of_this_point_of_interest__:
			ActivityLauncher.showProviderOwnerDialog((BaseMtripActivity) getActivity(), subject, getChildFragmentManager());
			return;
		default:
		}
		((BaseMtripActivity) getActivity()).onDialogCancel(reason, idStr, any);
	}

	/**
	 * Handles the two reasons this fragment raises; every other reason goes to the activity's
	 * onDialogConfirm.
	 */
	@Override
	public void onConfirm(int reason, String idStr, Object any) {
		if(isNotAlive()){
			return;
		}
		switch(reason){
		case R.string.Are_you_the_provider_owner_of_this_point_of_interest__:
			ActivityLauncher.showProviderOwnerDialog((BaseMtripActivity) getActivity(), subject, getChildFragmentManager());
			return;
		// The confirm shown by onAddRemoveClick for a closed place: idStr carries the place id,
		// which is now added anyway.
		case R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__:
			// The list reloads even when idStr is empty and nothing was added.
			if( ! StringUtils.isEmpty(idStr)){
				DayCursors.addPoiToDay( Integer.valueOf(idStr).intValue(), dayIndex, dayPeriod, tripId, (BaseMtripActivity) getActivity(), getDatabase());
			}
			reload();
			return;
		}
		((BaseMtripActivity) getActivity()).onDialogConfirm(reason, idStr, any);
	}

	/**
	 * A place added or edited through AddPoiDialogFragment: the list is loaded again to show it.
	 */
	@Override
	public final void onPoiSaved(int poiId) {
		reload();
	}

	@Override
	public final void onPoiDeleted() {
		reload();
	}

	/**
	 * Forwards the chosen option to the activity while the fragment is alive.
	 */
	public final void onOptionSelected(int option) {
		if(isNotAlive()){
			return;
		}
		((BaseMtripActivity) getActivity()).onOptionSelected(option);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 89 and 99 are the sign-in request codes from onItemChosen. A successful sign-in resumes
		// the sync action that was chosen, 14 or 12.
		if( requestCode == 89 && resultCode == Activity.RESULT_OK ){
			if(AppPreferences.isSignedIn(getActivity().getApplicationContext())){
				AutoSyncLauncher.startAutoSyncAction(getActivity().getApplicationContext(), 14);
			}
		} else if( requestCode == 99 && resultCode == Activity.RESULT_OK && AppPreferences.isSignedIn(getActivity().getApplicationContext())){
			AutoSyncLauncher.startAutoSyncAction(getActivity().getApplicationContext(), 12);
		}
		// super runs for every request code, after the two sign-in cases.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The input method manager set here is what resetSearch uses to hide the keyboard.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		lightGreyColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGLightGreyColor);
		mainColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.mainColor);
	}

	/**
	 * Reloads and starts a SearchColorTask, as onTagsChanged does.
	 */
	@Override
	public final void onCategorySelected(int category) {
		reload();
		new SearchColorTask(this).execute();
	}

	/**
	 * Only reason 899 is handled. Its modes start sync action 14 or 12 when the user is signed in,
	 * or open sign-in with request 89 or 99, which onActivityResult turns into the same actions.
	 * 14 and 12 are also the rq_code values the sync receiver checks.
	 */
	@Override
	public final void onItemChosen(int reason, int mode) {
		if(reason == 899){
			switch (mode) {
			case 12111111:
				if(AppPreferences.isSignedIn(getActivity().getApplicationContext())){
					// Signed in but canSync() false: the break leaves without starting anything.
					if(canSync()){
						AutoSyncLauncher.startAutoSyncAction(getActivity().getApplicationContext(), 14);
						return;
					}
					break;
				}
				ActivityLauncher.openSignIn(54, (BaseMtripActivity) getActivity(), 89);
				return;
			case 12111112:
				if(AppPreferences.isSignedIn(getActivity().getApplicationContext())){
					AutoSyncLauncher.startAutoSyncAction(getActivity().getApplicationContext(), 12);
					return;
				}
				// Request 99 maps to action 12 in onActivityResult.
				ActivityLauncher.openSignIn(54, (BaseMtripActivity) getActivity(), 99);
				break;
			default:break;
			}
		}
	}

	/**
	 * Dispatches by view id; any exception is logged and not rethrown, so a failing dialog or
	 * launch does not reach the caller.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		try {
			switch (view.getId()) {
			// Closes the search and reloads with the text cleared.
			case R.id.cancelSearchBtn:
				resetSearch(true);
				break;
			case R.id.cleanITV:
				searchEditText.setText("");
				return;
			// The 900001 list opens the event display dialog, tag-based subjects open the tag
			// picker with the current tag, and every other subject opens the category browser.
			case R.id.displayBtnLL:
				if (subject == 900001) {
					EventDisplayDialog.show(getChildFragmentManager());
					return;
				}
				if (subjectSettings != null && subjectSettings.isTagBased()) {
					TagSelectFragment.newInstance(getChildFragmentManager(), subject, false, selectedTag);
					return;
				}
				BrowseFragment.show(getChildFragmentManager(), subject);
				return;
			case R.id.loadFavoriteBtn:
				LoadFavoritesDialog.show(getChildFragmentManager());
				return;
			case R.id.municipalityBtnLL:
				MunicipalityDialog.show(getChildFragmentManager(), subject);
				return;
			case R.id.noResultFoundTV:
			case R.id.searchAddPoiBtn:
			case R.id.searchAddPoiInListLL:
				addNewPoi();
				return;
			// Single-day subjects open the calendar at startDate, which must be set by then;
			// others open the sort dialog.
			case R.id.sortBtn:
				if (subjectSettings != null && subjectSettings.isSingleDay()) {
					ActivityLauncher.showCalendar(getChildFragmentManager(), true, startDate.getTime(), false);
					return;
				}
				SortDialog.show(getChildFragmentManager(), subject);
				return;
			case R.id.upgradeBtn:
				Context applicationContext = getActivity().getApplicationContext();
				AppSettings.init(applicationContext);
				((BaseMtripActivity) getActivity()).launchPurchase(AppSettings.getAppId(applicationContext), true);
				return;
			default:
				return;
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

	/**
	 * Runs once per instance. It restores the search text, open flag and municipality, then clears
	 * only the stored text.
	 */
	private void restoreSearch() {
		if (!searchInitialized) {
			searchInitialized = true;
			searchText = preferences.getString(getSearchTextKey(), "");
			searchOpen = preferences.getBoolean(getSearchOpenKey(), false);
			municipality = preferences.getString(getMunicipalityKey(), "");
			// The stored text is emptied, but the open flag stays until resetSearch removes it.
			preferences.putString(getSearchTextKey(), "");
			// Appended before the watcher is added, so restoring the text does not start a reload
			// on its own.
			searchEditText.append(searchText);
			final View cleanButton = getView().findViewById(R.id.cleanITV);
			cleanButton.setOnClickListener(this);
			// Each edit updates searchText, shows the clear button only for non-empty text and
			// reloads, so the list follows every keystroke.
			searchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					searchText = editable.toString();
					cleanButton.setVisibility(searchText.length() > 0 ? View.VISIBLE : View.GONE);
					reload();
				}
			});
		}
	}

	/**
	 * A tap while the search is already open changes nothing.
	 */
	private void onSearchBarTouched() {
		if (!searchOpen) {
			openSearch();
		}
	}

	/**
	 * Opens the search on the first finger-down; returning false leaves the event to the EditText.
	 */
	private boolean onSearchTextTouched(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			openSearch();
		}
		return false;
	}

	/**
	 * Called from initViews only while no adapter exists.
	 */
	abstract ListAdapterBase createAdapter();

	/**
	 * Subclasses returning false leave currentDate null, and isPoiAvailable then passes null to
	 * Poi.isAvailableOn.
	 */
	@Override
	public boolean useCurrentDate(){
		return true;
	}

	/**
	 * Used from the loader's background thread for both the section query and the list query.
	 */
	public abstract CursorQuery getQueryBuilder();

	/**
	 * Passed as the query's extra argument in both loader queries; null by default.
	 */
	protected Object getQueryExtra() {
		return null;
	}

	@Override
	public final void onDismissed(int requestCode) {}

	/**
	 * Called from onPoiClick unless the 900001 list is in select mode.
	 */
	abstract void openPoi(int id,int cityAreaId, String sortKey);

	abstract void setupHeader(View view);

	public abstract void addNewPoi();

	abstract void setupFooter(View view);

	/**
	 * Cursor adapter for the place rows. Column indexes are refreshed on every swapCursor; until
	 * then they stay at their int default of 0, because the constructor passes no cursor to
	 * readColumns. Currency data is read once in the constructor.
	 */
	protected class PoiAdapter extends ListAdapterBase<RecyclerView.ViewHolder> {
		protected int hasYelpIndex;
		protected int bookingIdIndex;
		protected int idIndex;
		protected int pictureIndex;
		protected int nameIndex;
		protected int ratingIndex;
		protected int categoryNameIndex;
		protected int distanceIndex;
		protected int latitudeIndex;
		protected int longitudeIndex;
		protected int priceRangeIndex;
		protected int usedInTripIndex;
		protected int usedInCurrentPeriodIndex;
		protected int cityAreaIndex;
		protected int idMtripIndex;
		protected int typeIndex;
		protected int poiIdMtripIndex;
		protected int pictureIdIndex;
		protected int favoriteIndex;
		protected int visitedIndex;
		protected int visitTripIndex;
		protected int municipalityIndex;
		protected int featuredIndex;
		protected int symbolIndex;
		protected int showPictureIndex;
		protected int priceCatIndex;
		protected int votesIndex;
		Currency2 currency;
		/**
		 * Null when no cached currency exists; TourHolder then falls back to the plain number and
		 * the currency label.
		 */
		NumberFormat priceFormat;
		private boolean showCityArea;
		Currency2 defaultCurrency;
		private boolean differentCurrency;

		public PoiAdapter(int type) {
			super(null, type);
			// Passing null returns at once; the indexes are first filled when a real cursor is
			// swapped in.
			readColumns(null);
			DatabaseManager db = getDatabase();
			initSections();
			// The cached currency may be null, so the derived price format and the
			// differentCurrency flag allow for that.
			currency = Currency2.loadCached(db, false);
			if (currency != null) {
				priceFormat = GuideUtils.getCurrencyFormat(db.context, currency.name);
			} else {
				priceFormat = null;
			}
			showCityArea = AppState.getInstance(db.context).showCityArea;
			defaultCurrency = Currency2.findByLocale(db);
			// True only when a cached currency exists and differs from the one found for the
			// locale.
			differentCurrency = currency != null && !currency.equals(defaultCurrency);
		}

		/**
		 * A column that is missing from the query gets -1 from getColumnIndex; the price, distance
		 * and header code checks for -1 before reading.
		 */
		private void readColumns(Cursor cursor) {
			if (cursor == null) {
				return;
			}
			idIndex = cursor.getColumnIndex("_id");
			municipalityIndex = cursor.getColumnIndex("ZA_ZMUNICIPALITY");
			pictureIndex = cursor.getColumnIndex("ZA_ZPICTURE");
			nameIndex = cursor.getColumnIndex("ZA_ZNAME");
			ratingIndex = cursor.getColumnIndex("ZA_ZRATING");
			categoryNameIndex = cursor.getColumnIndex("ZCATEGORY_ZNAME");
			distanceIndex = cursor.getColumnIndex("ZA_ZDISTANCE");
			latitudeIndex = cursor.getColumnIndex("ZA_ZLATITUDE");
			longitudeIndex = cursor.getColumnIndex("ZA_ZLONGITUDE");
			priceRangeIndex = cursor.getColumnIndex("ZA_ZPRICERANGE");
			usedInTripIndex = cursor.getColumnIndex("ZA_ZUSEDINTRIP");
			cityAreaIndex = cursor.getColumnIndex("ZCITYAREA_ZNAME");
			idMtripIndex = cursor.getColumnIndex("ZIDMTRIP");
			typeIndex = cursor.getColumnIndex("ZTYPE");
			poiIdMtripIndex = cursor.getColumnIndex("ZA_ZIDMTRIP");
			favoriteIndex = cursor.getColumnIndex("ZA_ZFAVORITE");
			visitedIndex = cursor.getColumnIndex("ZPOIVISIT_ZVISITED");
			visitTripIndex = cursor.getColumnIndex("ZPOIVISIT_ZTRIP");
			showPictureIndex = cursor.getColumnIndex("ZSHOW_PICTURE");
			featuredIndex = cursor.getColumnIndex("ZA_ZFEATURED");
			symbolIndex = cursor.getColumnIndex("ZSYMBOL");
			priceCatIndex = cursor.getColumnIndex("ZA_ZPRICECAT");
			bookingIdIndex = cursor.getColumnIndex("ZA_ZBOOKINGID");
			pictureIdIndex = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
			usedInCurrentPeriodIndex = cursor.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD");
			votesIndex = cursor.getColumnIndex("ZA_ZNUMBEROFVOTES");
			hasYelpIndex = cursor.getColumnIndex("ZA_HAS_YELP");
		}

		/**
		 * Maps view types to holders: -1003 footer, 0 header, 1009 tour with picture, 1011 tour,
		 * 1010 row with picture. Any other type gets the no-picture row in the new layout or the
		 * simple row in the older one.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(group.getContext());
			if (viewType == -1003) {
				return createFooterHolder();
			}
			if (viewType == 0) {
				return createHeaderViewHolder(group);
			}
			// Both tour types share the older tour row unless the new layout is on.
			int tourRow = R.layout.guide_browser_list_activity_tour_row;
			if (viewType == 1009) {
				return new TourPictureHolder(inflater.inflate(useNewLayout
						? R.layout.guide_browser_list_activity_tour_row_new : tourRow, group, false),
						subject, BaseBrowserListFragment.this);
			}
			if (viewType == 1011) {
				return new TourHolder(inflater.inflate(useNewLayout
						? R.layout.guide_browser_list_activity_tour_row_new : tourRow, group, false),
						subject, BaseBrowserListFragment.this);
			}
			if (viewType == 1010) {
				return new PicturePoiRowHolder(inflater.inflate(useNewLayout
						? R.layout.guide_browser_list_activity_row_new
						: R.layout.guide_browser_list_activity_row, group, false),
						subject, BaseBrowserListFragment.this);
			}
			if (useNewLayout) {
				return new PoiRowHolder(inflater.inflate(R.layout.guide_browser_list_activity_row_new_no_picture,
						group, false), subject, BaseBrowserListFragment.this);
			}
			return new SimplePoiRowHolder(inflater.inflate(R.layout.guide_browser_list_activity_row,
					group, false), subject, BaseBrowserListFragment.this);
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			super.onViewRecycled(holder);
		}

		@Override
		public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
			super.onViewAttachedToWindow(holder);
		}

		@Override
		public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
			super.onViewDetachedFromWindow(holder);
		}

		/**
		 * Inflated without a parent, so the header row keeps its own default layout params.
		 */
		@Override
		public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup group) {
			LayoutInflater inflater = LayoutInflater.from(group.getContext());
			return new SeparatorViewHolder(inflater.inflate(R.layout.trip_activity_header_row, null));
		}

		/**
		 * The title falls back to the formatted Others text when the header column is missing or
		 * the value is empty or _none_. Failures reading the cursor are logged and the fallback is
		 * kept.
		 */
		@Override
		public void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
			SeparatorViewHolder header = (SeparatorViewHolder) holder;
			if (header == null) {
				return;
			}
			String title = StringUtils.formatHeader(BaseBrowserListFragment.this.getView().getContext()
					.getString(R.string.Others));
			try {
				int column;
				// The column follows the sort: city area for cityArea.name, municipality for
				// anything else.
				if ("cityArea.name".equalsIgnoreCase(sortKey)) {
					column = cityAreaIndex;
				} else {
					column = municipalityIndex;
				}
				if (column != -1) {
					String name = StringUtils.defaultIfEmpty(((Cursor) getItem(position)).getString(column), title);
					if (!getString(R.string._none_).equalsIgnoreCase(name)) {
						title = name;
					}
				}
			} catch (Exception e) {
				AppUtils.logException(e, false);
			}
			header.setSeparatorText(title);
		}

		/**
		 * Adapter positions include header rows, so each position is mapped to a cursor position
		 * before binding. Headers go to bindHeaderViewHolder and rows to the holder's bind; the
		 * footer binds nothing. Exceptions are logged so one bad row does not stop binding.
		 */
		@Override
		public void onBindCursorViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
			try {
				if (Defaults.enabled) {
					new StringBuilder("onBindViewHolder.position").append(position).append(" results.position: ")
							.append(cursor.getPosition());
					AppUtils.log();
				}
				int itemViewType = getItemViewType(position);
				if (itemViewType == -1003) {
					return;
				}
				int cursorPosition = getCursorPosition(position);
				if (itemViewType == 0) {
					if (Defaults.enabled) {
						AppUtils.log();
					}
					bindHeaderViewHolder(holder, cursorPosition);
					return;
				}
				if (Defaults.enabled) {
					AppUtils.log();
				}
				if (holder instanceof CursorViewHolder) {
					((CursorViewHolder) holder).bind((Cursor) getItem(cursorPosition));
				}
			} catch (Exception e) {
				AppUtils.logException(e, false);
			}
		}

		/**
		 * Only the plain row type 1001 from the base adapter is refined here; headers and footers
		 * keep their base type. The choice is whether the row shows a picture and whether it is a
		 * tour.
		 */
		@Override
		public int getItemViewType(int position) {
			int itemViewType = super.getItemViewType(position);
			if (itemViewType != 1001) {
				return itemViewType;
			}
			Cursor cursor = (Cursor) getItem(getCursorPosition(position));
			try {
				// A missing or empty picture rules out a picture row in every case.
				boolean noPicture = StringUtils.isEmpty(cursor.getString(pictureIndex));
				boolean withPicture = true;
				// In the older layout a picture shows only when the subject shows pictures, or
				// when an event row has ZSHOW_PICTURE 1. For example an event row with a picture
				// in a subject without pictures becomes 1010 when that column is 1, and 1001
				// otherwise.
				if (noPicture || !useNewLayout
						&& (subjectSettings == null || !subjectSettings.showPictures)
						&& (!eventList || cursor.getInt(showPictureIndex) != 1)) {
					withPicture = false;
				}
				// tours get their own rows
				if ((subjectSettings != null && subjectSettings.isTour())
						|| (eventList && "tour".equalsIgnoreCase(cursor.getString(typeIndex)))) {
					// Tours are every row of a tour subject, or event rows whose ZTYPE is tour.
					return withPicture ? 1009 : 1011;
				}
				return withPicture ? 1010 : 1001;
			} catch (Exception e) {
				// Any failure reading the cursor falls back to the plain row.
				return 1001;
			}
		}

		/**
		 * The indexes are read before super.swapCursor, so they already match the new columns when
		 * rows bind.
		 */
		@Override
		public final Cursor swapCursor(Cursor cursor) {
			readColumns(cursor);
			return super.swapCursor(cursor);
		}

		/**
		 * Rows with the same section name share an id, which groups them under one header. An
		 * empty name falls back to Others, and a missing column gives every row the formatted
		 * Others id.
		 */
		@Override
		protected final long getHeaderId(Cursor cursor) {
			int column;
			if ("cityArea.name".equalsIgnoreCase(sortKey)) {
				column = cityAreaIndex;
			} else {
				column = municipalityIndex;
			}
			if (column != -1) {
				return StringUtils.defaultIfEmpty(cursor.getString(column),
						getString(R.string.Others)).hashCode();
			}
			return StringUtils.formatHeader(getString(R.string.Others)).hashCode();
		}

		/**
		 * A tour row that also loads the row's picture after the tour fields are bound.
		 */
		final class TourPictureHolder extends TourHolder {
			private final PictureBinder pictureBinder;

			public TourPictureHolder(View view, int subject, PoiViewHolder.Callback callback) {
				super(view, subject, callback);
				pictureBinder = new PictureBinder(view);
			}

			@Override
			public final void bind(Cursor cursor) {
				super.bind(cursor);
				pictureBinder.bind(cursor);
			}
		}

		/**
		 * A tour row with a price text. The price shows only when both the price and booking-id
		 * columns exist; otherwise the view is left as it is.
		 */
		class TourHolder extends PoiViewHolder {
			public TextView priceText;

			public TourHolder(View view, int subject, PoiViewHolder.Callback callback) {
				super(view, subject, callback);
				priceText = (TextView) view.findViewById(R.id.priceRangeIV);
			}

			@Override
			public void bind(Cursor cursor) {
				super.bind(cursor);
				// The text view is made visible here, and any path that finds no price empties it
				// at the end.
				if (PoiAdapter.this.priceCatIndex != -1 && PoiAdapter.this.bookingIdIndex != -1) {
					priceText.setVisibility(View.VISIBLE);
					// -1 marks no price; a null price string keeps it, and the text is then
					// emptied.
					double price = -1.0;
					if (cursor.getString(PoiAdapter.this.priceCatIndex) != null) {
						// Only rows with a booking id in a booking-rate city are scaled by the
						// default currency's rate.
						if (cursor.getInt(PoiAdapter.this.bookingIdIndex) > 0) {
							if (useBookingRate) {
								price = cursor.getDouble(PoiAdapter.this.priceCatIndex) * PoiAdapter.this.defaultCurrency.rate;
							} else {
								price = cursor.getDouble(PoiAdapter.this.priceCatIndex);
							}
						} else {
							price = cursor.getDouble(PoiAdapter.this.priceCatIndex);
						}
					}
					// Prices of 0 or less show as empty text.
					if (price > 0.0) {
						try {
							// With a different cached currency and a format, price × currency rate
							// ÷ default rate is truncated to int and formatted. A null currency
							// throws here, is caught, and the row ends with an empty price.
							if (!PoiAdapter.this.currency.equals(PoiAdapter.this.defaultCurrency)
									&& PoiAdapter.this.priceFormat != null) {
								priceText.setText(PoiAdapter.this.priceFormat.format((int) (price
										* PoiAdapter.this.currency.rate / PoiAdapter.this.defaultCurrency.rate)));
								return;
							}
							// drop a trailing ".0"
							String text = String.valueOf(price);
							// Drops a trailing .0. For example 120.0: length 5, dot index 3 holds
							// '.', the last char '0' matches, so the text becomes 120, while 12.5
							// stays as it is.
							int length = text.length();
							int dot = length - 2;
							if (text.charAt(dot) == '.') {
								length--;
								if (text.charAt(length) == '0') {
									text = text.substring(0, dot);
								}
							}
							// The default currency's symbol is used when GuideUtils says it has
							// one, else its name.
							String code = PoiAdapter.this.defaultCurrency.name;
							String label = GuideUtils.hasSymbol(PoiAdapter.this.defaultCurrency)
									? text + " " + PoiAdapter.this.defaultCurrency.symbol : text + " " + code;
							priceText.setText(label);
							return;
						} catch (Exception ignored) {}
					}
					// Reached for no price, a non-positive price or any failure while formatting.
					priceText.setText("");
				}
			}
		}

		/**
		 * Standard place row: visited mark, price range icon, category, city area and distance.
		 */
		class PoiRowHolder extends PoiViewHolder {
			public PriceIconTextView priceView;
			public View separatorView;
			public TextView cityAreaView;
			public final TextView distanceView;
			public final TextView addressView;
			public final TextView visitedView;

			PoiRowHolder(View view, int subject, PoiViewHolder.Callback callback) {
				super(view, subject, callback);
				priceView = (PriceIconTextView) view.findViewById(R.id.priceRangeIV);
				separatorView = view.findViewById(R.id.separatorPointTV);
				cityAreaView = (TextView) view.findViewById(R.id.cityAreaTV);
				distanceView = (TextView) view.findViewById(R.id.poiDistanceTV);
				addressView = (TextView) view.findViewById(R.id.poiAdressTV);
				visitedView = (TextView) view.findViewById(R.id.checkVisiteIV);
			}

			/**
			 * The fields this row adds are set around super.bind.
			 */
			@Override
			public void bind(Cursor cursor) {
				int visited = cursor.getInt(PoiAdapter.this.visitedIndex);
				boolean showCategory = true;
				// The visited mark shows only for a visit recorded in the current trip; a visit
				// from another trip shows nothing.
				if (visited == 1 && BaseBrowserListFragment.this.tripId == cursor.getInt(PoiAdapter.this.visitTripIndex)) {
					visitedView.setVisibility(View.VISIBLE);
				} else {
					visitedView.setVisibility(View.GONE);
				}
				Context applicationContext = BaseBrowserListFragment.this.getActivity().getApplicationContext();
				visitedView.setTextColor(AppUtils.getColor(applicationContext, R.color.darkGreyColor));
				super.bind(cursor);
				int poiId = cursor.getInt(PoiAdapter.this.idIndex);
				int priceRange = cursor.getInt(PoiAdapter.this.priceRangeIndex);
				// A price range of 0 or less hides the icon but keeps its space.
				if (priceRange > 0) {
					priceView.setPriceRange(priceRange, false);
					priceView.setVisibility(View.VISIBLE);
				} else {
					priceView.setVisibility(View.INVISIBLE);
				}
				if (CategoryQuery.isDistanceHidden() && PoiAdapter.this.priceCatIndex == poiId) {
					distanceView.setVisibility(View.GONE);
				} else {
					distanceView.setVisibility(View.VISIBLE);
				}
				// The category shows only when it is non-empty and the subject has more than one
				// category; subjectSettings must be non-null here.
				String category = cursor.getString(PoiAdapter.this.categoryNameIndex);
				if (StringUtils.isEmpty(category) || BaseBrowserListFragment.this.subjectSettings.categoryCount <= 1) {
					showCategory = false;
				}
				BrowseActions.setTextOrHide(addressView, category, showCategory);
				// Shows the first non-empty of municipality and city area, as BrowseActions
				// decides, and reports whether one was shown.
				boolean hasCityArea = BrowseActions.bindFirstNonEmpty(cityAreaView, PoiAdapter.this.showCityArea, cursor,
						PoiAdapter.this.municipalityIndex, PoiAdapter.this.cityAreaIndex);
				// Only the new layout has the dot between city area and category; it shows when
				// both are present.
				if (useNewLayout) {
					if (hasCityArea && showCategory) {
						separatorView.setVisibility(View.VISIBLE);
					} else {
						separatorView.setVisibility(View.GONE);
					}
				}
				// Trip and accommodation picking modes leave the distance text as it was.
				switch (BaseBrowserListFragment.this.addMode) {
				case ADD_TO_MY_TRIP:
				case ADD_TO_MY_TRIP_FROM_FAVORITE:
				case ACCOMODATION_GENIUS:
				case ACCOMODATION:
					return;
				default:
					// A MatrixCursor row carries its distance already formatted, so it is shown as
					// is.
					if (cursor instanceof MatrixCursor) {
						distanceView.setText(cursor.getString(PoiAdapter.this.distanceIndex));
						return;
					}
					// A distance column from the query holds an angle, which is converted to
					// meters before formatting.
					if (BaseBrowserListFragment.this.location != null && PoiAdapter.this.distanceIndex != -1) {
						distanceView.setText(MapUtils.formatDistance(applicationContext,
								MapUtils.angleToMeters(cursor.getDouble(PoiAdapter.this.distanceIndex)), BaseBrowserListFragment.this.useMiles));
						return;
					}
					// Without that column, the distance is computed from the row's coordinates to
					// the last fix; invalid coordinates show nothing.
					if (BaseBrowserListFragment.this.location != null) {
						double longitude = cursor.getDouble(PoiAdapter.this.longitudeIndex);
						double latitude = cursor.getDouble(PoiAdapter.this.latitudeIndex);
						if (MapUtils.isValidCoordinate(latitude, longitude)) {
							distanceView.setText(MapUtils.formatDistance(applicationContext,
									MapUtils.distanceMeters(BaseBrowserListFragment.this.location.getLatitude(),
											BaseBrowserListFragment.this.location.getLongitude(), latitude, longitude),
									BaseBrowserListFragment.this.useMiles));
							return;
						}
						distanceView.setText("");
						return;
					}
					// Without a location no distance can be given, so the text is emptied to clear
					// what a recycled row may show.
					distanceView.setText("");
					return;
				}
			}
		}

		/**
		 * Row from the older layout without a picture: adds the PhotoViewHolder binding and sets
		 * the visited mark again after it.
		 */
		final class SimplePoiRowHolder extends PoiRowHolder {
			final PhotoViewHolder photoBinder;

			SimplePoiRowHolder(View view, int subject, PoiViewHolder.Callback callback) {
				super(view, subject, callback);
				photoBinder = new PhotoViewHolder(view, useNewLayout);
			}

			/**
			 * The visited check is repeated after the photo binding, so the mark ends up matching
			 * the same rule as in PoiRowHolder.
			 */
			@Override
			public final void bind(Cursor cursor) {
				super.bind(cursor);
				photoBinder.bind(cursor);
				int visited = cursor.getInt(PoiAdapter.this.visitedIndex);
				if (visited == 1 && BaseBrowserListFragment.this.tripId == cursor.getInt(PoiAdapter.this.visitTripIndex)) {
					visitedView.setVisibility(View.VISIBLE);
					return;
				}
				visitedView.setVisibility(View.GONE);
			}
		}

		/**
		 * Row with a picture: the PictureBinder loads the row's image after the standard fields,
		 * then the visited mark is set again.
		 */
		final class PicturePoiRowHolder extends PoiRowHolder {
			public final PictureBinder pictureBinder;

			public PicturePoiRowHolder(View view, int subject, PoiViewHolder.Callback callback) {
				super(view, subject, callback);
				pictureBinder = new PictureBinder(view);
			}

			@Override
			public final void bind(Cursor cursor) {
				super.bind(cursor);
				pictureBinder.bind(cursor);
				int visited = cursor.getInt(PoiAdapter.this.visitedIndex);
				if (visited == 1 && BaseBrowserListFragment.this.tripId == cursor.getInt(PoiAdapter.this.visitTripIndex)) {
					visitedView.setVisibility(View.VISIBLE);
					return;
				}
				visitedView.setVisibility(View.GONE);
			}
		}

		/**
		 * A PhotoViewHolder that also loads the row's picture from its path and picture id after
		 * the base binding.
		 */
		private final class PictureBinder extends PhotoViewHolder {
			public PictureBinder(View view) {
				super(view, useNewLayout);
			}

			@Override
			public final void bind(Cursor cursor) {
				super.bind(cursor);
				ImageLoader.loadResource(photoView, cursor.getString(PoiAdapter.this.pictureIndex),
						cursor.getInt(PoiAdapter.this.pictureIdIndex));
			}
		}
	}

	/**
	 * Draws text in the icon typeface and the main green colour; the same change in both draw and
	 * measure keeps the measured width equal to the drawn glyphs. fragment must be set before the
	 * span is measured or drawn.
	 */
	private class CustomTypefaceSpan extends TypefaceSpan {
		BaseBrowserListFragment fragment;

		@Override
		public void updateDrawState(TextPaint paint) {
			apply(paint);
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			apply(paint);
		}

		private void apply(Paint paint) {
			paint.setTypeface(FontUtils.getIconTypeface(fragment.getContext()));
			paint.setColor(AppUtils.getColor(fragment.getActivity().getApplicationContext(),
					R.color.mainGreenColor));
		}

		/**
		 * No font family name is passed to TypefaceSpan, since apply sets the typeface itself.
		 */
		protected CustomTypefaceSpan() {
			super((String) null);
		}
	}
}
