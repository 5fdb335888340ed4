package com.velbevik.tasks;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.PhotoStorage;
import com.velbevik.model.FileManager;
import com.velbevik.tools.AppUtils;

/**
 * Imports a picture that the user picked or took (its uri, the first argument) as a picture of
 * the place with the given id (the second argument): the file is copied into the app's pictures
 * and recorded as the user's picture of that place, waiting for its upload. The listener hears
 * the progress, then the request code with 0 and the new file name, or -110 when nothing could
 * be stored.
 */
public class ImportTask extends AsyncTask<Object, Float, String> {

    /** Hears how an import goes. */
    public interface ImportListener {
        void onProgressChanged(float progress);

        void onDataLoaded(Integer requestCode, Integer error, String picture);
    }

    private final int requestCode;
    private final Context context;
    private final ImportListener listener;

    public ImportTask(int requestCode, ImportListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
        this.context = listener instanceof Fragment ? ((Fragment) listener).getActivity()
                : listener instanceof Context ? (Context) listener : null;
    }

    public ImportTask(int requestCode, Activity activity) {
        this.requestCode = requestCode;
        this.context = activity;
        this.listener = activity instanceof ImportListener ? (ImportListener) activity : null;
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            if (context == null || params == null || params.length < 1 || !(params[0] instanceof Uri)) {
                return null;
            }
            final int poiId = params.length > 1 && params[1] instanceof Number ? ((Number) params[1]).intValue() : -1;
            publishProgress(0f);
            final FileManager picture = new FileManager();
            picture.local = true;
            picture.poiId = poiId;
            picture.fileName = "user_" + System.currentTimeMillis() + ".jpg";
            picture.prepare();
            final boolean stored = PhotoStorage.importPicture((Uri) params[0], picture, context.getApplicationContext(), poiId > 0,
                    DatabaseManager.getInstance(context), false);
            publishProgress(1f);
            return stored ? picture.fileName : null;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        if (listener != null && values != null && values.length > 0) {
            listener.onProgressChanged(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String picture) {
        if (listener != null) {
            listener.onDataLoaded(requestCode, picture != null ? 0 : -110, picture);
        }
    }
}
