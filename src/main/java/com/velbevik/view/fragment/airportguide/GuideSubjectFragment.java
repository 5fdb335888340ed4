/*
 * Shows a horizontal strip of subject captions above a ViewPager of per-subject child fragments,
 * and remembers the chosen page and subject in preferences under keys built from the concrete
 * class name and the current city. loadSubjects runs once per view: it wires the two nearby
 * toggles, then in a background task finds the airport region and gate POI, sets the two distance
 * flags and fetches the subclass's subjects. Back on the UI thread it builds the adapter, captions
 * and page listener and marks the fragment loaded. Toggles, caption clicks and page changes all
 * write the same preference keys, then push the change to the current child fragment's loader or
 * to the parent map host. Subclasses supply the subject list, the child fragment for each subject
 * and the getfillSubjects flag that isReloadNeeded consults.
 */
package com.velbevik.view.fragment.airportguide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import biz.laenger.android.vpbs.BottomSheetUtils;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.db.Guide;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.SubjectItem;
import com.velbevik.osm.region.MapPoi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.WeatherConstants;
import com.velbevik.view.LabelProvider;
import com.velbevik.view.component.ToggleGroup;
import com.velbevik.view.fragment.BaseFragment;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.airportguide.subject.SubjectFragment;

import java.util.ArrayList;

