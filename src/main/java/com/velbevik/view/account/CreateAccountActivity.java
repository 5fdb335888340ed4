/*
 * Collects a name, an email and a password typed twice, checks them according to the mode in the
 * launching intent, and signs in through AccountApi on an AsyncTask. The Integer code from the
 * server call goes to handleLoginError, which shows the matching dialog. For code 202, and for
 * code 200 in mode 55, it shows a Resend confirm dialog keyed by the confirmation string id, and
 * onDialogResult matches that key to resend the confirmation email on a second AsyncTask. The
 * views are bound in startBackgroundServices and read later by the join listener and the dialog
 * handlers.
 */
package com.velbevik.view.account;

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
import com.velbevik.model.ShareSettings;
import com.velbevik.sync.AccountApi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

public class CreateAccountActivity extends BaseMtripActivity {

	private EditText nameField;
	private EditText emailField;
	/**
	 * Screen mode read from the "MODE_KEY" intent extra, -1 when absent. It selects which inputs
	 * the join button checks and whether code 200 asks for confirmation; any value other than 51
	 * and 54 takes the default checks.
	 */
	private int mode;
	
	@Override
	public final void onBackRequested() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the email view reference; the async callbacks check isFinishing before doing any
		// UI work.
		this.emailField = null;
	}

	@Override
	public final void onDialogResult(int key, String dialogTag, Object param) {
		// Acts only on the Resend confirm dialog, whose key is the confirmation string id that
		// handleLoginError passes for code 202 and for code 200 in mode 55, and only when the
		// network check passes.
		if(key==R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__ && requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
			// Read on the main thread and captured as final, so the background task works on a
			// plain string and never touches the view.
			final String email = this.emailField.getText().toString();
			new AsyncTask() {
		     	   @Override
		     	   protected final Object doInBackground(Object[] arg0) {
		     		   return resend();
	     	   }
		     	   @Override
		     	   protected final void onPostExecute(Object result) {
		     		   Integer response=(Integer)result;
		     	    	// Skips all UI work once the activity is finishing; the notification sent
		     	    	// here pairs with the postEmptyMessage(93) in onPreExecute.
		     	    	if(!isFinishing()) {
		     	    		sendNotificationMessage(93);
	    	    			// Only 200 counts as success; any other value, including the -1 that
	    	    			// resend returns on an exception, shows the server connection dialog.
	    	    			if(response.intValue()==200) {
	    	    				ActivityLauncher.showInfoDialog(CreateAccountActivity.this,getString(R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account));
	    	    			}
	    	    			else {
	    	    				ActivityLauncher.showOkDialog(CreateAccountActivity.this,getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,"info@contact.example"));
	    	    			}
	     	    		}
	     	    	}
		     	   // Never throws: a failure is logged and turned into -1, so onPostExecute always
		     	   // has an Integer to unbox.
		     	   private Integer resend() {
						try {
							return Integer.valueOf(AccountApi.resendConfirmation(email, getApplicationContext()));
						} catch(Exception e) {
							AppUtils.logError(e, false);
							return Integer.valueOf(-1);
						}
		        	   }
		    
				    		      	   @Override
				    		      	   protected final void onPreExecute() {
				    		      		   postEmptyMessage(93);
				    		      	   }
		     }.execute(new Void[0]);
			}
	}
	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		// Kept so the anonymous click listener can pass the activity to the dialog helpers, where
		// this would mean the listener.
		final CreateAccountActivity activity=this;
		setContentView(R.layout.create_account_activity);
		AnalyticsEvents.logActivityView("Create account");
		
		final Context context=getApplicationContext();

		mode=getIntent().getIntExtra("MODE_KEY", -1);
		nameField = (EditText) findViewById(R.id.nameET);
		emailField = (EditText) findViewById(R.id.yourEmailET);
		final EditText couponField = (EditText) findViewById(R.id.couponET);
		final EditText confirmPasswordField = (EditText) findViewById(R.id.confirmPasswordET);

		final View joinButton = (View)findViewById(R.id.joinMtripBtn);

		findViewById(R.id.userEmailNameLL).setVisibility(View.VISIBLE);

		this.emailField.setVisibility(View.VISIBLE);

		// Prefills from the stored account: the email field gets the account id and the name field
		// gets the stored email.
		ShareSettings share = AppPreferences.getInstance(context).getUserAccount(context);
		this.emailField.setText(share.getAccountId(context));
		this.nameField.setText(share.getEmail(context));

		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View arg0) {

				String name=nameField.getText().toString();
				String email=emailField.getText().toString();
				// Mode 51 needs only a non-empty name, mode 54 only a valid email, and every other
				// mode needs both. A failed check shows its message and ends the click.
				switch(mode){
					case 51:
						if (name.length() <= 0) {
							ActivityLauncher.showOkDialog(activity,
									getString(R.string.You_must_provide_a_valid_email_address_or_username));
							return;
						}
						break;

					case 54:
						if (!AppUtils.isValidEmail(email)) {
							showMessage(R.string.Please_enter_a_valid_email);
							return;
						}

						break;

					default:
						if (name == null || name.length() <= 0) {
							ActivityLauncher.showOkDialog(activity, getString(
									R.string.Please_enter_a_valid_username_of_at_least_decimalValue__characters, Integer.valueOf(1)));
							return;
						}
						if (!AppUtils.isValidEmail(email)) {
							showMessage(R.string.Please_enter_a_valid_email);
							return;
						}

						break;
				}
					String coupon=couponField.getText().toString();
					String confirmPassword=confirmPasswordField.getText().toString();

					// After the mode checks, every mode needs a network connection and a password
					// accepted by isPasswordValid.
					if(!requireNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in)) {
						return;
					}
					if (!isPasswordValid(coupon)) return;

					// The confirmation must equal the password and be longer than five characters.
					// "secret1" typed twice passes, while "abc12" typed twice shows the mismatch
					// message even though both entries agree.
					if (coupon == null ||
						confirmPassword == null ||
						confirmPassword.length() <= 5 ||
						!coupon.equals(confirmPassword)) {
						showMessage(R.string.The_passwords_do_not_match);
						return;
					}
					
					// hiding the soft keyboard
					InputMethodManager mgr = (InputMethodManager)activity.getSystemService(INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(couponField.getWindowToken(), 0);

					new AsyncTask() {

						@Override
						protected final Object doInBackground(Object[] arg0) {
							// Signs in with the email and the coupon field's text as the password;
							// the Integer code it returns is handed to handleLoginError.
							return AccountApi.loginWithEmailPassword(
									context,
									email,
									coupon,
									DatabaseManager.getInstance(getApplicationContext()));
						}
						@Override
						protected final void onPreExecute() {
							postEmptyMessage(93);
							// Disabling the button blocks a second tap from starting a parallel
							// request until onPostExecute enables it again.
							joinButton.setEnabled(false);
						}
						@Override
						protected final void onPostExecute(Object result) {
							Integer response=(Integer)result;
							if(!isFinishing()) {
								sendNotificationMessage(93);
								if(joinButton!=null) {
									joinButton.setEnabled(true);
								}
								
								handleLoginError(response.intValue());
								}
					} }.execute(new Void[0]);
				}

		 });
	}
	@Override
	public final void onEmailSubmitted(String msg) {
		// Rejects an invalid email with a message; otherwise requests the auth email only when the
		// network check passes.
		if(!AppUtils.isValidEmail(msg)) {
			 showMessage(R.string.Please_enter_a_valid_email);
			 return;
		}
		else if(requireNetwork(R.string.You_are_not_connected_to_the_Internet)) 
			requestAuthEmail(msg);
	}

	@Override
	protected final int handleLoginError(int code) {
		// The default branch only covers codes other than 200 to 203. Code 201, and 200 outside
		// mode 55, show their dialog if any and then also reach the base handler. Code 202, and
		// 200 in mode 55, return 0 after the Resend dialog. Code 203 returns the code itself
		// without the base handler.
		switch(code) {
			default: return super.handleLoginError(code);

			case 200:
				if(mode==55) {
					ActivityLauncher.showConfirmDialog(this,
							getString(R.string.Resend),getString(R.string.OK),
							getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__)
								,R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__);
					return 0;
				}
				break;
			case 201:
				 // Looks the email view up again by id; the message quotes the address that was
				 // entered.
				 final String name=((EditText)findViewById(R.id.yourEmailET)).getText().toString();
				 ActivityLauncher.showOkDialog(this,getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account, name));
				 break;
			case 202:
				ActivityLauncher.showConfirmDialog(this,
						getString(R.string.Resend), getString(R.string.OK),
						getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__),
						R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__);
				return 0;
			case 203:
				String emailTmp = emailField.getText().toString();
				if (emailTmp == null || emailTmp.length() < 2) {
					showMissingInfoError(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
				} else {
					ActivityLauncher.showForgotPasswordDialog(this, emailTmp);
				}
				return code;
		}
		return super.handleLoginError(code);
	}

	@Override
	public final void onLocationResult(int result, int mins, Location location) {}

	@Override
	public final boolean shouldRegisterLocationReceiver() {
		return false;
	}

	@Override
	public final void onCancel2(int which, String dialogTag, Object info) {}

}
