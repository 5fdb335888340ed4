/*
 * JobIntentService whose onHandleWork runs off the main thread. enqueueAction wraps an action code
 * in an intent, and onHandleWork dispatches it: code 10 calls scheduleCheckIns with the database
 * manager, and code 11 calls scheduleReview. Two static helpers compute time differences against
 * the current GMT clock.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class EventIntentService extends JobIntentService {

    public static void enqueueAction(Context context, int action) {
        Intent intent = new Intent(context, EventIntentService.class);
        intent.putExtra("action", action);
        // JobIntentService requires the same job id, here 10, for every enqueue of this class.
        enqueueWork(context, EventIntentService.class, 10, intent);
    }

    /**
     * Seconds from the current GMT instant until the given time in milliseconds; negative once
     * it has passed.
     */
    public static long getSecondsUntil(long time) {
        // Integer division truncates toward zero: a time 2500 ms ahead gives 2, and one 1500 ms
        // past gives -1.
        return (time - Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime()) / 1000;
    }

    /**
     * Seconds from the current GMT instant until the given timestamp in milliseconds.
     */
    public static long elapsedSince(long j) {
        AppUtils.logDebug();
        return StringUtils.timeDifference(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime(), j);
    }

    @Override
    protected void onHandleWork(Intent intent) {
    	if (intent == null)
    		return;
        // A missing action extra reads as -1 and, like any unknown code, does nothing.
        switch (intent.getIntExtra("action", -1)) {
    	    case 10:
    	        CheckingFlightReceiver.scheduleCheckIns(DatabaseManager.getInstance(getApplicationContext()));
    	        return;
		    case 11:
			    UserReviewReceiver.scheduleReview(getApplicationContext());
		    default:
    	        return;
        }


    }
}
