/*
 * Decides in the background whether to ask the user about location tracking for the current trip,
 * then acts on that decision on the main thread. loadPermissionState returns two flags: the first
 * requests the consent dialog, and the second is passed to LocationService.startLocationService
 * when no dialog is shown. The host supplies the Voyage through TripTrackingHost and shows a
 * loading state while the check runs.
 */
package com.velbevik.view.travel.startup;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.services.LocationService;
import com.velbevik.model.travel.Voyage;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

import java.lang.ref.WeakReference;
import java.util.Date;

public final class LocationPermissionTask<T extends BaseMtripActivity & LocationPermissionTask.TripTrackingHost> extends AsyncTask<Void, Void, Boolean[]> {
  WeakReference<T> activityRef;

  public LocationPermissionTask(T activity) {
    this.activityRef = new WeakReference(activity);
  }

  public void start() {
    super.execute();
  }

  protected Boolean[] doInBackground(Void... params) {
    return this.loadPermissionState();
  }

  protected void onPreExecute() {
    super.onPreExecute();
    T activity = this.activityRef.get();
    if(activity != null) {
      ((LocationPermissionTask.LoadingListener)activity).setLoading(true);
    }

  }

  protected void onPostExecute(Boolean[] permissionState) {
    super.onPostExecute(permissionState);
    T activity = this.activityRef.get();
    if(activity != null && !activity.isFinishing() && permissionState != null) {
      ((LocationPermissionTask.LoadingListener)activity).setLoading(false);
      AppUtils.logDebug();
      if(permissionState[0].booleanValue() && !activity.isFinishing()) {
        activity.showAlertDialog(activity.getString(R.string.Later), activity.getString(R.string.Authorization_granted), activity.getString(R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__) + "\n\n" + activity.getString(R.string.You_may_change_this_option_later_on_by_going_to__Settings___), R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__);
      } else {
        // Without a prompt, the location service is started with the second flag, even when that
        // flag is false.
        LocationService.startLocationService(activity, permissionState[1].booleanValue(), 3992);
      }

    }
  }

  private Boolean[] loadPermissionState() {
    try {
      Voyage e = ((LocationPermissionTask.TripTrackingHost)this.activityRef.get()).getVoyage();
      BaseMtripActivity activity = (BaseMtripActivity)this.activityRef.get();
      if(e == null || activity == null || activity.isFinishing()) {
        // Each early return gives {false,false}, meaning no prompt and tracking off, unless it
        // builds a different pair.
        return new Boolean[]{Boolean.valueOf(false), Boolean.valueOf(false)};
      }

      long currentTime = System.currentTimeMillis();
      
      Date[] d=e.dates;
  	  if(d==null) return new Boolean[]{Boolean.FALSE,Boolean.FALSE};
      
      // Tracking stays possible until one day after the second trip date: with dates[1] at time T,
      // it ends at T + 86,400,000 ms. dates needs at least two entries.
      long endDay=e.dates[1].getTime()+24*3600*1000;
     
      if(currentTime >= endDay) {
        return new Boolean[]{Boolean.FALSE, Boolean.FALSE};
      }

      // Tracking is only considered when fine location is granted or the system would show a rationale for it.
      if(ActivityCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.ACCESS_FINE_LOCATION")) {
        return new Boolean[]{Boolean.valueOf(false), Boolean.valueOf(false)};
      }

      if(!e.showTourLeader) {
        (new StringBuilder(" no tracking option available for voyageIdMtrip : ")).append(e.days);
        AppUtils.logDebug();
        return new Boolean[]{Boolean.valueOf(false), Boolean.valueOf(false)};
      }

      // A voyage that is not shared gets tracking turned on without asking.
      if(!e.isShared) {
        (new StringBuilder(" has tracking option without prompt : ")).append(e.days);
        AppUtils.logDebug();
        return new Boolean[]{Boolean.valueOf(false), Boolean.valueOf(true)};
      }

      // "UTA" holds the user's stored answer: -1 means never answered, so the dialog is requested;
      // any other value turns tracking on only if it is 3.
      int userAnswer = AppPreferences.getInstance(activity.getApplicationContext()).getInt("UTA", -1);
      if(userAnswer == -1) {
        (new StringBuilder(" has tracking option with prompt but no anwser yet : ")).append(e.days);
        AppUtils.logDebug();
        return new Boolean[]{Boolean.valueOf(true), Boolean.valueOf(false)};
      }

      (new StringBuilder(" prompt if there is issue with current location setting and user has been allowed tracking ")).append(e.days);
      AppUtils.logDebug();
      return new Boolean[]{Boolean.valueOf(false), Boolean.valueOf(userAnswer == 3)};
    } catch (Exception exception) {
      AppUtils.logException(exception,false);
    } finally {
      AppUtils.closeCursor((Cursor)null);
    }

    return new  Boolean[]{false,false};
  }

  /**
   * Lets the task read the trip from its host and also toggle the host's loading state.
   */
  public interface TripTrackingHost extends LocationPermissionTask.LoadingListener {
    Voyage getVoyage();
  }

  /**
   * Set to true when a startup check begins and to false when it ends.
   */
  public interface LoadingListener {
    void setLoading(boolean loading);
  }
}
