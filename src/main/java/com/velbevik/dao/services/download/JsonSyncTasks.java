/*
 * Runs the journal sync on the service's queue. Journal and POI pictures are uploaded first; then
 * a queued task builds a JSON message from the journal, publishes it and records the outcome in
 * succeeded. After runQueuedTasks returns, a state broadcast with requestCode is sent only while
 * the service is still ready.
 */
package com.velbevik.dao.services.download;

import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.sync.JournalSync;
import com.velbevik.tools.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonSyncTasks {

    public static void scheduleJsonSync(AutoSyncManadgerIntentService service,
                                        final int requestCode) {

        final JournalSync journal = service.getFileSync();

        // upload media
        journal.uploadJournalPictures(service);
        journal.uploadPoiPictures(service);

        service.enqueue(new AutoSyncManadgerIntentService.SyncTask("") {
            @Override
            public void run() {
                JSONObject msg = new JSONObject();
                try {
                    journal.putJournal(msg);
                    // A JSONException while filling or publishing the message marks the task
                    // failed instead of propagating.
                    succeeded = journal.publishJournal(msg, service.getApplicationContext());
                } catch (JSONException e) {
                    AppUtils.reportError(e, false);
                    succeeded = false;
                }
            }
        });

        int stt = service.runQueuedTasks();
        if (service.isReady()) {
            // A queue result of -1 maps to state 122, 0 to 125, and any other value to 121.
            switch (stt) {
                case -1: {
                    service.broadcastState(122, requestCode);
                    break;
                }

                case 0: {
                    service.broadcastState(125, requestCode);
                    break;
                }

                default: {
                    service.broadcastState(121, requestCode);
                    break;
                }
            }
        }
    }

}
