/*
 * Loads one article record by id on a background thread, then opens a web view titled with the
 * article's title. It also passes the caller's label and a file URL of the app's graphics
 * directory.
 */
package com.velbevik.view.guide;

import android.os.AsyncTask;

import com.velbevik.ActivityLauncher;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.AboutContent;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.BaseFragment3;

final class ArticleLoadTask extends AsyncTask  {

    private final int itemId;
    private final BaseFragment3 fragment;
    private final String label;

    ArticleLoadTask(int itemId, BaseFragment3 fragment, String label) {
        this.itemId = itemId;
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadArticle();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        String title = result != null ? ((AboutContent)result).title : null;
        ActivityLauncher.openWebView(fragment.getActivity(), title, label,
                "file://"+AppPaths.getInstance(fragment.getActivity().getApplicationContext())
                .getGraphicsPath(), false, true);
    }

    /**
     * Any exception from the lookup is logged and yields null, and onPostExecute still opens the
     * web view in that case, only with a null title.
     */
    private AboutContent loadArticle(){
        AboutContent content = null;
        try{
            content = AboutContent.loadById(itemId, fragment.getDbHelper());

        }catch (Exception error){
            AppUtils.logError(error, false);
        }
        return content;
    }
}
