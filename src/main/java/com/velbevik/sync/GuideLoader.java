package com.velbevik.sync;

import android.content.Context;
import android.net.Uri;

import com.velbevik.dao.DatabaseHelper2;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.model.FileManager;
import com.velbevik.tools.StringUtils;

import java.io.File;

/**
 * Where the images of the guides lie in the guide data store, and the loading of guide files that
 * are not part of the download queue's archives.
 */
public final class GuideLoader {

    /**
     * Address of the image with the given name in the store's "graphics" or "pictures" folder.
     */
    public static String getRemoteUrl(String name, String folder, Context context) {
        return ContentDownloader.GUIDE_DATA_URL + folder + "/" + Uri.encode(name);
    }

    public static String load(String name, String folder, Context context) {
        return getRemoteUrl(name, folder, context);
    }

    /**
     * Fetches the product image of the guide into the graphics folder; a present one is fetched
     * again only when replace is set.
     */
    public static boolean downloadProduct(boolean replace, String sku, Context context) {
        String name = FileManager.getProductFileName(DatabaseHelper2.getInstance(context));
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        File file = new File(AppPaths.getInstance(context).getGraphicsDir(), name);
        if (file.exists() && !replace) {
            return true;
        }
        return FileDownloader.download(getRemoteUrl(name, "graphics", context), file, context);
    }
}
