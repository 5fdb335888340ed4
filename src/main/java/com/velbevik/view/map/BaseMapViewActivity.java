/*
 * Abstract base for map screens that builds preference key strings and attaches a map fragment
 * supplied by a subclass. In startBackgroundServices it sets the layout from getLayoutId and then
 * asks createMapFragment for the fragment. It calls initMap only when that fragment is non-null,
 * so initMap can rely on mapFragment being set. Most key getters join a fixed prefix, the name of
 * the class from getBrowserClass and the current city. A subclass that returns another class from
 * getBrowserClass therefore shares keys with that screen.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapAction;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.LabelProvider;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.map.MapFragment2;

/**
 * MapView activity class
 *
 */
public abstract class BaseMapViewActivity<T extends MapFragment2> extends BaseMtripActivity implements WaitingGPSFragment.Callback, LabelProvider {

	/**
	 * Null before startBackgroundServices, after onDestroy, or when createMapFragment returns
	 * null.
	 */
	protected T mapFragment;

	public BaseMapViewActivity() {
		super();

	}

	/**
	 * Joins prefix, class name and name with underscores, so name "home" with class a.b.C gives
	 * "latitude_a.b.C_home"; the longitude and zoom level builders differ only in their prefix.
	 */
	static public String latitudeKey(final String name, final Class clazz) {

		StringBuilder builder = new StringBuilder();
		builder.append("latitude").append("_");
		builder.append(clazz.getName()).append("_");
		builder.append(name);

		return builder.toString();
	}

	static public String longitudeKey(final String name, final Class clazz) {

		StringBuilder builder = new StringBuilder();
		builder.append("longitude").append("_");
		builder.append(clazz.getName()).append("_");
		builder.append(name);

		return builder.toString();
	}

	static public String zoomLevelKey(final String name, final Class clazz) {

		StringBuilder builder = new StringBuilder();
		builder.append("zoomLevel").append("_");
		builder.append(clazz.getName()).append("_");
		builder.append(name);

		return builder.toString();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mapFragment = null;
	}

	protected abstract T createMapFragment();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful result for request 645 or 923 starts a route, and every result still
		// reaches the superclass handler below.
		if ((resultCode == RESULT_OK) && ((requestCode == 645) || (requestCode == 923))) {

			// A missing extra defaults to -500.0, which is outside both the latitude and longitude
			// ranges.
			final org.mapsforge.a.a.a ship = new org.mapsforge.a.a.a(data.getDoubleExtra("start_lat", -500.0), data.getDoubleExtra("start_lon", -500.0));

			// The route ends at the POI id read from AppPreferences and starts at the point built
			// from the result extras.
			ActivityLauncher.openRouteMapFor(AppPreferences.getEndPoiId(getApplicationContext()), ship, MapAction.ROUTAGE, this);

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void startBackgroundServices(final Bundle args) {
		super.startBackgroundServices(args);

		final Class<? extends BaseMapViewActivity> clazz = getClass();
		final String clazzName = clazz.getName();

		// The layout is set before createMapFragment runs.
		setContentView(getLayoutId());

		this.mapFragment = createMapFragment();

		if (mapFragment != null) {
			initMap();
		}

	}

	protected abstract int getLayoutId();

	protected abstract void initMap();

	@Override
	public final void onEmptyAction() {
		GuideUtils.showShortToastRes(this, R.string.Download_finish);
	}

	@Override
	public void onLocationResult(int requestCode, int resultCode, Location location) {
	}

	@Override
	public final void onLocationSettingsRequested() {

		super.onLocationSettingsRequested();

		// The returned instance is discarded; the call comes before the static AppSettings reads
		// on the next line.
		AppSettings.getInstance(getApplicationContext());
		ContentDownloader.startDownload(this, AppSettings.getCity(), AppSettings.isPoiTranslated(getApplicationContext()), AppSettings.getCategoryId(getApplicationContext()), false);

	}

	public String getSubjectKey() {
		final String name = getBrowserClass().getName();
		AppSettings.getInstance(getApplicationContext());
		// With browser class a.b.C and city value 7, this gives KY_CURRENT_SUBJECT_a.b.C_7.
		return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getCity();
	}

	public Class getBrowserClass() {
		return this.getClass();
	}
	
	public String getSelectionKey() {
		final String name = getBrowserClass().getName();
		AppSettings.getInstance(getApplicationContext());
		return "current_selection_" + name + "_" + AppSettings.getCity();
	}

	public String getMessageKey() {
		final String name = getBrowserClass().getName();
		AppSettings.getInstance(getApplicationContext());
		return "mess_" + name + "_" + AppSettings.getCity();
	}

	public String getPoiIdKey() {
		final String name = getBrowserClass().getName();
		AppSettings.getInstance(getApplicationContext());
		return "id_poi_key_of_br_" + name + "_" + AppSettings.getCity();
	}

	/**
	 * The base screen has no category, date, option or municipality key, so these getters return
	 * null unless a subclass overrides them.
	 */
	public String getCategoryKey() {
		return null;
	}

	public String getStartDateKey() {
		return null;
	}

	public String getEndDateKey() {
		return null;
	}

	public String getOptionKey() {
		return null;
	}

	public final void onSelectionChanged(int selection) {
		// Dropped silently once onDestroy has cleared the fragment, or when no fragment was
		// created.
		if (this.mapFragment != null) this.mapFragment.onSelectionChanged(selection);
	}

	public String getMunicipalityKey() {
		return null;
	}

	@Override
	public String getSubtitle() {
		final String name = getBrowserClass().getName();
		AppSettings.getInstance(getApplicationContext());
		// Returns a key string with the prefix CURRENT_POSITION_POI_, built like the other keys,
		// not display text.
		return "CURRENT_POSITION_POI_" + name + "_" + AppSettings.getCity();
	}

}
