/*
 * Loads the default about content in the background and rewrites its title with
 * GuideUtils.markInstalledAppButtons. It then hands the title and a text to
 * ActivityLauncher.openOthersDestinations. That text is the description when there is one,
 * otherwise the label given at construction.
 */
package com.velbevik.view.guide;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.velbevik.ActivityLauncher;
import com.velbevik.model.AboutContent;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.BaseFragment3;

final class ArticleShareTask extends AsyncTask {

    private final String label;
    private final BaseFragment3 fragment;

    ArticleShareTask(BaseFragment3 fragment, String label) {
        super();
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadShareInfo();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Nothing opens when the fragment is finishing or the result is null, which covers both a
        // missing default record and a logged exception.
        if (!fragment.isFinishing()) {
            AboutContent content = (AboutContent)result;
            if (content != null) {
                FragmentActivity activity = fragment.getActivity();
                String str = content.title;
                String s = label;
                if (content != null && content.description != null) {
                    s = content.description;
                }
                ActivityLauncher.openOthersDestinations(activity, str, s);
            }
        }
    }

    private AboutContent loadShareInfo(){
        AboutContent content = null;
        try{
            content = AboutContent.loadDefault(fragment.getDbHelper());
            if(content == null){
                return null;
            }

            // This runs on the background thread, so onPostExecute only ever sees the already
            // rewritten title.
            content.title = GuideUtils.markInstalledAppButtons(
                    content.title, fragment.getActivity().getApplicationContext());

        }catch (Exception error){
            AppUtils.logError(error, false);
            content = null;
        }
        return content;
    }
}
