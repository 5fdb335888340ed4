/*
 * Checks in the background whether the downloaded guides are complete, then on the main thread
 * either refreshes tracking state or asks the user to download guide data. The host must also be a
 * DownloadHost, so setLoading can be switched on in onPreExecute and off in onPostExecute around
 * the check. loadDownloadState walks the distinct guides from the database, remembers the complete
 * ones in preferences and returns the first one whose files are missing.
 */
package com.velbevik.view.travel.startup;

import android.database.Cursor;
import android.os.AsyncTask;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.model.DestinationQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.lang.ref.WeakReference;

public final class DownloadCheckTask<T extends BaseMtripActivity & DownloadCheckTask.DownloadHost> extends AsyncTask<Void, Void, GuideFileStatus> {
  final WeakReference<T> activityRef;

  public DownloadCheckTask(T activity) {
    this.activityRef = new WeakReference(activity);
  }

  public void start() {
    super.execute();
  }

  protected GuideFileStatus doInBackground(Void... params) {
    return this.loadDownloadState();
  }

  protected void onPreExecute() {
    super.onPreExecute();
    T activity = this.activityRef.get();
    if(activity != null) {
      ((LocationPermissionTask.LoadingListener)activity).setLoading(true);
    }

  }

  protected void onPostExecute(GuideFileStatus fileStatus) {
    super.onPostExecute(fileStatus);
    T activity = this.activityRef.get();
    // Loading is cleared whenever the activity still exists, even if it is finishing.
    if(activity != null) {
      ((LocationPermissionTask.LoadingListener)activity).setLoading(false);
    }
    // Nothing is shown while any download task is active.
    if(activity != null && !activity.isFinishing() && fileStatus != null && DownloadManadgerCTIntentService.getActiveTaskIds().isEmpty()) {
      AppUtils.logDebug();
      // A usable guide only refreshes tracking state, and only when auto-download is allowed; a
      // guide that is not usable and not ready prompts for download if it needs repair or
      // auto-download is allowed.
      if(fileStatus.isUsable()) {
        if(AppUtils.canAutoDownload(activity.getApplicationContext())) {
          VoyageImporter.updateTrackingState(activity, false);
        }
      } else if((fileStatus.needsRepair() || AppUtils.canAutoDownload(activity.getApplicationContext())) && !fileStatus.isReadyToUse()) {
        activity.showAlertDialog(activity.getString(R.string.Later), activity.getString(R.string.Download), activity.getString(R.string.We_need_to_download_guide_s_data) + "\n" + activity.getString(R.string.Do_you_want_to_proceed_now__), R.string.Do_you_want_to_proceed_now__);
      }

    }
  }

  private GuideFileStatus loadDownloadState() {
    Cursor cursor = null;
    GuideFileStatus target = null;

    try {
      BaseMtripActivity e = (BaseMtripActivity)this.activityRef.get();
      if(e != null) {
        cursor = DestinationQueries.queryDistinctGuides(DatabaseManager.getInstance(e.getApplicationContext()));

        // The loop stops early once the activity starts finishing, leaving the result null.
        while(cursor != null && cursor.moveToNext() && !e.isFinishing()) {
          int indexId_em = cursor.getColumnIndex("ZDS_ZIDM");
          int indexGuideSku = cursor.getColumnIndex("ZGUIDE_SKU");
          int indexVoyageId = cursor.getColumnIndex("ZDESTINATIONS_ZVOYAGEID");
          String sku = cursor.getString(indexGuideSku);
          // Rows with an empty SKU, or a SKU of "-1", are skipped.
          if(!StringUtils.isEmpty(sku) && !"-1".equalsIgnoreCase(sku)) {
            int id_em = cursor.getInt(indexId_em);
            cursor.getInt(indexVoyageId);
            GuideFileStatus status = ContentDownloader.checkGuideStatus(e.getApplicationContext(), sku, false, id_em, false, false);
            if(status.isUsable() && !status.isAllFilesPresent()) {
              target = status;
            }

            if(status.isAllFilesPresent()) {
              // Complete guides are remembered under a cached preference keyed by the app name's
              // hash and the id: hash 12345 and id 7 give "HAS_DEFAULT_FAVORITE_12345-7".
              e.loadPreferences().setBooleanCached("HAS_DEFAULT_FAVORITE_" + String.valueOf(status.appName.hashCode()) + "-" + String.valueOf(id_em), true);
              continue;
            }
            // the first guide with missing files decides the result
            return status;
          }
        }
      }
    } catch (Exception exception1) {
    	AppUtils.logException(exception1,false);
    } finally {
      AppUtils.closeCursor(cursor);
    }

    // Reached with null when no guide qualifies, every qualifying guide is complete, the activity
    // is gone, or an exception was logged.
    return target;
  }

  /**
   * Marker type that lets DownloadCheckTask require a loading listener on its host.
   */
  public interface DownloadHost extends LocationPermissionTask.LoadingListener {
  }
}
