/*
 * Runs FileManager.loadFile for a named file on an AsyncTask and, back on the main thread, picks
 * the next screen from the outcome. onPreExecute posts message 95 to the hosting activity.
 * onPostExecute sends notification 95 only while the fragment is still attached. A successful load
 * opens a fragment dialog, and a failed one leads on to the GPS and network checks.
 */
package com.velbevik.handler;

import android.os.AsyncTask;

import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.FileManager;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;

/**
 * Loads data in the background and opens the matching screen afterwards.
 * 
 */
public final class BackgroundLoader
{

  public static void executeLoad(final BaseFragment3 fragment, final String name, final int requestNoMapAndFeature, final int requestNoMap, final DatabaseManager dbHelper)
  {
    new AsyncTask<Void, Void, Boolean>()
    {
      @Override
      protected final Boolean doInBackground(Void... tasks)
      {
        return loadData();
      }

      private Boolean loadData()
      {
        try
        {
          return FileManager.loadFile(name, dbHelper);
        }
        catch (Exception e)
        {
          // Any exception while loading counts as a failed load, so the failure branch in
          // onPostExecute runs instead of the task ending with an error.
          return Boolean.FALSE;
        }
      }

      @Override
      protected final void onPostExecute(Boolean dataPrepared)
      {
        super.onPostExecute(dataPrepared);
        if (!fragment.isDetachedState())
        {
          if (dataPrepared)
          {
            ActivityLauncher.showFragmentDialog(fragment, requestNoMapAndFeature);
          }
          else
          {
            // When ensureGpsEnabled returns false neither screen is opened, though the
            // notification below is still sent.
            if (((BaseMtripActivity) fragment.getActivity()).ensureGpsEnabled())
            {
              /* the next screen depends on whether a network is available */
              if (AppUtils.isNetworkAvailable(fragment.getActivity().getApplicationContext()))
              {
                ActivityLauncher.openChangePoiPicture(fragment, requestNoMap);
              }
              else
              {
                ActivityLauncher.openTripGeniusForResult(fragment);
              }
            }
          }
          ((BaseMtripActivity) fragment.getActivity()).sendNotificationMessage(95);
        }
      }

      @Override
      protected final void onPreExecute()
      {
        super.onPreExecute();
        ((BaseMtripActivity) fragment.getActivity()).postEmptyMessage(95);
      }
    }.execute();
  }
}
