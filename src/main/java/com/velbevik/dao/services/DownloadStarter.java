/*
 * Builds explicit intents for DownloadManadgerCTIntentService, each tagged with an integer action
 * code (3, 2 or 232) plus download and import flags. startDownloadWithSettings reads its extras
 * from AppSettings and then also asks the auto-sync service for action 4, so a single call starts
 * both services.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;

import com.velbevik.tools.AppSettings;

public final class DownloadStarter {

    public static void startDownloadWithSettings(Context context) {
        AppSettings.getInstance(context);
        String city = AppSettings.getCity();
        boolean pref = AppSettings.isPoiTranslated(context);
        Intent intent = new Intent(context, DownloadManadgerCTIntentService.class);
        intent.putExtra("action", 3);
        intent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", city);
        intent.putExtra("BCD_DL_NCP", pref);
        context.startService(intent);
        
        AutoSyncLauncher.startAutoSyncAction(context, 4);
    }

    /**
     * The text, the NCP flag, the watermark and both import flags are passed through unchanged as
     * extras for action 2.
     */
    public static void startDownload(Context context,  String text, boolean updateNCP, int watermark, boolean doImport, boolean ncpImport) {
        Intent intent = new Intent(context, DownloadManadgerCTIntentService.class);
        intent.putExtra("action", 2);
        intent.putExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER", text);
        intent.putExtra("BCD_DL_NCP", updateNCP);
        intent.putExtra("BCD_NCP_SPEED_BIG_HACK_S4_MIC_PHONE", watermark);
        // putExtra returns the same intent, so the chained call puts both import flags on it.
        intent.putExtra("action_import", doImport).putExtra("action_importd2", ncpImport);
        context.startService(intent);
    }

    public static void startImport(Context context, boolean z4ImportCounter) {
        Intent intent = new Intent(context, DownloadManadgerCTIntentService.class);
        intent.putExtra("action", 232);
        intent.putExtra("action_import", z4ImportCounter);
        context.startService(intent);
    }
}
