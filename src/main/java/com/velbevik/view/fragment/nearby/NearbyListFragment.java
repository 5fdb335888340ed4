/*
 * Lists the subjects near the current location, one label and pager page per database row found
 * around the fix. It turns off auto-loading, so views are built only once a location exists. That
 * happens either in onViewCreated, using the last known fix read in onCreate, or on the first
 * location callback. Heading updates reach the pages only once the list has loaded, has a location
 * and the network is available.
 */
package com.velbevik.view.fragment.nearby;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapAction;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.SubjectItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.WeatherConstants;
import com.velbevik.view.fragment.guide.nearby.page.PageFragment;
import com.velbevik.view.fragment.guide.nearby.page.PageFragmentFactory;

import java.util.ArrayList;

public final class NearbyListFragment extends BaseNearbyFragment {
	
	private boolean online;
	
	
	@Override public final void onLocationChanged(final int type, final int collapsed, final Location loc) {
		if (isActivityFinishing()) return;
		// Since this.location is set before the base call, the base handler then updates only the
		// shared session copy, and only when that copy differs.
		if (MapUtils.isSameLocation(this.location, loc)) return;
		this.location = loc;
		
		// The first fix before loading triggers the build, because loadSubjects needs a location
		// to query with.
		if (!this.loaded) {
			super.onLocationChanged(type, collapsed, loc);
			initViews();
			requestLocationAccess(93);
		} else {
			super.onLocationChanged(type, collapsed, loc);
		}
	}
	
	
	@Override public final void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// With no last known fix, loading waits for onLocationChanged.
		if (location == null) {
			checkLocationAccess(93);
		} else {
			// Passes the cached fix through the base handler so the session copy is updated before
			// the subjects load.
			super.onLocationChanged(-1, 3992, location);
			initViews();
		}
	}
	
	
	@Override
	protected final void openMap() {
		// The map mode is saved before launching, so the map view can read which action opened it.
		AppPreferences.setMapMode(2, MapAction.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME.key, getActivity().getApplicationContext());
		ActivityLauncher.openMapView(getActivity(), true, MapAction.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME);
	}
	
	
	@Override protected final ArrayList<SubjectItem> loadSubjects() {
		final ArrayList<SubjectItem> s = new ArrayList<SubjectItem>();
		Cursor localCursor = null;
		try {
			if (this.location != null) {
				final org.mapsforge.a.a.a myLatLong = new org.mapsforge.a.a.a(this.location);
				localCursor = ActivityDateHelper.queryNearby(getDatabase(), myLatLong);
				// With no cursor or no rows an empty, non-null list is returned, so the base class
				// builds an empty pager rather than taking the no-places path.
				if ((localCursor == null) || (localCursor.getCount() <= 0)) return s;
				while (localCursor.moveToNext()) {
					try {
						SubjectItem sub = new SubjectItem();
						int subjectId = localCursor.getInt(localCursor.getColumnIndex("ZIDMTRIP"));
						String color = localCursor.getString(localCursor.getColumnIndex("ZA_MAINCOLOR"));
						String name = localCursor.getString(localCursor.getColumnIndex("ZSYMBOL"));
						
						// A blank colour falls back to light grey; anything else is parsed into a
						// colour int.
						int subjectColor = StringUtils.isBlank(color) ? AppUtils.getColorRes(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor) : AppUtils.parseColor(color);
						
						sub.name = StringUtils.isBlank(name) ? WeatherConstants.symbol : name;
						sub.color = subjectColor;
						// The view id is the cursor's total row count, the same value for every
						// row.
						sub.viewId = localCursor.getCount();
						sub.subjectId = subjectId;
						
						s.add(sub);
					} catch (final Exception e) {
						// A row that fails to read is logged and skipped, and the other rows are
						// still added.
						AppUtils.logError(e, false);
						continue;
					}
				}
			}
		} catch (final Throwable t) {
			AppUtils.logError(t, false);
		} finally {
			// The cursor is closed on every path, including an early return or an error.
			AppUtils.closeQuietly(localCursor);
		}
		return s;
	}
	
	@Override
	public final void onHeadingChanged(float heading){
		try {
			// Headings are dropped until the list has loaded and has a location, and also whenever
			// the network is unavailable at that moment.
			boolean isOnline = loaded && location != null && AppUtils.isNetworkAvailable(getActivity().getApplicationContext());
			if (isOnline) {
				super.onHeadingChanged(heading);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	
	@Override public final boolean isOnline() {
		return this.online;
	}
	
	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read once on creation; isReloadNeeded uses this cached value, not the current
		// network state.
		this.online = AppUtils.isOnlineEnabled(getActivity().getApplicationContext());
		// May be null when the provider has no last fix; onViewCreated checks it.
		this.location = LocationProvider.getInstance().getLastLocation();
	}
	
	
	@Override
	final PageFragment createPageFragment(SubjectItem s) {
		// The page receives the subject's id, name and stored heading field.
		return PageFragmentFactory.create(s.subjectId, s.name, s.heading);
	}
	@Override
	public final boolean isAutoLoad() {
		// Turning auto-loading off stops the base onViewCreated from calling initViews, so this
		// class calls it only once a location exists.
		return false;
	}	
	
	@Override
	public final boolean handleBack() {
		return false;
	}
	
}
