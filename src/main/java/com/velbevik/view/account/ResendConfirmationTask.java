/*
 * Resends the account confirmation mail for the address given as the first execute argument, with
 * progress dialog 93 open around the call. Then it shows a sent message on 200, or a
 * server-connection error dialog for any other code.
 */
package com.velbevik.view.account;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.sync.AccountApi;
import com.velbevik.tools.AppUtils;

final class ResendConfirmationTask extends AsyncTask<String, Integer, Integer> {

	final LoginMtripActivity loginActivity;
	@Override
	protected void onPreExecute() {
		loginActivity.showProgressDialog(93);
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Only params[0] is used; LoginMtripActivity passes the text of its email field.
		return register(params);
	}
	private Integer register(String... params) {
		try {
			return AccountApi.resendConfirmation(params[0], loginActivity.getApplicationContext());
		} catch (Exception e) {
			AppUtils.logException(e, false);
			// Exceptions are logged and mapped to -1, which leads to the error dialog.
			return -1;
		}

	}
	@Override
	protected void onPostExecute(Integer result) {
		// When the activity is finishing, no dialog or message is shown.
		if(loginActivity.isFinishing()) return;
		loginActivity.hideProgressDialog(93);
		if(result == HttpURLConnection.HTTP_OK){
			loginActivity.showMessage(R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account);
		}
		else {
			ActivityLauncher.showTextDialog(
					loginActivity, 
					loginActivity.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "contact@support.example"));
		}
	}


	ResendConfirmationTask(LoginMtripActivity activity)
	{
		super();
		loginActivity = activity;
	}
}
