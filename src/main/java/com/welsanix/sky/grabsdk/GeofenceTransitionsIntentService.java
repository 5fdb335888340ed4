package com.welsanix.sky.grabsdk;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for geofence transition changes.
 *
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Creates a notification
 * as the output.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    protected static final String TAG = "geofence-transitions-se";

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public GeofenceTransitionsIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }
    @Override
    public void onCreate(){
        super.onCreate();
    }

    /**
     * Handles incoming intents.
     * @param intent sent by Location Services. This Intent is provided to Location
     *               Services (inside a PendingIntent) when addGeofences() is called.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // On error, the message is computed but neither logged nor shown, and the event is
        // dropped.
        if (geofencingEvent.hasError()) {
            GeofenceErrorMessages.getErrorString(this,
                    geofencingEvent.getErrorCode());
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // Send notification with the transition details.
            String geofenceDetails = getGeofenceTransitionDetails(this, geofenceTransition, triggeringGeofences) ;
            sendNotification( "Grab hold order nearby here", geofenceDetails );

        }
    }

    /**
     * Gets transition details and returns them as a formatted string.
     *
     * @param context               The app context.
     * @param geofenceTransition    The ID of the geofence transition.
     * @param triggeringGeofences   The geofence(s) triggered.
     * @return                      The transition details formatted as String.
     */
    private String getGeofenceTransitionDetails(
            Context context,
            int geofenceTransition,
            List<Geofence> triggeringGeofences) {

        // Get the Ids of each geofence that was triggered.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        // Joins the request ids of the triggering geofences, e.g. "a, b".
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ",  triggeringGeofencesIdsList);

        return triggeringGeofencesIdsString;
    }

    /**
     * Posts a notification in the notification bar to the user to open the app
     * @param geofenceTransitionString   Geofence transitions string containing a detailed
     *                                   description of the geofence transition.
     */
    private void sendNotification(String title, String geofenceTransitionString) {
        Intent launchIntent = new Intent(getApplicationContext(), OrdersHistoryActivity.class);

        // TaskStackBuilder maintains BackStack when launching specific Activity
        // PendingIntent is wrapper for Intent
        //   This will allow the current intent (OrdersHistoryActivity) to be used at a later time
        TaskStackBuilder stackBuilder = TaskStackBuilder.create( this );
        // Adds the home activity as parent so back navigation from the notification returns there.
        stackBuilder.addParentStack( CursusHomeActivity.class );
        stackBuilder.addNextIntent(launchIntent);
        PendingIntent notificationPendingIntent =
               stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon( R.drawable.icon_grab )
                .setLargeIcon( BitmapFactory.decodeResource( getResources(), R.drawable.icon_grab) )
                .setColor( getResources().getColor( R.color.cursus_white) )
                .setContentTitle(title)
                .setContentText(geofenceTransitionString)
                .setContentIntent(notificationPendingIntent);
        builder.setAutoCancel(true);

        // Get an instance of the Notification manager
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 0 means each notification replaces the previous one.
        mNotificationManager.notify(0, builder.build());
    }

    /**
     * Maps a transition type to a word; other types give "unknown".
     */
    private String getTransitionString( int transitionType ){
        switch( transitionType ){
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "entered";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "exit";
            default:
                return "unknown";
        }
    }
}
