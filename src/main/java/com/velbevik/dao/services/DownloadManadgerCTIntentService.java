/*
 * Downloads the files a guide needs on an IntentService worker thread, reports progress and
 * results as local broadcasts, and keeps a shared list of active download ids. onStartCommand runs
 * on the main thread: it answers status queries, handles cancellation and registers ids before the
 * intent reaches the work queue. onHandleIntent then handles one intent at a time and calls
 * startDownload, either for one guide or for every guide in the database. startDownload asks
 * ContentDownloader which files are present; when some are missing, runDownloadTasks has
 * queueDownloadTasks build a DownloadTask for each missing part, and processQueue runs them in
 * order. The static downloading flag, the activeTaskIds list and the single reused broadcast
 * Intent are the state these paths share, and clearing downloading stops the queue between tasks.
 */
package com.velbevik.dao.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.Kurdistan_tourism.guide.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.download.ContentUpdater;
import com.velbevik.dao.services.download.DownloadTasks;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.model.BaseItem;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.GuideCache;
import com.velbevik.sync.FileDownloader;
import com.velbevik.sync.GuideLoader;
import com.velbevik.sync.UserDataSync;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DownloadManadgerCTIntentService extends IntentService {

    /**
     * Static so that the main-thread cancel in onStartCommand and onDestroy can stop the
     * worker-thread queue. isCancelled and DownloadTask.isReady read it, and runDownloadTasks and
     * the bulk branch of onHandleIntent set it back to true.
     */
    private static boolean downloading;

    protected AppPreferences prefs;

    /**
     * Holds the tasks for the guide being downloaded, which processQueue runs first-in first-out.
     * onDestroy sets it to null, which is why enqueueTask recreates it and processQueue checks for
     * null.
     */
    private LinkedList<DownloadTask> tasksToProcess = new LinkedList<DownloadTask>();
    /**
     * One Intent object is reused for every broadcast, so extras put by an earlier send stay on it
     * until overwritten. For example, the download type set in startDownload is still attached
     * when broadcastState sends, because broadcastState never sets it. BRODCAST_INFO_INTENT
     * carries an int[] or a String depending on the sender. The field is null after onDestroy, and
     * every sender returns early on null.
     */
    private Intent broadcastIntent = new Intent("com.velbevik.dl");
    /**
     * Counts every task ever enqueued by this service instance and is only incremented. With
     * several guides handled by one instance, the progress total of numberOfTasks * 200 keeps
     * growing.
     */
    private int numberOfTasks = 0;
    /**
     * Created in onCreate with a pending intent, then released and nulled in onDestroy; each call
     * site checks it for null first.
     */
    com.google.android.vending.expansion.downloader.impl.b downloader;
    /**
     * Counts the tasks that finished without error and is also only incremented. Each completed
     * task adds 200 to the progress value, matching the 200 per task in the total.
     */
    private int numberOfTasksCompleted;
    /**
     * Ids of guide downloads that are requested or running, shared by all instances and both
     * threads. onStartCommand adds ids before the intent is queued, and runDownloadTasks and
     * broadcastState remove them. The synchronized wrapper makes each single call atomic.
     */
    private static final List<Integer> activeTaskIds = Collections.synchronizedList(new ArrayList<Integer>());

    public DownloadManadgerCTIntentService() {
        super("ASRIntentService3");
    }

    /**
     * Broadcast the status
     * 
     * @param fbMode
     *            download state
     * @param actionFavorite
     *            the guide key
     * @param downloadType
     *            the download type
     */
    public final void broadcastStatus(final int fbMode, final String actionFavorite, int downloadType) {
        // Passes an empty message and false as the favorite flag to broadcastState. So, for the
        // state codes that drop an id, the id built with false is the one removed.
        broadcastStatusForKey(fbMode, "", actionFavorite, downloadType);
    }

    private void broadcastStatusForKey(final int fbMode, final String intentInfo, final String key, int downloadType) {
        broadcastState(fbMode, intentInfo, key, false, downloadType);
    }

    /**
     * Handles one guide: it sends a start broadcast, gets the file status, and either reports the
     * guide as complete or checks availability and runs the queue. Every failure ends in a
     * broadcast, and no exception leaves this method. forced reaches runDownloadTasks as its
     * expansion flag, which is why forced requests enqueue the expansion task.
     */
    private void startDownload(final String guideSKU, final boolean hasActiveFavorite, int downloadType, boolean fromBackup, boolean fromBackupD2, boolean forced) {
        GuideFileStatus guideFileStatus = null;

        try {
            // A null broadcast Intent means onDestroy has run, and an empty key leaves nothing to
            // download.
            if (broadcastIntent == null || StringUtils.isEmpty(guideSKU)) {
                return;
            }

            Context appContext = getApplicationContext();
            // Initial state 126 with the fixed pair {100, 15} and an empty title, tagged with the
            // guide key and download type. These are the same extras onStartCommand sends for a
            // new request.
            broadcastIntent.putExtra("fbMode", 126);
            broadcastIntent.putExtra("BRODCAST_INFO_INTENT", new int[] { 100, 15 });
            broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", "");
            broadcastIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", guideSKU);
            broadcastIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", downloadType);
            sendBroadcast(broadcastIntent);
            DatabaseManager.getDatabase(appContext);

            // Crash-report keys are best effort; any failure here is swallowed so it cannot stop
            // the download.
            try {
                Crashlytics.setString("current", guideSKU);
                Crashlytics.setString("language", AppPreferences.getLocale(appContext).getLanguage());
            } catch (Exception e) {
                // Don't enforce.
            }

            // The two backup flags are passed to getGuideFileStatus in the order fromBackupD2,
            // fromBackup.
            guideFileStatus = ContentDownloader.getGuideFileStatus(appContext, guideSKU, hasActiveFavorite, downloadType, fromBackupD2, fromBackup);

            // When every file is present, the else branch only marks the guide and reports it.
            // Otherwise the settings value for the app is recorded and availability is checked.
            if (!guideFileStatus.isAllFilesPresent()) {
                AppSettings.getInstance(appContext);
                String settingsValue = AppSettings.valueOrEmpty(appContext, guideFileStatus.appName);
                // The value is added only when it is missing, so repeated downloads of the same
                // guide add it once.
                boolean hasDefaultFavoriteWasSet = AppPreferences.containsValue(settingsValue, appContext);
                if (!hasDefaultFavoriteWasSet) {
                    AppPreferences.addValue(settingsValue, appContext);
                }

                try {
                    // A non-empty message means the download cannot proceed: a flag is stored and
                    // state 130 is broadcast, which also drops the active id. Both a null and an
                    // empty message lead to runDownloadTasks.
                    String errorMessage = ContentDownloader.checkAvailability(guideFileStatus, appContext, DownloadTasks.loadDefaultSize(appContext));

                    if (errorMessage != null) {
                        if (errorMessage.length() > 0) {
                            AppPreferences.getInstance(appContext).setBooleanCached("HAS_DOWNLOADING_MSG" + guideFileStatus.appName, true);
                            broadcastState(130, errorMessage, guideFileStatus.appName, guideFileStatus.isPreview, downloadType);

                        } else {
                            runDownloadTasks(guideFileStatus, downloadType, forced, fromBackup);
                        }
                    } else {
                        runDownloadTasks(guideFileStatus, downloadType, forced, fromBackup);
                    }

                } catch (Exception e) {
                    // Network state decides the broadcast. When offline it is 121121 with the
                    // localized connection message and the suffix (450); when online it is 131
                    // with no message. Of these two, only 131 drops the active id in
                    // broadcastState.
                    boolean networkAvailable = AppUtils.isNetworkAvailable(appContext);
                    AppUtils.logError(e, networkAvailable);

                    try {
                        if (!networkAvailable) {
                            broadcastState(121121, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "info@guide.example") + " (450)", guideFileStatus.appName, guideFileStatus.isPreview, downloadType);

                        } else {
                            broadcastState(131, "", guideFileStatus.appName, guideFileStatus.isPreview, downloadType);
                        }
                    } catch (Exception broadcastError) {
                        AppUtils.logError(broadcastError, true);
                    }
                }
            } else {
                // All files are present. The key combines the app name hash and the download type,
                // so a hash of 42 with type 1 gives HAS_DEFAULT_FAVORITE_42-1. This is the same
                // key runDownloadTasks sets once the trip file exists.
                prefs.setBooleanCached("HAS_DEFAULT_FAVORITE_" + guideFileStatus.appName.hashCode() + "-" + downloadType, true);
                broadcastStatus(126, guideFileStatus.appName, downloadType);
            }
        } catch (Exception e) {
            AppUtils.logError(e, true);
            // An outer failure uses the suffix (451) and state 121, which drops the active id. If
            // it happened before the status was known, the literal key city_error is sent instead
            // of the app name.
            String errorText = getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "info@guide.example") + " (451)";
            broadcastStatusForKey(121, errorText, guideFileStatus == null ? "city_error" : guideFileStatus.appName, downloadType);
        }
    }

    /**
     * Runs the queue for one guide and broadcasts the outcome. Whether the queue succeeded, failed
     * or threw, the finally block removes this guide's id from activeTaskIds and resets the
     * picture and downloading preferences.
     */
    private void runDownloadTasks(GuideFileStatus guideFileStatus, int downloadType, boolean downloadExpansion, boolean fromBackup) {
        // Re-arms the flag after an earlier cancel; while it is false, queueDownloadTasks builds
        // no tasks and enqueueTask adds none.
        downloading = true;
        // Built from the app name, the preview flag and the type; the finally block removes
        // exactly this value.
        Integer activeTaskId = DownloadTasks.buildFavoriteId(guideFileStatus.appName, guideFileStatus.isPreview, downloadType);

        try {
            prefs.setBooleanCached("IS_DOWNLOADING_DATA", true);
            // When the trip file already exists and a data path is known, that path and the usable
            // flag go to the downloader; otherwise it gets an empty path with true.
            if (downloader != null) {
                if (guideFileStatus.tripFileExist && guideFileStatus.hasDataPath()) {
                    downloader.a(guideFileStatus.dataPath, guideFileStatus.isUsable());

                } else {
                    downloader.a("", true);
                }
            }

            // An existing trip file is reported with state 128 before any task runs.
            if (guideFileStatus.tripFileExist) {
                prefs.setBooleanCached("HAS_DEFAULT_FAVORITE_" + guideFileStatus.appName.hashCode() + "-" + downloadType, true);
                broadcastStatus(128, guideFileStatus.appName, downloadType);
            }

            queueDownloadTasks(guideFileStatus, downloadType, downloadExpansion, fromBackup);
            // While the guide is not yet usable, the app name hash and the download type are
            // stored under the two picture keys; the finally block sets both to -1.
            if (!guideFileStatus.isUsable()) {
                prefs.setInt2("DISPLAY_PICTURE_ON_LOW_CONNEXION", guideFileStatus.appName.hashCode());
                prefs.setInt2("DISPLAY_PICTURE_ON_HIGH_CONNEXION", downloadType);
            }

            // 0 means nothing was queued, -1 that every task succeeded or was ignored, and -9 an
            // error, a cancel or an exception.
            int result = processQueue();

            // A forced status always counts as -1 here, even when processQueue returned 0 or -9.
            if (guideFileStatus.forced) {
                result = -1;
            }

            // A cancel through action 3 has already broadcast state 125, so nothing more is sent.
            if (downloading) { // unless canceled by user.
                switch (result) {
                    // An empty queue sends state 125, which also drops the active id.
                    case 0:
                        broadcastState(125, "", guideFileStatus.appName, guideFileStatus.isPreview, downloadType);
                        break;

                    case -1:
                        // State 122 goes out only when this guide is the last registered download.
                        // Example, assuming ids match: after action 232, a bulk run of guides A, B
                        // and C starts with A, B, C and the literal's hash in the list. A sees
                        // size 4 and B sees size 3, so neither sends anything; C sees size 2
                        // holding its own id and the hash, and sends 122. When the queue stopped
                        // on an error, processQueue has already sent it.
                        if ((getActiveTaskIds().size() == 1 && (getActiveTaskIds().contains(activeTaskId) || getActiveTaskIds().contains("wfrgqtbfvqtbggter_test".hashCode())))
                                || (getActiveTaskIds().size() == 2 && getActiveTaskIds().contains(activeTaskId) && getActiveTaskIds().contains("wfrgqtbfvqtbggter_test".hashCode()))) {
                            broadcastStatus(122, guideFileStatus.appName, downloadType);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, true);
        } finally {
            if (getActiveTaskIds() != null && !getActiveTaskIds().isEmpty()) {
                // activeTaskId is an Integer, so List.remove(Object) is chosen and the value is
                // removed, not the element at that index.
                getActiveTaskIds().remove(activeTaskId);
            }

            if(prefs != null) {
                prefs.setInt2("DISPLAY_PICTURE_ON_LOW_CONNEXION", -1);
                prefs.setInt2("DISPLAY_PICTURE_ON_HIGH_CONNEXION", -1);
                prefs.setBooleanCached("IS_DOWNLOADING_DATA", false);
            }
        }
    }

    /**
     * Builds one task per kind of content, all sharing the same GuideFileStatus, then enqueues
     * only those whose file or flag shows something missing. Enqueue order is run order:
     * expansion, guide data, wallpaper, trip database, content update, extra data, product, map,
     * streets, metro, wiki, weather, pictures, picture sync. Each run passes the task itself to a
     * helper, which can then reach the BaseItem callbacks and isReady.
     */
    private void queueDownloadTasks(final GuideFileStatus guideFileStatus, final int downloadType, final boolean downloadExpansion, final boolean fromBackup) {
        // Each task is null when the flag is already cleared; enqueueTask checks the same flag and
        // returns before adding anything.
        DownloadTask downloadExpansionTask = isCancelled() ? null : new DownloadTask(getString(R.string.Downloading_Poi_Database), guideFileStatus.appName, guideFileStatus) {
            @Override
            public void run() {
                try {
                    ContentDownloader.downloadExpansion(getApplicationContext(), this);
                    succeeded = true;

                } catch (Exception e) {
                    succeeded = true;
                    AppUtils.logError(e, true);
                } finally {
                    // Logged in finally, so the analytics event is sent whether or not the
                    // expansion call threw.
                    AnalyticsEvents.logDownload("expansion_" + guideFileStatus.appName, succeeded, isReady(), getApplicationContext(), null);
                }
            }
        };

        DownloadTask downloadGuideDataTask = isCancelled() ? null : new DownloadTask(getString(R.string.Downloading_map_data), guideFileStatus.appName, guideFileStatus) {
            @Override
            public void run() {
                succeeded = DownloadTasks.downloadGuideData(guideFileStatus, this, DatabaseManager.getDatabase(getApplicationContext()));
            }
        };

        DownloadTask downloadExtraData = isCancelled() ? null : new DownloadTask(getString(R.string.Downloading_Poi_Database), guideFileStatus.appName, guideFileStatus) {
            @Override
            public void run() {
                try {
                    ContentDownloader.downloadExtraData(guideFileStatus.appName, getApplicationContext(), this);

                } catch (Exception e) {
                    succeeded = false;
                    AppUtils.logError(e, true);
                } finally {
                    succeeded = true;
                    // Sent in finally, so state 128 goes out whether or not the extra data call
                    // threw.
                    broadcastStatus(128, guideFileStatus.appName, downloadType);
                }
            }

        };

        DownloadTask strPicture = isCancelled() ? null : new DownloadTask(getString(R.string.Downloading_picture_data), guideFileStatus.appName, guideFileStatus) {
            @Override
            public void run() {
                // The picture sync result is both the task outcome and the value sent to
                // analytics.
                succeeded = ContentDownloader.syncPictures(guideFileStatus.appName, getApplicationContext(), this, guideFileStatus);
                AnalyticsEvents.logDownload("picture_sync_" + guideFileStatus.appName, succeeded, isReady(), getApplicationContext(), null);
            }
        };

        DownloadTask downloadWeather = isCancelled() ? null : new DownloadTask(getString(R.string.Downloading_map_data), guideFileStatus.appName, guideFileStatus) {
            @Override
            public void run() {
                // succeeded is set before the call and the helper's return value is not used, so
                // this task never fails the queue.
                succeeded = true;
                DownloadTasks.downloadWeather(guideFileStatus, this, getApplicationContext());
            }
        };

        DownloadTask downloadSSPOIsBytesTask = isCancelled() ? null : new DownloadTask(getString(R.string.Downloading_routing_data), guideFileStatus.appName, guideFileStatus) {
            @Override
            public void run() {
                succeeded = DownloadTasks.downloadStreets(guideFileStatus, this, getApplicationContext());
            }

            // The weight scales this task's share in the progress formulas as 100 / getWeight()
            // with integer division, so weight 1 gives 100 per unit of sub-progress.
            @Override
            public int getWeight() {
                return 1;
            }
        };

        DownloadTask downloadMSPOIsBytesTask = isCancelled() ? null : new DownloadTask(getString(R.string.Downloading_routing_data), guideFileStatus.appName, guideFileStatus) {
            @Override
            public void run() {
                succeeded = DownloadTasks.downloadMetro(guideFileStatus, this, getApplicationContext());
            }

            @Override
            public int getWeight() {
                return 1;
            }
        };

        DownloadTask downloadMapTask = isCancelled() ? null : new DownloadTask(getString(R.string.Downloading_map_data), guideFileStatus.appName, guideFileStatus) {
            @Override
            public void run() {
                succeeded = DownloadTasks.downloadMap(guideFileStatus, this, getApplicationContext(), downloadType);
                if(succeeded) {
                    broadcastStatus(128, guideFileStatus.appName, downloadType);
                }
            }
        };

        DownloadTask downloadTripFileWiki = isCancelled() ? null : new DownloadTask(getString(R.string.Downloading_wiki_data), guideFileStatus.appName, guideFileStatus) {
            @Override
            public void run() {
                succeeded = DownloadTasks.downloadWiki(guideFileStatus, this, getApplicationContext());
            }

            @Override
            public int getWeight() {
                // Weight 2 scales sub-progress by 50.
                return 2;
            }
        };

        DownloadTask downloadTripFile = isCancelled() ? null : new DownloadTask(getString(R.string.Downloading_Poi_Database), guideFileStatus.appName, guideFileStatus) {
            @Override
            public void run() {
                final Context appContext = getApplicationContext();
                // Only after the trip database downloads are state 128 sent, the new data path
                // passed to the downloader, and suggested itineraries fetched. A failure in the
                // downloader call is logged and does not fail the task.
                succeeded = DownloadTasks.downloadTripDb(guideFileStatus, this, appContext);

                if (succeeded) {
                    broadcastStatus(128, guideFileStatus.appName, downloadType);

                    try {
                        if (downloader != null) {
                            downloader.a(GuideCache.getDataPath(DatabaseManager.getDatabase(appContext), guideFileStatus.appName), false);
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                    UserDataSync.fetchSuggestedItineraries(guideFileStatus.appName, appContext, this);
                }
            }

            @Override
            public int getWeight() {
                // Weight 1 for a ghost or empty guide and 3 otherwise, giving 100 or 33 progress
                // units per unit of sub-progress.
                return guideFileStatus.isGhostOrEmpty() ? 1 : 3;
            }
        };

        DownloadTask downloadUserStaticLPAPKXZ = isCancelled() ? null : new DownloadTask(getString(R.string.Downloading_map_data), guideFileStatus.appName, guideFileStatus) {
            @Override
            public void run() {
                try {
                    final Context appContext = getApplicationContext();
                    GuideLoader.downloadProduct(true, guideFileStatus.appName, appContext);
                    // Success is judged by whether the directory from getLogCamTestDir exists
                    // after downloadProduct, not by a return value.
                    succeeded = new File(AppPaths.getInstance(appContext).getLogCamTestDir()).exists();

                } catch (Exception e) {
                    succeeded = false;
                    AppUtils.logError(e, true);
                } finally {
                    AnalyticsEvents.logDownload("product_" + guideFileStatus.appName, succeeded, isReady(), getApplicationContext(), null);
                }
            }

        };

        // Has an empty title; after the content update, the itinerary fetch also runs unless the
        // status is forced.
        DownloadTask downloadTripRoadBook= isCancelled() ? null : new DownloadTask("", guideFileStatus.appName, guideFileStatus) {
            @Override
            public void run() {
                final Context appContext = getApplicationContext();
                succeeded = ContentUpdater.updateContent(guideFileStatus, appContext, this, true, fromBackup);

                if(!guideFileStatus.forced) {
                    UserDataSync.fetchSuggestedItineraries(guideFileStatus.appName, appContext, this);
                }
            }
        };

        // Expansion is queued only when startDownload was called with forced, which arrives here
        // as downloadExpansion.
        if (downloadExpansion) {
            enqueueTask(downloadExpansionTask);
        }

        if (!guideFileStatus.guideDataExist) {
            enqueueTask(downloadGuideDataTask);
        }

        if (!guideFileStatus.wallpaperGuideExist) {
            DownloadTask wallpaperTask = isCancelled() ? null : new DownloadTask(getString(R.string.Downloading_map_data), guideFileStatus.appName, guideFileStatus) {
                @Override
                public void run() {
                    succeeded = DownloadTasks.downloadWallpaper(downloadType, guideFileStatus, this, getApplicationContext());
                }
            };
            enqueueTask(wallpaperTask);
        }

        if (!guideFileStatus.tripFileExist) {
            enqueueTask(downloadTripFile);
        }

        // Clearing picturesSync makes the picture sync task at the end of the queue run after a
        // content update.
        if (!guideFileStatus.noNeedUpdate) {
            guideFileStatus.picturesSync = false;
            enqueueTask(downloadTripRoadBook);
        }

        // Extra data follows the trip database only for a guide that lacked the trip file and is
        // not forced.
        if (!guideFileStatus.tripFileExist && !guideFileStatus.forced) {
            enqueueTask(downloadExtraData);
        }

        if (!guideFileStatus.productFileExist) {
            enqueueTask(downloadUserStaticLPAPKXZ);
        }

        if (!guideFileStatus.mapVectorExist) {
            enqueueTask(downloadMapTask);
        }

        if (!guideFileStatus.routeStreetFileExist) {
            enqueueTask(downloadSSPOIsBytesTask);
        }

        if (!guideFileStatus.routeMetroFileExist) {
            enqueueTask(downloadMSPOIsBytesTask);
        }

        if (!guideFileStatus.wikiFileExist) {
            enqueueTask(downloadTripFileWiki);
        }

        if (!guideFileStatus.reservedO) {
            enqueueTask(downloadWeather);
        }

        if (!guideFileStatus.picturesExist) {
            // Built inline. Its weight is 2 for a preview; otherwise it is the weight field plus
            // 3, which is 4 with the default field and gives 25 units per unit of sub-progress.
            enqueueTask(new DownloadTask(getString(R.string.Downloading_picture_data), guideFileStatus.appName, guideFileStatus) {
                @Override
                public void run() {
                    succeeded = DownloadTasks.downloadPictures(guideFileStatus, this, getApplicationContext());
                }

                @Override
                public int getWeight() {
                    return guideFileStatus.isPreview ? 2 : weight + 3;
                }
            });
        }

        if (!guideFileStatus.picturesSync) {
            enqueueTask(strPicture);
        }
    }

    /**
     * Runs the queued tasks on the calling thread until the queue empties, a non-forced task
     * fails, or downloading is cleared. Returns 0 for an empty queue, -1 when every task run
     * succeeded or the guide is forced, and -9 on an error, a cancel or an exception.
     */
    private int processQueue() {
        int statusCode = 0;

        if (tasksToProcess != null && !tasksToProcess.isEmpty()) {
            try {
                boolean firstTask = true;
                // Stays true only while every task has succeeded or belonged to a forced guide;
                // once it turns false it stays false.
                boolean ignoreError = true;
                boolean hasSuccess;
                // Keys of forced guides that have already had a failure; later tasks with the same
                // key are skipped without running.
                final ArrayList<String> ignoredTaskKeys = new ArrayList<String>();
                // A reused {total, done} pair. The first send uses {numberOfTasks, 0}; later sends
                // use the scale of 200 per task.
                int[] progressInfos = new int[2];

                // The flag is checked before each task, so a cancel takes effect only between
                // tasks. A task already running continues unless its helper checks isReady.
                while (downloading && tasksToProcess != null && !tasksToProcess.isEmpty()) {
                    final DownloadTask task = tasksToProcess.removeFirst();
                    final GuideFileStatus guideParam = task.item;

                    if (ignoredTaskKeys.contains(task.key)) {
                        continue;
                    }

                    // onDataReady is called only before the first task, sending 0 sub-progress
                    // plus 200 for each task already completed.
                    if (firstTask) {
                        progressInfos[0] = numberOfTasks;
                        progressInfos[1] = 0;
                        task.onDataReady(progressInfos, null, guideParam);
                        firstTask = false;
                    }

                    task.run();

                    hasSuccess = task.succeeded || guideParam.forced;

                    ignoreError &= hasSuccess;

                    // A forced guide's failure is not reported: its key is recorded and the loop
                    // goes on.
                    if (downloading && guideParam.forced && !task.succeeded) {
                        ignoredTaskKeys.add(task.key);

                        continue;

                    } else if (downloading && ignoreError == false) {
                        // On the first failure that counts, an error carrying the task title is
                        // broadcast and the rest of the queue is dropped.
                        task.sendError(task.getTitle());
                        if (tasksToProcess != null) {
                            tasksToProcess.clear();
                        }
                        break;

                    } else if (downloading) {
                        // Progress after a success: with 5 tasks queued and 2 done, {total, done}
                        // becomes {1000, 400}, that is, 200 per task.
                        numberOfTasksCompleted++;
                        int progress = numberOfTasksCompleted * 100;
                        progress += numberOfTasksCompleted * 100;
                        progressInfos[0] = numberOfTasks * 100;
                        progressInfos[0] += numberOfTasks * 100;
                        progressInfos[1] = progress;
                        task.sendProgressInfo(progressInfos, task.getTitle(), guideParam);
                    }
                }

                // On cancel, leftover tasks are dropped so they do not run with the next intent.
                if (!downloading && tasksToProcess != null) {
                    tasksToProcess.clear();
                }

                // A cancel turns an otherwise clean run into -9.
                statusCode = ignoreError && downloading ? -1 : -9;

            } catch (Exception e) {
                statusCode = -9;
                AppUtils.logError(e, true);
            }
        }

        return statusCode;
    }

    /**
     * Enqueue a task job.
     * 
     * @param taskItem
     *            the taskItem
     */
    private void enqueueTask(final DownloadTask taskItem) {
        // While cancelled, nothing is added and numberOfTasks is not incremented.
        if (isCancelled())
            return;

        if (tasksToProcess == null) {
            tasksToProcess = new LinkedList<DownloadTask>();
        }

        tasksToProcess.addLast(taskItem);
        // Counted at enqueue time, so the progress total includes tasks that are later skipped.
        numberOfTasks++;
    }

    /**
     * Returns whether the download was cancelled.
     */
    private static boolean isCancelled() {
        return !downloading;
    }

    @Override
    public void onCreate() {
        // Clears picture and downloading preference flags left over from an earlier run. It then
        // creates the downloader with a pending intent that opens
        // GuideContainerSplashScreenActivity as a new task, clearing the activities above it.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent.
        super.onCreate();

        Context appContext = getApplicationContext();
        prefs = AppPreferences.getInstance(appContext);
        prefs.removeKeys2(new String[] { "DISPLAY_PICTURE_ON_LOW_CONNEXION", "DISPLAY_PICTURE_ON_HIGH_CONNEXION" });
        prefs.resetKey("IS_DOWNLOADING_PICTURE");
        prefs.resetKey("IS_DOWNLOADING_WIKI");
        prefs.resetKey("IS_DOWNLOADING_DATA");
        downloader = new com.google.android.vending.expansion.downloader.impl.b(appContext);
        Intent launchIntent = new Intent(appContext, GuideContainerSplashScreenActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        downloader.a(pendingIntent);
    }

    /**
     * Runs on the main thread before the intent reaches the worker. Query, refresh and duplicate
     * cases pass on a null intent, which onHandleIntent ignores, while IntentService still counts
     * the start id so the service can stop. Other actions register their id here, so a status
     * query sent while a download waits in the queue already sees it as active.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if(intent == null) {
                return super.onStartCommand(intent, flags, startId);
            }

            int action = intent.getIntExtra("action", -1);
            int downloadType = intent.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1);
            String favoriteKey = intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
            boolean hasActiveFavorite = intent.getBooleanExtra("BCD_DL_NCP", true);

            // Drops a request whose id is already present. The value checked is the key's hash
            // plus the action, plus 300 or 400 for the favorite flag, plus the download type.
            if(favoriteKey != null && getActiveTaskIds().contains(favoriteKey.hashCode() + action + (hasActiveFavorite ? 300 : 400) + downloadType)) {
                return super.onStartCommand(null, flags, startId);
            }

            switch (action) {
                // Action 128 reports state 129 with IS_DOWNLOADING set to true, without checking
                // the list.
                case 128:
                    if (broadcastIntent == null) {
                        return super.onStartCommand(null, flags, startId);
                    }
                    broadcastIntent.putExtra("fbMode", 129);
                    broadcastIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", favoriteKey);
                    broadcastIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", downloadType);
                    broadcastIntent.putExtra("IS_DOWNLOADING", true);
                    sendBroadcast(broadcastIntent);

                    return super.onStartCommand(null, flags, startId);

                case 132:
                    return super.onStartCommand(null, flags, startId);

                // Action 4 reports state 129, with IS_DOWNLOADING set from whether the built id is
                // in activeTaskIds.
                case 4:
                    if (broadcastIntent == null) {
                        return super.onStartCommand(null, flags, startId);
                    }
                    broadcastIntent.putExtra("fbMode", 129);

                    broadcastIntent.putExtra("IS_DOWNLOADING", getActiveTaskIds().contains(DownloadTasks.buildFavoriteId(favoriteKey, hasActiveFavorite, downloadType)));
                    broadcastIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", favoriteKey);
                    broadcastIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", downloadType);
                    sendBroadcast(broadcastIntent);

                    return super.onStartCommand(null, flags, startId);

                // Cancel. Clearing downloading stops processQueue after the current task; the list
                // and the picture keys are cleared and state 125 is sent. Every call on the HTTP
                // client's dispatcher is cancelled, which ends a running transfer. This case
                // breaks, so the intent still reaches onHandleIntent, which has no case for action
                // 3.
                case 3:
                    downloading = false;
                    if (getActiveTaskIds() != null) {
                        getActiveTaskIds().clear();
                    }
                    prefs.removeKeys2(new String[] { "DISPLAY_PICTURE_ON_LOW_CONNEXION", "DISPLAY_PICTURE_ON_HIGH_CONNEXION" });

                    broadcastState(125, "", favoriteKey, hasActiveFavorite, downloadType);
                    FileDownloader.getHttpClient().dispatcher().cancelAll();
                    break;

                // Registers the literal's hash only once; a second 232 arriving while it is
                // present is dropped.
                case 232:
                    if(getActiveTaskIds().contains("wfrgqtbfvqtbggter_test".hashCode())) {
                      return super.onStartCommand(null, flags, startId);
                    }

                    getActiveTaskIds().add("wfrgqtbfvqtbggter_test".hashCode());
                    break;

                // Any other action, including 2 and 5, registers the guide id and sends the
                // initial state 126 before the download starts.
                default:
                    getActiveTaskIds().add(DownloadTasks.buildFavoriteId(favoriteKey, hasActiveFavorite, downloadType));
                    broadcastIntent.putExtra("fbMode", 126);
                    broadcastIntent.putExtra("BRODCAST_INFO_INTENT", new int[] { 100, 15 });
                    broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", "");
                    broadcastIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", favoriteKey);
                    broadcastIntent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", downloadType);
                    sendBroadcast(broadcastIntent);

                    break;
            }
        } catch (Exception e) {
            AppUtils.logError(e, true);
        }

        // Hands the received intent to IntentService, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Worker-thread handler. Intents are handled one at a time, so a bulk run delays later
     * requests until it ends.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            switch (intent.getIntExtra("action", -1)) {
                // Action 5 is the forced variant and action 2 the normal one; they differ only in
                // the last argument.
                case 5:
                    startDownload(intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"),
                            intent.getBooleanExtra("BCD_DL_NCP", true),
                            intent.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1),
                            intent.getBooleanExtra("action_import", false),
                            intent.getBooleanExtra("action_importd2", false), true);
                    break;

                case 2:
                    startDownload(intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"),
                            intent.getBooleanExtra("BCD_DL_NCP", true),
                            intent.getIntExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", -1),
                            intent.getBooleanExtra("action_import", false),
                            intent.getBooleanExtra("action_importd2", false), false);
                    break;

                // Downloads every distinct guide in the database in two passes over the cursor.
                // The first pass registers all ids; the second downloads each guide in turn while
                // downloading stays true. SKUs that are empty or equal to -1 are skipped in both
                // passes.
                case 232:
                    Cursor c = null;
                    boolean isFromImportData = intent.getBooleanExtra("action_import", false);
                    Context appContext = getApplicationContext();

                    try {
                        c = DestinationQueries.queryDistinctGuides(DatabaseManager.getDatabase(appContext));
                        if (c != null) {
                            int idx_downloadType = c.getColumnIndex("ZDS_ZIDM");
                            int idx_guideSku = c.getColumnIndex("ZGUIDE_SKU");

                            while (c.moveToNext()) {
                                String sku = c.getString(idx_guideSku);

                                if (!StringUtils.isEmpty(sku) && !"-1".equalsIgnoreCase(sku)) {
                                    getActiveTaskIds().add(DownloadTasks.buildFavoriteId(sku, false, c.getInt(idx_downloadType)));
                                }
                            }

                            // Rewinds the cursor so moveToNext starts again at the first row.
                            c.moveToPosition(-1);
                            // Set before the loop so that a cancel during one guide stops the
                            // remaining ones.
                            downloading = true;

                            while (c.moveToNext() && downloading) {
                                String sku = c.getString(idx_guideSku);

                                if (!StringUtils.isEmpty(sku) && !"-1".equalsIgnoreCase(sku)) {
                                    if (isFromImportData) {
                                        // For imported data, each guide's KY_LAST_POP_UP_DISPLAY_
                                        // key is removed before it downloads.
                                        prefs.removeKey("KY_LAST_POP_UP_DISPLAY_" + sku);
                                    }

                                    startDownload(sku, false, c.getInt(idx_downloadType), isFromImportData, false, false);
                                }
                            }

                            // This break leaves the switch from inside try; the finally block
                            // still closes the cursor.
                            break;
                        }

                    } catch (Exception e) {
                        AppUtils.logError(e, true);
                    } finally {
                        AppUtils.closeQuietly(c);
                    }
                    break;
            }

        } catch (Exception e) {
            AppUtils.logError(e, true);
        }
    }

    /**
     * @return the activeTaskIds
     */
    public static synchronized List<Integer> getActiveTaskIds() {
        // Returns the single shared list, not a copy, so callers change it directly.
        return activeTaskIds;
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // All broadcasts, including those sent by tasks, go through LocalBroadcastManager, so only
        // receivers in this process get them.
        LocalBroadcastManager.getInstance(DownloadManadgerCTIntentService.this).sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast with the download state.
     * 
     * @param stateKey
     * @param message
     * @param key
     * @param hasActiveFavorite
     * @param downloadType
     */
    private void broadcastState(int stateKey, String message, final String key, final boolean hasActiveFavorite, int downloadType) {
        if (broadcastIntent == null) {
            return;
        }

        // These four states end a download, so the guide's id is removed. The explicit
        // Integer.valueOf makes remove act on the value rather than an index.
        if (stateKey == 121 || stateKey == 130 || stateKey == 131 || stateKey == 125) {
            getActiveTaskIds().remove(Integer.valueOf(DownloadTasks.buildFavoriteId(key, hasActiveFavorite, downloadType)));
        }

        // message fills both the info and title extras; the download type extra keeps whatever
        // value was last set on the shared Intent.
        broadcastIntent.putExtra("fbMode", stateKey);
        broadcastIntent.putExtra("BRODCAST_INFO_INTENT", message);
        broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", message);
        broadcastIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", key);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Clears state flags, stops the queue, empties the list, and nulls prefs and
        // broadcastIntent. Later sends from a task still running then become no-ops through their
        // null checks, and runDownloadTasks checks prefs for null in its finally block.
        super.onDestroy();

        prefs.removeKeys2("DISPLAY_PICTURE_ON_LOW_CONNEXION", "DISPLAY_PICTURE_ON_HIGH_CONNEXION", "IS_DOWNLOADING_WIKI", "IS_DOWNLOADING_PICTURE", "IS_DOWNLOADING_DATA", "IS_DOWNLOADING_DATA");
        downloading = false;
        tasksToProcess = null;
        getActiveTaskIds().clear();
        prefs = null;
        broadcastIntent = null;

        if (downloader != null) {
            downloader.b();
            downloader = null;
        }
    }

    /**
     * An inner class, so each task reads the service's broadcastIntent, downloading flag and
     * counters; subclasses supply run and may override getWeight. The final overrides turn
     * BaseItem callbacks into progress broadcasts with state 124.
     */
    public abstract class DownloadTask extends BaseItem {
        private final String title;

        /**
         * key of the guide
         */
        private final String key;

        private final GuideFileStatus item;

        /**
         * state of the task
         */
        public boolean succeeded;
        /**
         * Defaults to 1; only the picture task reads it, adding 3.
         */
        public int weight;
        /**
         * Whole task widths added to progress, each scaled by 100 / getWeight(); the constructor
         * starts it at 0.
         */
        int offset;

        /**
         * Constructor.
         * 
         * @param title
         *            the title
         * @param key
         *            the key id
         */
        public DownloadTask(final String title, final String key, GuideFileStatus item) {
            // Starts true, so a task whose run never assigns it counts as a success.
            this.succeeded = true;
            this.weight = 1;
            this.offset = 0;
            this.title = title;
            this.key = key;
            this.item = item;
        }

        public int getWeight() {
            return 1;
        }

        @Override
        public final void onDataReady(int[] progressInfos, String title, GuideFileStatus guideParam) {
            // Nothing is sent once cancelled or when the guide is already usable.
            if (broadcastIntent == null || !downloading || (guideParam != null && guideParam.isUsable())) {
                return;
            }

            // Example with weight 3, {total, done} = {100, 50}, one task completed and offset 0:
            // 50 / 100.0 * 33 = 16.5, plus 200, which the cast turns into 216. That value is sent
            // against a total of numberOfTasks * 200.
            int progressInfo = (int)((progressInfos[1] / ((double)progressInfos[0]) * (100 / getWeight()) + ((numberOfTasksCompleted * 100) + (numberOfTasksCompleted * 100))) + (offset * (100 / getWeight())));
            progressInfos[0] = numberOfTasks * 100;
            progressInfos[0] += numberOfTasks * 100;
            progressInfos[1] = progressInfo;

            if (downloader != null) {
                // The same pair goes to the downloader as a DownloadProgressInfo, with the total
                // first.
                downloader.a(new DownloadProgressInfo((long)progressInfos[0], (long)progressInfos[1], 1, -1.0f));
            }

            broadcastIntent.putExtra("fbMode", 124);
            broadcastIntent.putExtra("BRODCAST_INFO_INTENT", progressInfos);
            // A null title falls back to the task's own title.
            broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", title == null ? this.title : title);
            broadcastIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", this.key);
            sendBroadcast(broadcastIntent);
        }

        /**
         * @return the title
         */
        public final String getTitle() {
            return title;
        }

        /**
         * @param message
         *            the message
         */
        public final void sendError(final String message) {
            // Unlike the progress senders, this one does not check downloading.
            if (broadcastIntent == null) {
                return;
            }

            broadcastIntent.putExtra("fbMode", 121);
            broadcastIntent.putExtra("BRODCAST_INFO_INTENT", message);
            broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", title);
            broadcastIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", key);

            sendBroadcast(broadcastIntent);
        }

        @Override
        public final void onExtracting(int mInstalledVersion, GuideFileStatus guideParam) {
            // Example with 4 passed in, weight 1, no tasks completed and offset 0: 1 / 4.0 * 100 =
            // 25, plus 100, gives 125 out of a total of numberOfTasks * 200.
            int progress = (int)((double)1 / mInstalledVersion * (100 / getWeight()) + 100.0 + ((numberOfTasksCompleted * 100) + (numberOfTasksCompleted * 100)));

            progress += offset * (100 / getWeight());
            int[] info = new int[2];
            info[1] = progress;
            info[0] = (numberOfTasks * 100) + (numberOfTasks * 100);
            sendProgressInfo(info, getString(R.string.Extracting_data), guideParam);
        }

        public final void sendProgressInfo(int[] info, final String progress, GuideFileStatus guideParam) {
            if (broadcastIntent == null || !downloading) {
                return;
            }

            if (guideParam != null && guideParam.isUsable()) {
                return;
            }

            broadcastIntent.putExtra("fbMode", 124);
            broadcastIntent.putExtra("BRODCAST_INFO_INTENT", info);
            broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", progress == null ? this.title : progress);
            broadcastIntent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", key);
            sendBroadcast(broadcastIntent);
        }

        @Override
        public final void onExtractingProgress(int mInstalledVersion, int progress, GuideFileStatus guideParam) {
            // The parameter is overwritten. Example with 3 and 4, weight 1 and one task completed:
            // 3 / 4.0 * 100 = 75, plus 100, plus 200, gives 375. A zero second argument gives an
            // infinite double, which the int cast turns into Integer.MAX_VALUE.
            progress = (int)(((double)mInstalledVersion / progress * (100 / getWeight())) + 100.0 + ((numberOfTasksCompleted * 100) + (numberOfTasksCompleted * 100)));

            progress += offset * (100 / getWeight());
            int[] info = new int[2];
            info[1] = progress;
            info[0] = (numberOfTasks * 100) + (numberOfTasks * 100);
            sendProgressInfo(info, getString(R.string.Extracting_data), guideParam);
        }

        @Override
        public final boolean isReady() {
            // Reports the shared flag, so a cancel from action 3 or onDestroy is visible to
            // whatever holds the task.
            return downloading;
        }
    }
}
