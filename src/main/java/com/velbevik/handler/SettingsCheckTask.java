/*
 * Final step of the voyage start chain. It shows the waiting dialog, then in the background resets
 * the scroll state and reads two home flags from the database. On the main thread it dismisses the
 * dialog and opens one screen. A true first flag opens ads; otherwise a false second flag opens
 * the guide activity and a true one opens the trip itinerary.
 */
package com.velbevik.handler;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

final class SettingsCheckTask extends AsyncTask<Void, Void, Boolean[]>
{
	
	private final BaseMtripActivity activity;
	
	SettingsCheckTask(final BaseMtripActivity pActivity){
		activity = pActivity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		WaitingDialog.show(
				activity.getSupportFragmentManager(), 
				95);
	}

	@Override
	protected Boolean[] doInBackground(Void... params) {
		
		return checkSettings();
	}

	@Override
	protected void onPostExecute(Boolean[] flags) {
		
		super.onPostExecute(flags);
		
		if(!activity.isFinishing()){
			
			WaitingDialog.dismiss(
					activity.getSupportFragmentManager());
			
			if(flags[0])
				ActivityLauncher.openAds(activity);
			else
				if(!flags[1])
					ActivityLauncher.openGuideActivity((Context) activity);
				else
					ActivityLauncher.openTripItinerary((Context) activity, true);
		}	
	}

	private Boolean[] checkSettings(){
		
		try{
			if(NavigationHelper.resetScrollState(activity)){
				
				final DatabaseManager dbHelper = DatabaseManager.getInstance(
												activity.getApplicationContext());
				
				return VoyageQueries.getHomeFlags(dbHelper);
			}
		}catch(Exception ex){
			AppUtils.logException(ex, false);
		}
		
		// Fallback when resetScrollState fails or anything throws; the flags [false, false] make
		// onPostExecute open the guide activity.
		return new Boolean[]{Boolean.FALSE, Boolean.FALSE};
	}

}
