/*
 * Job work that restarts the location service each time work is enqueued; the intent's contents
 * are ignored.
 */
package com.velbevik.services;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.velbevik.dao.services.LocationService;

public class ReactivationService extends JobIntentService {
	@Override
	protected void onHandleWork(Intent intent) {

		LocationService.startService(getApplicationContext());
	}

}
