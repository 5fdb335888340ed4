/*
 * Drives one form that acts as sign-in or sign-up depending on the MODE_KEY intent extra.
 * startBackgroundServices hides every optional section, reveals those the mode needs, and attaches
 * a WaitingButton task. That task validates the form per mode and disables the inputs. It then
 * logs in for modes 51 and 54 or creates an account for 52 and 55 through AccountApi, re-enables
 * the inputs and passes the Integer result code to handleLoginError. That handler maps codes to
 * dialogs; its Resend confirm dialog is keyed by the confirmation string id, which onDialogResult
 * matches to resend the confirmation email in an AsyncTask.
 */
package com.velbevik.view.account;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.sync.AccountApi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;

public class JoinMtripActivity extends BaseFacebookActivity implements View.OnClickListener {

	/**
	 * Form views bound in startBackgroundServices and read by the waiting task and the handlers;
	 * onDestroy clears most of them.
	 */
	private EditTextMtrip nameField;
	private EditTextMtrip lastNameField;
	private EditTextMtrip emailField;
	private EditTextMtrip couponField;
	private EditTextMtrip confirmPasswordField;
	private TextView joinButton;

	/**
	 * Mode from the "MODE_KEY" extra, -1 when absent. It picks the visible sections, the
	 * validation rules, the AccountApi call and the wording of result dialogs.
	 */
	private int mode;
	
	@Override
	public final void onBackRequested() {
		finish();
	}
	
