/*
 * Works in two halves over the same paths and database. getGuideFileStatus fills a GuideFileStatus
 * with one presence flag per file kind. Each download method fetches one kind, returns whether all
 * of it arrived and reports progress to the ProgressListener, whose isReady acts as the keep-going
 * flag that the loops check. Archives go through downloadArchive, which fetches into the temp
 * folder, unpacks into the target folder and deletes the zip. The graphics and picture syncs first
 * collect the missing names from the database and close the cursor, then fetch the files one by
 * one.
 */
package com.velbevik.handler;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.ApkExpansionService;
import com.velbevik.dao.services.DownloadStarter;
import com.velbevik.listeners.ProgressListener;
import com.velbevik.model.CityCache;
import com.velbevik.model.FileManager;
import com.velbevik.model.GuideCache;
import com.velbevik.model.MapPackage;
import com.velbevik.sync.FileDownloader;
import com.velbevik.sync.GuideLoader;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tells which files of a guide are on the device, and fetches the missing ones from the guide data
 * store. The download service runs the fetches one by one, in the order of its queue.
 *
 * Files of a guide lie under {@link #GUIDE_DATA_URL} + sku + "/": the vector map (sku + ".map"),
 * the picture archives (pictures.zip, or pictures_preview.zip for a preview) and the wiki archive
 * (wiki.zip). The routing archives of each zone of the city lie under its own name (streets.zip,
 * metro.zip).
 */
public final class ContentDownloader {

    public static final String GUIDE_DATA_URL = "https://s3.amazonaws.com/ios.container.data.preview/Guides_data_android/";

    /**
     * Reads which files of the guide are present.
     *
     * @param downloadType
     *            the destination the guide is loaded for; a ghost guide keeps its wallpaper under it
     * @param forced
     *            a guide imported along the main one: its failures do not stop the others
     * @param checkUpdate
     *            whether the content must be up to date; when false an old content counts as
     *            present
     */
    public static GuideFileStatus getGuideFileStatus(Context context, String sku, boolean isPreview, int downloadType, boolean forced, boolean checkUpdate) {
        GuideFileStatus status = new GuideFileStatus(sku, isPreview, forced);
        DatabaseManager db = DatabaseManager.getInstance(context);
        AppPaths paths = AppPaths.getInstance(context);
        AppPreferences prefs = AppPreferences.getInstance(context);

        status.dataPath = GuideCache.getDataPath(db, sku);
        status.tripFileExist = GuideUtils.isPackageReady(context, sku);
        // With checkUpdate false, the up-to-date check is not run at all.
        status.noNeedUpdate = !checkUpdate || GuideUtils.isDataUpToDate(sku, db);
        status.guideDataExist = MapPackage.getMissing(db).isEmpty();
        status.userDocuments = hasAllDocuments(context);
        // A ghost or empty guide looks for the wallpaper named after the download type, such as
        // ghost_city_2. Any other guide looks for the one named after the sku. Both names get the
        // header suffix.
        status.wallpaperGuideExist = new File(paths.getGraphicsDir() + "/" + paths.withHeaderSuffix(status.isGhostOrEmpty() ? "ghost_city_" + downloadType : sku)).exists();
        // the extra data of a guide are the graphics that its content lists (downloadExtraData)
        status.extraDataExist = status.graphicsFileExist = hasAllGraphics(db, paths);
        // This counts as present when the database names no product file.
        status.productFileExist = StringUtils.isEmpty(FileManager.getProductFileName(db)) || GuideUtils.isItemFileExists(db);
        status.mapVectorExist = GuideUtils.isFileNonEmpty(context, sku);
        // Index 0 of the result is the street routing data and index 1 is the metro data.
        boolean[] routing = GuideUtils.checkDataReadiness(context, db, sku);
        status.routeStreetFileExist = routing[0];
        status.routeMetroFileExist = routing[1];
        status.wikiFileExist = GuideUtils.hasWikiData(context, false, sku);
        status.picturesExist = GuideUtils.hasGuideFiles(context, false);
        // A stored KY_FORCE_SYNC_PIC flag for the sku means a picture sync is pending.
        // syncPictures removes the flag once every picture has arrived.
        status.picturesSync = !prefs.getBoolean("KY_FORCE_SYNC_PIC" + sku);
        // reservedO carries whether weather for the sku is cached.
        status.reservedO = hasWeather(paths, sku);
        return status;
    }

    /**
     * loadStatus, checkGuideStatus and prepare are the same call under other names.
     */
    public static GuideFileStatus loadStatus(Context context, String sku, boolean isPreview, int downloadType, boolean forced, boolean checkUpdate) {
        return getGuideFileStatus(context, sku, isPreview, downloadType, forced, checkUpdate);
    }

    public static GuideFileStatus checkGuideStatus(Context context, String sku, boolean isPreview, int downloadType, boolean forced, boolean checkUpdate) {
        return getGuideFileStatus(context, sku, isPreview, downloadType, forced, checkUpdate);
    }

    public static GuideFileStatus prepare(Context context, String sku, boolean isPreview, int downloadType, boolean forced, boolean checkUpdate) {
        return getGuideFileStatus(context, sku, isPreview, downloadType, forced, checkUpdate);
    }

    /**
     * Asks the download service to fetch what the guide misses.
     */
    public static void startDownload(Context context, String sku, boolean isPreview, int downloadType, boolean fromImport) {
        DownloadStarter.startDownload(context, sku, isPreview, downloadType, fromImport, false);
    }

    /**
     * The same call as startDownload under another name.
     */
    public static void download(Context context, String sku, boolean isPreview, int downloadType, boolean fromImport) {
        startDownload(context, sku, isPreview, downloadType, fromImport);
    }

    /**
     * Returns the message to show when the device lacks the space for the missing files, null when
     * there is enough. The sizes, in Mb, come from the data_default_size asset.
     */
    public static String checkAvailability(GuideFileStatus status, Context context, JSONObject defaultSize) {
        // Without a size table there is no check, so the download is never blocked here.
        if (defaultSize == null) {
            return null;
        }
        // Sums the Mb of each missing kind; optLong gives 0 for a kind the table lacks. For
        // example, trip 20 and map 50 missing make 70, and with 60 Mb free the message is
        // returned.
        long required = 0;
        if (!status.tripFileExist) required += defaultSize.optLong("trip");
        if (!status.mapVectorExist) required += defaultSize.optLong("map");
        // A preview is sized by the pictures_preview entry.
        if (!status.picturesExist) required += defaultSize.optLong(status.isPreview ? "pictures_preview" : "pictures");
        if (!status.wikiFileExist) required += defaultSize.optLong("wiki");
        if (!status.routeStreetFileExist) required += defaultSize.optLong("streets");
        if (!status.routeMetroFileExist) required += defaultSize.optLong("metro");

        long available = AppUtils.getAvailableExternalMb();
        if (required <= available) {
            return null;
        }
        // The message is formatted with the required Mb, the available Mb and a contact address.
        return context.getString(R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available___If_this_message_persists__please_contact_us_at_STRING__,
                required, available, "support@travel-guide.example");
    }

    /**
     * Starts the APK expansion download when no expansion file is on the device.
     */
    public static void downloadExpansion(Context context, ProgressListener listener) {
        String[] files = new File(AppPaths.getInstance(context).getExpansionDir()).list();
        // list() gives null when the folder is missing, which also starts the service.
        if (files != null) {
            for (String file : files) {
                // Any .obb file is enough to count the expansion as present.
                if (file.endsWith(".obb")) {
                    return;
                }
            }
        }
        context.startService(new Intent(context, ApkExpansionService.class));
    }

    /**
     * Fetches the graphics the guide content lists and the device lacks.
     */
    public static boolean downloadExtraData(String sku, Context context, ProgressListener listener) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        AppPaths paths = AppPaths.getInstance(context);
        ArrayList<String[]> missing = new ArrayList<String[]>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select ZIMAGEFILENAME, ZURI from ZGRAPHIC where ZIMAGEFILENAME is not null and ZURI is not null", null);
            while (cursor != null && cursor.moveToNext()) {
                if (!new File(paths.getGraphicsDir() + "/" + cursor.getString(0)).exists()) {
                    missing.add(new String[] { cursor.getString(0), cursor.getString(1) });
                }
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }
        // The cursor is already closed here, so no cursor stays open during the network calls.
        boolean success = true;
        // A failed file does not stop the loop, which uses &=; only the listener can stop it.
        // Progress is reported as {total, done}.
        for (int i = 0; i < missing.size() && listener.isReady(); i++) {
            success &= FileDownloader.download(missing.get(i)[1], paths.getGraphicsDir() + "/" + missing.get(i)[0], context);
            listener.onDataReady(new int[] { missing.size(), i + 1 }, null, null);
        }
        // False when any file failed or the listener stopped before the end.
        return success && listener.isReady();
    }

    /**
     * Fetches the pictures the guide content lists and the device lacks, then clears the request
     * for a picture sync.
     */
    public static boolean syncPictures(String sku, Context context, ProgressListener listener, GuideFileStatus status) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        String folder = AppPaths.getInstance(context).getPicturesDir();
        ArrayList<String> missing = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select distinct ZIMAGEFILENAME from ZPICTURE where ZIMAGEFILENAME is not null", null);
            while (cursor != null && cursor.moveToNext()) {
                if (!new File(folder + "/" + cursor.getString(0)).exists()) {
                    missing.add(cursor.getString(0));
                }
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }
        boolean success = true;
        for (int i = 0; i < missing.size(); i++) {
            // Unlike downloadExtraData, this returns at once when stopped and reports no progress
            // for the remaining files.
            if (!listener.isReady()) {
                return false;
            }
            success &= FileDownloader.download(GuideLoader.getRemoteUrl(missing.get(i), "pictures", context), folder + "/" + missing.get(i), context);
            listener.onDataReady(new int[] { missing.size(), i + 1 }, null, status);
        }
        // The sync request is cleared only when every picture arrived, so a partial sync leaves
        // picturesSync false and the sync is asked for again.
        if (success) {
            AppPreferences.getInstance(context).removeKey("KY_FORCE_SYNC_PIC" + sku);
        }
        return success;
    }

    public static boolean downloadMapFile(Context context, ProgressListener listener, GuideFileStatus status) {
        // Both the folder in the URL and the file name come from status.appName.
        String url = GUIDE_DATA_URL + status.appName + "/" + status.appName + ".map";
        return FileDownloader.download(url, AppPaths.getInstance(context).getMapInMapDir(status.appName), context);
    }

    public static boolean downloadWikiArchive(Context context, ProgressListener listener, GuideFileStatus status) {
        return downloadArchive(context, GUIDE_DATA_URL + status.appName + "/wiki.zip", AppPaths.getInstance(context).getWikiDir(), listener, status);
    }

    public static boolean downloadPictureSet(String sku, boolean isPreview, Context context, ProgressListener listener, GuideFileStatus status) {
        // A preview fetches the smaller pictures_preview archive into the same pictures folder.
        String url = GUIDE_DATA_URL + sku + (isPreview ? "/pictures_preview.zip" : "/pictures.zip");
        return downloadArchive(context, url, AppPaths.getInstance(context).getPicturesDir(), listener, status);
    }

    public static boolean downloadStreetFiles(String sku, Context context, ProgressListener listener, GuideFileStatus status) {
        return downloadZoneArchives(sku, "streets.zip", context, listener, status);
    }

    public static boolean downloadMetroFiles(String sku, Context context, ProgressListener listener, GuideFileStatus status) {
        return downloadZoneArchives(sku, "metro.zip", context, listener, status);
    }

    /**
     * Marks the pictures of the guide as present.
     */
    public static void finishPictureDownload(String sku, Context context) {
        GuideUtils.writePictureMarker(context);
    }

    /**
     * Records when the guide content was loaded; true when the guide's content is now in the
     * database.
     */
    public static boolean finishTripDownload(String sku, Context context) {
        // The time is stored in milliseconds under KY_LAST_UPDATE_DATE_ plus the sku. The return
        // value is checked afresh, not assumed from the download.
        AppPreferences.getInstance(context).setLong("KY_LAST_UPDATE_DATE_" + sku, System.currentTimeMillis());
        return GuideUtils.isPackageReady(context, sku);
    }

    private static boolean downloadZoneArchives(String sku, String archive, Context context, ProgressListener listener, GuideFileStatus status) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        AppPaths paths = AppPaths.getInstance(context);
        boolean success = true;
        Cursor zones = null;
        try {
            // Column 0 of each zone row is the zone name, used both in the archive URL and to name
            // the target folder.
            zones = CityCache.getZonesCursor(db, sku);
            // Every zone is tried even after one failed; only a stop from the listener ends the
            // loop.
            while (zones != null && zones.moveToNext() && listener.isReady()) {
                String zone = zones.getString(0);
                success &= downloadArchive(context, GUIDE_DATA_URL + zone + "/" + archive, paths.routeFileNamed(zone), listener, status);
            }
        } finally {
            AppUtils.closeCursor(zones);
        }
        return success && listener.isReady();
    }

    /**
     * Fetches the zip at the url and unpacks it into the folder, reporting the unpacking to the
     * listener. The archive is deleted afterwards.
     */
    private static boolean downloadArchive(Context context, String url, String folder, ProgressListener listener, GuideFileStatus status) {
        // The temp zip is named after the last part of the target folder: a folder ending in wiki
        // downloads to wiki.zip in the temp folder.
        File zip = new File(AppPaths.getInstance(context).getTempDir(), new File(folder).getName() + ".zip");
        try {
            // A listener stop after the fetch counts as a failure, and the zip is still deleted in
            // finally.
            if (!FileDownloader.download(url, zip, context) || !listener.isReady()) {
                return false;
            }
            File target = new File(folder);
            target.mkdirs();
            // The trailing separator keeps a sibling folder, such as wiki2 next to wiki, from
            // passing the prefix test below.
            String targetPath = target.getCanonicalPath() + File.separator;
            try (ZipFile zipFile = new ZipFile(zip)) {
                int total = zipFile.size();
                // The listener gets the entry count first, then one call per entry with the
                // running count.
                listener.onExtracting(total, status);
                int done = 0;
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File file = new File(target, entry.getName());
                    // an entry may not leave the target folder
                    if (!file.getCanonicalPath().startsWith(targetPath)) {
                        // Extraction stops at such an entry, and the entries already written stay
                        // in the folder.
                        return false;
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        // Parent folders are created here because an entry may come before its
                        // directory entry, or have none.
                        file.getParentFile().mkdirs();
                        try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        }
                    }
                    // Directory entries count toward the progress too, so done ends equal to
                    // total.
                    listener.onExtractingProgress(++done, total, status);
                }
            }
            return true;
        } catch (Exception e) {
            // Any I/O or zip error is logged and reported as false.
            AppUtils.logError(e, false);
            return false;
        } finally {
            // This runs on every path, including the early returns.
            zip.delete();
        }
    }

    /**
     * True when every document the voyage lists has been fetched.
     */
    private static boolean hasAllDocuments(Context context) {
        AppPaths paths = AppPaths.getInstance(context);
        // Without the wiki configuration file for -1 there is nothing to require.
        File conf = new File(paths.getWikiConfPath(-1));
        if (!conf.exists()) {
            return true;
        }
        try {
            JSONArray docs = new JSONArray(StringUtils.readStream(new FileInputStream(conf)));
            for (int i = 0; i < docs.length(); i++) {
                JSONObject doc = docs.optJSONObject(i);
                // Elements that are not objects, and documents without a url, are not required.
                if (doc == null || !doc.has("url")) {
                    continue;
                }
                // Each listed document must be a non-empty file named doc_<id> in the graphics
                // folder; an empty file counts as missing.
                File file = new File(paths.getGraphicsDir() + "/doc_" + doc.optInt("id"));
                if (!file.exists() || file.length() <= 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            // An unreadable or malformed configuration counts as missing documents.
            return false;
        }
    }

    private static boolean hasAllGraphics(DatabaseManager db, AppPaths paths) {
        Cursor cursor = null;
        try {
            // Uses the same filter as downloadExtraData, so both look at the same set of files.
            cursor = db.rawQuery("select ZIMAGEFILENAME from ZGRAPHIC where ZIMAGEFILENAME is not null and ZURI is not null", null);
            while (cursor != null && cursor.moveToNext()) {
                if (!new File(paths.getGraphicsDir() + "/" + cursor.getString(0)).exists()) {
                    // Stops at the first missing file.
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * True when the weather of the guide's city has been cached, in any language.
     */
    private static boolean hasWeather(AppPaths paths, String sku) {
        // Only the folder and the file prefix of this path are used. Any file whose name starts
        // with the prefix counts, whatever language follows it.
        File cache = new File(paths.getWeatherCachePath(sku + "_weather_"));
        // A missing folder gives null and so false.
        String[] files = cache.getParentFile().list();
        if (files != null) {
            for (String file : files) {
                if (file.startsWith(cache.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
