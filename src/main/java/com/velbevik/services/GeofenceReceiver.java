/*
 * Handles geofence events on the IntentService worker thread and posts a new-location notification
 * for entered points of interest. On an enter transition it first clears every POI's geofence
 * position and sets ZISSELECTEDBYUSER to 1 on all subjects. It then gives each triggering POI the
 * next position number and marks it notified. One triggering geofence produces a notification for
 * that POI, with its distance from the last known location, that opens
 * BrowseResultPoiGeofenceActivity. Several produce one notification naming up to three POIs that
 * opens GuideBrowserGeofenceListActivity. The LabelProvider methods build keys from
 * GuideAdsActivity's class name and the current city.
 */
package com.velbevik.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.NotificationCompat;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.GuideAdsActivity;
import com.velbevik.view.LabelProvider;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;

import java.util.List;

@SuppressLint("Registered") public class GeofenceReceiver extends IntentService implements LabelProvider {

    public GeofenceReceiver() {
        super("GeofenceReceiver");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // First check for errors
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);

            // Error events are dropped without touching the database.
            if (event.hasError()) {
                return;
            }

            // Get the transition type.
            int transition = event.getGeofenceTransition();
            // Test that the reported transition was of interest.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                List<Geofence> geofenceList = event.getTriggeringGeofences();

                // This reset runs before the per-POI updates, so positions restart from 1 on every
                // enter event. After it, MAX(ZGEOFENCE_POSITION) is null and coalesce turns it
                // into 0.
                DatabaseManager.getInstance(getApplicationContext()).execute("UPDATE ZPOI " +
                        " SET ZGEOFENCE_POSITION = null " +
                        " WHERE ZGEOFENCE_POSITION not null");

                DatabaseManager.getInstance(getApplicationContext()).execute("update zsubject set ZISSELECTEDBYUSER=1");

                // Can be null; the distance is then left out of the text.
                Location lastLocation = LocationProvider.getInstance().getLastLocation();