	@Override
	protected final int handleLoginError(int id) {
		// Codes 201, 202 and 203 are handled here without the base handler: 201 and 202 return 0,
		// and 203 returns 203. Code 200 returns 0 after the Resend dialog only in mode 55; any
		// other 200 and every other code go to super.handleLoginError.
		switch(id) {
			case 203: {
				String email = emailField.getText().toString();
				// Mode 54 shows the missing-info error without looking at the text; mode 51 and
				// every other mode go on to the length check below.
				switch (mode) {
					case 51:
						email = emailField.getText().toString();
						break;
					case 54:
						showMissingInfoError(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
						return id;
				}
				// Fewer than two characters gives an error dialog titled Missing_informations;
				// longer text opens the forgot-password dialog prefilled with it.
				if (email == null || email.length() < 2) {
					showErrorDialog(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information, R.string.Missing_informations);
				} else {
					ActivityLauncher.showForgotPasswordDialog(this, email);
				}
				return id;
			}
				
			case 201:
				// The same code is worded per mode. Mode 51 names the entered address as unknown,
				// mode 54 asks for a valid email and password, and every other mode says the
				// account exists unvalidated and a confirmation email was sent.
				switch(mode) {
					case 51:
						final EditTextMtrip emailField1=this.emailField;
						if( emailField1!=null) {
							ActivityLauncher.showOkDialog(this, getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account, emailField1.getText().toString()) );
						}
						break;
					case 54:
						if( emailField!=null) {
							ActivityLauncher.showOkDialog(this, getString(R.string.Please_provide_a_valid_email_and_password) );
							
						}
						break;
					default:
						ActivityLauncher.showOkDialog(this,
								this.getString(R.string.The_account_exists_but_has_not_been_validated__) +
								"\n" +
								this.getString(R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account));
				}
				return 0;

			case 202:
				// The last argument is the key that onDialogResult checks before resending the
				// confirmation.
				ActivityLauncher.showConfirmDialog(this,
						getString(R.string.Resend), getString(R.string.OK),
						getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__),
						R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__);
				return 0;
				
			case 200:
				if(mode==55) {
					ActivityLauncher.showConfirmDialog(this,
							getString(R.string.Resend),getString(R.string.OK),
							getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__)
								,R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__);
					return 0;
				}
				break;
		}
		return super.handleLoginError(id);
	}
	
	@Override
	public final void onDialogResult(int key, String dialogTag, Object param) {
		// The base class sees every dialog result first; the resend below runs only for the
		// confirmation key and only when online.
		super.onDialogResult(key, dialogTag, param);
		
		if(key==R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__ && requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
			// Read on the main thread and captured as final, so the background task works on a
			// plain string.
			final String email = this.emailField.getText().toString();
			new AsyncTask() {
		     	   @Override
		     	   protected final Object doInBackground(Object[] arg0) {
		     		   return resend();
	     	   }
		     	   @Override
		     	   protected final void onPostExecute(Object result) {
		     		   Integer response=(Integer)result;
		     	    	if(!isFinishing()) {
		     	    		sendNotificationMessage(93);
	    	    			// Success is shown as a short message here; any other code, including
	    	    			// -1 from resend on an exception, shows the server connection dialog.
	    	    			if(response.intValue()==200) {
							showMessage(R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account);
	    	    			}
	    	    			else {
	    	    				ActivityLauncher.showOkDialog(JoinMtripActivity.this,getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__,"info@contact.example"));
	    	    			}
	     	    		}
	     	    	}
		     	   // Never throws: an exception is logged and becomes -1, so onPostExecute always
		     	   // unboxes a value.
		     	   private Integer resend() {
						try {
							return Integer.valueOf(AccountApi.resendConfirmation(email, getApplicationContext()));
						} catch(Exception e) {
							AppUtils.logError(e,false);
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
	public final void onEmailSubmitted(String email) {
		if(!AppUtils.isValidEmail(email)) {
			 showMessage(R.string.Please_enter_a_valid_email);
			 return;
		}
		else if(requireNetwork(R.string.You_are_not_connected_to_the_Internet)) 
			requestAuthEmail(email);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.emailField = null;
		this.nameField = null;
		this.couponField = null;
		this.confirmPasswordField = null;
		this.joinButton = null;
	}
	
	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.guide_joinmtrip_activity);
		
		final Context context=getApplicationContext();
		mode=getIntent().getIntExtra("MODE_KEY", -1);
		
		final TextView title = (TextView) findViewById(R.id.titleDescriptionTV);
		
		this.nameField = (EditTextMtrip) findViewById(R.id.nameET);
		this.lastNameField = (EditTextMtrip) findViewById(R.id.lastNameET);
		this.emailField = (EditTextMtrip) findViewById(R.id.yourEmailET);
		this.couponField = (EditTextMtrip) findViewById(R.id.couponET);
		this.confirmPasswordField = (EditTextMtrip) findViewById(R.id.confirmPasswordET);
		
		final View forgotButton = (View)findViewById(R.id.forgotPwdBtn);
		final View userEmailNameLayout = (View)findViewById(R.id.userEmailNameLL);
		final View confirmPasswordLayout = (View)findViewById(R.id.confirmPasswordLL);
		final View passwordLayout = (View)findViewById(R.id.passwordll);
		final View loginLayout = (View)findViewById(R.id.loginLL);
		// Every optional section starts hidden, and the switch on mode at the end reveals only
		// those the mode needs. A new section has to be handled in both places.
		userEmailNameLayout.setVisibility(View.GONE);
		confirmPasswordLayout.setVisibility(View.GONE);
		loginLayout.setVisibility(View.GONE);
		
		forgotButton.setVisibility(View.GONE);

		this.joinButton = (TextView)findViewById(R.id.joinMtripBtn);

		//initing the waitingButton for login/join operation
		((WaitingButton)findViewById(R.id.waitingJoinMtripBtn)).setWaitingTask(new WaitingButton.WaitingTask(){
			@Override
			public void onStart() {
				// Inputs are locked while the request runs so the values sent cannot change;
				// onResult unlocks them.
				JoinMtripActivity.this.nameField.setEnabled(false);
				JoinMtripActivity.this.lastNameField.setEnabled(false);
				JoinMtripActivity.this.emailField.setEnabled(false);
				JoinMtripActivity.this.couponField.setEnabled(false);
				JoinMtripActivity.this.confirmPasswordField.setEnabled(false);
			}

			@Override
			public Object doInBackground() {
				// Inputs are read when the request starts; the coupon field carries the password.
				final String coupon = JoinMtripActivity.this.couponField.getText().toString();
				final String name = JoinMtripActivity.this.nameField.getText().toString();
				JoinMtripActivity.this.lastNameField.getText();
				final String email = JoinMtripActivity.this.emailField.getText().toString();

				final Context context = JoinMtripActivity.this.getApplicationContext();
				// 51 and 54 sign in, 52 and 55 create a new account
				switch (JoinMtripActivity.this.mode) {
					case 51:
					case 54:
						return AccountApi.loginWithEmailPassword(context, email, coupon, DatabaseManager.getInstance(JoinMtripActivity.this.getApplicationContext()));
					case 52:
					case 55: {
						// A 201 from createAccount triggers resendConfirmation, and that call's
						// code replaces 201 as the result. For example, 201 followed by 200 hands
						// 200 to handleLoginError, which in mode 55 shows the Resend dialog.
						int result = AccountApi.createAccount(context, JoinMtripActivity.this.mode, name, email, coupon);
						if(result == 201)
							return AccountApi.resendConfirmation(email, JoinMtripActivity.this.getApplicationContext());
						return result;
					}
				}
				return null;
			}

			@Override
			public boolean onResult(Object result) {
				Integer response=(Integer)result;
				// When the activity is finishing, returns without touching any view.
				if(JoinMtripActivity.this.isFinishing()) return false;
				//reenabling the fields
				JoinMtripActivity.this.nameField.setEnabled(true);
				JoinMtripActivity.this.lastNameField.setEnabled(true);
				JoinMtripActivity.this.emailField.setEnabled(true);
				JoinMtripActivity.this.couponField.setEnabled(true);
				JoinMtripActivity.this.confirmPasswordField.setEnabled(true);

				// The numeric code decides which dialog, if any, is shown.
				JoinMtripActivity.this.handleLoginError(response.intValue());
				return false;

			}

			@Override
			public boolean validate() {
				//validating the form fields
				String coupon = couponField.getText().toString();
				String confirmPassword = confirmPasswordField.getText().toString();

				// Sign-in modes 51 and 54 need a valid email and a password of six or more
				// characters. Every other mode needs a non-blank name and a valid email here.
				switch (JoinMtripActivity.this.mode) {
					case 51:
						if (!AppUtils.isValidEmail(JoinMtripActivity.this.emailField.getText().toString())) {
							JoinMtripActivity.this.emailField.setError(getString(R.string.Please_enter_a_valid_email));
							return false;
						}
						if (!JoinMtripActivity.this.validatePassword(couponField)) return false;

						break;
					case 54:
						if (!AppUtils.isValidEmail(JoinMtripActivity.this.emailField.getText().toString())) {
							JoinMtripActivity.this.emailField.setError(getString(R.string.Please_enter_a_valid_email));
							return false;
						}
						if (!JoinMtripActivity.this.validatePassword(couponField)) return false;

						break;
					default:
						if (StringUtils.isBlank(JoinMtripActivity.this.nameField.getText().toString())) {
							JoinMtripActivity.this.nameField.setError(getString(R.string.Please_enter_a_valid_username_of_at_least_decimalValue__characters, Integer.valueOf(1)));
							return false;
						}
						if (!AppUtils.isValidEmail(JoinMtripActivity.this.emailField.getText().toString())) {
							JoinMtripActivity.this.emailField.setError(getString(R.string.Please_enter_a_valid_email));
							return false;
						}

						break;
					}

				// The sign-up modes also check the password and its confirmation, which must match
				// and be longer than five characters. "abcdef" typed twice passes; "abcdef" with
				// "abcdeg" shows the mismatch message.
				if (JoinMtripActivity.this.mode==52 || JoinMtripActivity.this.mode==55) {
					//validating the password
					if (!JoinMtripActivity.this.validatePassword(couponField)) return false;

					if (coupon == null ||
							confirmPassword == null ||
							confirmPassword.length() <= 5 ||
							!coupon.equals(confirmPassword)) {
						showMessage(R.string.The_passwords_do_not_match);
						return false;
					}

				}
				// The network check runs last, so the offline message appears only once the form
				// itself is valid.
				return requireNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
			}
		});
		forgotButton.setOnClickListener(this);
		// Modes 54 and 51 show the sign-in sections, prefill the email with the stored account id
		// and show the forgot-password button; 54 also makes the email field itself visible. Every
		// other mode shows the sign-up sections, including the confirm-password row, and keeps the
		// forgot button hidden.
		switch(mode) {
			case 54:
				title.setText(R.string.Sign_In);
				this.joinButton.setText(R.string.Log_in);
				userEmailNameLayout.setVisibility(View.VISIBLE);
		        passwordLayout.setVisibility(View.VISIBLE);
		        emailField.setVisibility(View.VISIBLE);
				this.emailField.setText(AppPreferences.getInstance(context).getUserAccount(context).getAccountId(context));
		        forgotButton.setVisibility(View.VISIBLE);
				break;
				
			case 51:
				this.joinButton.setText(R.string.Log_in);
				title.setText(R.string.Sign_In);
				emailField.setText(AppPreferences.getInstance(context).getUserAccount(context).getAccountId(context));
				userEmailNameLayout.setVisibility(View.VISIBLE);
		        passwordLayout.setVisibility(View.VISIBLE);
		        forgotButton.setVisibility(View.VISIBLE);
				break;
				
			default:
				this.joinButton.setText(R.string.Join);
				title.setText(R.string.Sign_Up);
				loginLayout.setVisibility(View.VISIBLE);
				userEmailNameLayout.setVisibility(View.VISIBLE);
				confirmPasswordLayout.setVisibility(View.VISIBLE);
				passwordLayout.setVisibility(View.VISIBLE);
				break;
		}
	}

	public final boolean validatePassword(EditTextMtrip passwordField) {
		// Six characters is the minimum: "12345" sets the error on the field and returns false,
		// while "123456" passes. The error text is built with the same 6.
		if (passwordField.getText().length() < 6) {
			passwordField.setError(getString(R.string.Please_enter_a_password_of_at_least_decimalValue__characters, Integer.valueOf(6)));
			return false;
		}
		return true;
	}
	
	@Override
	public final void onLocationResult(int result, int mins, Location location) {
		
	}
	@Override
	public final boolean shouldRegisterLocationReceiver() {
		return false;
	}

	@Override
	public void onClick(View view) {
		// Only the forgot-password button is handled here; other clicks are ignored.
		if(view.getId() == R.id.forgotPwdBtn) {
			String email;
			// Mode 54 skips the length rule and goes straight to the email format check.
			if(mode == 54)
				email = this.emailField.getText().toString();
			else {
				// Outside mode 54 the email is read from the email field; fewer than 2 characters
				// shows the missing-info error before the email format check.
				email = this.emailField.getText().toString();
				if (email == null || email.length() < 2) {
					showMissingInfoError(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
					return;
				}
			}
			// An invalid email shows a message; a valid one requests the auth email only when the
			// network check passes.
			if(!AppUtils.isValidEmail(email)) {
				showMessage(R.string.Please_enter_a_valid_email); return;
			}
			else if (requireNetwork(R.string.You_are_not_connected_to_the_Internet))
				requestAuthEmail(email);
		}
	}
}
