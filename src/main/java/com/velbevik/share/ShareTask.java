package com.velbevik.share;

import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.handler.AppPaths;
import com.velbevik.handler.share.PictureShareHelper;
import com.velbevik.sync.FileDownloader;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;

/**
 * Shares a place through the apps of the device. The five arguments are: the number of pictures
 * of the place, the title, the text, a link (or other line) and the picture's URL (or other
 * line). When the place has pictures and the last argument is a web address, the picture is
 * fetched into the temp folder and shared with the text.
 */
public class ShareTask extends AsyncTask<Object, Void, Intent> {

    protected final BaseMtripActivity activity;

    public ShareTask(BaseMtripActivity activity) {
        this.activity = activity;
    }

    protected static String text(Object[] params, int index) {
        return params != null && params.length > index && params[index] != null ? String.valueOf(params[index]).trim() : "";
    }

    @Override
    protected Intent doInBackground(Object... params) {
        try {
            final int pictureCount = params != null && params.length > 0 && params[0] instanceof Number ? ((Number) params[0]).intValue() : 0;
            final String title = text(params, 1);
            final StringBuilder body = new StringBuilder(title);
            for (int i = 2; i <= 4; i++) {
                final String line = text(params, i);
                // the picture's address is sent as the picture, not as a line of the text
                if (line.length() == 0 || (i == 4 && line.startsWith("http"))) continue;
                body.append(body.length() > 0 ? "\n" : "").append(line);
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());

            final String pictureUrl = text(params, 4);
            if (pictureCount > 0 && pictureUrl.startsWith("http")) {
                final File picture = new File(AppPaths.getInstance(activity).getTempDir(), "share_" + Math.abs(pictureUrl.hashCode()) + ".jpg");
                if (picture.exists() || FileDownloader.download(pictureUrl, picture, activity)) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, AppUtils.getUriForFile(activity, picture));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            return intent;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Intent intent) {
        if (intent != null && activity != null && !activity.isFinishing()) {
            PictureShareHelper.shareIntent(activity, intent);
        }
    }
}
