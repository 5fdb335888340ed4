// Stand-in for the APK expansion downloader's service (Google Play's, not served): the expansion
// files come through Google Play's licence server, which always refuses here, so no file is ever
// available for download and the service stops as soon as it is started.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stops at once; the library's service would check the licence and download the files.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
