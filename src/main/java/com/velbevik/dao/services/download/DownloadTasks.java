/*
 * Static download steps for one guide, each fetching one kind of content through the file and
 * content downloaders: header image, offline map packages, documentation files, trip database,
 * wiki, pictures, map, streets, metro and weather. A separate routine stores downloaded POI JSON
 * in the local database. Each download method reports failures through AppUtils.reportError and
 * logs an analytics download event in finally with its outcome and a cancel or enabled flag.
 * Several steps set a cached preference flag such as IS_DOWNLOADING_DATA while they run and clear
 * it in finally, so other code reading the flag sees it set only during that download.
 */
package com.velbevik.dao.services.download;

import android.content.ContentValues;
import android.content.Context;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.CoreDataStack;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.model.AboutContent;
import com.velbevik.model.BaseItem;
import com.velbevik.model.MapPackage;
import com.velbevik.model.Poi;
import com.velbevik.listeners.ProgressListener;
import com.velbevik.sync.FileDownloader;
import com.velbevik.sync.GuideLoader;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.weather.WeatherLoader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields; every call gets its context, status and progress
 * objects from the caller.
 */
public final class DownloadTasks {

    /**
     * Downloads the wallpaper (header image) of the item from the server.
     */
    public static boolean downloadWallpaper(int itemId, GuideFileStatus itemStatus,
                                            ProgressListener progressIndicator, Context ctx) {
        boolean success = false;
        String wallpaperPath = null;

        try {
            AppPreferences prefs = AppPreferences.getInstance(ctx);

            // if this is ghost city, we try to load header image
            if (itemStatus.isGhostOrEmpty()) {
                // A ghost city's JSON is stored in preferences under ghost_city_<itemId>, e.g.
                // ghost_city_12 for item 12, and the same key names the header file.
                String itemKey = "ghost_city_" + itemId;
                String itemKeyData = prefs.getString(itemKey);

                // A stored value that does not parse as a JSON object throws here, and the catch
                // below handles it.
                JSONObject jsonObj = new JSONObject(itemKeyData);
                if (jsonObj.has("guide_pictures")) {
                    JSONArray pics = jsonObj.optJSONArray("guide_pictures");

                    String wallpaperHeaderFn = AppPaths.getInstance(ctx).
                            withHeaderSuffix(itemKey);
                    String gPath = AppPaths.getInstance(ctx).getGraphicsDir();

                    // Only the first picture's image_path is used as the header; an empty array
                    // leaves wallpaperPath null and downloads nothing.
                    if (pics.length() > 0) {
                        wallpaperPath = gPath + "/" + wallpaperHeaderFn;
                        // An existing header file is kept, so a ghost-city header is fetched only
                        // while the file is absent.
                        if (!new File(wallpaperPath).exists()) {
                            FileDownloader.download(pics.optJSONObject(0).
                                    optString("image_path"), wallpaperPath, ctx);
                        }
                    }
                }
            }
            else {
                // For a regular guide, GuideLoader resolves where the header file named after
                // appName lives under the graphics category. The file is then downloaded without
                // checking for an earlier copy.
                String newWallpaperHint = GuideLoader.load(AppPaths.
                        getInstance(ctx).withHeaderSuffix(itemStatus.appName),
                        "graphics", ctx);

                // Unlike the ghost branch, wallpaperPath holds only the file name here; the full
                // target path is joined with the graphics dir two lines below.
                wallpaperPath = AppPaths.getInstance(ctx).
                        withHeaderSuffix(itemStatus.appName);
                String gDir = AppPaths.getInstance(ctx).getGraphicsDir();
                FileDownloader.download(newWallpaperHint, gDir + "/" + wallpaperPath, ctx);
            }

            success = true;
        }
        catch (Exception e) {
            success = true;
            AppUtils.reportError(e, false);
        }
        finally {
            // progressIndicator must be non-null, because it is read here on every path, including
            // after an exception.
            AnalyticsEvents.logDownload("Wallpaper_" + itemStatus.appName + "_" + itemId,
                    success, progressIndicator.isCancelled(), ctx, null);
        }

        return true;
    }

