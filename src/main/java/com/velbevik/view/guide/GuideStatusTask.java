/*
 * Checks in the background whether guide data exists for an item, returning 200 if it does, 201 if
 * it does not and -1 on an exception. With 200 the guide opens through GuideLauncher. With 201 the
 * item's HTML is read from the database and shown in a web view, with the data directory's files
 * folder as file base and black as the color argument. A result of -1 opens nothing.
 */
package com.velbevik.view.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.GuideLauncher;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.AboutContent;
import com.velbevik.tools.AppUtils;

final class GuideStatusTask extends AsyncTask {
    private final int itemId;
    private final GuideActivityFragment fragment;

    GuideStatusTask(GuideActivityFragment fragment, int itemId) {
        this.fragment = fragment;
        this.itemId = itemId;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkGuideStatus();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (!fragment.isFinishing()) {
            FragmentActivity activity = fragment.getActivity();
            // A finishing fragment or a null activity, as returned by getActivity for a fragment
            // no longer attached, stops here.
            if (activity != null) {
                if (((Integer)result) == 200) {
                    GuideLauncher.openGuide(this.itemId, activity);

                }else if (((Integer)result) == 201) {
                    Context ctx =fragment.getActivity()
                            .getApplicationContext();
                    // This HTML lookup runs in onPostExecute on the main thread, using a helper
                    // obtained from the application context.
                    ActivityLauncher.openWebViewForResult((Activity) activity,
                    AboutContent.getHtml(
                    DatabaseManager.getHelper(ctx), itemId),
                            "", "file://" + AppPaths.getInstance(ctx).
                            getDataDir()+"/files", Color.BLACK);
                }
            }
        }
    }

    private Integer checkGuideStatus() {
        try{
            return (ActivityDateHelper.hasGuideData(fragment.getDbHelper(),
                    itemId)? 200: 201);

        }catch (Exception error){
            AppUtils.logError(error, false);
        }
        return -1;
    }
}
