/*
 * Forwards trip data from a broadcast to TravelTaskLauncher. showEventVisit unwraps the Intent
 * stored under VIEW_INTENT and reads its trip fields, using -1 or false when a field is absent. It
 * then passes them with R.id.myTripRL to handleDestinationClick.
 */
package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.travel.TravelTaskLauncher;

public class EventVisitReceiver extends BroadcastReceiver {
    private Intent dlIntent = new Intent("com.velbevik.dl");
    public EventVisitReceiver() {}

    public static void stopVisit(){}
    public static void clearVisit(){}

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static void showEventVisit(BaseMainMtripActivity activity, final Intent brodcastIntent) {
        // The broadcast must carry VIEW_INTENT; without it the reads below throw
        // NullPointerException.
        final Intent intent = (Intent) brodcastIntent.getParcelableExtra("VIEW_INTENT");
        final String appName = intent.getStringExtra("APP_NAME");
        final boolean organizeTrip = intent.getBooleanExtra("IS_ORGANIZETRIP", false);
        final int destId = intent.getIntExtra("CURRENT_DEST_ID", -1);
        final int voyageId = intent.getIntExtra("VOYAGE_ID", -1);
        final int dayNumber = intent.getIntExtra("DAY_NUMBER", -1);
        final int tripDestId = intent.getIntExtra("DEST_PK", -1);
        final String travelType = intent.getStringExtra("TRAVEL_TYPE");

        TravelTaskLauncher.handleDestinationClick(activity, R.id.myTripRL, appName, organizeTrip, destId, voyageId, dayNumber, tripDestId, travelType);
    }
}
