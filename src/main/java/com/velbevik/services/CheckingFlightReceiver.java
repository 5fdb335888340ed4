/*
 * Schedules, cancels and handles flight online check-in alarms, and turns a fired alarm into a
 * notification. scheduleCheckIns reads airline rows from DestinationQueries. For each flight that
 * has a check-in URL and begins at least a day ahead, it sets an elapsed-realtime alarm whose
 * PendingIntent is keyed by the transport id and carries the notification text as extras. When
 * that alarm arrives, onReceive first offers it to in-app receivers through an ordered broadcast,
 * and posts the notification only if none of them changed the result code. Posting also sets a
 * second alarm on this receiver that removes the notification one hour after the flight start.
 * cancelCheckIns and cancelVoyageAlarm rebuild the same action and request codes so AlarmManager
 * can match the alarms set earlier.
 */
package com.velbevik.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.model.DestinationQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.web.BookingActivity;

public class CheckingFlightReceiver extends BroadcastReceiver {
    /**
     * Reused for every alarm this instance handles; onReceive sets its package and overwrites its
     * extras before each ordered broadcast.
     */
    private final Intent dlIntent = new Intent("com.velbevik.dl");

    /**
     * Cursor columns used: 0 company, 1 arrival city, 2 arrival name, 3 transport id, 7 begin
     * time, 8 check-in URL, 9 voyage id. Any exception stops the loop and is logged, and the
     * cursor is still closed in finally.
     */
    public static void scheduleCheckIns(final DatabaseManager dh) {
        Cursor c = null;
        try {
            c = DestinationQueries.queryAirlineCompanies(dh);
            while (c != null && c.moveToNext()) {
                final long transportBeginTime = c.getLong(7);

                // The result is used as seconds until the flight begins: it is split into hours
                // here and multiplied by 1000 for milliseconds below.
                final long newElapsed = EventIntentService.elapsedSince(transportBeginTime);
                final long hours = newElapsed / 60 / 60;

                // Flights less than a full day away get no alarm. Example: 90000 s left gives
                // hours 25 and a trigger 3,600,000 ms from now. 86399 s gives hours 23 by integer
                // division and is skipped. Exactly 86400 s gives a trigger equal to the current
                // time.
                if (newElapsed >= 0 && hours >= 24) {

                    // Alarm fires 24 hours before the transport begins
                    final long trigger = SystemClock.elapsedRealtime() + ((newElapsed - 86400) * 1000);

                    final String onlineCheckingIn = c.getString(8);
                    // Rows without a check-in URL are skipped before any intent is built, so they
                    // never get an alarm.
                    if (StringUtils.isEmpty(onlineCheckingIn)) continue;
                    final Context ctx = dh.context;
                    final String arrName = c.getString(2);
                    final String arrCity = c.getString(1);
                    final String companyName = c.getString(0);
                    final int transport_id_ket = c.getInt(3);
                    final int voyageId = c.getInt(9);

                    // Every check-in alarm shares the CFR action and this component; only the
                    // request code below tells flights apart.
                    final Intent intent = buildCheckInIntent(ctx);

                    intent.putExtra("TITLE_KEY", ctx.getString(R.string.app_icone_name));


                    // The body is the arrival name, arrival city and company (each passed through
                    // safeText), then a colon and, on a new line, the localized check-in text.
                    final String bodyString = String.format("%s %s \u2708\ufe0f %s:\n%s",
                            StringUtils.safeText(arrName),
                            StringUtils.safeText(arrCity),
                            StringUtils.safeText(companyName),
                            ctx.getString(R.string.Online_check_in_is_now_available));
                    intent.putExtra("body_key", bodyString);

                    intent.putExtra("TRANSPORT_ID_KET", transport_id_ket);

                    intent.putExtra("ONLINE_CHECKING_URL", onlineCheckingIn);
                    intent.putExtra("START_DATE_TZR", transportBeginTime);
                    intent.putExtra("VOYAGE_ID", voyageId);

                    final AlarmManager as = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

                    // The request code is the transport id, so scheduling the same flight again
                    // matches the earlier PendingIntent. FLAG_UPDATE_CURRENT swaps in the new
                    // extras, and AlarmManager replaces the old alarm with the new trigger.
                    final PendingIntent pi = PendingIntent.getBroadcast(ctx, transport_id_ket, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    AppUtils.setAlarm(as, AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi);
                }

            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    /**
     * Creates the alarm intent with action "<package>.action.CFR" aimed at this receiver. Its
     * filterEquals override treats another intent as equal when the action matches ignoring case,
     * when both carry the same positive VOYAGE_ID, or when the default Intent comparison agrees. A
     * null argument is never equal.
     */
    private static Intent buildCheckInIntent(final Context ctx) {
        final String action = ctx.getPackageName() + ".action.CFR";
        return new Intent(ctx, CheckingFlightReceiver.class) {
            @Override
            public final boolean filterEquals(Intent other) {
                if (other == null)
                    return false;
                if (action != null && action.equalsIgnoreCase(other.getAction()))
                    return true;

                int v = other.getIntExtra("VOYAGE_ID", -1);
                if (v > 0 && v == getIntExtra("VOYAGE_ID", -1))
                    return true;

                return super.filterEquals(other);
            }
        }.setAction(action);
    }

    /**
     * Cancels the check-in alarm of every airline row, using each row's transport id as request
     * code with the same action and component as scheduling. Extras are not part of PendingIntent
     * matching, so the bare intent is enough. Returns early without querying when no AlarmManager
     * is available.
     */
    public static void cancelCheckIns(final Context ctx) {
        DatabaseManager dh = DatabaseManager.getInstance(ctx);
        Cursor c = null;
        try {

            final AlarmManager as = (AlarmManager) dh.context.getSystemService(Context.ALARM_SERVICE);
            if (as == null)
                return;

            final Intent intent = buildCheckInIntent(dh.context);
            c = DestinationQueries.queryAirlineCompanies(dh);
            while (c != null && c.moveToNext()) {
                final PendingIntent pIntent = PendingIntent.getBroadcast(dh.context, c.getInt(3), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                as.cancel(pIntent);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        } finally {
            AppUtils.closeCursor(c);
        }

    }

    /**
     * Only rows whose voyage id column equals voyageId are cancelled; alarms of other voyages stay
     * set.
     */
    public static void cancelVoyageAlarm(Context ctx, int voyageId) {
        final AlarmManager as = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (as == null)
            return;
        // Each alarm of the voyage is found by the per-transport request code used when scheduling.
        Cursor c = null;
        try {
            c = DestinationQueries.queryAirlineCompanies(DatabaseManager.getInstance(ctx));
            while (c != null && c.moveToNext()) {
                if (c.getInt(9) != voyageId)
                    continue;
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        ctx, c.getInt(3), buildCheckInIntent(ctx).putExtra("VOYAGE_ID", voyageId), PendingIntent.FLAG_UPDATE_CURRENT);
                as.cancel(pendingIntent);
            }
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    /**
     * Sets a one-shot alarm at the elapsed-realtime trigger that sends CANCEL_NOTIFICATION with
     * the notification id. The notification id doubles as request code, but the different action
     * keeps this PendingIntent apart from the check-in alarm that uses the same transport id.
     */
    public static void scheduleNotificationCancel(Context ctx, int notificationId, long trigger) {
        final AlarmManager as = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(ctx, CheckingFlightReceiver.class);
        intent.setAction(ctx.getPackageName() + ".action.CANCEL_NOTIFICATION");
        intent.putExtra("NOTIFICATION_ID", notificationId);
        final PendingIntent pi = PendingIntent.getBroadcast(ctx, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        AppUtils.setAlarm(as, AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi);
    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        // Three actions are handled in turn: notification removal, device boot and the check-in
        // alarm; any other action is ignored.
        String act = context.getPackageName() + ".action.CANCEL_NOTIFICATION";
        if (act.equalsIgnoreCase(intent.getAction())) {
            // A missing extra yields -1, which is passed to cancelNotification as is.
            int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
            NotificationHelper.cancelNotification(context, notificationId);
            return;
        }

        // AlarmManager alarms are cleared on reboot; on boot this receiver only enqueues action 10
        // on EventIntentService and returns.
        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
            EventIntentService.enqueueAction(context, 10);
            return;
        }

        final String action = context.getPackageName() + ".action.CFR";
        if (action.equalsIgnoreCase(intent.getAction())) {
            final String title = intent.getStringExtra("TITLE_KEY");

            final String bodyString = intent.getStringExtra("body_key");
            final long startDateTZR = intent.getLongExtra("START_DATE_TZR", -1);
            // Defaults to 0 when absent; it serves as notification id and request code below.
            final int transport_id_ket = intent.getIntExtra("TRANSPORT_ID_KET", 0);
            final String onlineChecking = intent.getStringExtra("ONLINE_CHECKING_URL");

            dlIntent.setPackage(context.getPackageName());
            dlIntent.putExtra("fbMode", 1125);
            dlIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", bodyString);
            // The payload joins the transport id and the check-in URL with "###", e.g. "42###"
            // followed by the URL.
            dlIntent.putExtra("BRODCAST_INFO_INTENT", transport_id_ket + "###" + onlineChecking);
            // The ordered broadcast starts with result code 0, which equals
            // Activity.RESULT_CANCELED. The final receiver below therefore posts the notification
            // only when no receiver along the way set another result code.
            context.sendOrderedBroadcast(dlIntent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    final int resultCode = getResultCode();
                    if (resultCode != Activity.RESULT_CANCELED) {
                        AppUtils.finishBroadcast();
                        return;
                    }
                    AppUtils.finishBroadcast();
                    // The back stack puts the splash screen and its parents under BookingActivity.
                    // BookingActivity receives the transport id, the URL, the title and
                    // is_load_web_view_key set to true.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addNextIntentWithParentStack(new Intent(context, GuideContainerSplashScreenActivity.class));
                    final Intent checkingIntent = new Intent(context, BookingActivity.class);
                    checkingIntent.putExtra("TRANSPORT_ID_KET", transport_id_ket);
                    checkingIntent.putExtra("NOTIFICATION_ID", transport_id_ket);
                    checkingIntent.putExtra("url_web_view_key", onlineChecking);
                    checkingIntent.putExtra("title_key", title);
                    checkingIntent.putExtra("is_load_web_view_key", true);
                    stackBuilder.addNextIntent(checkingIntent);

                    // The transport id is the request code, so each flight's notification keeps its own link.
                    final PendingIntent pi = stackBuilder.getPendingIntent(transport_id_ket, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder nb = NotificationHelper.createNotificationBuilder(context, "ALERT_CHANNEL_1")
                            .setSmallIcon(R.drawable.online_checking_notification_icon).setContentTitle(title)
                            .setContentText(bodyString).setAutoCancel(true).setContentIntent(pi)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyString));
                    nb.setWhen(System.currentTimeMillis());
                    nb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                    // The action button fires the same PendingIntent as tapping the notification;
                    // FLAG_ONE_SHOT lets it be used once.
                    nb.addAction(R.drawable.flight_notification, context.getString(R.string.Online_check_in), pi);

                    // The notification id is the transport id, the same id
                    // scheduleNotificationCancel later removes.
                    NotificationHelper.getNotificationManager(context, context.getString(R.string.Alert), "ALERT_CHANNEL_1").notify(transport_id_ket, nb.build());

                    // Schedule removal of the notification one hour after the start date
                    final long trigger = SystemClock.elapsedRealtime() +
                            EventIntentService.elapsedSince(startDateTZR + 3600000) * 1000;
                    // elapsedSince yields seconds here as well. For example, a flight starting in
                    // 2 hours gives 10800 s until start plus one hour, so the removal fires
                    // 10,800,000 ms after now.
                    scheduleNotificationCancel(context, transport_id_ket, trigger);
                }
            }, null, 0, null, null);
        }
    }

}