    /**
     * Downloads the offline map packages that the guides' bounding boxes name and the device
     * lacks; a package lies in the folder of its name in the guide data store, as the guide map.
     */
    public static boolean downloadGuideData(GuideFileStatus itemStatus,
                                            SyncCallback callerView,
                                            DatabaseManager dbManager) {
        Context ctx = dbManager.context;
        boolean success = true;

        try {
            ArrayList<String> packages = MapPackage.getMissing(dbManager);
            // The readiness check runs before each package, so a cancel stops the loop and leaves
            // the remaining packages for a later run.
            for (int i = 0; i < packages.size() && callerView.isReady(); i++) {
                String name = packages.get(i);
                // A package named region.map is fetched from GUIDE_DATA_URL + "region/region.map"
                // and written to the map file path for its name. The &= keeps success false once
                // any package fails, while the remaining packages are still tried.
                success &= FileDownloader.download(ContentDownloader.GUIDE_DATA_URL + name.replaceFirst("\\.map$", "") + "/" + name,
                        AppPaths.getInstance(ctx).getMapFilePath(name), ctx);
                // Progress is sent as {total, done}, e.g. {3, 1} after the first of three
                // packages.
                callerView.onDataReady(new int[]{packages.size(), i + 1}, null, itemStatus);
            }
        }
        catch (Exception e) {
            // An exception from getMissing or a download ends the loop and marks the whole step
            // failed.
            success = false;
            AppUtils.reportError(e, true);
        }
        finally {
            AnalyticsEvents.logDownload("guide_data_" + itemStatus.appName,
                success, callerView.isReady(), ctx, null);
        }

        return success;
    }

    /**
     * Load and store the Documentation (Wiki/Glossary)
     */
    public static boolean downloadDocument(GuideFileStatus itemStatus,
                                           SyncCallback callerView,
                                           DatabaseManager dbManager) {
        Context ctx = dbManager.context;

        boolean success = false;

        try {
            // The descriptor is the wiki config file for id -1. Without it there is nothing to
            // fetch, so the user-doc flag for -1 is cleared and the step counts as a success.
            File docDescFile = new File(AppPaths.getInstance(ctx).getWikiConfPath(-1));
            if (!docDescFile.exists()) {
                AppPreferences.setUserDoc(ctx, -1,
                        false);
                success = true;
                // Returning inside try still runs finally, so this early exit is logged as a
                // success.
                return true;
            }

            // The descriptor is read as a JSON array of objects; entries without a url key are
            // skipped below.
            JSONArray docFilesInfo = new JSONArray(StringUtils.readStream(
                    new FileInputStream(docDescFile)
            ));

            String tPath = AppPaths.getInstance(ctx).getGraphicsDir();
            String fn;

            for (int i = 0; i < docFilesInfo.length(); i++) {
                JSONObject doc = docFilesInfo.getJSONObject(i);

                if (!doc.has("url")) {
                    continue;
                }

                // Each document is saved in the graphics dir as doc_<id>, e.g. doc_7. Because
                // optInt returns 0 for a missing id, all such entries share doc_0.
                fn = "doc_" + doc.optInt("id");
                String fileUrl = doc.optString("url");

                String fp = tPath + "/" + fn;

                File fo = new File(fp);

                // Only absent or zero-length files with a non-blank url are fetched, so a rerun
                // resumes without refetching finished documents.
                if ((!fo.exists() || fo.length() <= 0) &&
                        !StringUtils.isBlank(fn) &&
                        !StringUtils.isBlank(fileUrl)) {
                    FileDownloader.download(fileUrl, fp, ctx);
                }
            }

            // The flag is cleared only after the whole loop; an exception skips this step and
            // leaves success false.
            AppPreferences.setUserDoc(ctx, -1,
                    false);

            success = true;
        }
        catch (Exception e) {
            AppUtils.reportError(e, true);
        }
        finally {
            AnalyticsEvents.logDownload("Document_" + itemStatus.appName,
                success, callerView.isReady(),
                ctx, null);
        }

        return success;
    }

