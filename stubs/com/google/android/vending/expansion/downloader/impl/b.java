// Stand-in for the APK expansion downloader's download notification (Google Play's, not served;
// the code names it by its obfuscated name): a plain stand-in that shows no notification; the
// download's progress still reaches the app's screens through its own broadcasts.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public class b {

    public b(Context context) {
    }

    /**
     * The screen a tap on the notification would open.
     */
    public void a(PendingIntent clientIntent) {
    }

    /**
     * The file being downloaded, and whether it can be used already.
     */
    public void a(String path, boolean usable) {
    }

    public void a(DownloadProgressInfo progress) {
    }

    /**
     * Takes the notification away.
     */
    public void b() {
    }
}
