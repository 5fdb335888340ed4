/*
 * Sets a single wall-clock reminder for a cruise and turns it into a notification that opens
 * CruiseRouteMapActivity. scheduleCruiseReminder replaces any earlier reminder, stores the trigger
 * time under key.SAVE_TIME in AppPreferences, and sets an RTC alarm whose intent carries the
 * key.ARR_GEO string taken from arrGeo. When the alarm fires, onReceive offers the route to in-app
 * receivers through an ordered broadcast and posts the notification only if none changed the
 * result code. The fixed number 15543241 is both alarm request code and notification id, so only
 * one reminder and one notification exist at a time.
 */
package com.velbevik.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.handler.NavigationHelper;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.map.CruiseRouteMapActivity;

import java.util.Calendar;

import org.mapsforge.a.a.a;

public class CruiseReceiver extends BroadcastReceiver {
    /**
     * Reused across alarms handled by this instance; onReceive sets its package and overwrites its
     * fbMode and route extras each time.
     */
    private final Intent dlIntent = new Intent("com.velbevik.dl");

    /**
     * Passes the key.ARR_GEO string the alarm carried to a's constructor and opens the result with
     * NavigationHelper.openLocationMap.
     */
    public static void showRouteMap(final BaseMainMtripActivity activity, final Intent intent) {
        final a arrGeo = new a(intent.getStringExtra("key.ARR_GEO"));
        NavigationHelper.openLocationMap(activity, arrGeo);
    }

    /**
     * trigger is wall-clock milliseconds, since the alarm uses RTC_WAKEUP. Any exception is logged
     * and not rethrown.
     */
    public static void scheduleCruiseReminder(Context context, long trigger, final a arrGeo) {
        try {

            final AppPreferences ss = AppPreferences.getInstance(context);
            // Must run before setLong below, because it removes key.SAVE_TIME and would otherwise
            // erase the newly stored time.
            cancelCruiseReminder(context);

            final Intent intent = new Intent(context, CruiseReceiver.class);
            intent.setAction(context.getPackageName() + ".action.CR");
            intent.putExtra("key.ARR_GEO", arrGeo.i());

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Returning here happens after cancelCruiseReminder, so the saved time is already gone
            // and nothing new is stored.
            if (alarmManager == null) return;


            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 15543241, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The Calendar round trip gives back the same milliseconds that were passed in.
            Calendar cruiseCalendar = Calendar.getInstance();
            cruiseCalendar.setTimeInMillis(trigger);

            ss.setLong("key.SAVE_TIME", trigger);

            // Clearing first leaves the alarm set next as the only one under request code
            // 15543241.
            alarmManager.cancel(pendingIntent);
            AppUtils.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, cruiseCalendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Removes the saved time even when no AlarmManager is available. It then cancels the alarm by
     * the same request code, action and component used when scheduling.
     */
    public static void cancelCruiseReminder(Context context) {
        AppPreferences.getInstance(context).removeKey("key.SAVE_TIME");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        final Intent intent = new Intent(context, CruiseReceiver.class);
        // The action must match the scheduled intent for the alarm to be cancelled
        intent.setAction(context.getPackageName() + ".action.CR");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 15543241, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            if ((context.getPackageName() + ".action.CR").equalsIgnoreCase(intent.getAction())) {
                final String route = intent.getStringExtra("key.ARR_GEO");
                final String title = context.getString(R.string.Boat);
                final String bodyString = context.getString(R.string.Hey__It_s_time_go_back__Look_at_the_route_here_);
                dlIntent.setPackage(context.getPackageName());
                dlIntent.putExtra("fbMode", 1122356);
                dlIntent.putExtra("key.ARR_GEO", route);
                // The initial result code 0 equals RESULT_CANCELED, so the notification below is
                // posted only when no in-app receiver changed it.
                context.sendOrderedBroadcast(dlIntent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, Intent intent) {
                        final int resultCode = getResultCode();
                        if (resultCode != Activity.RESULT_CANCELED) {
                            AppUtils.finishBroadcast();
                            return;
                        }
                        AppUtils.finishBroadcast();
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                        stackBuilder.addNextIntentWithParentStack(new Intent(context, GuideContainerSplashScreenActivity.class));
                        final Intent routeIntent = new Intent(context, CruiseRouteMapActivity.class);
                        routeIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", 15543241);
                        routeIntent.putExtra("NOTIFICATION_ID", 15543241);
                        routeIntent.putExtra("title_key", title);
                        routeIntent.putExtra("key.ARR_GEO", route);
                        stackBuilder.addNextIntent(routeIntent);

                        // With request code 0 and FLAG_UPDATE_CURRENT, each reminder reuses one
                        // PendingIntent and replaces its extras. FLAG_ONE_SHOT allows one use,
                        // shared by the tap and the Route action.
                        final PendingIntent pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.Builder nb = NotificationHelper.createNotificationBuilder(context, "ALERT_SHIP_1")
                                .setSmallIcon(R.drawable.online_checking_notification_icon).setContentTitle(title)
                                .setContentText(bodyString).setAutoCancel(true).setContentIntent(pi)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyString));
                        nb.setWhen(System.currentTimeMillis());
                        nb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                        nb.addAction(R.drawable.rating_notification, context.getString(R.string.Route), pi);

                        // Using 15543241 as notification id replaces any earlier cruise
                        // notification instead of adding another.
                        NotificationHelper.getNotificationManager(context, context.getString(R.string.Route), "ALERT_SHIP_1").notify(15543241, nb.build());

                    }
                }, null, 0, null, null);

            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }
}