    /**
     * Stores the POIs with their descriptions and user relations.
     */
    public static void saveDescriptionsAndRelations(JSONArray allPois, DatabaseManager dbManager,
                                                    int currOffset, int taskId, SyncCallback callerView) {
        // A null array, which optJSONArray returns for an absent key, is ignored.
        if (allPois == null) {
            return;
        }

        try {
            ContentValues cv = new ContentValues();

            Context ctx = dbManager.context;
            // The localized Extracting_data text goes out with every progress report.
            String lpTxt = ctx.getString(R.string.Extracting_data);

            int count = allPois.length();
            int poiId, catId;

            // pair is reused for each progress call as {currOffset, taskId}. With a callback,
            // taskId grows by one per POI; e.g. offset 1 and taskId 0 report {1,0}, then {1,1},
            // and so on.
            int[] pair = {currOffset, taskId};


            // process descriptions

            for (int i = 0; i < count; i++) {
                // A null callerView means no cancel check and no progress reports, which is how
                // UserDataSyncTasks calls this.
                if (callerView != null && !callerView.isReady()) { // stop if the download has been canceled
                    break;
                }

                // optJSONObject gives null for a non-object entry; the next line then throws, and
                // the catch stops processing the rest of the array.
                JSONObject poi = allPois.optJSONObject(i);
                catId = poi.optInt("category_id");
                poiId = poi.optInt("id");

                // The POI row is built from the full JSON object, and city, id and category are
                // set explicitly from their keys before saving.
                Poi poiItem = new Poi(poi);
                poiItem.cityId = poi.optInt("city_id");
                poiItem.poiId = poiId;
                poiItem.categoryId = catId;
                Poi.saveToDb(poiItem, false, false, ctx);

                String descr = poi.optString("description");
                // cv is shared across POIs, so it is cleared before each description is built.
                cv.clear();

                if (!StringUtils.isBlank(descr)) {
                    // Descriptions are stored with language en and keyed by zpoiidshare.
                    cv.put("ZTEXTHTML", descr);
                    StringUtils.isBlank("en");
                    cv.put("ZLANGUAGE", "en");
                    cv.put("zpoiidshare", poiId);

                    DatabaseManager.applyDefaults(true, cv);

                    // Update first, then insert with a ZCREATEDAT stamp only when no row matched,
                    // so an existing row keeps its creation time.
                    int affected = dbManager.update("ZDESCRIPTION",
                            "ZDESCRIPTION.zpoiidshare=" + poiId,
                            cv);

                    if (affected <= 0) {
                        cv.put("ZCREATEDAT", StringUtils.now());
                        dbManager.insert("ZDESCRIPTION", cv);
                    }
                }
                else {
                    // A blank description removes the POI's existing about content instead of
                    // storing an empty text.
                    AboutContent.removeForPoi(-1, -1,
                            poiId, null, dbManager);
                }

                // Relations are replaced as a whole: old rows for the POI are deleted, and new
                // ones are inserted in array order with positions 1, 2, and so on. An absent key
                // leaves the existing relations untouched.
                JSONArray userRelations = poi.optJSONArray("user_poi_relations");
                if (userRelations != null) {
                    int nUrels = userRelations.length();

                    dbManager.delete("ZUSER_POI_RELATIONS",
                            "ZPOI_SHARE_ID=" + poiId);

                    for (int j = 0; j < nUrels; j++) {
                        // A cancel mid-list keeps only the relations inserted so far, because the
                        // old rows were already deleted.
                        if (callerView != null && !callerView.isReady()) {
                            break;
                        }

                        JSONObject relObj = userRelations.optJSONObject(j);
                        int modelId = relObj.optInt("model_id");

                        dbManager.insertRelation(poiId, modelId, j + 1);
                    }
                }

                if (callerView != null) {
                    pair[0] = currOffset;
                    pair[1] = taskId;

                    callerView.onDataReady(pair, lpTxt, null);
                    taskId++;
                }
            }
        }
        catch (Throwable t) {
            // Any Throwable is reported and not rethrown, so callers get no signal of a partial
            // store.
            AppUtils.reportError(t, false);
        }
    }

