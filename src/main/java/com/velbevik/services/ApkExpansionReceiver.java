package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.services.ApkExpansionService;
import com.velbevik.tools.AppUtils;

/**
 * The alarm receiver of the APK expansion download (ApkExpansionService.getAlarmReceiverClassName):
 * when the downloader's alarm fires, the download service is started again to go on.
 */
public class ApkExpansionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.startService(new Intent(context, ApkExpansionService.class));
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }
}
