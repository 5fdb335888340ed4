/*
 * Offers three buttons: Facebook login, account creation and email login. It copies the integer
 * "facebook-session" extra from its starting intent into each launched screen and back to its
 * caller on success. Facebook login goes through startFacebookLogin(309), then handleRequest, a
 * background AccountApi.loginWithFacebook call and this class's handleLoginResult, which either
 * finishes or shows a dialog for the status. onActivityResult also finishes with RESULT_OK when a
 * launched screen reports success.
 */
package com.velbevik.view.account;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.net.HttpURLConnection;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.sync.AccountApi;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseFacebookActivity;

public class LoginModeSelectionApiActivity extends BaseFacebookActivity {

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState); 
		
		setContentView(R.layout.guide_chooser_mtrip_login);

		// Launch Facebook login flow
		findViewById(R.id.facebookBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFacebookLogin(309);
			}
		});

		findViewById(R.id.joinMtripBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extra defaults to -1 when the starting intent lacks it; the same default is
				// used wherever it is forwarded.
				ActivityLauncher.openCreateAccount(LoginModeSelectionApiActivity.this, getIntent().getIntExtra("facebook-session", -1));
			}
		});

		findViewById(R.id.loginToMtripBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openMtripLogin(LoginModeSelectionApiActivity.this, getIntent().getIntExtra("facebook-session", -1));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results arriving while request 309 is pending are handled only by the base class.
		if(pendingRequestCode == 309) return;  
		
		//else return after login
		if(resultCode == Activity.RESULT_OK) {
			Intent returnIntent = new Intent();
			// The caller gets back the same session value this screen was started with.
			returnIntent.putExtra("facebook-session", getIntent().getIntExtra("facebook-session", -1));
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
		} 
	}

	@Override
	protected final void handleRequest(int requestId) {
		// Only request 309 starts the login; any other id just closes progress dialog 93.
		if (requestId != 309) {
			hideProgressDialog(93);
		} else {
			showProgressDialog(93);
			new AsyncTask<Void, Integer, Integer>() {

				@Override
				protected Integer doInBackground(Void... params) {
					return login();
				}

				private Integer login() {
					int status;
					try {
						status = AccountApi.loginWithFacebook(getApplicationContext(), getAccessToken(), DatabaseManager.getInstance(getApplicationContext()));
					} catch (Exception e) {
						// Failures are logged and mapped to -1, which falls to the default case of
						// handleLoginResult.
						AppUtils.logException(e, false);
						status = -1;
					}
					return status;

				}

				@Override
				protected void onPostExecute(Integer result) {
					// As in LoginModeSelectionActivity, dialog and result calls are skipped once
					// the screen is closing.
					if (isFinishing()) return;
					hideProgressDialog(93);
					
					if(result != HttpURLConnection.HTTP_OK){
					}

					handleLoginResult(result);
				}
			}.execute();
		}
		// Called for every request id, right after the task starts, before its status is known.
		super.handleRequest(pendingRequestCode);
	}

	@Override
	public final void close() { finish(); }

	@Override
	public final void onLocationUpdate(int requestCode, int resultCode, Location loc) {}

	@Override
	public final boolean isGpsRequired() { return false;}

	@Override
	protected final int handleLoginResult(int result) {
		Intent returnIntent = null;
		// Status 200 finishes with RESULT_OK and returns 0; 205 shows the duplicate-email message,
		// 203 the wrong-password message, and any other code, such as -1 from an exception, shows
		// the generic authentication failure.
		switch(result) {
		case HttpURLConnection.HTTP_OK:	
			returnIntent = new Intent();
			returnIntent.putExtra("facebook-session", getIntent().getIntExtra("facebook-session", -1));
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
			return 0;
		case 205:
			ActivityLauncher.showTextDialog(LoginModeSelectionApiActivity.this,
					getString(R.string.An_account_with_the_same_email_address_already_exists)
					+ "\n\n"
					+ getString(R.string.Please_provide_another_email_address));
			break;
		case 203:
			ActivityLauncher.showTextDialog(LoginModeSelectionApiActivity.this, 
					getString(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect)
					+ "\n\n" + getString(R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password));
			break;
		default:
			ActivityLauncher.showTextDialog(LoginModeSelectionApiActivity.this, 
					getString(R.string.Authentication_failed)
					+ "\n\n" + getString(R.string.Please_retry));
			break;
		}
		// Only the 200 case returns 0; every dialog case returns the status unchanged, so 203
		// returns 203.
		return result;
	}
}
