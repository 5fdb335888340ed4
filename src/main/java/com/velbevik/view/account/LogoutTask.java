/*
 * Logs out for LoginMtripActivity: shows progress dialog 93, calls AppPreferences logout off the
 * main thread, then closes the activity with RESULT_OK whatever the logout returned.
 */
package com.velbevik.view.account;

import android.app.Activity;
import android.os.AsyncTask;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppPreferences;

final class LogoutTask extends AsyncTask<Void, Void, Boolean> {

	final LoginMtripActivity loginActivity;
	@Override
	protected void onPreExecute() {
		loginActivity.showProgressDialog(93);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return checkSession();
	}
	private Boolean checkSession() {
		try {
			return AppPreferences.getInstance(loginActivity.getApplicationContext()).logout(loginActivity.getApplicationContext(), DatabaseManager.getInstance(loginActivity.getApplicationContext()));
		} catch (Exception e) {
			// Exceptions become false; onPostExecute does not read the value, so the screen closes
			// either way.
			return false;
		}
	}
	@Override
	protected void onPostExecute(Boolean result) {
		// On a finishing activity, nothing is touched.
		if(loginActivity.isFinishing()) return;
		loginActivity.hideProgressDialog(93);
		loginActivity.setResult(Activity.RESULT_OK);
		loginActivity.finish();
	}


	LogoutTask(LoginMtripActivity activity)
	{
		super();
		loginActivity = activity;
	}
}
