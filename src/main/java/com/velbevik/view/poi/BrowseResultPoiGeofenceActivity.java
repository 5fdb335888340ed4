/*
 * Shows one POI whose id is kept in user preferences under a key that includes the current city.
 * When the activity is launched in the geofence fbMode, startBackgroundServices copies the
 * intent's ids into preferences. getPoiQuery then builds a single-id query from whatever is stored
 * under that key.
 */
package com.velbevik.view.poi;

import android.content.Intent;
import android.os.Bundle;

import com.velbevik.ActivityLauncher;
import com.velbevik.dao.services.LocationService;
import com.velbevik.handler.CursorQuery;
import com.velbevik.handler.SingleIdCursorProvider;
import com.velbevik.tools.AppSettings;

@Deprecated
public class BrowseResultPoiGeofenceActivity extends BaseBrowsePoiActivity {

	@Override
	public final CursorQuery getPoiQuery() {
		// Reads the id stored for the current city's key, written by a geofence launch.
		final int id = userPrefs.getInt(getPoiIdKey());
		return new SingleIdCursorProvider(id);
	}
	
	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		
		Intent intent = getIntent();
		int fbMode = intent.getIntExtra("fbMode", -1);
		// Other modes leave the stored values as they were.
		if(fbMode == LocationService.FB_MODE_GEOFENCE){
        	// A missing "_id" extra stores -1.
        	userPrefs.putInt(getPoiIdKey(), getIntent().getIntExtra("_id", -1));
	    	userPrefs.putInt(getDisplayName(), getIntent().getIntExtra("ZIDMTRIP", -1));
	    	userPrefs.putInt(getSubtitle(), 0);
        } 
	}
	
	@Override
	public final void onBackRequested() {
		super.onBackRequested();
		ActivityLauncher.openLauncherHome(this);
	}

	@Override
	protected final Class<?> getPoiClass() {
		return BrowseResultPoiGeofenceActivity.class;
	}

	@Override
	public final String getPoiIdKey() {
		final String clsName = BrowseResultPoiGeofenceActivity.class.getName();
		// makes sure the settings are loaded before the city is read
		AppSettings.getInstance(getApplicationContext());
		// For a city X the key ends in "..._BrowseResultPoiGeofenceActivity_X", so each city keeps
		// its own id.
		return "id_poi_key_of_br_"+clsName+"_"+AppSettings.getCity();
	}
	
}
