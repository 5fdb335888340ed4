/*
 * Checks in the background whether the guide content for the chosen city is present, then decides
 * on the main thread whether to start a content download and whether to continue with
 * ClearVoyageTask. It shares the AppPreferences handed in by NavigationHelper.startVoyage. It
 * first clears and later sets a per-guide default-favorite flag, and it consumes a one-shot
 * downloading-message flag.
 */
package com.velbevik.handler;

import android.os.AsyncTask;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;

final class DefaultFavoriteTask extends AsyncTask<Void, Void, GuideFileStatus>
{
	private final BaseMtripActivity activity;
	private final AppPreferences settings;
	private final int destinationId, viewId;
	private final String city;
	private final int voyageId;

	DefaultFavoriteTask(
			final BaseMtripActivity pActivity,
			final AppPreferences pSettings,
			final String pCity,
			final int pVoyageId){

		activity = pActivity;
		settings = pSettings;
		// Always -1, so keys built with it end in "--1"; for a name hashing to 42 the key is
		// HAS_DEFAULT_FAVORITE_42--1.
		destinationId = -1;
		
		viewId = R.id.mapRL;
		
		city = pCity;
		this.voyageId = pVoyageId;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected GuideFileStatus doInBackground(Void... params) {

		return loadDefaultFavorite();
	}

	@Override
	protected void onPostExecute(GuideFileStatus result) {

		super.onPostExecute(result);

		try {

			if (activity != null && !activity.isFinishing()) {

				// A null status (the load threw) stops here with no download; incomplete files
				// that need repair start a download and also stop here.
				if (result == null
						|| (!result.isAllFilesPresent() && result
								.needsRepair())) {

					if (result != null)
						ContentDownloader
								.startDownload(
										activity,
										result.appName,
										false, destinationId, false);

					return;
				}

				settings.setBooleanCached("HAS_DEFAULT_FAVORITE_"
						+ result.appName.hashCode() + "-"
						+ destinationId, true);

				// Incomplete files that need no repair still start a download, but the flow goes
				// on to ClearVoyageTask.
				if (!result.isAllFilesPresent()){

					ContentDownloader.startDownload(activity,
							result.appName,
							false, destinationId,
							false);
					
				}

				// The downloading-message flag is consumed: when it is set it is removed and
				// ClearVoyageTask is skipped this time only.
				if (!settings
						.getBooleanSecure("HAS_DOWNLOADING_MSG"
								+ result.appName)) {

					new ClearVoyageTask(activity, viewId, result.appName,
							destinationId).execute();
				} else
					settings.removeKey("HAS_DOWNLOADING_MSG"
							+ result.appName);
			}

		} catch (Exception e) {

			AppUtils.logException(e, false);
		}
	}

	private GuideFileStatus loadDefaultFavorite() {

		try {

			// clear default favorite state
			settings.removeKey("HAS_DEFAULT_FAVORITE_"
					+ city.hashCode()
					+ "-" + destinationId);

			return ContentDownloader.loadStatus(
					activity.getApplicationContext(), city, false,
					destinationId, false, false);

		} catch (Exception e) {

			AppUtils.logException(e, false);
		}

		return null;
	}
	
}
