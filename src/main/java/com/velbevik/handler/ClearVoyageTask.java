/*
 * Second-to-last step of the voyage start chain. In the background it resets the saved scroll
 * state and starts a sync refresh. On success, back on the main thread, it resets the
 * translated-filter flag and launches SettingsCheckTask. A false result or a finishing activity
 * ends the chain here.
 */
package com.velbevik.handler;

import android.os.AsyncTask;

import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

final class ClearVoyageTask extends AsyncTask<Void, Void, Boolean>
{
	
	private final BaseMtripActivity activity;
	private final int viewId;
	private final String appName;
	private final int destinationId;
	
	ClearVoyageTask(
			final BaseMtripActivity pActivity,
			final int pViewId,
			final String pAppName, 
			final int pDestinationId){
		
		activity = pActivity;
		viewId = pViewId;
		appName = pAppName; 
		destinationId = pDestinationId;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return clearVoyageData();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {

		super.onPostExecute(result);
		
		// The activity is held strongly for the whole task, so this check keeps UI work off an
		// activity that finished in the meantime.
		if(activity != null && !activity.isFinishing()){
			
			if(result){
				
				AppSettings.setFilterCityPoiTranslated(
						false, 
						activity.getApplicationContext());
				
				new SettingsCheckTask(activity).execute();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Returns resetScrollState's result, which is false only when that call threw internally, or
	 * false when anything here throws.
	 */
	private Boolean clearVoyageData(){
		
		try{
			
			// clear scroll state
			final boolean result = NavigationHelper.resetScrollState(activity);
			
			AutoSyncLauncher.startSyncRefresh(activity.getApplicationContext());
			
			return result;
						
		}catch(Exception ex){
			AppUtils.logException(ex, false);
		}
		
		return false;
	}
}
