/*
 * Pushes locally pending user contributions (POI corrections, pictures, and per-city suggestions,
 * ratings and reviews) to the server through a SuggestionUploader, and can also re-import guide
 * content. syncAll queues one task per upload kind on the sync service, runs the whole queue, then
 * turns its result into a broadcast code. updateContent runs the same uploads inline and reports
 * progress to a SyncCallback as a {total, done} pair. It skips all work when a recent run is
 * stamped in preferences, imports data when onlyData is set, and records last-update and
 * last-popup times under keys suffixed with the guide's app name. Both paths set the uploader
 * running before any upload.
 */
package com.velbevik.dao.services.download;

import android.content.Context;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.CoreDataStack;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.CityCache;
import com.velbevik.model.FileManager;
import com.velbevik.model.GuideCache;
import com.velbevik.model.Review;
import com.velbevik.model.UserRating;
import com.velbevik.sync.SuggestionUploader;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class ContentUpdater
{
    /**
     * Tasks are only queued here. None of them runs until runQueuedTasks is called, after every
     * city has been queued.
     */
    public static void syncAll(final AutoSyncManadgerIntentService service)
    {
        final SuggestionUploader uploader = service.getGuideSync();
        uploader.setRunning(true);
        final DatabaseManager db = DatabaseManager.getInstance(service.getApplicationContext());

        // The returned instance is discarded; the call comes before the static getCity read on the
        // next line.
        AppSettings.getInstance(service.getApplicationContext());
        final String appName = AppSettings.getCity();
        final ArrayList<String> cities = CityCache.getCities(db, appName);

        // Pictures and corrections are not tied to a city, so each is queued once, before the
        // per-city tasks.
        service.enqueue(new AutoSyncManadgerIntentService.SyncTask("")
        {
            @Override
            public final void run()
            {
                succeeded = uploader.uploadPoiCorrections();
                succeeded = true;
            }
        });

        service.enqueue(new AutoSyncManadgerIntentService.SyncTask("")
        {
            @Override
            public final void run()
            {
                succeeded = uploader.uploadPoiPictures();
                succeeded = true;
            }
        });

        // Each city adds three tasks. With 3 cities the queue holds 2 + 3 × 3 = 11 tasks. A stop
        // request ends the queuing of further cities, but tasks already queued stay in the queue.
        for (final String city : cities)
        {
            if (AutoSyncManadgerIntentService.isStopped()) break;

            service.enqueue(new AutoSyncManadgerIntentService.SyncTask("")
            {
                @Override
                public final void run()
                {
                    succeeded = uploader.uploadPoiSuggestions(city);
                    succeeded = true;
                }
            });

            service.enqueue(new AutoSyncManadgerIntentService.SyncTask("")
            {
                @Override
                public final void run()
                {
                    succeeded = uploader.uploadPoiRatings(city);
                    succeeded = true;
                }
            });

            service.enqueue(new AutoSyncManadgerIntentService.SyncTask("")
            {
                @Override
                public final void run()
                {
                    succeeded = uploader.uploadPoiReviews(city);
                    succeeded = true;
                }
            });
        }

        final int taskResult = service.runQueuedTasks();

        // Nothing is broadcast when the service is not ready. Otherwise -1 maps to 122, 0 maps to
        // 125, and any other result maps to 121.
        if (service.isReady())
        {
            switch (taskResult)
            {
                default:
                    service.broadcastCode(121);
                    break;

                case -1:
                    service.broadcastCode(122);
                    break;

                case 0:
                    service.broadcastCode(125);
                    break;
            }
        }
    }

    /**
     * Returns true when the run is skipped, the guide is a preview, or everything completes.
     * Returns false after a failed import or any throwable, and in that case it first stamps the
     * last-popup time.
     */
    public static boolean updateContent(GuideFileStatus ghost, Context context, SyncCallback cb, boolean onlyData, boolean forceUpdate)
    {
        final AppPreferences settings = AppPreferences.getInstance(context);
        try
        {
            final DatabaseManager db = DatabaseManager.getInstance(context);
            final String pleaseWait = context.getString(R.string.Updating_Content);
            // size is the progress total. It starts at 10 and later grows by 5 per city, while ctr
            // counts finished steps.
            int ctr = 0, size = 10;

            cb.onDataReady(new int[]{ size, ctr }, pleaseWait, ghost);

            // -1 means no stamp was ever stored. Only values above 1 count as a real previous run.
            final long lastUpdate = settings.getLong("KY_LAST_POP_UP_DISPLAY_" + ghost.appName, -1);
            // An unforced call is skipped when a stamp exists and the guide cache was refreshed
            // within one day (daysBetween ≤ 1).
            if (!forceUpdate && lastUpdate > 1 && StringUtils.daysBetween(GuideCache.getLastUpdateTime(db), System.currentTimeMillis()) <= 1) return true;
            // It is also skipped when the last-popup stamp is less than a full day old. Failure
            // paths write this stamp, so a failed run suppresses unforced retries for a day.
            if (!forceUpdate && lastUpdate > 1 && StringUtils.daysBetween(lastUpdate, System.currentTimeMillis()) < 1) return true;

            // A ghost or empty guide has nothing to upload, so the counter just moves to 1.
            if (ghost.isGhostOrEmpty())
            {
                ctr = 1;
            }

            else
            {
                final SuggestionUploader uploader = new SuggestionUploader(context, db);
                uploader.setRunning(true);
                cb.onDataReady(new int[]{ size, ++ctr }, pleaseWait, ghost);

                // The PDF temp directory is cleared on every non-ghost run, before the uploads.
                final String pdfPath = AppPaths.getInstance(context).getPdfTempDir();
                StringUtils.deleteRecursive(new File(pdfPath));

                cb.onDataReady(new int[]{ size, ++ctr }, pleaseWait, ghost);

                if (db.hasPendingPictures())
                {
                    uploader.uploadPoiPictures();
                }

                cb.onDataReady(new int[]{ size, ++ctr }, pleaseWait, ghost);

                if (db.hasPendingCorrections())
                {
                    uploader.uploadPoiCorrections();
                }

                cb.onDataReady(new int[]{ size, ++ctr }, pleaseWait, ghost);

                final ArrayList<String> cities = CityCache.getCities(db, ghost.appName);
                // With 3 cities the total becomes 10 + 3 × 5 = 25.
                size += cities.size() * 5;
                cb.onDataReady(new int[]{ size, ++ctr }, pleaseWait, ghost);
                // This step is counted without a separate progress report.
                ++ctr;

                for (final String city : cities)
                {
                    // The loop stops at the first city where the callback is no longer ready or
                    // the network is gone. Cities after that one are not uploaded.
                    if (!cb.isReady() || !AppUtils.isNetworkAvailable(context)) break;
                    // Each city reports the counter and then increments it three times. Uploads
                    // run only when the database has pending items of that kind.
                    int prevCtr = ctr;
                    cb.onDataReady(new int[]{ size, prevCtr }, pleaseWait, ghost);
                    ++ctr;

                    if (CityCache.hasSuggestions(db, city)) uploader.uploadPoiSuggestions(city);
                    prevCtr = ctr;
                    cb.onDataReady(new int[]{ size, prevCtr }, pleaseWait, ghost);
                    ++ctr;

                    if (UserRating.hasUnsuggestedRating(db, city)) uploader.uploadPoiRatings(city);
                    prevCtr = ctr;
                    cb.onDataReady(new int[]{ size, prevCtr }, pleaseWait, ghost);
                    ++ctr;

                    if (Review.hasPending(db, city)) uploader.uploadPoiReviews(city);
                }
            }

            // Preview guides return before the import and before the final 100% report.
            if (ghost.isPreview) return true;
            if (onlyData)
            {
                try
                {
                    cb.onDataReady(new int[]{ size, ctr }, pleaseWait, ghost);
                    ++ctr;
                    boolean success = true;

                    final CoreDataStack coreDataStack = CoreDataStack.getInstance(context);
                    final String fromAppName = ghost.appName;

                    // With no app name, or for a ghost guide, success stays true, so cleanup and
                    // the timestamps still run.
                    if (!StringUtils.isEmpty(fromAppName) && !ghost.isGhostOrEmpty())
                    {
                        // Only the language of the stored locale is requested.
                        success = coreDataStack.importContent(new String[] { settings.locale.getLanguage() }, fromAppName, AppPaths.getInstance(context).getImportDir(), cb, ghost.isPreview, ghost.forced, !ghost.noNeedUpdate);
                    }
                    if (!success)
                    {
                        if (ghost != null) settings.setLong("KY_LAST_POP_UP_DISPLAY_" + ghost.appName, System.currentTimeMillis());
                        return false;
                    }
                    cb.onDataReady(new int[]{ size, ctr }, pleaseWait, ghost);

                    if (success)
                    {
                        // On success the file cache is cleaned, and both stamps get the same time
                        // so the one-day skip checks apply from now.
                        FileManager.cleanUp(db);
                        final long thisTime = System.currentTimeMillis();
                        settings.setLong("KY_LAST_UPDATE_DATE_" + fromAppName, thisTime);
                        settings.setLong("KY_LAST_POP_UP_DISPLAY_" + fromAppName, thisTime);
                    }
                    else
                    {
                        final long thisTime = System.currentTimeMillis();
                        settings.setLong("KY_LAST_UPDATE_DATE_" + fromAppName, thisTime);
                        settings.setLong("KY_LAST_POP_UP_DISPLAY_" + fromAppName, thisTime);
                    }
                }
                catch (Exception e)
                {
                    AppUtils.reportError(e, false);
                    if (ghost != null) settings.setLong("KY_LAST_POP_UP_DISPLAY_" + ghost.appName, System.currentTimeMillis());
                    return false;
                }
            }

            // Reporting total over total marks the progress as complete.
            cb.onDataReady(new int[]{size, size}, pleaseWait, ghost);

            return true;
        }
        catch (Throwable e)
        {
            // Errors outside the import block are reported and then fall through to the
            // stamp-and-false return below.
            AppUtils.reportError(e, true);
        }
        if (ghost != null) settings.setLong("KY_LAST_POP_UP_DISPLAY_" + ghost.appName, System.currentTimeMillis());
        return false;
    }

    /**
     * Both checks unconditionally return true.
     */
    public static boolean isSupported() { return true; }

    public static boolean isAvailable() { return true; }
}
