/*
 * Static entry points that start AutoSyncManadgerIntentService with an integer "action" extra that
 * selects the work to do. startAutoSync is the only path that checks the network. With a
 * connection it clears the pending and running sync flags and starts the service; without one it
 * records in preferences that the user should be asked to sync. startForcedSync and
 * startImportSync add their own extras, and startSyncRefresh delegates to startAutoSyncAction.
 * Exceptions from starting the service are logged here and never reach the caller.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;

import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

public final class AutoSyncLauncher
{

    /**
     * Passes mode 0, so when the device is offline this path always ends in the enableUserAskSyncJ
     * branch.
     */
    public static void startAutoSyncIfEnabled(Context context)
    {
        if (AppPreferences.isAutoSyncEnabled(context))
            startAutoSync(context, 0);
    }

    public static void startAutoSync(Context context, int syncMode)
    {
        if (context == null)
            return;
        try
        {
            AppPreferences.isTrue();
            
            Intent intent;
            // Offline, modes 0 and 9 record the request through enableUserAskSyncJ and every other
            // mode through enableUserAskSync; no service is started in either case.
            if (AppUtils.isNetworkAvailable(context))
            {
                AppPreferences.setSyncPending(context, false);
                AppPreferences.setSyncRunning(context, false);
                intent = new Intent(context, AutoSyncManadgerIntentService.class);
                intent.putExtra("action", syncMode);
                context.startService(intent);
            } else
            if (syncMode == 0 || syncMode == 9)
                AppPreferences.enableUserAskSyncJ(context);
            else
                AppPreferences.enableUserAskSync(context);
        }
        catch (Exception exception)
        {
            AppUtils.logException(exception, false);
        }
    }

    /**
     * Starts the service with only the action code, skipping the network check and flag resets
     * that startAutoSync does.
     */
    public static void startAutoSyncAction(Context context, int syncMode)
    {
        try
        {
            Intent intent = new Intent(context, AutoSyncManadgerIntentService.class);
            intent.putExtra("action", syncMode);
            context.startService(intent);
        }
        catch (Exception exception)
        {
        	AppUtils.logException(exception, false);
        }
    }

    /**
     * Issues two start requests in order: first action 16 with the download flags (reset goes
     * under FORCE_DL, valueFromNetwork under FORCE_DL_ALL_GUIDE), then action 8.
     */
    public static void startForcedSync(Context context, boolean reset, boolean valueFromNetwork)
    {
        try
        {
            Intent intent = new Intent(context, AutoSyncManadgerIntentService.class);
            intent.putExtra("action", 16);
            intent.putExtra("FORCE_DL_ALL_GUIDE", valueFromNetwork);
            intent.putExtra("voy_id", -1);
            intent.putExtra("voy_id1", false);
            intent.putExtra("FORCE_DL", reset);
            context.startService(intent);
            startAutoSyncAction(context, 8);
        }
        catch (Exception exception)
        {
        	AppUtils.logException(exception, false);
        }
    }

    public static void startSyncRefresh(Context context)
    {
        // A null context returns quietly here instead of failing inside startAutoSyncAction.
        if (context == null)
            return;
        startAutoSyncAction(context, 7);
    }

    public static void startImportSync(Context context, boolean ginger, boolean counter, boolean kitNew, String crc)
    {
        try
        {
            Intent intent = new Intent(context, AutoSyncManadgerIntentService.class);
            intent.putExtra("action", 3);
            intent.putExtra("GINGERBREAD", ginger);
            intent.putExtra("KITNEW", kitNew);
            intent.putExtra("KITNEWSK2", crc);
            intent.putExtra("COUNTER", counter);
            intent.putExtra("action_import", true);
            context.startService(intent);
        }
        catch (Exception exception)
        {
        	AppUtils.logException(exception, false);
        }
    }
}