@SuppressLint("StaticFieldLeak")
public abstract class GuideSubjectFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<Guide>>,
        SubjectFragment.MapHost,
        BaseFragment3.Collapsible,
        LabelProvider {

	/**
	 * Null until the first successful load builds it, so setItemOffset must only be called after
	 * loading has finished.
	 */
	public SubjectPagerAdapter adapter;
	/**
	 * Written on the background thread from the name "<iata>_airport" and read later on the UI
	 * thread by the toggles and updateNearToggles.
	 */
	protected MapRegion gateArea;
	/**
	 * Resolved lazily by getGateSpot; it stays null while the "gate" argument is empty, so each
	 * later call tries the lookup again.
	 */
	protected MapPoi gateSpot;
	/**
	 * Changed only by onLocationResult and only for a new, non-null position; both
	 * updateNearToggles and isReloadNeeded depend on it.
	 */
	protected Location lastLocation;
	/**
	 * Becomes true only after the pager and captions are built while the fragment is not stopped,
	 * so a load that is cut short can run again.
	 */
	protected boolean loaded = false;

	HorizontalScrollView subjectScroll;
	ViewGroup subjectContainer;
	ViewPager viewPager;

    /**
     * Set by clearState so that onPause does not write back a selection that has just been
     * removed.
     */
    private boolean cleared = false;
	/**
	 * Starts true, so isReloadNeeded keeps asking for a reload until the pager first reports the
	 * idle state.
	 */
	boolean scrolling = true;
	/**
	 * Stays -1 until setItemOffset is called; getItemPosition hands it to every live page.
	 */
	private float itemOffset = -1;
	ToggleGroup nearbyToggles;
	/**
	 * Cached when the first caption is inflated and released in onDestroy.
	 */
	private LayoutInflater inflater;

	/**
	 *
	 * Ключ-значение в 'preferences' - индекс текушей "открытой" страницы-контента (индекс внутри фрагмента)
	 *
	 */
	@Override
	public final String getSubtitle () {
		// Builds the key that stores the current page index, e.g. "CURRENT_POSITION_POI_" + class
		// name + "_" + city; AppSettings is initialised before getCity and needs an attached
		// activity.
		final String name = getClass().getName();
		AppSettings.init(getActivity().getApplicationContext());
		return "CURRENT_POSITION_POI_" + name + "_" + AppSettings.getCity();
	 }


	/**
	 *
	 * Ключ-значение в 'preferences' - идентификатор выбранной категории
	 *
	 */
	@Override
	public final String getDisplayName () {
		// Builds the key that stores the selected subject id, which page selection and caption
		// clicks write.
		final String name = getClass().getName();
		AppSettings.init(getActivity().getApplicationContext());
		return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getCity();
	 }


	@Override
	final public String getDescriptionText () {
		// Uses the same class-and-city pattern as the other keys, with its own prefix.
		final String name = getClass().getName();
		AppSettings.init(getActivity().getApplicationContext());
		return "current_category_key_" + name + "_" + AppSettings.getCity();
	 }

	@Override
	final public String getTitle () {
		final String name = getClass().getName();
		AppSettings.init(getActivity().getApplicationContext());
		return "current_municipality_key_" + name + "_" + AppSettings.getCity();
	}


	/**
	 *
	 * get gate-spot/POI
	 *
	 * @return
	 *
	 */
	@Override
	public final MapPoi getGateSpot() {

		// The lookup runs only while nothing has been found yet, so a successful result is
		// computed once and then reused.
		if (gateSpot == null) {
			final Bundle args = getArguments();
			final String parameter = args.getString("gate");

			// If the "gate" argument is empty, no lookup is made and the method returns null.
			if (!StringUtils.isEmpty(parameter))
				gateSpot = MapPoi.findGatePoi(parameter,
											  args.getString("iata"),
											  args.getString("terminal"),
											  args.getBoolean("is_arrival"),
											  getMapSource());
		}

		return gateSpot;
	}


    @Override
    public void onLocationResult(final int what, final int result, final Location location) {

        super.onLocationResult(what, result, location);

        // Null fixes, and fixes that MapUtils counts as the same place, are ignored, so
        // lastLocation changes only on a real move.
        if ((location == null) || (MapUtils.isSameLocation(lastLocation, location)))
            return;

        lastLocation = location;
    }


	@Override
	public void onDestroy() {

		super.onDestroy();

		this.lastLocation = null;
		this.inflater = null;

		// Removing the captions drops their click listeners, which as inner-class instances hold a
		// reference to this fragment.
		if (this.subjectContainer != null)
			this.subjectContainer.removeAllViews();

		this.subjectContainer = null;
		this.subjectScroll = null;
		this.nearbyToggles = null;
		this.gateArea =  null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		return inflater.inflate(R.layout.airport_guide_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		if (isLoadOnViewCreated()) {
			this.loadSubjects();
		}
	}

	@Override
	public void onDestroyView() {

		// Detaching the adapter makes the pager destroy its current pages before the base class
		// tears the view down.
		if (this.viewPager != null) {
			this.viewPager.setAdapter(null);
		}

		super.onDestroyView();
	}

	@Override
	public Loader<ArrayList<Guide>> onCreateLoader(final int id, final Bundle args) {
		// No loader is created here; subjects arrive through the AsyncTask in loadSubjects, so the
		// three loader callbacks do nothing.
		return null;
	}

	@Override
	public void onLoadFinished(final Loader<ArrayList<Guide>> loader , final ArrayList<Guide> data) {}

	@Override
	public void onLoaderReset(final Loader<ArrayList<Guide>> loader) {}


	/**
	 * Subclasses can return false to delay loading and then call loadSubjects themselves once the
	 * view exists.
	 */
	public boolean isLoadOnViewCreated () {
		return true;
	}

	final protected void loadSubjects () {

		// Returns early if loading has already finished or if there is no view yet, since every
		// later step needs the view's widgets.
		if (this.loaded)
			return;

		final View view = this.getView();

		if (view == null)
			return;

		// The gate option is offered only when the "estimated_departureGate" argument is
		// non-empty.
		final boolean nearby = !StringUtils.isEmpty(this.getArguments().getString("estimated_departureGate"));
		subjectContainer = (ViewGroup) view.findViewById(R.id.icon_subjects_list);
		this.subjectScroll = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
		this.viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		this.nearbyToggles = new ToggleGroup((ToggleButton) view.findViewById(R.id.around_me_tb),
											 (ToggleButton) view.findViewById(R.id.near_my_gate_btn));

		// the first toggle measures from the GPS position, the second from the gate
		nearbyToggles.setFirstTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(final View arg0, final MotionEvent arg1) {
				// The first toggle flips the GPS flag and clears the gate flag, so at most one
				// mode is on; returning true consumes the touch, so the button's own handling does
				// not run.
				GuideSubjectFragment.this.preferences.setBoolean("distance_unit_key2",
																 !AppPreferences.isDistanceUnitKey2(GuideSubjectFragment.this.getActivity().getApplicationContext()));
				GuideSubjectFragment.this.preferences.setBoolean("distance_unit_key3", false);
				GuideSubjectFragment.this.refreshSelection();
				return true;
			}
		});

		nearbyToggles.setSecondTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(final View arg0, final MotionEvent arg1) {
				// Mirror of the first toggle: it clears the GPS flag and flips the gate flag.
				GuideSubjectFragment.this.preferences.setBoolean("distance_unit_key2", false);
				GuideSubjectFragment.this.preferences.setBoolean("distance_unit_key3",
																 !AppPreferences.isDistanceUnitKey3(GuideSubjectFragment.this.getActivity().getApplicationContext()));
				GuideSubjectFragment.this.refreshSelection();
				return true;
			}
		});

		new AsyncTask() {

			@Override
			protected final Object doInBackground(final Object[] parameters) {

				try {

					// Runs off the UI thread, so the region and POI lookups and getSubjects never
					// block the UI.
					final Bundle args = GuideSubjectFragment.this.getArguments();
					// A missing "iata" argument becomes an empty string, which gives the area name
					// "_airport".
					final String areaName = StringUtils.nullToEmpty(args.getString("iata")).toLowerCase() + "_airport";
					GuideSubjectFragment.this.gateArea = MapRegion.findForGuide(areaName, GuideSubjectFragment.this.getMapSource());

					// the premise is that if I am in the area, then the distance is to me.
					final Location gpsLocation = LocationProvider.getInstance().getLastLocation();
					// Called here so that gateSpot is resolved off the UI thread and is already
					// set when both the branch below and onPostExecute read it.
					GuideSubjectFragment.this.getGateSpot();

					// If the device is inside the airport region, distances are measured from GPS;
					// otherwise gate mode is chosen only when the gate option is offered and the
					// gate lies inside the region.
					if ((gpsLocation != null) && (GuideSubjectFragment.this.gateArea != null) && GuideSubjectFragment.this.gateArea.isInside(gpsLocation)) {
						GuideSubjectFragment.this.preferences.setBoolean("distance_unit_key2", true);
						GuideSubjectFragment.this.preferences.setBoolean("distance_unit_key3", false);
					} else {
						GuideSubjectFragment.this.preferences.setBoolean("distance_unit_key2", false);
						GuideSubjectFragment.this.preferences.setBoolean("distance_unit_key3", nearby && (GuideSubjectFragment.this.gateSpot != null) && (GuideSubjectFragment.this.gateArea != null) && GuideSubjectFragment.this.gateArea.contains(GuideSubjectFragment.this.gateSpot));
					}

					return GuideSubjectFragment.this.getSubjects();
				} catch (final Exception ex) {
					// Any failure is logged and yields null, which produces an adapter with zero
					// pages and an empty caption strip.
					AppUtils.logException(ex, false);
					return null;
				}
			}

			@Override
			protected final void onPostExecute(final Object result) {

				final ArrayList<SubjectItem> subjects = (ArrayList<SubjectItem>) result;

				super.onPostExecute(subjects);

				// Nothing is built while the fragment is stopped, and loaded stays false so that a
				// later call can retry.
				if (!GuideSubjectFragment.this.isStopped()) {

					GuideSubjectFragment.this.nearbyToggles.setFirstChecked(AppPreferences.isDistanceUnitKey2(GuideSubjectFragment.this.getActivity().getApplicationContext()));
					GuideSubjectFragment.this.nearbyToggles.setSecondVisibility(nearby && (GuideSubjectFragment.this.gateSpot != null) && (GuideSubjectFragment.this.gateArea != null) && GuideSubjectFragment.this.gateArea.contains(GuideSubjectFragment.this.gateSpot) ? View.VISIBLE : View.GONE);
					GuideSubjectFragment.this.updateNearToggles();

					// The saved page index is used twice: it picks which caption to highlight and
					// which page to open.
					final int subjectMemorySelection = GuideSubjectFragment.this.preferences.getInt(GuideSubjectFragment.this.getSubtitle());
					
					GuideSubjectFragment.this.adapter = new SubjectPagerAdapter(GuideSubjectFragment.this.getChildFragmentManager(), subjects);
					GuideSubjectFragment.this.viewPager.setAdapter(GuideSubjectFragment.this.adapter);

					// Captions must be built before setCurrentItem, because the page that index
					// selects is matched to a caption by list position.
					GuideSubjectFragment.this.populateSubjects(subjects, subjectMemorySelection);
					GuideSubjectFragment.this.viewPager.setCurrentItem(subjectMemorySelection);

					final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

						@Override
						public final void onPageSelected(final int position) {

							// Set the subject SELECTED based on the current page's subject!

							final SubjectPagerAdapter pagerAdapter = GuideSubjectFragment.this.adapter;
							final int currentPage = GuideSubjectFragment.this.viewPager.getCurrentItem();
							final ArrayList<SubjectItem> pageSubjects = pagerAdapter.subjects;
							final SubjectItem currentGroup;

							// The bounds check stops an empty or shorter subject list from
							// throwing on get.
							if ((pageSubjects != null) && !pageSubjects.isEmpty() && (currentPage < pagerAdapter.subjects.size()))
								currentGroup = pagerAdapter.subjects.get(currentPage);
							else
								currentGroup = null;

							if (currentGroup != null) {
								final int memorySubject = currentGroup.id;
								GuideSubjectFragment.this.highlightSubject(memorySubject);
								// Stores the selected subject's id, which caption clicks also
								// write.
								GuideSubjectFragment.this.preferences.setInt(GuideSubjectFragment.this.getDisplayName(), memorySubject);
							}

							// Stores the page position under the same key that onPostExecute reads
							// on the next load.
							GuideSubjectFragment.this.preferences.setInt(GuideSubjectFragment.this.getSubtitle(), position);

							// The parent map is refreshed only when the parent fragment implements
							// MapHost.
							if (GuideSubjectFragment.this.getParentFragment() instanceof SubjectFragment.MapHost)
								((SubjectFragment.MapHost) GuideSubjectFragment.this.getParentFragment()).refreshMap();

							final SubjectFragment currentFragment = GuideSubjectFragment.this.adapter.getCurrentFragment();

							if (currentFragment == null)
								return;

							currentFragment.selectSubject(-1);
						}

						@Override
						public final void onPageScrolled(final int arg0, final float arg1, final int arg2) {}

						@Override
						public final void onPageScrollStateChanged(final int state) {

                            AppUtils.flush();
							// isReloadNeeded treats any state but idle as still scrolling.
							GuideSubjectFragment.this.scrolling = state != ViewPager.SCROLL_STATE_IDLE;
						}
					};

					GuideSubjectFragment.this.viewPager.removeOnPageChangeListener(onPageChangeListener);
					GuideSubjectFragment.this.viewPager.addOnPageChangeListener(onPageChangeListener);

					BottomSheetUtils.setupViewPager(GuideSubjectFragment.this.viewPager);

					// Checked again because the fragment may have stopped during the setup above.
					if (!GuideSubjectFragment.this.isStopped())
							GuideSubjectFragment.this.loaded = true;
				}
			}

			@Override
			protected final void onProgressUpdate(final Object[] values) {

				super.onProgressUpdate(values);

				// Progress values with fewer than two entries, or with a null first entry, are
				// ignored.
				if ((values == null) || (values.length < 2) || (values[0] == null))
					return;

				try {

					Integer.valueOf(values[0].toString()).intValue();
				} catch (final Exception ex) {
					AppUtils.logException(ex, false);
				}
			}

			@Override
			protected final void onPreExecute() {
				super.onPreExecute();
			}
		}.execute(new Void[0]);
	}

	protected final void refreshSelection() {

		// Restarts loader 0 of the current child fragment so that it queries again with the new
		// distance flags, then recentres the parent map: on the last GPS fix in GPS mode, on the
		// parent's gate spot in gate mode, and otherwise it only refreshes the map.
		final ViewPager pager = this.viewPager;

		if (pager == null)
			return;

		final PagerAdapter pagerAdapter = pager.getAdapter();

		if (pagerAdapter == null)
			return;

		if (pagerAdapter instanceof SubjectPagerAdapter) {

			final SubjectFragment currentFragment = ((SubjectPagerAdapter) pagerAdapter).getCurrentFragment();

			if (currentFragment == null)
				return;

			currentFragment.getLoaderManager().restartLoader(0, null, currentFragment);
		}

		if (this.getParentFragment() instanceof SubjectFragment.MapHost) {

			if (AppPreferences.isDistanceUnitKey2(this.getActivity().getApplicationContext()))
				((SubjectFragment.MapHost) this.getParentFragment()).setCenter(new org.mapsforge.a.a.a(LocationProvider.getInstance().getLastLocation()));
			else if (AppPreferences.isDistanceUnitKey3(this.getActivity().getApplicationContext()))
				((SubjectFragment.MapHost) this.getParentFragment()).setCenter((org.mapsforge.a.a.a) ((SubjectFragment.MapHost) this.getParentFragment()).getGateSpot());
			else
				((SubjectFragment.MapHost) this.getParentFragment()).refreshMap();
		}
	}

	protected final void updateNearToggles() {

		// The GPS toggle is enabled only while the last known location lies inside the airport
		// region; when it is disabled it is also unchecked.
		final boolean distanceToGate = (this.gateArea != null) && (this.lastLocation != null) && this.gateArea.isInside(this.lastLocation);
		this.nearbyToggles.setFirstEnabled(distanceToGate);

		if (!distanceToGate)
			this.nearbyToggles.setFirstChecked(false);
	}

	/**
	 * Returns false only when the container is missing or the fragment is stopped; otherwise it
	 * returns true, even if the loop ends early or a Throwable is swallowed.
	 */
	protected final boolean populateSubjects(final ArrayList<SubjectItem> groups, final int currentSubject) {
        try {
            if ((this.subjectContainer == null) || this.isStopped())
                return false;

            this.subjectContainer.removeAllViews();
            // 10 dp margin on every side of each caption.
            final int px = AppUtils.dpToPx(10, this.getResources().getDisplayMetrics());
            // One LayoutParams instance is shared by all captions, so every caption gets the same
            // 10 dp margins.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(px, px, px, px);

            if (groups != null)
                for (int index = 0; index < groups.size() && !this.isStopped(); index++) {

                    final ViewGroup container = this.subjectContainer;
                    final SubjectItem record = groups.get(index);
                    final int catId = record.id;
                    String catName = record.name;

                    if (this.inflater == null)
                        this.inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    final TextView view = (TextView) this.inflater.inflate(R.layout.guide_browser_around_subject, this.subjectContainer, false);

                    view.setTextColor(Color.WHITE);

                    // An empty subject name is shown as WeatherConstants.symbol.
                    if (StringUtils.isEmpty(catName))
                        catName = WeatherConstants.symbol;

                    view.setText(catName);
                    // Only the caption at index currentSubject gets its subject colour; for
                    // example, a saved index of 2 colours the third caption and the rest stay
                    // light grey.
                    view.setBackgroundColor((this.viewPager != null) && (index == currentSubject) ? record.color : AppUtils.getColor(this.getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor));
                    view.setId(record.viewId);

                    final String subjectName = "CONF_SUBJECT_" + catId;

                    // The listener receives the subject id for highlighting and the list index for
                    // paging.
                    view.setOnClickListener(new SubjectClickListener(catId, index));
                    view.setTag(subjectName.toLowerCase());
                    // highlightSubject reads these two tags back to match a caption by subject id
                    // and to restore its colour.
                    view.setTag(R.string.Subject, Integer.valueOf(catId));
                    view.setTag(R.string.hack_tag_sticky, Integer.valueOf(record.color));

                    container.addView(view, layoutParams);
                }

        } catch (final Throwable e) {

        }

        return true;
	}

	@Override
	public void onPause() {

		// The pager's current page is saved only when the page is above 0 and state has not been
		// cleared, so page 0 leaves any earlier stored value in place.
		final ViewPager pager = this.viewPager;

		if (pager == null) {
			super.onPause();
			return;
		}

		// save the pager's current position
		if (!this.cleared && (pager.getCurrentItem() > 0))
			this.preferences.setInt(this.getSelectionKey(), this.viewPager.getCurrentItem());

		super.onPause();
	}


	abstract SubjectFragment createSubjectFragment (SubjectItem subject);

	protected abstract ArrayList<SubjectItem> getSubjects();

	public abstract boolean getfillSubjects ();

    private String getSelectionKey () {
		final String name = this.getClass().getName();
		AppSettings.init(this.getActivity().getApplicationContext());
		return "current_selection_" + name + "_" + AppSettings.getCity();
	}

    /**
     *
     *
     * @param position
     */
    public final void selectSubject(final int position) {

        // Does nothing until the adapter exists and the pager has set a primary page.
        final SubjectPagerAdapter subAdapter = this.adapter;

        if (subAdapter == null)
            return;

        final SubjectFragment subjectFragment = subAdapter.getCurrentFragment();

        if (subjectFragment == null)
            return;

        subjectFragment.selectSubject(position);
    }

    @Override
    public final boolean isReloadNeeded () {
        // True if any one condition holds; for example, a loaded fragment with a known location,
        // an idle pager and getfillSubjects returning true needs no reload.
        return !this.getfillSubjects() || (this.adapter == null) || !this.loaded || (this.lastLocation == null) || this.scrolling;
	}

	@Override
	public final boolean clearState() {
		// Removes the four stored keys and sets cleared so onPause does not save again; it always
		// returns false.
		this.preferences.remove(this.getSubtitle());
		this.preferences.remove(this.getSelectionKey());
		this.preferences.remove(this.getDisplayName());
		final String name = this.getClass().getName();
		AppSettings.init(this.getActivity().getApplicationContext());
		this.preferences.remove("id_poi_key_of_br_" + name + "_" + AppSettings.getCity());
        this.cleared = true;
		return false;
	}

	@Override
	public void setItemOffset(final float itemOffset) {
		// notifyDataSetChanged makes the pager call getItemPosition on every live page, which
		// passes the new offset to each one.
		this.itemOffset = itemOffset;
		adapter.notifyDataSetChanged();
	}

	// highlight appropriate category caption (if there is one) and scroll to it
	private void highlightSubject(final int subjectId) {

		// A subject id of -1, or a stopped fragment, leaves the captions as they are.
		if (subjectId != -1 && !this.isStopped()) {

			final int containerRowNum = this.subjectContainer.getChildCount();
			boolean foundCatView = false;

			for (int i = 0; i < containerRowNum; i++) {

				final View circularView = this.subjectContainer.getChildAt(i);

				if (circularView instanceof TextView) {

					final TextView tv = (TextView) circularView;
					// The cast relies on every TextView child carrying the Subject tag that
					// populateSubjects sets.
					final boolean isCurrentCategory = ((Integer) tv.getTag(R.string.Subject)).intValue() == subjectId;

					if (isCurrentCategory)
						foundCatView = true;

					tv.setBackgroundColor(isCurrentCategory ? ((Integer) tv.getTag(R.string.hack_tag_sticky)).intValue() : AppUtils.getColor(this.getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor));

					if (isCurrentCategory)
						this.subjectScroll.scrollTo(tv.getMeasuredWidth() * i, this.subjectScroll.getScrollY());
				}
			}

			// If no caption matches, the first caption is coloured and the strip scrolls back to
			// the start.
			if (!foundCatView && containerRowNum > 0) {

				final TextView tv = (TextView) this.subjectContainer.getChildAt(0);
				tv.setBackgroundColor((Integer) tv.getTag(R.string.hack_tag_sticky));
				this.subjectScroll.scrollTo(0, this.subjectScroll.getScrollY());
			}
		}
	}

	/**
	 *
	 *
	 */
    private final class SubjectClickListener implements View.OnClickListener {

        /**
         * Holds the subject id, not a position; pageIndex is the list position used as the pager
         * page.
         */
        private int subjectIndex;
        private int pageIndex;

        public SubjectClickListener(final int subjectIndex, final int pageIndex) {
            super();
            this.subjectIndex = subjectIndex;
            this.pageIndex = pageIndex;
        }

        @Override
        public final void onClick(final View arg0) {

            GuideSubjectFragment.this.highlightSubject(this.subjectIndex);
            // Jumps to the page without animation; when the page changes, onPageSelected runs and
            // highlights and stores the selection again.
            GuideSubjectFragment.this.viewPager.setCurrentItem(this.pageIndex, false);
            GuideSubjectFragment.this.preferences.setInt(GuideSubjectFragment.this.getDisplayName(), this.subjectIndex);
        }
    }




    /**
     * Creates one child fragment per subject, and only on demand, through createSubjectFragment.
     */
    private final class SubjectPagerAdapter extends FragmentStatePagerAdapter {

        final ArrayList<SubjectItem> subjects;
        private SubjectFragment currentFragment;

        public SubjectPagerAdapter(final FragmentManager supportFragmentManager, final ArrayList<SubjectItem> groups) {
            super(supportFragmentManager);
            this.subjects = groups;
        }

        @Override
        public final int getItemPosition(final Object object) {

            // Passes the current offset to the page and keeps the default result, so pages are
            // updated without being recreated.
            if (object instanceof SubjectFragment)
                ((SubjectFragment) object).setItemOffset(GuideSubjectFragment.this.itemOffset);

            return super.getItemPosition(object);
        }

        @Override
        public final void setPrimaryItem(final ViewGroup container, final int position, final Object object) {

            // Tracks the visible page; getCurrentFragment returns null until the pager first calls
            // this.
            if (this.currentFragment != object)
                this.currentFragment = (SubjectFragment) object;

            super.setPrimaryItem(container, position, object);
        }

        @Override
        public final Fragment getItem(final int position) {

            // A null list or an index past the end yields no fragment.
            if ((this.subjects == null) || (position >= this.subjects.size()))
                return null;

            return GuideSubjectFragment.this.createSubjectFragment(this.subjects.get(position));
        }

        public final SubjectFragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public final int getCount() {
            // A null subject list counts as zero pages.
            return this.subjects != null ? this.subjects.size() : 0;
        }

    }
}
