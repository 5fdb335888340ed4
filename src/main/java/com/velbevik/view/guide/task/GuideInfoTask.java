/*
 * Reads the guide name in upper case, and checks whether both network and GPS are available, on a
 * background thread. It then passes both values to the fragment's updateLocalInfo on the main
 * thread. The fragment is held weakly and checked in both phases, so nothing runs once it is gone
 * or its activity is finishing. Any failure yields a null result, and then nothing is delivered.
 */
package com.velbevik.view.guide.task;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.model.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.guide.GuideActivityFragment;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Grabs guide info on a background thread
 */
public final class GuideInfoTask extends AsyncTask<Void, Void, Object[]> {

    WeakReference<GuideActivityFragment> fragmentRef;

    public GuideInfoTask(GuideActivityFragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected Object[] doInBackground(Void... voids) {
        return loadInfo();
    }

    private Object[] loadInfo() {
        Object[] result = null;
        try {
            final GuideActivityFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isActivityFinishing()) {
                final Context appContext = fragment.getActivity().getApplicationContext();
                // Element 0 is the upper-cased name as a String and element 1 is a Boolean.
                // updateLocalInfo receives the array in this order. The application context is
                // used for the availability checks.
                result = new Object[]{
                        GuideCache.getGuideName(true, fragment.getDbHelper()).toUpperCase(Locale.getDefault()),
                        (AppUtils.isNetworkAvailable(appContext) && AppUtils.isGpsEnabled(appContext))};
            }
        } catch (Exception e) {
            // The result stays null, so onPostExecute skips the update.
            AppUtils.logError(e, false);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object[] args) {
        super.onPostExecute(args);
        if (fragmentRef != null && args != null) {
            final GuideActivityFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.isActivityFinishing()) {
                fragment.updateLocalInfo(args);
            }
        }
    }
}
