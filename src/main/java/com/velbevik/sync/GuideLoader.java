package com.velbevik.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.model.FileManager;
import com.velbevik.model.Guide;
import com.velbevik.model.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.util.ArrayList;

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
        String name = FileManager.getProductFileName(DatabaseManager.getInstance(context));
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        File file = new File(AppPaths.getInstance(context).getGraphicsDir(), name);
        if (file.exists() && !replace) {
            return true;
        }
        return FileDownloader.download(getRemoteUrl(name, "graphics", context), file, context);
    }

    /**
     * The guide of the city for the store dialog: its title is the city's name and its culture
     * tags are the languages it is written in. A guide counts as bought only through the store,
     * which this dialog leaves to its buy button.
     */
    public static Guide load(String cityName, String sku, Context context, String cityCode) {
        Guide guide = new Guide();
        guide.code = sku;
        guide.title = StringUtils.isEmpty(cityName) ? titleOf(sku, DatabaseManager.getInstance(context)) : cityName;
        guide.cultureTags.addAll(GuideCache.getLanguages(DatabaseManager.getInstance(context)));
        return guide;
    }

    /**
     * The guides whose content is on the device, titled by their names, without the app's own
     * guide, which can't be removed.
     */
    public static ArrayList<Guide> fetchGuides(Context context, ArrayList<String> skus, String appName) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        ArrayList<Guide> guides = new ArrayList<Guide>();
        for (String sku : skus) {
            if (sku.equalsIgnoreCase(appName)) {
                continue;
            }
            Guide guide = new Guide();
            guide.code = sku;
            guide.title = titleOf(sku, db);
            guides.add(guide);
        }
        return guides;
    }

    private static String titleOf(String sku, DatabaseManager db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT ZNAME FROM ZGUIDE WHERE lower(ZSKU)=lower(?) AND ifnull(ZNAME,'')!=''"
                    + " UNION ALL SELECT ZNAME FROM ZCITY WHERE lower(ZSKU)=lower(?) AND ifnull(ZNAME,'')!=''", new String[] { sku, sku });
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return sku;
    }
}
