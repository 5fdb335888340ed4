/*
 * Queues one task that fetches suggested itineraries for itemKey. An inline SyncCallback hands the
 * fetcher's readiness checks and progress to the service. The queue is then drained under the dl5
 * intent, and while the service is still ready the result is broadcast with 15 as the last value.
 */
package com.velbevik.dao.services.download;

import android.content.Intent;

import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.sync.UserDataSync;

public final class ResourceSyncTasks {

    /**
     * One shared intent with action com.velbevik.dl5 is used for draining and for every broadcast
     * from this class.
     */
    private static final Intent resourceIntent = new Intent("com.velbevik.dl5");

    public static void scheduleResourceSync(final String itemKey, AutoSyncManadgerIntentService service) {
        service.enqueue(new AutoSyncManadgerIntentService.SyncTask("") {
            @Override
            public void run() {
                // succeeded is set before the fetch and not changed by it.
                succeeded = true;

                // download itineraries
                UserDataSync.fetchSuggestedItineraries(itemKey,
                        service.getApplicationContext(), new SyncCallback() {
                            @Override
                            public boolean isReady() {
                                return service.isReady();
                            }

                            @Override
                            public void onDataReady(int[] codes, String info,
                                                    GuideFileStatus dataProvider) {
                                // The status argument is dropped; only codes and info are passed
                                // on to the service.
                                service.onDataReady(codes, info, null);
                            }
                        });
            }
        });

        int stt = service.drainQueue(resourceIntent);
        if (service.isReady()) {
            // A drain result of -1 maps to 122, 0 to 125, and any other value to 121.
            switch (stt) {
                case -1: {
                    service.onDataReadyBrodcast(resourceIntent,
                            122, 15);
                    break;
                }

                case 0: {
                    service.onDataReadyBrodcast(resourceIntent,
                            125, 15);
                    break;
                }

                default: {
                    service.onDataReadyBrodcast(resourceIntent,
                            121, 15);
                    break;
                }
            }
        }
    }


}
