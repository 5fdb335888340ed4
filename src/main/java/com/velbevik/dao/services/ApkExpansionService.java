/*
 * Configures the Google Play expansion-file downloader service by supplying its licensing public
 * key, salt bytes and alarm receiver class. Each value is read from app resources or class
 * metadata whenever the library asks for it.
 */
package com.velbevik.dao.services;

import android.content.Context;

import com.Kurdistan_tourism.guide.R;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.velbevik.services.ApkExpansionReceiver;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

public class ApkExpansionService extends DownloaderService {

    @Override
    public final String getPublicKey() {
        String key = null;
        Context par = getApplicationContext();
        // The key is stored split across three string resources and joined here. Any failure is
        // logged, and null is returned instead of throwing.
        try {
            key = StringUtils.joinParts(par.getString(R.string.ma_pi_sk), par.getString(R.string.ma_pi_em), par
                    .getString(R.string.ma_pi_ss));
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return key;
    }

    @Override
    public final byte[] getSALT() {
        return GuideUtils.getSaltBytes(getApplicationContext().getResources());
    }

    @Override
    public final String getAlarmReceiverClassName() {
        // The downloader library schedules its alarms to this receiver, so the class must stay
        // registered under this name.
        return ApkExpansionReceiver.class.getName();
    }

}
