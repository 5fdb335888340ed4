// Stand-in for the APK expansion downloader's progress record (Google Play's, not served).
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {

    public final long mOverallTotal;
    public final long mOverallProgress;
    public final long mTimeRemaining;
    public final float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
