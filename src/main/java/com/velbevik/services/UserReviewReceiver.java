/*
 * Schedules and delivers a daily review reminder for the current trip group. scheduleReview
 * cancels any existing alarm and sets one for the next 19:00. onReceive re-arms the alarm after
 * boot and, when it fires, posts a notification only if the current group has review activities
 * and unreviewed points of interest. The notification is first offered to in-app receivers through
 * an ordered broadcast and is posted only if none set a result code. Each alarm delivery schedules
 * the next one, whatever the outcome.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.ReviewQuery;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;

import java.util.Calendar;
import java.util.Date;

public class UserReviewReceiver extends BroadcastReceiver {

    /**
     * Reused for each reminder broadcast; only its package and fbMode extra are set, and both get
     * the same values every time.
     */
    private final Intent reviewIntent = new Intent("com.velbevik.dl");

    /**
     * Cancels first, then computes the next 19:00 local time; because the alarm is identified by
     * action and request code, repeated calls still leave a single alarm.
     */
    public static void scheduleReview(Context ctx) {
        try {
            cancelReview(ctx);
            Intent itent = new Intent(ctx, UserReviewReceiver.class);
            // The component, this action string and request code 13241 together identify the
            // alarm; cancelReview and onReceive rely on this exact action.
            itent.setAction(ctx.getPackageName() + ".action.URR");
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Without an AlarmManager, nothing is scheduled and the method returns quietly.
            if (alarmManager == null) {
                return;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 13241, itent, PendingIntent.FLAG_UPDATE_CURRENT);

            //show the review notification at 7:00 pm of each day
            Calendar dueDate = Calendar.getInstance();
            // The due time starts as today at 19:00:00.000 in the device's default time zone.
            dueDate.set(Calendar.HOUR_OF_DAY, 19);
            dueDate.set(Calendar.MINUTE, 0);
            dueDate.set(Calendar.SECOND, 0);
            dueDate.set(Calendar.MILLISECOND, 0);
            Calendar now = Calendar.getInstance();
            Date nowDate = now.getTime();
            // If 19:00 has already passed, the alarm moves to tomorrow: at 20:15 the due time
            // becomes 19:00 the next day, while at 18:00 it stays today. Adding to DAY_OF_WEEK
            // advances the date by one day and carries into the next month or year.
            if (nowDate.after(dueDate.getTime())) {
                dueDate.add(Calendar.DAY_OF_WEEK, 1);
            }
            // Cancel previous pending intent
            alarmManager.cancel(pendingIntent);
            // RTC_WAKEUP uses wall-clock time and wakes the device; the following day's alarm is
            // set from onReceive, not here.
            AppUtils.setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, dueDate.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            // Scheduling errors are logged, and the caller sees no exception.
            AppUtils.logException(e, false);
        }
    }

    /**
     * Rebuilds an intent equal to the scheduled one, with the same component, action and request
     * code 13241. Extras are not part of that match, so none are needed.
     */
    public static void cancelReview(Context ctx) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(ctx, UserReviewReceiver.class);
        // the action must match the scheduled intent for the alarm to be cancelled
        intent.setAction(ctx.getPackageName() + ".action.URR");
        // FLAG_UPDATE_CURRENT returns the existing PendingIntent if there is one and creates one
        // otherwise; either way, cancel clears any alarm set with it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 13241, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);

    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        // Alarms do not survive a reboot, so boot sets the next one; only the reminder action notifies.
        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) scheduleReview(context);
        // Only the reminder action shows the notification; a boot broadcast never matches it, so
        // boot only reschedules.
        if ((context.getPackageName() + ".action.URR").equalsIgnoreCase(intent.getAction())) {
            // The finally block reschedules the next 19:00 alarm after every reminder, whether the
            // notification was shown, skipped or failed.
            try {
                final GroupInfo currentGroup = GroupInfo.loadCurrent(DatabaseManager.getHelper(context));
                // A current group must exist, it must have review activities enabled, and
                // ReviewQuery.hasUnreviewedPoi must return true; otherwise no notification is
                // shown today.
                if (currentGroup != null && currentGroup.hasReviewActivities && ReviewQuery.hasUnreviewedPoi(DatabaseManager.getHelper(context))) {
                    // show review notification
                    final String title = context.getString(R.string.app_icone_name);
                    // Title and body are final so that the result receiver below can capture them.
                    final String body = context.getString(R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__);
                    /*
                    Sending an ordered broadcast is different; Intents are dispatched to each recipient one at a time
                     */
                    reviewIntent.setPackage(context.getPackageName());
                    // fbMode 11256 is the only extra on the review broadcast, and in-app receivers
                    // can match on it.
                    reviewIntent.putExtra("fbMode", 11256);
                    // The result receiver runs last on the main thread, with an initial result
                    // code of 0 that any in-app receiver may change to claim the reminder.
                    context.sendOrderedBroadcast(reviewIntent, null,
                            new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // a result code other than 0 means another receiver already handled the broadcast
                                    int resultCode = getResultCode();
                                    if (resultCode != 0) {
                                        AppUtils.logDebug();
                                        return;
                                    }
                                    AppUtils.logDebug();
                                    // The back stack holds the splash activity and its declared
                                    // parents, with the review list on top, so pressing back from
                                    // the review list returns to the splash screen.
                                    final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                                    stackBuilder.addNextIntentWithParentStack(new Intent(context, GuideContainerSplashScreenActivity.class));
                                    final Intent delayedIntent = new Intent(context, UserReviewListActivity.class);
                                    // Fixed id 13241 matches the notify call below and is passed
                                    // under two keys to the review list; each new reminder
                                    // replaces the previous one instead of stacking.
                                    delayedIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", 13241);
                                    delayedIntent.putExtra("NOTIFICATION_ID", 13241);
                                    // get title value
                                    delayedIntent.putExtra("title_key", title);
                                    stackBuilder.addNextIntent(delayedIntent);
                                    // Request code 0 with FLAG_ONE_SHOT means the PendingIntent
                                    // can be sent only once; since the tap and the Rate action
                                    // share it, only the first of the two launches the stack.
                                    final PendingIntent intentWithDelayedStart = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                                    NotificationCompat.Builder simpleBuilder = NotificationHelper
                                            .createNotificationBuilder(context, "ALERT_CHANNEL_1")
                                            .setSmallIcon(R.drawable.online_checking_notification_icon)
                                            .setContentTitle(title)
                                            .setContentText(body)
                                            .setAutoCancel(true)
                                            .setContentIntent(intentWithDelayedStart)
                                            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                                            .setWhen(System.currentTimeMillis())
                                            .setDefaults(NotificationCompat.DEFAULT_SOUND
                                                    | NotificationCompat.DEFAULT_VIBRATE
                                                    | NotificationCompat.DEFAULT_LIGHTS)
                                            ;
                                    simpleBuilder.addAction(R.drawable.rating_notification, context.getString(R.string.Rate_it__), intentWithDelayedStart);
                                    // Posted under the Event channel name on ALERT_CHANNEL_1 with
                                    // the fixed id 13241.
                                    NotificationHelper.getNotificationManager(context,
                                            context.getString(R.string.Event),
                                            "ALERT_CHANNEL_1")
                                            .notify(13241, simpleBuilder.build());
                                }
                            }, null, 0, null, null);
                }
            } catch (Exception e) {
                // Database or notification errors are logged, and the finally block still
                // reschedules the alarm.
                AppUtils.logException(e, false);
            } finally {
                // schedule next alarm
                scheduleReview(context);
            }
        }
    }

}
