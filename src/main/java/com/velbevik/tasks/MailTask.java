package com.velbevik.tasks;

import android.content.Intent;

import com.velbevik.dao.PhotoStorage;
import com.velbevik.share.ShareTask;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;

/**
 * Sends a place by mail. The five arguments are: the place's id, its "city | category" line, its
 * subtitle, its name and its picture's file name. The name is the subject, the other lines the
 * text; the picture is attached when the app holds its file.
 */
public class MailTask extends ShareTask {

    public MailTask(BaseMtripActivity activity) {
        super(activity);
    }

    @Override
    protected Intent doInBackground(Object... params) {
        try {
            final String name = text(params, 3);
            final StringBuilder body = new StringBuilder(name);
            for (int i = 1; i <= 2; i++) {
                final String line = text(params, i);
                if (line.length() > 0) body.append(body.length() > 0 ? "\n" : "").append(line);
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            final String picture = text(params, 4);
            if (picture.length() > 0 && PhotoStorage.exists(picture, activity)) {
                intent.putExtra(Intent.EXTRA_STREAM, AppUtils.getUriForFile(activity, new File(PhotoStorage.getPath(picture, activity))));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            return intent;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return null;
        }
    }
}