                // An empty trigger list matches neither branch, so after the two updates above no
                // notification is posted.
                if (geofenceList.size() == 1) {
                    // Request ids are parsed as POI primary keys, and only positive ids are
                    // processed. A non-numeric id throws NumberFormatException, which the outer
                    // catch logs, ending the handling.
                    final int id = Integer.valueOf(geofenceList.get(0).getRequestId());
                    if (id > 0) {

                        // Right after the reset this sets the POI's position to 0 + 1 = 1.
                        DatabaseManager.getInstance(getApplicationContext()).execute("UPDATE ZPOI " +
                                " SET  ZGEOFENCE_POSITION = (SELECT coalesce(MAX(ZGEOFENCE_POSITION),0) " +
                                " FROM ZPOI ) +1 , ZGEOFENCE_NOTIFIED=1 " +
                                " WHERE" +
                                " ZPOI.z_pk=" + String.valueOf(id));
                        Poi poi = Poi.findById(id, DatabaseManager.getInstance(getApplicationContext()));
                        // A missing or unnamed POI ends the handling here, after its position and
                        // notified flag were already written.
                        if (poi == null || StringUtils.isEmpty(poi.name)) return;

                        String text = poi.name;
                        if (lastLocation != null) {
                            double distanceM = MapUtils.distanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(), poi.getLatitude(), poi.getLongitude());
                            // Distances of 0.1 m or less are not appended. Otherwise the text
                            // becomes the name, the localized "at" string, a space, and the
                            // distance formatted in the units AppPreferences.isMetricDistance
                            // selects.
                            if (distanceM > 0.1) {
                                text = text + getString(R.string.at) + " " + MapUtils.formatDistance(getApplicationContext(), distanceM, AppPreferences.isMetricDistance(getApplicationContext()));
                            }
                        }

                        Context ctx = getApplicationContext();
                        Intent poiIntent = new Intent(ctx, BrowseResultPoiGeofenceActivity.class);
                        poiIntent.putExtra("fbMode", LocationService.FB_MODE_GEOFENCE);
                        poiIntent.putExtra("_id", id);
                        int voyageId = Poi.getVoyageId(id, (DatabaseManager) DatabaseManager.getInstance(getApplicationContext()));
                        poiIntent.putExtra("ZIDMTRIP", voyageId);
                        // id is positive here, so this equals id. For example, POI 42 gives
                        // notification id 42, request code 42 and the payload "42###" plus its
                        // voyage id, so distinct POIs keep separate notifications.
                        final int notificationId = Math.max(1, id);
                        poiIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);
                        poiIntent.putExtra("BRODCAST_INFO_INTENT", id + "###" + voyageId);
                        poiIntent.setAction(Intent.ACTION_VIEW);
                        poiIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // NEW_TASK is required to start an activity from a service context.
                        // CLEAR_TOP closes activities above an existing instance of the target in
                        // that task.
                        poiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent contentIntent = PendingIntent.getActivity(ctx, notificationId, poiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.Builder nb = NotificationHelper.createNotificationBuilder(ctx, "ALERT_CHANNEL_1").setSmallIcon(R.drawable.online_checking_notification_icon).setAutoCancel(true)
                                .setColor(AppUtils.getColor(getApplicationContext(), R.color.mainColor))
                                .setContentTitle(getString(R.string.New_Location_Found)).setContentText(text).setAutoCancel(true)
                                .setContentIntent(contentIntent)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

                        NotificationHelper.getNotificationManager(ctx, ctx.getString(R.string.Alert), "ALERT_CHANNEL_1").notify(notificationId, nb.build());
                    }
                } else if (geofenceList.size() > 0) {
                    final int maxTitles = 3;
                    // The fixed id means a later multi-POI notification replaces the earlier one.
                    int notifid = 900011;

                    String title = "";
                    final StringBuilder text = new StringBuilder();

                    int i = 0;
                    // Each positive id gets its own increasing position in list order (1, 2, 3 …),
                    // while names are collected only until i reaches maxTitles.
                    for (Geofence g : geofenceList) {
                        String gid = g.getRequestId();
                        final int id = Integer.valueOf(gid);
                        if (id > 0) {

                            DatabaseManager.getInstance(getApplicationContext()).execute("UPDATE ZPOI " +
                                    " SET  ZGEOFENCE_POSITION = (SELECT coalesce(MAX(ZGEOFENCE_POSITION),0) " +
                                    "FROM ZPOI ) +1, ZGEOFENCE_NOTIFIED=1 " +
                                    "WHERE " +
                                    " ZPOI.z_pk=" + String.valueOf(id));

                            // i counts only POIs that have a name, so unnamed ones do not use up a
                            // slot.
                            if (i < maxTitles) {
                                Poi poi = Poi.findById(Integer.valueOf(gid), DatabaseManager.getInstance(getApplicationContext()));
                                if (poi == null || StringUtils.isEmpty(poi.name)) continue;
                                // Trace with names A, B, C, D: A becomes the title, B is appended
                                // with "\n", C without one since i + 1 == 3, and D is skipped. The
                                // result is title "A" and text "B\nC".
                                if (StringUtils.isEmpty(title)) title += poi.name;
                                else {
                                    text.append(poi.name);
                                    text.append(i + 1 == maxTitles ? "" : "\n");
                                }
                                i++;
                            }
                        }
                    }


                    final Context ctx = getApplicationContext();


                    final String messageText = text.toString();

                    final Intent browserIntent = new Intent(ctx, GuideBrowserGeofenceListActivity.class);
                    browserIntent.putExtra("fbMode", LocationService.FB_MODE_GEOFENCE);
                    // notifid is positive, so notifid2 stays 900011.
                    final int notifid2 = Math.max(1, notifid);

                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent contentIntent = PendingIntent.getActivity(ctx, notifid2, browserIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // The collapsed view shows only the first name; the expanded big text adds the
                    // other names on new lines. If no POI had a name, the title is empty.
                    NotificationCompat.Builder nb = NotificationHelper.createNotificationBuilder(ctx, "ALERT_CHANNEL_1").setSmallIcon(R.drawable.online_checking_notification_icon).setAutoCancel(true)
                            .setColor(AppUtils.getColor(getApplicationContext(), R.color.mainColor))
                            .setContentTitle(getString(R.string.New_Location_Found)).setContentText(title).setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(title + "\n" + messageText))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

                    NotificationHelper.getNotificationManager(ctx, ctx.getString(R.string.Alert), "ALERT_CHANNEL_1").notify(notifid2, nb.build());
                }

            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }


    @Override
    public final String getTitle() {
        return null;
    }

    @Override
    public final String getSubtitle() {
        // Result shape: "CURRENT_POSITION_POI_com.velbevik.view.GuideAdsActivity_" followed by the
        // city.
        String name = GuideAdsActivity.class.getName();
        // AppSettings is obtained with the application context before its static getCity() is
        // read.
        AppSettings.getInstance(getApplicationContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppSettings.getCity();
    }

    @Override
    public final String getDescriptionText() {
        return null;
    }

    @Override
    public final String getDisplayName() {
        String name = GuideAdsActivity.class.getName();
        AppSettings.getInstance(getApplicationContext());
        // Same shape as getSubtitle, with the prefix KY_CURRENT_SUBJECT_.
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getCity();
    }
}
