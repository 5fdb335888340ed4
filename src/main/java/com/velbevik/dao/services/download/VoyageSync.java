/*
 * Decides whether a voyage needs fetching, downloads it through VoyageApi and imports the response
 * with VoyageImporter. A fetch happens when onlyOne is set, when the network is up and at least
 * 120 minutes have passed since the last fetch, or when the database flags the voyage as needing
 * an update. A 200 response resets the voyage's alarms and visit tracking and saves the full
 * details. Any other valid status applies an update instead. The outcome is tracked in newStatus
 * and newSuccess and mapped to a broadcast code at the end, although several branches broadcast
 * and return early.
 */
package com.velbevik.dao.services.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.ShareSettings;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.Voyage;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.sync.VoyageApi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

/**
 * Downloads a voyage and imports it, then broadcasts the outcome as a code on the "com.velbevik.dl6"
 * intent. A service may be null, in which case nothing is broadcast.
 */
public class VoyageSync
{
    /**
     * A single shared Intent is reused for every broadcast.
     */
    private static final Intent dlIntent = new Intent("com.velbevik.dl6");

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    public static void fetchVoyage(AutoSyncManadgerIntentService service, SyncCallback callback, final Context context, int voyageNo, boolean fetchingTask, boolean onlyOne, boolean ifDiff)
    {
        // If nothing is fetched and nothing changes this value, the closing switch broadcasts 502.
        int newStatus = 502;
        boolean newSuccess = fetchingTask;
        boolean timered = false;
        boolean needsUpdate = false;
        final DatabaseManager db = DatabaseManager.getInstance(context);
        try
        {
            // A voyage number of zero or below names the main voyage, whose rows are read under its
            // own id.
            final int actualFN = voyageNo <= 0 ? VoyageQueries.getMainVoyageId(db) : voyageNo;
            final AppPreferences prefs = AppPreferences.getInstance(context);
            // -1 means the voyage was never fetched. The timer check treats any value below 2 as
            // never fetched.
            long voyageFN = prefs.getLong("LAST_VOYAGE_FETCH_CURRENT1_" + actualFN, -1);

            if (!onlyOne)
            {
                // Example: with the last fetch 90 minutes ago, timered is false, and the fetch
                // happens only if needsUpdate is true.
                timered = AppUtils.isNetworkAvailable(context) && (voyageFN < 2 || StringUtils.minutesBetween(voyageFN, System.currentTimeMillis()) >= 120);
                needsUpdate = VoyageQueries.needsUpdate(db, actualFN);
            }

            if (onlyOne || timered || needsUpdate)
            {
                // The 124 progress broadcast is sent only for onlyOne or needsUpdate runs, not for
                // timer-driven ones.
                if (service != null && !timered) service.onDataReadyBrodcast(dlIntent, 124, 16);

                final HttpResponse hr = VoyageApi.fetchVoyage(context, actualFN, DestinationQueries.hasDestinationsForVoyage(db, actualFN));

                if (hr != null && hr.isValid())
                {
                    if (hr.statusCode == 200)
                    {
                        final JSONObject dataObj = new JSONObject((String) hr.body);
                        final JSONObject voyageObj = dataObj.optJSONObject("voyage");
                        final ContentValues defaultValues = new ContentValues();
                        // The pending timer flag is cleared and the visit and alarm state is
                        // stopped before the voyage fields are overwritten.
                        prefs.remove("TIMER_SET_" + actualFN);

                        EventVisitReceiver.stopVisit();
                        CheckingFlightReceiver.cancelVoyageAlarm(context, actualFN);
                        VoyageImporter.putVoyageFields(db, voyageObj, actualFN, defaultValues);

                        if (service != null) service.onDataReadyBrodcast(dlIntent, 501, 16);
                        // Any result other than -10 broadcasts 121 and returns. Only -10 goes on
                        // to store the raw response and schedule follow-up actions.
                        final int errorNo = VoyageImporter.saveVoyageDetails(db, dataObj, actualFN, false, callback);
                        newStatus = errorNo;

                        if (errorNo != -10)
                        {
                            sendStatus(service);
                            return;
                        }
                        // Returns without any broadcast once the callback is no longer ready.
                        if (!callback.isReady()) return;

                        // on -10 the raw response is stored as a file
                        final AppPaths ap = AppPaths.getInstance(context);
                        StringUtils.writeFile(ap.getWUsctConfPath(), (String) hr.body);
                        newStatus = -1;

                        // Stores the server's own timestamp for the voyage, not the device time.
                        prefs.setLong("LAST_TIME_DESTINATION_FETCHED_N1" + actualFN, voyageObj.optLong("timestamp"));
                        EventIntentService.enqueueAction(context, 10);
                        EventIntentService.enqueueAction(context, 12);
                    }
                    else
                    {
                        // A valid non-200 response is applied as an update. newStatus is left at
                        // 502, so the closing switch broadcasts 502.
                        final JSONObject dataObj2 = new JSONObject((String) hr.body).optJSONObject("voyage");
                        VoyageImporter.updateVoyageJson(db, dataObj2, actualFN);

                        VoyageImporter.saveVoyageUpdate(db, dataObj2, actualFN, false, callback);
                        newStatus = 502;
                    }

                    // When a user account exists, the fetch time is also stamped under a key that
                    // includes the account's rating value.
                    ShareSettings rating = prefs.getUserAccount(context);
                    if (rating != null) prefs.setLong("LAST_TIME_DESTINATION_FETCHED_N1" + actualFN + "_" + rating.rating, System.currentTimeMillis());

                    // Tracking is switched on only if the main voyage exists and has not ended.
                    if (hr.statusCode == 200 || ifDiff)
                    {
                        final Voyage voyageObj2 = VoyageQueries.loadMainVoyage(db, null);
                        if (voyageObj2 != null && !voyageObj2.hasEnded()) VoyageImporter.updateTrackingState(context, true);
                    }
                }
                else
                {
                    // A response that is invalid but not an error counts as success here.
                    final boolean success = hr != null && !hr.isError();
                    // Returns early when the response is null, when onlyOne is set, when there is
                    // no earlier fetch, or when the response is not an error. Failure broadcasts
                    // 121121, and success broadcasts 121.
                    if (hr == null || onlyOne || voyageFN <= 2 || success)
                    {
                        if (!success)
                        {
                            if (service != null) service.onDataReadyBrodcast(dlIntent, 121121, 16);
                            return;
                        }
                        sendStatus(service);
                        return;
                    }
                    // Reached only for an error response when onlyOne is off and an earlier fetch
                    // is on record.
                    if (service == null) return;

                    // status reported if this broadcast fails
                    newSuccess = false;
                    newStatus = -1;
                    service.onDataReadyBrodcast(dlIntent, 122, 16);
                    return;
                }
            }
        }
        catch (Throwable e1)
        {
            AppUtils.reportError(e1, false);
        }

        // A timer-only run without needsUpdate ends as -1 with newSuccess false. That broadcasts
        // 122 without clearing importer state, even when the fetch returned a non-200 response
        // that would otherwise give 502.
        if (!onlyOne && timered && !needsUpdate)
        {
            newStatus = -1;
            newSuccess = false;
        }

        switch (newStatus)
        {
            case 502:
                if (service != null) service.onDataReadyBrodcast(dlIntent, 502, 16);
                break;

            case -1:
                // Importer state is cleared only when newSuccess holds, the main voyage loads and
                // the callback is ready.
                if (newSuccess)
                {
                    final Voyage voyage = VoyageQueries.loadMainVoyage(db, null);
                    if (voyage != null && callback.isReady()) VoyageImporter.clearState();
                }
                if (service != null) service.onDataReadyBrodcast(dlIntent, 122, 16);
                break;

            case 0:
                if (service != null) service.onDataReadyBrodcast(dlIntent, 125, 16);
                break;

            default:
                sendStatus(service);
                break;
        }
    }

    /**
     * Broadcasts code 121, and does nothing when there is no service.
     */
    private static void sendStatus(AutoSyncManadgerIntentService service)
    {
        if (service == null) return;
        service.onDataReadyBrodcast(dlIntent, 121, 16);
    }
}
