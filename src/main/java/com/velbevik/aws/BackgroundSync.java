/*
 * Runs the push binding sync on an AsyncTask worker thread, so a caller on the main thread is not
 * blocked while it runs.
 */
package com.velbevik.aws;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.sync.PushBindings;

public final class BackgroundSync
{
	public static void startSync(final Context context) {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
				PushBindings.syncBinding(context);
				return null;
			}
		}.execute();
	}
	
}
