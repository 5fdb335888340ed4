/*
 * Two entry points that queue user-data work on the service, drain under the dl4 intent and
 * broadcast the drain result only while the service is still ready. The favorites sync fetches
 * remote user data, stores its user POIs through DownloadTasks.saveDescriptionsAndRelations in one
 * transaction, then removes the listed favorites or user POIs in a second transaction. The status
 * check uploads pictures first, then queues a task that uploads favorites.
 */
package com.velbevik.dao.services.download;

import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.model.Poi;
import com.velbevik.sync.UserDataSync;
import com.velbevik.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserDataSyncTasks {

    /**
     * Shared by both methods, so their broadcasts carry the same intent and differ only in the
     * last value, 14 or 12.
     */
    private static final Intent userDataIntent = new Intent("com.velbevik.dl4");


    public static void scheduleUserDataSync(final AutoSyncManadgerIntentService service) {
        service.enqueue(new AutoSyncManadgerIntentService.SyncTask("") {
            @Override
            public void run() {
                try {
                    Context ctx = service.getApplicationContext();
                    DatabaseManager dbManager = DatabaseManager.getInstance(service.getApplicationContext());

                    // A null reply ends the task early with nothing written.
                    JSONObject remoteData = UserDataSync.fetchUserFavorites(ctx, dbManager);
                    if (remoteData == null) {
                        return;
                    }

                    JSONArray descriptions;
                    // The transaction always ends in finally. It is marked successful whenever
                    // saveDescriptionsAndRelations returns, which it does even after internal
                    // errors because it catches them itself.
                    dbManager.beginTransaction();
                    try {
                        descriptions = remoteData.optJSONArray("user_pois");
                        // Offset 1, task id 0 and a null callback store every POI without cancel
                        // checks or progress reports.
                        DownloadTasks.saveDescriptionsAndRelations(
                                descriptions, dbManager, 1, 0,
                                null);
                        dbManager.setTransactionSuccessful();
                    }
                    finally {
                        dbManager.endTransaction();
                    }


                    // An absent favorites key yields null here. The exception that follows is
                    // reported by the outer catch, after the POIs above are already committed.
                    JSONArray favIds = remoteData.optJSONArray("favorites");
                    if (favIds.length() <= 0) {
                        return;
                    }

                    dbManager.beginTransaction();
                    try {
                        // A positive poi_id removes that favorite. Otherwise the entry's
                        // user_poi_id removes a user POI; optInt passes 0 when the key is missing.
                        for (int i = 0; i < favIds.length(); i++) {
                            JSONObject favId = favIds.getJSONObject(i);
                            int poiId = favId.optInt("poi_id");

                            if (poiId > 0) {
                                Poi.removeFavorite(dbManager, poiId);
                            }
                            else {
                                int userPoiId = favId.optInt("user_poi_id");
                                Poi.removeUserPoi(dbManager, userPoiId);
                            }
                        }
                        // Any failure reading an entry skips this line, so none of this batch's
                        // removals are kept.
                        dbManager.setTransactionSuccessful();
                    }
                    finally {
                        dbManager.endTransaction();
                    }
                }
                catch (Exception e) {
                    AppUtils.reportError(e, false);
                }
            }
        });

        int stt = service.drainQueue(userDataIntent);
        if (service.isReady()) {
            // A drain result of -1 maps to 122, 0 to 125, and any other value to 121, each
            // broadcast with 14.
            switch (stt) {
                case -1: {
                    service.onDataReadyBrodcast(userDataIntent,
                            122, 14);
                    break;
                }

                case 0: {
                    service.onDataReadyBrodcast(userDataIntent,
                            125, 14);
                    break;
                }

                default: {
                    service.onDataReadyBrodcast(userDataIntent,
                            121, 14);
                    break;
                }
            }
        }
    }

    public static void scheduleStatusCheck(AutoSyncManadgerIntentService service) {
        // Built before queueing, so the picture upload and the queued favorites upload use the
        // same sync object.
        final UserDataSync sync = new UserDataSync(DatabaseManager.getInstance(service.getApplicationContext()));

        sync.uploadPictures(service);

        service.enqueue(new AutoSyncManadgerIntentService.SyncTask("") {
            @Override
            public void run() {
                // The task succeeds only when uploadFavorites returns exactly 1.
                succeeded = sync.uploadFavorites(service.getApplicationContext()) == 1;
            }
        });

        int stt = service.drainQueue(userDataIntent);
        if (service.isReady()) {
            // The same mapping as above (-1 to 122, 0 to 125, any other value to 121), broadcast
            // with 12.
            switch (stt) {
                case -1: {
                    service.onDataReadyBrodcast(userDataIntent,
                            122, 12);
                    break;
                }

                case 0: {
                    service.onDataReadyBrodcast(userDataIntent,
                            125, 12);
                    break;
                }

                default: {
                    service.onDataReadyBrodcast(userDataIntent,
                            121, 12);
                    break;
                }
            }
        }
    }

}
