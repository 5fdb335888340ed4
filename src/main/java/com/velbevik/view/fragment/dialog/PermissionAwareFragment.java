/*
 * Base fragment that adds access to the shared database and journal DAO, runtime permission
 * requests and an optional location broadcast listener. While the fragment is resumed, and only if
 * isLocationEnabled returns true, a local receiver on the action below turns each broadcast into a
 * Play services resolution, an error dialog or an onLocationReceived call. For request codes 51,
 * 81 and 12, a denial shows an alert that points to the settings, and for 81 and 12 a grant
 * continues to image picking or the camera.
 */
package com.velbevik.view.fragment.dialog;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

/**
 * FragmentDialog superclass that provides permission-awareness.
 * It handles retrieving the instance of the global {@link com.velbevik.dao.DatabaseManager}, and {@link com.velbevik.dao.JournalDao}.
 */
public abstract class PermissionAwareFragment extends BaseFragment
{
  private IntentFilter intentFilter;
  private BroadcastReceiver receiver;

  {
    // The action that location broadcasts must carry to reach the receiver.
    intentFilter = new IntentFilter("com.velbevik.dl3");
    receiver = new BroadcastReceiver()
    {
      @Override
      public final void onReceive(Context context, final Intent intent)
      {
        try {
          // Broadcasts that arrive after the activity is gone are ignored.
          if (PermissionAwareFragment.this.isActivityFinishing()) {
            return;
          } else if (intent == null) {
            // A null intent is reported as no mode, no request code and no location.
            onLocationReceived(-1, -1, null);
          } else {
            // The same extra can hold a ConnectionResult, a Status or a Location, and its type
            // picks the branch.
            Parcelable parcelable = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
            if (parcelable instanceof ConnectionResult) {
              ConnectionResult conRes = (ConnectionResult)parcelable;
              if (conRes.hasResolution()) {
                // A resolvable error starts the Play services resolution flow with request code
                // 55, and the result comes back to the activity.
                conRes.startResolutionForResult(getActivity(), 55);
              } else {
                // An unresolvable error shows its message, or the result's string form when the
                // message is empty.
                if (!StringUtils.isEmpty(conRes.getErrorMessage())) {
                  ActivityLauncher.showOneButtonDialog((BaseMtripActivity)getActivity(), conRes.getErrorMessage());
                } else {
                  ActivityLauncher.showOneButtonDialog((BaseMtripActivity)getActivity(), parcelable.toString());
                }
              }
            } else if (parcelable instanceof Status) {
              Status conRes = (Status)parcelable;
              if (conRes.hasResolution()) {
                ((Status)parcelable).startResolutionForResult(getActivity(), 55);
              } else {
                if (!StringUtils.isEmpty(conRes.getStatusMessage())) {
                  ActivityLauncher.showOneButtonDialog((BaseMtripActivity)getActivity(), conRes.getStatusMessage());
                } else {
                  ActivityLauncher.showOneButtonDialog((BaseMtripActivity)getActivity(), parcelable.toString());
                }
              }
            } else {
              // Anything else is treated as a location update: missing int extras default to -1,
              // and the location is null unless the extra is a Location.
              onLocationReceived(intent.getIntExtra("fbMode", -1), intent.getIntExtra(
                  "LOCATION_SERVICE_REQUEST_CODE", -1),
                  intent.hasExtra("BRODCAST_INFO_INTENT") == true && parcelable instanceof Location == true
                      ? (Location)intent.getParcelableExtra("BRODCAST_INFO_INTENT") : null);
            }
          }
        } catch (Exception ex) {
          // Any exception in the receiver, including a failed cast when the activity is not a
          // BaseMtripActivity, is logged here.
          AppUtils.logException(ex, false);
        }
      }
    };
  }

  public final DatabaseManager getDbHelper()
  {
    // Requires an attached activity, because getActivity() returns null once the fragment is
    // detached.
    return DatabaseManager.getInstance(getActivity().getApplicationContext());
  }

  public final JournalDao getDataStore()
  {
    return ((BaseMtripActivity)getActivity()).getOrCreateDao();
  }

  /**
   * @return true, if any kind of processing should be aborted.
   */
  public final boolean isActivityFinishing()
  {
    // True when the fragment is detached or its activity is finishing; callers check this before
    // touching the activity.
    return getActivity() == null || getActivity().isFinishing();
  }
  public final int requestLocationPermission(final int requestCode)
  {
    // Below API 23 permissions are granted at install, so only newer devices are asked. Returns
    // 1140 when a request was issued and the answer is pending, and 1147 when the permission is
    // already held.
    if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // The answer arrives in onRequestPermissionsResult with this requestCode; there, only code
      // 51 has a branch for location.
      requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
      return 1140;
    }
    return 1147;
  }

  public final int requestStoragePermission()
  {
    if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Code 81 continues to image picking once the permission is granted.
      requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 81);
      return 1140;
    }
    return 1147;
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
      case 51:
        // Empty or null grant results count as a denial.
        if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          ((BaseMtripActivity)getActivity())
              .showAlertDialog(getString(R.string.Cancel), getString(R.string.Settings),
                  getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                  1445);
        }
        break;
      case 81:
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          ActivityLauncher.pickImage(this);
        } else {
          ((BaseMtripActivity)getActivity())
              .showAlertDialog(getString(R.string.Cancel), getString(R.string.Settings),
                  getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                  1447);
        }
        break;
      case 12:
        // Code 12 opens the camera fragment once granted; otherwise the user is pointed to the
        // settings.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          ActivityLauncher.openCameraFragment(this);
        } else {
          ((BaseMtripActivity)getActivity())
              .showAlertDialog(getString(R.string.Cancel), getString(R.string.Settings),
                  getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                  1446);
        }
        break;
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Registering here and unregistering in onPause use the same condition, so each unregister
    // matches a register as long as isLocationEnabled gives the same answer both times.
    if (isLocationEnabled()) {
      LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, intentFilter);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    if (isLocationEnabled()) {
      LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    intentFilter = null;
    // Cleared on destroy, so the receiver cannot be registered again after this point.
    receiver = null;
  }

  /**
   * @return the callback-listener for this Fragment.
   */
  public final RoutingOptionsDialog.OptionChangeListener getCallbackListener()
  {
    // The parent fragment takes precedence over the activity; returns null when neither implements
    // the listener.
    if (getParentFragment() instanceof RoutingOptionsDialog.OptionChangeListener)
      return (RoutingOptionsDialog.OptionChangeListener)getParentFragment();
    else if (getActivity() instanceof RoutingOptionsDialog.OptionChangeListener)
      return (RoutingOptionsDialog.OptionChangeListener)getActivity();

    return null;
  }

  public final void setLocationServiceEnabled(final int fbMode, final boolean enabled)
  {
    // Does nothing unless this fragment listens for location broadcasts.
    if (isLocationEnabled()) {
      LocationService.startLocationService((BaseMtripActivity)getActivity(), enabled, fbMode);
    }
  }

  /**
   * Set this to true, if you want to process the location broadcast.
   */
  public abstract boolean isLocationEnabled();

  /**
   * @param fbMode - the broadcast's "fbMode" extra, or -1
   * @param requestCode - the broadcast's location service request code, or -1
   * @param location - current location. May be null.
   */
  public abstract void onLocationReceived(final int fbMode, final int requestCode, Location location);
}
