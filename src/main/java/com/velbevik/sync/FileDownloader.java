package com.velbevik.sync;

import android.content.Context;

import com.velbevik.net.HttpClientProvider;
import com.velbevik.tools.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches files and texts over HTTP with the shared client, so a cancel of its dispatcher stops a
 * download in progress.
 */
public final class FileDownloader {

    public static OkHttpClient getHttpClient() {
        return HttpClientProvider.getClient();
    }

    public static boolean download(String url, String path, Context context) {
        return download(url, new File(path), context);
    }

    /**
     * Saves the body of a successful GET of the url to the file, creating its folder. A failed or
     * broken download leaves no file behind.
     */
    public static boolean download(String url, File file, Context context) {
        if (url == null || url.length() == 0) {
            return false;
        }
        Request request = new Request.Builder().url(url).build();
        try (Response response = getHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return false;
            }
            File folder = file.getParentFile();
            if (folder != null && !folder.exists()) {
                folder.mkdirs();
            }
            boolean saved = false;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                saved = true;
            } finally {
                if (!saved) {
                    file.delete();
                }
            }
            return true;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return false;
    }

    /**
     * Returns the body of the answer as text, or null when the request fails or the status is not
     * a success. The text is POSTed when post is set, else the url is fetched with GET. The
     * timeouts are in milliseconds.
     */
    public static String download(String url, Context context, boolean post, String postBody, int connectTimeout, int readTimeout) {
        try {
            OkHttpClient client = getHttpClient().newBuilder()
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS).build();
            Request.Builder builder = new Request.Builder().url(url);
            if (post) {
                builder.post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), postBody == null ? "" : postBody));
            }
            try (Response response = client.newCall(builder.build()).execute()) {
                if (response.isSuccessful()) {
                    return HttpClientProvider.readBody(response);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }
}