    /**
     * Downloads the trip database from the server.
     */
    public static boolean downloadTripDb(GuideFileStatus itemStatus,
                                         BaseItem dataProvider, Context ctx) {
        AppPreferences prefs = AppPreferences.getInstance(ctx);

        boolean success = false;

        try {
            // IS_DOWNLOADING_DATA stays set for the whole trip download and is cleared in finally
            // whatever the outcome.
            prefs.setBooleanCached("IS_DOWNLOADING_DATA", true);
            success = true;

            // Only the language of the preference locale is requested.
            String locale = prefs.locale.getLanguage();
            // The preview and forced options come straight from itemStatus; the last argument is
            // the inverse of noNeedUpdate.
            success &= CoreDataStack.getInstance(ctx)
                    .downloadTrip(new String[]{locale},
                            itemStatus.appName,
                            AppPaths.getInstance(ctx).getImportDir(),
                            dataProvider, itemStatus.isPreview, itemStatus.forced,
                            !itemStatus.noNeedUpdate);

            // finishTripDownload runs only when the download itself succeeded.
            if (success) {
                success &= ContentDownloader.finishTripDownload(itemStatus.appName, ctx);
            }
        } catch (Exception e) {
            success = false;
            AppUtils.reportError(e, AppUtils.isDebugMode(ctx));
        } finally {
            prefs.setBooleanCached("IS_DOWNLOADING_DATA", false);
            AnalyticsEvents.logDownload((itemStatus.isPreview ? "trip_db_pre_" : "trip_db_") + itemStatus.appName,
                    success, dataProvider.isEnabled(), ctx, "");
        }

        return success;
    }


    /**
     * Download documentation (wiki/glossary)
     */
    public static boolean downloadWiki(GuideFileStatus itemStatus,
                                       BaseItem dataProvider, Context ctx) {
        AppPreferences.getInstance(ctx).
                setBooleanCached("IS_DOWNLOADING_WIKI",
                        true);

        boolean success = false;

        try {
            success = ContentDownloader.downloadWikiArchive(ctx, dataProvider, itemStatus);

            // On success, KY_DO_NOT_CHECK_WIKI_n<appName> is set, and a wiki marker is written
            // only if wiki data is then found for the guide.
            if (success) {
                AppPreferences.getInstance(ctx).
                        setBooleanCached("KY_DO_NOT_CHECK_WIKI_n" + itemStatus.appName,
                                true);

                if (GuideUtils.hasWikiData(ctx, true, itemStatus.appName)) {
                    GuideUtils.writeWikiMarker(ctx);
                }
            }
        }
        catch (Exception e) {
            success = false;
            AppUtils.reportError(e, AppUtils.isDebugMode(ctx));
        }
        finally {
            AppPreferences.getInstance(ctx).
                    setBooleanCached("IS_DOWNLOADING_WIKI",
                            false);

            AnalyticsEvents.logDownload("wiki_" + itemStatus.appName, success,
                    dataProvider.isEnabled(), ctx, null);
        }

        return success;
    }

    /**
     * Download pictures
     */
    public static boolean downloadPictures(GuideFileStatus itemStatus,
                                           BaseItem dataProvider,
                                           Context ctx) {
        AppPreferences prefs = AppPreferences.getInstance(ctx);
        prefs.setBooleanCached("IS_DOWNLOADING_PICTURE", true);

        boolean success = false;
        boolean loaded = false;

        try {
            loaded = ContentDownloader.downloadPictureSet(itemStatus.appName,
                    itemStatus.isPreview, ctx, dataProvider, itemStatus);
        }
        catch (Exception e) {
            AppUtils.reportError(e, false);
        }
        finally {
            // Clearing the flag in finally keeps it from staying set after an exception.
            // finishPictureDownload runs only when the picture set loaded.
            prefs.setBooleanCached("IS_DOWNLOADING_PICTURE", false);

            if (loaded) {
                ContentDownloader.finishPictureDownload(itemStatus.appName, ctx);
            }

            success = loaded && AppUtils.isDebugMode(ctx);

            AnalyticsEvents.logDownload((itemStatus.isPreview ?
                    "picture_pre_" : "picture_") + itemStatus.appName,
                    success, dataProvider.isEnabled(), ctx, null);
        }

        return true;
    }

    /**
     * Download the item map
     */
    public static boolean downloadMap(GuideFileStatus itemStatus,
                                      BaseItem dataProvider,
                                      Context ctx,
                                      int trackId) {
        boolean mapLoaded = false;
        try {
            new ArrayList<String>();

            AppPaths.getInstance(ctx);

            // download maps
            mapLoaded = ContentDownloader.downloadMapFile(ctx, dataProvider, itemStatus);
            if (mapLoaded) {
                mapLoaded &= GuideUtils.isFileNonEmpty(ctx, itemStatus.appName);

                if (mapLoaded) {
                    AppPreferences.getInstance(ctx).
                            setBooleanCached("HAS_DEFAULT_FAVORITE_" + itemStatus.appName.hashCode() +
                                    "-" + trackId, true);
                }
            }

        }
        catch (Exception e) {
            mapLoaded = false;
            AppUtils.reportError(e, true);
        }
        finally {
            // trackId is part of the event name, so each track's map is logged separately.
            AnalyticsEvents.logDownload("map_" + itemStatus.appName + "_" + trackId + "",
                    mapLoaded, dataProvider.isEnabled(), ctx, null);
        }

        return mapLoaded;
    }

