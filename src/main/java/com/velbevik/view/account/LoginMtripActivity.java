/*
 * Signs in with an email or username and a password. The join button checks the input and the
 * network, hides the keyboard and runs AccountApi.loginWithEmailPassword off the main thread;
 * handleLoginResult then maps the status code. Codes 202 and 201 open two-button dialogs tagged
 * 489302 and 4389302. onConfirm and onCancel2 match those tags to finish, resend the confirmation
 * mail through ResendConfirmationTask, or request an account email. Code 204 starts LogoutTask.
 * emailField is shared by the click handler and those dialog callbacks.
 */
package com.velbevik.view.account;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.sync.AccountApi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

public class LoginMtripActivity extends BaseMtripActivity {
	/**
	 * Kept as a field because the dialog callbacks read the typed address after the click handler
	 * has returned.
	 */
	private EditText emailField;
	
		@Override
		protected final void startBackgroundServices(Bundle savedInstanceState) {
			super.startBackgroundServices(savedInstanceState);
			
			setContentView(R.layout.guide_login_activity);
			
			final Context context = getApplicationContext();
			emailField =  (EditText) findViewById(R.id.yourEmailET);
			final EditText couponField = (EditText) findViewById(R.id.couponET);
			
			final View joinButton = findViewById(R.id.joinMtripBtn);
			
			//retrieve email from profile
			emailField.setText(AppPreferences.getInstance(context).getUserAccount(context).getEmail(context));
			
			joinButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					final String email = emailField.getText().toString();// can be a username or an email address
					// Checks run in order: address, then network, then password; the first one
					// that fails shows its own message and stops the login.
					if (!AppUtils.isValidEmail(email)) { // email field is not valid
						showMissingInfoError(R.string.You_must_provide_a_valid_email_address_or_username);
						return;
					}
					// This field's text is what gets passed to validatePassword and to the API as
					// the password.
					final String coupon = couponField.getText().toString();
					if (!requireNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in)) return;
					if(!validatePassword(coupon)) return;

					// The keyboard is hidden before the progress dialog opens.
					final InputMethodManager imm =  (InputMethodManager) LoginMtripActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(couponField.getWindowToken(), 0);
					
					new AsyncTask<Void, Integer, Integer>(){

						@Override
						protected void onPreExecute() {
							showProgressDialog(93);
							// Disabled for the whole request so repeated taps can't start a second
							// login; onPostExecute enables it again.
							joinButton.setEnabled(false);
						}

						@Override
						protected Integer doInBackground(Void... params) {
							return AccountApi.loginWithEmailPassword(getApplicationContext(), email, coupon, DatabaseManager.getInstance(getApplicationContext()));
						}
						
						@Override
						protected void onPostExecute(Integer result) {
							// On a finishing screen, the dialog and button are left as they are
							// and no result is handled.
							if(isFinishing()) return;
							hideProgressDialog(93);
							if(joinButton!=null) joinButton.setEnabled(true);
							
							handleLoginResult(result);
						}
					}.execute();
				}
			});
		}

	@Override
	public final void close() { finish(); }

	@Override
	public final void onLocationUpdate(int requestCode, int resultCode, Location loc) {}

	@Override
	public final boolean isGpsRequired() { return false; }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared on destroy, after which the callbacks that read it no longer have the field.
		emailField = null;
	}

	@Override
	public final void onConfirm(int requestCode, String action, Object resultData) {
		super.onConfirm(requestCode, action, resultData);
		// OK on the unconfirmed-account dialog closes the screen with RESULT_OK; OK on the
		// invalid-credentials dialog keeps the screen open.
		if (requestCode == 489302) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public final void onCancel2(final int requestCode, String action, Object resultData) {
		super.onCancel2(requestCode, action, resultData);
		// 489302 is the dialog from code 202, so its second button resends the confirmation
		// mail; 4389302 is the dialog from code 201.
		if (requestCode == 489302) {
			if (requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
				new ResendConfirmationTask(this).execute(emailField.getText().toString());
			}
		} else if (requestCode == 4389302) {
			// The address comes from the screen's field, not from the dialog.
			String email = emailField.getText().toString();
			// For example, "a" (length 1) shows the missing-info error, while "ab" reaches
			// isValidEmail and shows the invalid-email message if rejected. Only a valid address
			// with a connection calls requestAuthEmail.
			if (email != null && email.length() >= 2) {
				if (!AppUtils.isValidEmail(email)) {
					showMessage(R.string.Please_enter_a_valid_email);
					return;
				}
				if (requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
					requestAuthEmail(email);
				}
				return;
			}
			showMissingInfoError(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
		}
	}

	@Override
	public final void onErrorMessage(String message) {
		// The message is treated as an email address: an invalid one gets a message, and a valid
		// one requests the account email if online.
		if (!AppUtils.isValidEmail(message)) {
			// email field is not valid
			showMessage(R.string.Please_enter_a_valid_email);
			return;
		}
		if (requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
			requestAuthEmail(message);
		}
	}

	@Override
	protected final int handleLoginResult(int errorCode) {
		// 200 finishes with RESULT_OK and returns 0, 202 shows its dialog and returns 0, and 204
		// starts a logout when online and returns 0. 201 shows its dialog but breaks out and
		// returns -1, as does any unlisted code, which shows nothing.
		switch (errorCode) {
		case 200: // MTRIP user exists and the password is correct
			// return to previous activity
			setResult(Activity.RESULT_OK);
			finish();
			return 0;
		case 202:  // MTRIP user account is not confirmed
			ActivityLauncher.showDialogWithButtons(getSupportFragmentManager(), 
					getString(R.string.The_account_exists_but_has_not_been_validated__),
					getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__), 
					getString(R.string.OK), 
					getString(R.string.Resend),
					489302);
			return 0;
		case 201:  // INVALID EMAIL ADDRESS or PASSWORD
			ActivityLauncher.showDialogWithButtons(getSupportFragmentManager(), 
					getString(R.string.Please_enter_a_valid_email), 
					getString(R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password),  
					getString(R.string.OK), getString(R.string.forgot_password), 
					4389302);
			break;
		case 204:
			// When offline, requireNetwork shows its message and the screen stays open without
			// logging out.
			if (requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
				new LogoutTask(this).execute();
			}
			return 0;
		}
		return -1;
	}
}
