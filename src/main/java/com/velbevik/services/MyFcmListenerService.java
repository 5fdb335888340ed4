/*
 * Turns incoming FCM data messages into notifications, choosing one of three paths from the
 * twi_action and voyage_id keys. A flight check-in message with voyage and transport ids, and a
 * message with neither that action nor a voyage id, is first sent as an app-local ordered
 * broadcast. A final result receiver then posts the notification only if no other receiver set a
 * non-zero result code. Any other message with a voyage id posts an alert notification directly.
 * Each notification opens the splash activity with extras describing the message, and its random
 * id is also the PendingIntent request code.
 */
package com.velbevik.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.Kurdistan_tourism.guide.R;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import java.util.Map;

/**
 * Receives FCM data messages and shows the matching notifications.
 */
public class MyFcmListenerService extends FirebaseMessagingService {


    /**
     * Reused for every chat broadcast; each send sets all four of its extras again, so values from
     * an earlier message are overwritten rather than mixed in.
     */
    private Intent chatBroadcastIntent = new Intent("com.velbevik.dl.chat");
    /**
     * Reused by sendBroadcastNotification, which sets the same four extras on every send and so
     * replaces the previous message's values.
     */
    private Intent broadcastIntent = new Intent("com.velbevik.dl");


    /**
     * Called when message is received.
     *
     * @param message the data from the message
     */
    @Override
    public final void onMessageReceived(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        // A message with a null or empty data map is ignored entirely.
        if (data != null && !data.isEmpty()) {

            String action = data.get("twi_action");
            // The action comparison ignores case; a missing twi_action is null, which does not
            // match, so the message goes down the else branch.
            if ("flight_online_checking".equalsIgnoreCase(action)) {
                // get flight params
                final String voyageId = StringUtils.nullToEmpty(data.get("voyage_id"));
                final String transportId = StringUtils.nullToEmpty(data.get("transport_id"));
                // Both ids are required; if either is absent or empty, the flight message is
                // dropped with no notification and does not fall through to the other branches.
                if (!StringUtils.isEmpty(voyageId) && !StringUtils.isEmpty(transportId)) {
                    String notificationTitle = StringUtils.nullToEmpty(data.get("twi_title"));
                    // An absent or empty title falls back to the app-name string resource; all
                    // three branches repeat this fallback.
                    if (StringUtils.isEmpty(notificationTitle)) {
                        notificationTitle = getString(R.string.app_icone_name);
                    }
                    // Final copies are needed because the anonymous result receiver below captures
                    // these values and reads them only after the broadcast has gone through its
                    // receivers.
                    final String titleFinal = notificationTitle;
                    final String bodyFinal = StringUtils.nullToEmpty(data.get("twi_body"));
                    final Context context = this.getApplicationContext();
                    try {
                        /*
                    Sending an ordered broadcast is different; Intents are dispatched to each recipient one at a time
                     */
                        chatBroadcastIntent.setPackage(context.getPackageName());
                        // The notification intent below gets the same fbMode, ids and notification
                        // id, so in-app receivers and the splash activity see matching extras.
                        chatBroadcastIntent.putExtra("fbMode", 1231243569);
                        chatBroadcastIntent.putExtra("BRODCAST_INFO_TI_INTENT", transportId);
                        chatBroadcastIntent.putExtra("BRODCAST_INFO_VI_INTENT", voyageId);
                        //create ID
                        final int notificationId = Helpers.sRandom.nextInt(20);
                        chatBroadcastIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
                        // Null permission, null scheduler (so the main thread), initial code 0,
                        // and no initial data or extras; the result receiver runs after every
                        // matching in-app receiver, even when there are none.
                        context.sendOrderedBroadcast(chatBroadcastIntent, null,
                                new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        // a result code other than 0 means another receiver already handled the broadcast
                                        int resultCode = getResultCode();
                                        if (resultCode != 0 || false) {
                                            return;
                                        }
                                        // Reached only when no receiver changed the result code
                                        // from 0, so the system notification is the fallback when
                                        // no in-app receiver claimed the message.
                                        Intent chatFlightIntent = new Intent(context, GuideContainerSplashScreenActivity.class);
                                        chatFlightIntent.putExtra("fbMode", 1231243569);
                                        chatFlightIntent.putExtra("BRODCAST_INFO_TI_INTENT", transportId);
                                        chatFlightIntent.putExtra("BRODCAST_INFO_VI_INTENT", voyageId);
                                        chatFlightIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);

                                        // NEW_TASK is required to start an activity from a
                                        // non-activity context. CLEAR_TOP brings an existing
                                        // splash instance forward by removing the activities above
                                        // it.
                                        chatFlightIntent.setAction(Intent.ACTION_MAIN);
                                        chatFlightIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                        chatFlightIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        // FLAG_UPDATE_CURRENT keeps a matching PendingIntent but
                                        // swaps in these extras, so tapping the notification
                                        // delivers the latest ids.
                                        PendingIntent intentChatFlight = PendingIntent.getActivity(context, notificationId, chatFlightIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);

                                        // Posted on chat_channel_1 with default sound, vibration
                                        // and lights; BigTextStyle shows the full body when
                                        // expanded, and auto-cancel removes the notification when
                                        // tapped.
                                        NotificationCompat.Builder notificationChatBuilder =
                                                NotificationHelper.createNotificationBuilder(context, "chat_channel_1")
                                                        .setSmallIcon(R.drawable.flight_notification)
                                                        .setContentTitle(titleFinal)
                                                        .setContentText(bodyFinal).setAutoCancel(true)
                                                        .setContentIntent(intentChatFlight)
                                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyFinal))
                                                        .setDefaults(NotificationCompat.DEFAULT_SOUND
                                                                | NotificationCompat.DEFAULT_VIBRATE
                                                                | NotificationCompat.DEFAULT_LIGHTS);

                                        // The manager is obtained with the Chat channel name and
                                        // the same channel id the builder used; notifying with an
                                        // id that is already shown replaces that notification.
                                        NotificationHelper.getNotificationManager(context,
                                                context.getString(R.string.Chat),
                                                "chat_channel_1")
                                                .notify(notificationId, notificationChatBuilder.build());
                                    }
                                }, null, 0, null, null);
                    } catch (Exception e) {
                        // Failures before or during the send are logged here; the result receiver
                        // runs later, outside this try, so its own exceptions are not caught by
                        // this block.
                        AppUtils.logException(e, false);
                    }

                }
            } else {
                // Non-flight messages: a voyage id selects a direct alert, and without one the
                // message is handled as a general or link notification through the broadcast.
                final String voyageId = StringUtils.nullToEmpty(data.get("voyage_id"));
                if (!StringUtils.isEmpty(voyageId)) {
                    String notificationTitle = StringUtils.nullToEmpty(data.get("twi_title"));
                    if (StringUtils.isEmpty(notificationTitle)) {
                        notificationTitle = getString(R.string.app_icone_name);
                    }
                    final String titleFinal = notificationTitle;
                    final String bodyFinal = StringUtils.nullToEmpty(data.get("twi_body"));
                    final Context context = this.getApplicationContext();
                    try {
                        // The alert is skipped only when both title and body are empty.
                        if (!StringUtils.isEmpty(titleFinal) || !StringUtils.isEmpty(bodyFinal)) {
                            //create ID
                            final int notificationId = Helpers.sRandom.nextInt(20);
                            // Unlike the other two paths, no broadcast is sent first, so in-app
                            // receivers cannot intercept this alert; the body travels under the
                            // BRODCAST_INFO_BUNDLE_TITLE key.
                            Intent alertIntent = new Intent(context, GuideContainerSplashScreenActivity.class);
                            // This fbMode value differs from those of the flight and broadcast
                            // paths, so the splash activity can tell the three apart.
                            alertIntent.putExtra("fbMode", 1231435694);
                            alertIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", bodyFinal);
                            alertIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
                            alertIntent.putExtra("BRODCAST_INFO_VI_INTENT", voyageId);

                            alertIntent.setAction(Intent.ACTION_MAIN);
                            alertIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            PendingIntent intentWithDelayedStart = PendingIntent.getActivity(context, notificationId, alertIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            // Uses ALERT_CHANNEL_1 and the online-checking icon, the same as the
                            // broadcast path below.
                            NotificationCompat.Builder simpleBuilder2 =
                                    NotificationHelper.createNotificationBuilder(context, "ALERT_CHANNEL_1")
                                            .setSmallIcon(R.drawable.online_checking_notification_icon)
                                            .setContentTitle(titleFinal)
                                            .setContentText(bodyFinal).setAutoCancel(true)
                                            .setContentIntent(intentWithDelayedStart)
                                            .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyFinal))
                                            .setDefaults(NotificationCompat.DEFAULT_SOUND
                                                    | NotificationCompat.DEFAULT_VIBRATE
                                                    | NotificationCompat.DEFAULT_LIGHTS);

                            NotificationHelper.getNotificationManager(context,
                                    context.getString(R.string.Alert),
                                    "ALERT_CHANNEL_1")
                                    .notify(notificationId, simpleBuilder2.build());
                        }
                    } catch (Exception e) {
                        // Errors while building or posting the alert are logged and not rethrown.
                        AppUtils.logException(e, false);
                    }

                } else {

                    // Neither flight nor voyage data: the title falls back as above, then a link
                    // is chosen from poi_url or url.
                    String notificationTitle = StringUtils.nullToEmpty(data.get("twi_title"));
                    if (StringUtils.isEmpty(notificationTitle)) {
                        notificationTitle = getString(R.string.app_icone_name);
                    }
                    final String titleFinal = notificationTitle;
                    String url;
                    String poiUrl = StringUtils.nullToEmpty(data.get("poi_url"));
                    // poi_url wins when non-empty. For example, an empty poi_url and a url of "x"
                    // give "x", and when both are empty the link is empty, which
                    // sendBroadcastNotification treats as having no link.
                    if (!StringUtils.isEmpty(poiUrl)) {
                        url = poiUrl;
                    } else {
                        url = StringUtils.nullToEmpty(data.get("url"));
                    }
                    final String link = url;
                    final String body = StringUtils.nullToEmpty(data.get("twi_body"));
                    final Context context = this.getApplicationContext();
                    sendBroadcastNotification(link, body, titleFinal, context);
                }


            }

        }
    }

    /**
     * Offers a link or plain message to in-app receivers through an app-local ordered broadcast
     * and, if none claims it, posts an alert notification. The broadcast and the notification
     * intent carry the same mode, body, id and packed id-plus-url extras.
     */
    private void sendBroadcastNotification(final String url, final String body, final String title, final Context context) {
        try {
            // The test reduces to: continue unless title and body are both empty.
            if (!(StringUtils.isEmpty(title) && StringUtils.isEmpty(body) && StringUtils.isEmpty(title))) {
                final int fbMode;
                // fbMode records whether a usable link exists: a non-empty url that
                // AppUtils.isValidUrl accepts gives 123125, and anything else, including an empty
                // url, gives 12312435.
                if (!StringUtils.isEmpty(url) && AppUtils.isValidUrl(url)) {
                    fbMode = 123125;
                } else {
                    fbMode = 12312435;
                }
                /*
				    Sending an ordered broadcast is different; Intents are dispatched to each recipient one at a time
				 */
                broadcastIntent.setPackage(context.getPackageName());
                // The package set just before restricts delivery to this app's own receivers.
                broadcastIntent.putExtra("fbMode", fbMode);
                broadcastIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", body);
                //create ID
                final int notificationId = Helpers.sRandom.nextInt(20);
                broadcastIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
                // The id and url are packed as id###url; for example, id 7 with url "u" gives
                // "7###u", and an empty url leaves nothing after the separator.
                broadcastIntent.putExtra("BRODCAST_INFO_INTENT", notificationId + "###" + url);
                context.sendOrderedBroadcast(broadcastIntent, null,
                        new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // a result code other than 0 means another receiver already handled the broadcast
                                int resultCode = getResultCode();
                                if (resultCode != 0 || false) {
                                    return;
                                }
                                // Fallback path: the same extras are rebuilt on an explicit intent
                                // to the splash activity, using the fbMode captured from the
                                // enclosing method.
                                Intent delayedIntent = new Intent(context, GuideContainerSplashScreenActivity.class);
                                delayedIntent.putExtra("fbMode", fbMode);
                                delayedIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", body);
                                delayedIntent.putExtra("BRODCAST_INFO_INTENT", notificationId + "###" + url);
                                delayedIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);

                                delayedIntent.setAction(Intent.ACTION_MAIN);
                                delayedIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                delayedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                // The request code is the random id, so FLAG_UPDATE_CURRENT
                                // refreshes any earlier PendingIntent that drew the same id.
                                PendingIntent intentWithDelayedStart = PendingIntent.getActivity(context, notificationId, delayedIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                NotificationCompat.Builder simpleBuilder =
                                        NotificationHelper.createNotificationBuilder(context, "ALERT_CHANNEL_1")
                                                .setSmallIcon(R.drawable.online_checking_notification_icon)
                                                .setContentTitle(title)
                                                .setContentText(body).setAutoCancel(true)
                                                .setContentIntent(intentWithDelayedStart)
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                                                .setDefaults(NotificationCompat.DEFAULT_SOUND
                                                        | NotificationCompat.DEFAULT_VIBRATE
                                                        | NotificationCompat.DEFAULT_LIGHTS);
                                NotificationHelper.getNotificationManager(context,
                                        context.getString(R.string.Alert),
                                        "ALERT_CHANNEL_1")
                                        .notify(notificationId, simpleBuilder.build());
                            }
                        }, null, 0, null, null);
            }
        } catch (Exception e) {
            // Any failure while building or sending the broadcast is logged, and onMessageReceived
            // returns normally.
            AppUtils.logException(e, false);
        }
    }
}