    /**
     * Download streets
     */
    public static boolean downloadStreets(GuideFileStatus itemStatus,
                                          BaseItem dataProvider,
                                          Context ctx) {
        boolean streetsLoaded = false;

        try {
            AppPreferences.getInstance(ctx).
                    setBooleanCached("IS_DOWNLOADING_DATA", true);

            // IS_DOWNLOADING_DATA brackets the street download and is cleared in finally even if
            // it throws.
            streetsLoaded = ContentDownloader.downloadStreetFiles(itemStatus.appName,
                    ctx, dataProvider, itemStatus);
        }
        catch (Exception e) {
            streetsLoaded = false;
            AppUtils.reportError(e, true);
        }
        finally {
            AppPreferences.getInstance(ctx).
                    setBooleanCached("IS_DOWNLOADING_DATA", false);

            AnalyticsEvents.logDownload("street_" + itemStatus.appName,
                streetsLoaded, dataProvider.isEnabled(), ctx, null);
        }

        return streetsLoaded;
    }

    /**
     * Download metro files
     */
    public static boolean downloadMetro(GuideFileStatus itemStatus,
                                        BaseItem dataProvider,
                                        Context ctx) {
        boolean metroLoaded = false;

        try {
            DatabaseManager dbManager = DatabaseManager.getInstance(ctx);
            // Metro files are fetched only when the guide lacks full street data; otherwise the
            // step counts as loaded without any download.
            if (!GuideUtils.hasAllStreetData(ctx,
                    itemStatus.appName, dbManager)) {
                metroLoaded = ContentDownloader.downloadMetroFiles(itemStatus.appName,
                        ctx, dataProvider, itemStatus);
            }
            else {
                metroLoaded = true;
            }

            // Returning here still runs finally, which logs metroLoaded before the value reaches
            // the caller.
            return metroLoaded;
        }
        catch (Exception e) {
            AppUtils.reportError(e, true);
        }
        finally {
            AppPreferences.getInstance(ctx).
                    setBooleanCached("IS_DOWNLOADING_DATA", false);

            AnalyticsEvents.logDownload("metro_" + itemStatus.appName,
                metroLoaded, dataProvider.isEnabled(), ctx, null);
        }

        return false;
    }

    /**
     * Download weather data
     */
    public static boolean downloadWeather(GuideFileStatus itemStatus,
                                          BaseItem dataProvider,
                                          Context ctx) {
        boolean weatherAvailable = false;

        try {
            // Weather counts as available when the loader returns any non-null result.
            weatherAvailable = WeatherLoader.fetchWeatherData(null,
                    DatabaseManager.getInstance(ctx),
                    itemStatus.appName, ctx) != null;
        }
        catch (Exception e) {
            AppUtils.reportError(e, true);
        }
        finally {
            AnalyticsEvents.logDownload("weather_" + itemStatus.appName,
                weatherAvailable, dataProvider.isEnabled(), ctx, null);
        }

        return true;
    }

    /**
     * Sums the hash of the normalized key, 2, then 300 for preview or 400 otherwise, then trackId.
     * E.g. a hash of 1000, preview and track 5 give 1307. Int addition wraps on overflow, and
     * different inputs can map to the same id.
     */
    public static Integer buildFavoriteId(String itemKey, boolean isPre, int trackId) {
        return StringUtils.normalize(itemKey).hashCode() +
                2 +
                (isPre ? 300 : 400) +
                trackId;
    }

    /**
     * Reads the "default" entry of the bundled data_default_size asset.
     */
    public static JSONObject loadDefaultSize(Context ctx) {
        // Returns null, after reporting the error, when the asset is missing, unreadable, not a
        // JSON object, or lacks a default object.
        try {
            return new JSONObject(
                    StringUtils.readText(ctx.getAssets().open("data_default_size"))).
                    getJSONObject("default");
        }
        catch (Exception e) {
            AppUtils.reportError(e, true);
        }

        return null;
    }
}
