/*
 * Shows a horizontal bar of subject labels above a ViewPager that holds one page per subject, and
 * keeps the two in step. Subclasses supply the subject list, the page fragment for each subject,
 * the online flag and how the map opens. initViews wires the buttons and runs loadSubjects on a
 * background thread. Back on the main thread it installs the adapter, builds the bar with
 * populateSubjects and registers a page listener, then sets loaded, which gates initViews and
 * isReloadNeeded. Tapping a label moves the pager, and swiping the pager highlights the matching
 * label. Location callbacks store the fix here and in the shared AppSession, and heading callbacks
 * reach each live page through notifyDataSetChanged and getItemPosition.
 */
package com.velbevik.view.fragment.nearby;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.session.AppSession;
import com.velbevik.model.SubjectItem;
import com.velbevik.osm.views.filter.SubjectFilter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.WeatherConstants;
import com.velbevik.view.fragment.BaseFragment;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.guide.nearby.page.PageFragment;

import java.util.ArrayList;
import java.util.Locale;

public abstract class BaseNearbyFragment extends BaseFragment
	implements BaseFragment3.Collapsible {
	/**
	 * Read from the arguments in onCreate; when no arguments are given both stay 0.
	 */
	protected int poiId;
	/**
	 * Defaults to -1 when the argument is absent, and is overwritten with the shown subject's id
	 * on page selection or label click.
	 */
	protected int subjectId;
	
	ViewGroup subjectsContainer;
	HorizontalScrollView subjectScroll;
	ViewPager viewPager;
	public SubjectPagerAdapter pagerAdapter;
	
	/**
	 * Starting page index from the arguments (default 0); onPageSelected later overwrites it with
	 * each selected page.
	 */
	int currentPosition;
	/**
	 * Page the pager is moving toward, worked out in onPageScrolled from the scroll offset.
	 */
	int settledPage;
	/**
	 * Set to the starting page once the subjects have loaded.
	 */
	int selectedPage;
	private boolean hasViewPager;
	
	private LayoutInflater inflater;
	
	protected boolean loaded = false;
	/**
	 * Stays -1 until the first heading callback; getItemPosition pushes the latest value into
	 * every live page.
	 */
	private float heading = -1f;
	/**
	 * Starts true so isReloadNeeded skips updates until the pager reports a scroll state.
	 */
	boolean scrolling = true;
	
	protected Location location;
	
	
	/**
	 * A state pager adapter destroys off-screen page fragments and saves their state, so pages are
	 * rebuilt through createPageFragment as the user swipes.
	 */
	private final class SubjectPagerAdapter extends FragmentStatePagerAdapter {
		public SubjectPagerAdapter(final FragmentManager fm, final ArrayList<SubjectItem> subjectIds) {
			super(fm);
			subjects = subjectIds;
		}
		
		final ArrayList<SubjectItem> subjects;
		
		@Override public final Fragment getItem(final int i) {
			if (subjects != null && i < subjects.size()) {
				return (Fragment) createPageFragment(subjects.get(i));
			}
			return null;
		}
		
		@Override public final int getCount() {
			return (subjects != null) ? subjects.size() : 0;
		}
		
		/**
		 * After notifyDataSetChanged the pager calls this for each live page, so the current
		 * heading is delivered here; returning the base result (POSITION_UNCHANGED) keeps the
		 * existing pages instead of recreating them.
		 */
		@Override public final int getItemPosition(final Object object) {
			if (object instanceof PageFragment) {
				((PageFragment) object).setHeading(heading);
			}
			return super.getItemPosition(object);
		}
		
		public final SubjectItem getSubject(final int i) {
			// Returns null for a null or empty list or an index past the end, so callers must
			// check the result.
			return (subjects != null && !subjects.isEmpty()) ? (i < subjects.size() ? subjects.get(i) : null) : null;
		}
	}
	
	abstract PageFragment createPageFragment(final SubjectItem s);
	
	/**
	 * True means skip the update: offline, not yet loaded, no location, or the scrolling flag set.
	 */
	@Override
	public final boolean isReloadNeeded() {
		// Returns false only when every condition passes; for example online, loaded and located
		// but with the pager still settling after a swipe gives true.
		return !isOnline() || (this.pagerAdapter == null || !loaded) || (location == null || scrolling);
	}
	
	
	@Override public void onLocationChanged(final int type, final int collapsed, final Location loc) {
		super.onLocationChanged(type, collapsed, loc);
		if (loc != null) {
			// Takes the new fix when it differs from either this fragment's copy or the session's,
			// so both copies end up holding it; a null fix is ignored and the previous one stays.
			if (!MapUtils.isSameLocation(this.location, loc) || !MapUtils.isSameLocation(AppSession.getInstance().location, loc)) {
				AppSession.getInstance().location = loc;
				this.location = loc;
			}
		}
	}

	
	@Override public void onDestroy() {
		super.onDestroy();
		
		// Clears the label container and the cached inflater so they are rebuilt with the next
		// view; populateSubjects fills the inflater again on demand.
		this.location = null;
		this.inflater = null;
		
		if (this.subjectsContainer != null) {
			this.subjectsContainer.removeAllViews();
		}

		this.subjectsContainer = null;
		this.subjectScroll = null;
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_near_by_activity, container, false);
	}
	
	/**
	 * Subclasses return false to build the views themselves, for example only once a location is
	 * known.
	 */
	public boolean isAutoLoad() {
		return true;
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		
		if (args != null) {
			// The argument keys must match the ones the hosting dialogs write into their bundles.
			this.poiId = args.getInt("ID_POI_KEY");
			this.subjectId = args.getInt("SUBJECT_ID_MTRIP_1", -1);
			this.currentPosition = args.getInt(CURRENT_POSITION_POI, 0);
			this.hasViewPager = args.getBoolean("KY_HAS_VIEW_PAGER");
		}
	}
	
	
	protected abstract void openMap();
	private static final String CURRENT_POSITION_POI = "CURRENT_POSITION_POI";
	
	protected boolean isReady() {
		return true;
	}
	
	
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new view hierarchy needs fresh widget references and a new adapter, so loaded is reset
		// before initViews can run again.
		loaded = false;
		if (isAutoLoad()) {
			initViews();
		}
	}
	
	protected abstract ArrayList<SubjectItem> loadSubjects();
	/**
	 * Synchronized, and returns early once loaded, so repeated calls from lifecycle and location
	 * callbacks build each view only once. Returns quietly if the view does not exist yet.
	 */
	protected final synchronized void initViews() {
		if (loaded) {
			return;
		}
		
		final View v =  getView();
		
		if (v == null) return;
		
		v.findViewById(R.id.backBtn).setOnClickListener(new BackButtonListener(this));
		
		getView().findViewById(R.id.titleGuideBrowserActivity);
		
		this.subjectsContainer = (ViewGroup) v.findViewById(R.id.icon_subjects_list);
		subjectScroll = (HorizontalScrollView) v.findViewById(R.id.horizontalScrollView);
		
		final Context context = this.getActivity().getApplicationContext();
		
		viewPager = (ViewPager) v.findViewById(R.id.viewpager);
		
		final View mapBtn = v.findViewById(R.id.mapBtn);
		// The button is hidden when the translated-POI setting is on, but its listener is attached
		// either way.
		if (AppSettings.isPoiTranslated(context)) {
			mapBtn.setVisibility(View.GONE);
		}
		mapBtn.setOnClickListener(new MapButtonListener(this));
		
		new AsyncTask<Void, Object, Object>() {
			@Override protected Object doInBackground(Void... params) {
				
				// Any exception from loadSubjects is logged and becomes a null result, which
				// onPostExecute handles as "no places".
				try {
					isReady();
					return loadSubjects();
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected void onPostExecute(Object result) {
				final ArrayList<SubjectItem> les = (ArrayList<SubjectItem>) result;
				super.onPostExecute(les);
				
				if (!isActivityFinishing()) {
					// Only a null result takes this branch; an empty list goes on to build an
					// empty pager and bar.
					if (les == null) {
						if (BaseNearbyFragment.this instanceof NearbyListFragment) {
							GuideUtils.showLongToastRes(getActivity(), R.string.There_are_no_places_around_your_current_location__);
						}
						// Inside a dialog the dialog is closed; otherwise the guide activity is
						// opened.
						if (getParentFragment() instanceof DialogFragment){
							((DialogFragment)getParentFragment()).dismiss();
						} else {
							ActivityLauncher.openGuideActivity(getActivity());
						}
					} else {
						
						// Pages are created through the child fragment manager, so they are nested
						// inside this fragment.
						pagerAdapter = new SubjectPagerAdapter(getChildFragmentManager(), les);
						viewPager.setAdapter(pagerAdapter);
						
						// The bar is built before the pager moves, so the label at currentPosition
						// already carries its subject colour.
						selectedPage = currentPosition;
						populateSubjects(les, currentPosition);
						viewPager.setCurrentItem(currentPosition);
						
						final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
							
							@Override public final void onPageSelected(final int position) {
								
								// Reads the subject of the pager's current item; a null subject
								// leaves subjectId unchanged and only records the position.
								final SubjectItem si = pagerAdapter.getSubject(viewPager.getCurrentItem());
								
								if (si != null) {
									final int newSubjectId = si.subjectId;
									boolean found = false;
									
									if (newSubjectId != -1 && !isActivityFinishing()) {
										final int childCount = subjectsContainer.getChildCount();
										for (int i = 0; i < childCount; i++) {
								    		final View childView = subjectsContainer.getChildAt(i);
								    		if (childView instanceof TextView) {
												final TextView textView = (TextView) childView;
												// The tag holds the subject id as an Integer, and
												// comparing it with an int unboxes it, so values are
												// compared, not references.
												final boolean matched = (Integer) textView.getTag(R.string.Subject) == newSubjectId;
												if (matched) found = true;
												
												// The matching label gets the subject colour stored
												// under hack_tag_sticky, and every other label goes
												// light grey.
												textView.setBackgroundColor(matched ? ((Integer) textView.getTag(R.string.hack_tag_sticky)).intValue() : AppUtils.getColorRes(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor));

												if (matched) {
													// Scrolls to the label's width times its index,
													// keeping the vertical scroll; for example a 120 px
													// wide label at index 3 scrolls to x = 360.
													subjectScroll.scrollTo(textView.getMeasuredWidth() * i, subjectScroll.getScrollY());
												}
								    		}
										}
										// With no label matching the subject, the first label is
										// highlighted and the bar scrolls back to its start; the
										// loop has already greyed all the others.
										if (!found && childCount > 0) {
											final TextView textView = (TextView) subjectsContainer.getChildAt(0);
											textView.setBackgroundColor((Integer) textView.getTag(R.string.hack_tag_sticky)); // the first
											subjectScroll.scrollTo(0, subjectScroll.getScrollY());
										}
									}
									subjectId = newSubjectId;
								}
								
								currentPosition = position;
							}
							
							@Override public final void onPageScrolled(final int arg0, final float arg1, final int arg2) {
								// Both branches give the same result: an offset above 0.05 marks
								// the next page as settled, otherwise the current one; for example
								// arg0 = 2 and arg1 = 0.3 give settledPage = 3.
								if (arg0 == selectedPage) {
									if (arg1 > 0.05) {
										if (arg0 + 1 != settledPage) {
											settledPage = arg0 + 1;
										}
									} else if (arg0 != settledPage){
										settledPage = arg0;
									}
									
								} else {
									if (arg1 > 0.05) {
										if (arg0 + 1 != settledPage) {
											settledPage = arg0 + 1;
										}
									} else if (arg0 != settledPage){
										settledPage = arg0;
									}
								}
							}
							@Override
							public final void onPageScrollStateChanged(final int state) {
								AppUtils.logTrace();
								// True while the pager is being dragged or is settling, so
								// isReloadNeeded skips updates during a swipe.
								scrolling = state != ViewPager.SCROLL_STATE_IDLE;
							}
						};
						viewPager.removeOnPageChangeListener(pageChangeListener);
						viewPager.addOnPageChangeListener(pageChangeListener);
						// Once loaded is set, later calls to initViews return at once.
						if (!isActivityFinishing()) {
							loaded = true;
						}
					}
				}
			}	
			
			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
				if (values == null || values.length < 2 || values[0] == null) return;
				
				try {
					Integer.valueOf(values[0].toString());
				} catch (Exception e) {
					AppUtils.logError(e, false);
					return;
				}
			}
		}.execute();
	}

	public abstract boolean isOnline();
	
	// Selects the page's subject on the map, then opens the map.
	void openMapAtCurrentSubject() {
		// The subject filter is applied only when the adapter, pager and listener all exist and
		// the current subject id is positive; the map opens in every case.
		if (pagerAdapter != null && viewPager != null && mapListener != null) {
			final SubjectItem si = pagerAdapter.getSubject(viewPager.getCurrentItem());
			if (si != null && si.subjectId > 0) {
				mapListener.applyFilter(SubjectFilter.forSubject(si.subjectId), true);
			}
		}
		openMap();
	}
	
	/**
	 * Returns false when there is no container or the activity is finishing, and true otherwise,
	 * even when single labels fail to build.
	 */
	protected final boolean populateSubjects(final ArrayList<SubjectItem> newSubjectIds, final int currentPosition) {
		
		try {
	        if (subjectsContainer == null) return false;
			if (isActivityFinishing()) {
				return false;
			}
	        
	        // Removing the old labels first keeps repeated calls from stacking duplicates.
	        subjectsContainer.removeAllViews();
	        
	        final int margin = AppUtils.dpToPx(10, getResources().getDisplayMetrics());
	        
	        // One layout-params object with a 10 dp margin on every side is shared by all labels.
	        final ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        lp.setMargins(margin, margin, margin, margin);
	        
	        if (newSubjectIds != null) {
		        SubjectItem s;
		        int subjectId;  
		        // The loop stops early if the activity starts finishing partway through.
		        for (int i = 0; i < newSubjectIds.size()&& !isActivityFinishing() ; i++) {
		        	try {
		        		String name;
			        	s = newSubjectIds.get(i);
			        	subjectId = s.subjectId;	        	
			        	name = s.name;

			        	if (inflater == null){
			        		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        	}

		        		final TextView textView = (TextView) inflater.inflate(R.layout.guide_browser_around_subject, (ViewGroup) subjectsContainer, false);
	                    textView.setTextColor(Color.WHITE);
	                    textView.setText(StringUtils.isBlank(name) ? WeatherConstants.symbol : name);
	                    
		        		// Only the label at currentPosition gets its subject colour, and only when
		        		// a pager exists; every other label starts light grey.
		        		textView.setBackgroundColor(viewPager == null ? AppUtils.getColorRes(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor) : (i == currentPosition ? s.color : AppUtils.getColorRes(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor)));
		        		
		        		textView.setId(s.viewId);
		        		
		        		final String tagKey = "CONF_SUBJECT_" + subjectId;

		        		textView.setOnClickListener(new SubjectClickListener(subjectId, i));
	                    // The plain tag holds a lower-cased "conf_subject_<id>" key; keyed tags
	                    // are stored separately, so it does not clash with the two keyed tags
	                    // below.
	                    textView.setTag(tagKey.toLowerCase(Locale.getDefault()));

	        			// Both listeners read these two tags back, to match the subject id and to
	        			// restore its colour.
	        			textView.setTag(R.string.Subject, subjectId);
	        			textView.setTag(R.string.hack_tag_sticky, s.color);	        			
	        			
	                    this.subjectsContainer.addView(textView, lp);
	                } catch (final Exception e) {
	                	AppUtils.logError(e, false);
	                	// A label that fails to build is logged and skipped, and the rest are
	                	// still added.
	                	continue;
	                }
		        }
	        }
        } catch (Throwable t) {
        	// failures while building the subject bar are ignored
        }
		
        return true;
	}
	
	/**
	 * Holds the subject id and page index of one label, fixed when the bar is built.
	 */
	private final class SubjectClickListener implements View.OnClickListener {
		
		private int subjectId;
		private int position;

		
		SubjectClickListener(final int subjectId, final int position) {
			this.subjectId = subjectId;
			this.position = position;
		}

		@Override public final void onClick(final View v) {
			final int newSubjectId = this.subjectId;
			// Highlights labels the same way as onPageSelected: the match gets its colour, the
			// rest go grey, and the first label is used when none match.
			if (newSubjectId != -1 && !isActivityFinishing()) {
				final int childCount = subjectsContainer.getChildCount();
				boolean found = false;
				for (int i = 0; i < childCount; i++) {
		    		final View childView = subjectsContainer.getChildAt(i);
		    		if (childView instanceof TextView) {
						final TextView textView = (TextView) childView;
						final boolean matched = (Integer) textView.getTag(R.string.Subject) == newSubjectId;
						if (matched) found = true;
						
						textView.setBackgroundColor(matched ? ((Integer) textView.getTag(R.string.hack_tag_sticky)).intValue() : AppUtils.getColorRes(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor));

						if (matched) {
							subjectScroll.scrollTo(textView.getMeasuredWidth() * i, subjectScroll.getScrollY());
						}
		    		}
				}
				if (!found && childCount > 0) {
					final TextView textView = (TextView) subjectsContainer.getChildAt(0);
					textView.setBackgroundColor((Integer) textView.getTag(R.string.hack_tag_sticky)); // the first
					subjectScroll.scrollTo(0, subjectScroll.getScrollY());
				}
			}
			// Jumps without animation; when the page changes, the pager's listener fires and
			// repeats the highlighting for the new page.
			viewPager.setCurrentItem(position, false);
			BaseNearbyFragment.this.subjectId = newSubjectId;
		}
	}
	
	@Override
	public void onHeadingChanged(float heading){
		// The heading is stored even when there is no adapter yet, so pages created later still
		// receive it through getItemPosition.
		this.heading = heading;
		// Skipped if the heading arrives before loading has created the adapter.
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean clearState() {
		return false;
	} 

	/** The offset goes to every page the same way as the compass heading. */
	@Override
	public void setItemOffset(final float itemOffset) {
		onHeadingChanged(itemOffset);
	}

	/** Gets the subject filter before the map opens: the parent fragment or the activity, when it takes one. */
	public interface MapFilterListener {
		void applyFilter(SubjectFilter filter, boolean refresh);
	}

	MapFilterListener mapListener;

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// A parent fragment that takes the filter wins over the activity; when neither does, the
		// listener is null and the map opens with no filter.
		this.mapListener = getParentFragment() instanceof MapFilterListener ? (MapFilterListener) getParentFragment()
				: (context instanceof MapFilterListener ? (MapFilterListener) context : null);
	}

	/** The back button closes the hosting dialog, or else goes back in the activity. */
	private static final class BackButtonListener implements View.OnClickListener {
		private final BaseNearbyFragment fragment;

		BackButtonListener(final BaseNearbyFragment fragment) {
			this.fragment = fragment;
		}

		@Override public final void onClick(final View v) {
			if (fragment.getParentFragment() instanceof DialogFragment) {
				((DialogFragment) fragment.getParentFragment()).dismiss();
			} else if (fragment.getActivity() != null) {
				fragment.getActivity().onBackPressed();
			}
		}
	}

	private static final class MapButtonListener implements View.OnClickListener {
		private final BaseNearbyFragment fragment;

		MapButtonListener(final BaseNearbyFragment fragment) {
			this.fragment = fragment;
		}

		@Override public final void onClick(final View v) {
			fragment.openMapAtCurrentSubject();
		}
	}
}
