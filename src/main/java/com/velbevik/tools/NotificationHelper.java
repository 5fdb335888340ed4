/*
 * Creates notification builders tinted with the app's main color, and returns the
 * NotificationManager after making sure the named channel exists on Android O and later.
 * cancelNotification removes a posted notification and logs any failure rather than throwing.
 */
package com.velbevik.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.Kurdistan_tourism.guide.R;

public final class NotificationHelper {

    public static NotificationCompat.Builder createNotificationBuilder(Context context, String strChannelId) {
        // The builder is bound to the given channel id; on Android O and later that channel should
        // exist, for example through getNotificationManager.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, strChannelId).setColor(AppUtils.getColor(context, R.color.mainColor));

        return builder;
    }

    public static NotificationManager getNotificationManager(final Context context, final String channelName, final String strChannelId) {

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; on older versions, or when the service is missing,
        // the manager is returned as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNM != null) {

            NotificationChannel notificationChannel = mNM.getNotificationChannel(strChannelId);
            // A channel is created only when absent, so an existing channel keeps its name and
            // settings and later channelName values are ignored.
            if (notificationChannel == null) {

                NotificationChannel mChannel = new NotificationChannel(strChannelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

                // DL_CHANNEL_1 channel has no sound
                if ("DL_CHANNEL_1".equalsIgnoreCase(strChannelId)) {
                    // The id check ignores case; for that channel the sound is cleared before
                    // creation.
                    mChannel.setSound(null, null);
                }
                mChannel.setDescription(channelName);
                mNM.createNotificationChannel(mChannel);

            }
        }
        return mNM;
    }

    public static void cancelNotification(final Context context, final int notifId) {

        try {
            final NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNM != null) mNM.cancel(notifId);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

}
