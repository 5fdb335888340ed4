/*
 * Collects a promotion code from the user in a custom AlertDialog, sends it to the server for
 * validation and reports the outcome through a PromoCodeListener. The constructor stores the
 * email, store waypoint and two flags. showDialog builds the prompt, whose submit button calls
 * CustomerProvider.validateCustomerPromotion; its callback either hands the first parsed
 * GrabPromotion to the listener or opens an alertMessage box. The static showAddPromoResultMessage
 * overloads stand apart from that flow and show a promotion's confirmation text, and an optional
 * image, in a second dialog.
 */
package com.welsanix.sky.grabsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Show a dialog to allow the application user to enter a promotion code.
 * 
 */
public class PromoCodeDialog {
	/**
	 * Callbacks for the prompt: onPromoCodeValidated fires after the server returns a parsable
	 * promotion, onPromoCodeCanceled comes from the left button, and onPromoCodeHelp comes from
	 * the help button, which is shown only in employee mode.
	 */
	public interface PromoCodeListener {
		public void onPromoCodeValidated(String email, GrabPromotion validatedPromotion);
		public void onPromoCodeCanceled();
		public void onPromoCodeHelp();
	};
	
	private Context context;
	private String email;
	private FragmentActivity fragmentActivity;
	private String storeWaypointID;
	private boolean appliedForAccount;
	/**
	 * Switches the prompt to the employee wording with disclaimer and help button, and replaces
	 * server error text with a fixed invalid-code message.
	 */
	private boolean employeePromoOnly;
	private PromoCodeListener promoCodeListener;
	
	public PromoCodeDialog(Context context, String email, FragmentActivity fragmentActivity, String storeWaypointID, boolean appliedForAccount, boolean employeePromoOnly) {
		this.context = context;
		this.email = email;
		this.fragmentActivity = fragmentActivity;
		this.storeWaypointID = storeWaypointID;
		this.appliedForAccount = appliedForAccount;
		this.employeePromoOnly = employeePromoOnly;
	}
	
	/**
	 * Each call inflates and shows a new prompt for the email given to the constructor.
	 */
	public void showDialog() {
		showAddPromoCode(email);
	}
	
	/**
	 * Shows the dialog box that allows a user to enter a promotion code
	 * (an employee promotion code when employeePromoOnly is set).
	 * 
	 * @param emailAddress The email address the promotion code is validated for.
	 */
	private void showAddPromoCode(final String emailAddress) {

		LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
		final View view1 = layoutInflaterAndroid.inflate(R.layout.edit_text_prompt, null);
		final AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
		alertDialogBuilderUserInput.setView(view1);

		final StyledTextView alertHeader = (StyledTextView) view1.findViewById(R.id.alertHeader);
		final TextView alertText = (TextView) view1.findViewById(R.id.alertText);
		final TextView helpText = (TextView) view1.findViewById(R.id.edit_prompt_help_label);
		final Button helpBtn = (Button) view1.findViewById(R.id.edit_prompt_help_btn);
		final ImageView divider = (ImageView) view1.findViewById(R.id.promo_prompt_divider);
		
		final StyledTextView rightButton = (StyledTextView) view1.findViewById(R.id.rightButton);
	    final StyledTextView leftButton = (StyledTextView) view1.findViewById(R.id.leftButton);
		final EditText inputEditTextBox = (EditText) view1.findViewById(R.id.inputEditTextBox);
		
		
		// Employee mode reveals the disclaimer, help label, help button and divider; the else
		// branch hides all four with GONE so they take no space in the layout.
		if (employeePromoOnly == true) {
			alertHeader.setText(R.string.edit_prompt_enter_employee);
			alertText.setText(R.string.edit_prompt_employee_disclaimer);
			alertText.setVisibility(View.VISIBLE);
			helpText.setVisibility(View.VISIBLE);
			helpBtn.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			
			helpBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(promoCodeListener != null){
						promoCodeListener.onPromoCodeHelp();
					}
				}
			});
		}
		else {
			alertHeader.setText(R.string.edit_prompt_enter_promotion);
			alertText.setVisibility(View.GONE);
			helpText.setVisibility(View.GONE);
			helpBtn.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
		
		GrabStyles styles = Grab.getGrabStyles();
		// A highlighted text color of 0 is treated as unset, which leaves both buttons with the
		// colors from the layout.
		if(styles.getGrabHighlightedTextColor() != 0){
			leftButton.setTextColor(styles.getGrabHighlightedTextColor());
			rightButton.setTextColor(styles.getGrabHighlightedTextColor());
		}

		
		alertDialogBuilderUserInput.setCancelable(true);
		// The dialog is created before the button listeners are attached so each handler can
		// capture it and call dismiss.
		final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
	    
		
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(promoCodeListener != null) {
					promoCodeListener.onPromoCodeCanceled();
				}
				alertDialog.dismiss();
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String templateName = inputEditTextBox.getText().toString().trim();
				
				// Input that is empty after trimming, or that CursusData.isSqlInjectionThreat
				// flags, never reaches the server; the enter_valid_promo_code message is shown and
				// the prompt stays open. For example "  ABC  " is sent as "ABC".
				if (!(templateName.equals("")) && !CursusData.isSqlInjectionThreat(templateName)) {
	
					CustomerProvider cp = new CustomerProvider();
					
					cp.validateCustomerPromotion(fragmentActivity, emailAddress, templateName, storeWaypointID, appliedForAccount, true, new Procedure<HttpGenericResponse<JSONObject>>() {						
						@Override
						public void execute(HttpGenericResponse<JSONObject> response) {
							try {
								// A transport error is shown with its own message; otherwise the
								// JSON body is checked for an exception field before any promotion
								// is read.
								if (response.Error == null) {
									JSONObject json = response.ResponseObject;
									// An exception string longer than one character counts as a
									// rejection. getString throws if the key is absent, which
									// lands in the outer catch and shows that exception's message.
									if (json.getString("exception") != null && json.getString("exception").length() > 1) {
										// In employee mode the server's text is replaced by the
										// fixed promotion_prompt_invalid_code string.
										if (employeePromoOnly) {
											alertMessage(context.getString(R.string.promotion_prompt_invalid_code));
										}
										else {
											alertMessage(json.getString("exception"));
										}
									}
									else {
										
										// Only the first entry of the promotions array is used; a
										// missing array or a parse failure is swallowed here,
										// leaving gp null so the generic failure message below is
										// shown.
										GrabPromotion gp = null;
										try {
											JSONArray arr = response.ResponseObject.getJSONArray("promotions");
											if (arr != null && arr.length() > 0) {
												JSONObject obj = arr.getJSONObject(0);
												gp = GrabPromotion.promotionFromPromotionResponse(obj);
											}
										}
										catch (Exception e)  {}
										
										if (gp != null) {
											promoCodeListener.onPromoCodeValidated(emailAddress, gp);
											// The prompt is dismissed only after success; on every
											// error path it stays open behind the message box so
											// the user can retry.
											alertDialog.dismiss();
										}
										else {
											alertMessage("Failed to validate promotion code.");
										}
									}
								}
								else {
									alertMessage(response.Error.getMessage());
								}
							}
							catch (Exception ge) {
								alertMessage(ge.getMessage());
							}
						}
					});
				} else {
					alertMessage(context.getString(R.string.enter_valid_promo_code));
				}
			}
		});

		alertDialog.show();
	}
	
	public boolean showAddPromoResultMessage(GrabPromotion resultPromotion) {
		return showAddPromoResultMessage(context, resultPromotion);
	}
	
	/**
	 * Shows the confirmation message of a promotion, if it has one.
	 * 
	 * @param context
	 * @param resultPromotion A promotion that was retrieved from the server.
	 * @return true if a message was shown.
	 */
	public static boolean showAddPromoResultMessage(Context context, GrabPromotion resultPromotion) {
		return showAddPromoResultMessage(context, resultPromotion, null);
	}
	
	/**
	 * Shows the confirmation message of a promotion, if it has one.
	 * 
	 * @param context
	 * @param resultPromotion A promotion that was retrieved from the server.
	 * @param listener Listener that allows the caller to act on user dismissed.
	 * @return true if a message was shown.
	 */
	public static boolean showAddPromoResultMessage(final Context context, final GrabPromotion resultPromotion, final DialogInterface.OnDismissListener listener) {
		// A null or empty confirmation message means nothing is shown and false is returned.
		if (resultPromotion.getPromotionConfirmMsg() != null && resultPromotion.getPromotionConfirmMsg().length() > 0) {
			
			final View promptsView = LayoutInflater.from(context).inflate(R.layout.post_webservice_alert_prompt, null);
			final StyledTextView okayButton = (StyledTextView) promptsView.findViewById(R.id.okayConfirmation);
			StyledTextView title = (StyledTextView) promptsView.findViewById(R.id.alertHeader);
			TextView body = (StyledTextView) promptsView.findViewById(R.id.alertText);
			final ImageView sep = (ImageView) promptsView.findViewById(R.id.alertSeperator);
			final ImageView alertImage = (ImageView) promptsView.findViewById(R.id.alertImage);
			
			okayButton.setText(context.getString(R.string.okay));
			title.setText(resultPromotion.getPromotionConfirmMsgTitle() != null && resultPromotion.getPromotionConfirmMsgTitle().length() > 0 ? resultPromotion.getPromotionConfirmMsgTitle() : "Grab");
			body.setText(resultPromotion.getPromotionConfirmMsg());
			
			if(!StringHelpers.isNullOrEmpty(resultPromotion.getPromotionConfirmMsgImage())){
				String url = String.format("%sCursusMenuImages/%s", WebserviceHandler.getImageUrl(), resultPromotion.getPromotionConfirmMsgImage());

				// Volley's ImageLoader calls onResponse at once with a cached bitmap, or with a
				// null bitmap when a fetch is needed, and again when the fetch completes; the null
				// check below skips the empty first call.
				Grab.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
						if(response.getBitmap() != null) {
							android.graphics.drawable.Drawable d = new BitmapDrawable(context.getResources(), response.getBitmap());
							// This sizing runs only while no image is set yet, so only for the
							// first bitmap delivered; the onShow listener below does the same
							// sizing when the drawable is already present at show time.
							if(alertImage.getDrawable() == null){
								// Scale the image to the dialog width, keeping its aspect ratio
								int imgWidth = d.getIntrinsicWidth();
								int imgHeight = d.getIntrinsicHeight();

								int screenWidth = promptsView.getWidth();
								// Height keeps the aspect ratio at the view's width: a 300x200
								// image in a 600-pixel-wide view has ratio 1.5, giving 600 / 1.5 =
								// 400.
								int newHeight = (int)(screenWidth / ((float)imgWidth / (float)imgHeight));

								alertImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, newHeight));
							}
							alertImage.setImageDrawable(d);
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
			}
			else {
				// Without an image name both the image and its separator are removed from the
				// layout.
				alertImage.setVisibility(View.GONE);
				sep.setVisibility(View.GONE);
			}
			AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
			alertDialogBuilderUserInput.setView(promptsView);
			alertDialogBuilderUserInput.setCancelable(true);
			final AlertDialog alertDialog = alertDialogBuilderUserInput.create();
			
			// Covers a bitmap that arrived before the dialog appeared: the same width-based height
			// is applied once the dialog is shown.
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			    @Override
			    public void onShow(DialogInterface dialog) {
			    	if(alertImage.getDrawable() != null){
						int imgWidth = alertImage.getDrawable().getIntrinsicWidth();
				    	int imgHeight = alertImage.getDrawable().getIntrinsicHeight();
			            
			            int screenWidth = promptsView.getWidth();
						int newHeight = (int)(screenWidth / ((float)imgWidth / (float)imgHeight));

						alertImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, newHeight));					
			    	}
			    }
			});
			
			
			okayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			
			// The caller's listener fires on any dismissal, from the OK button or from cancelling,
			// since the dialog is cancelable.
			if (listener != null) {
				alertDialog.setOnDismissListener(listener);
			}
			alertDialog.show();
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows a simple message box with a title and single OK button.
	 * 
	 * @param msg The message to display.
	 */
	public void alertMessage(String msg) {
		LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
		// Reuses the confirmation layout with a fixed "Grab" title and an OK button; each call
		// opens a separate dialog on top of whatever is showing, such as the code prompt.
		final View view1 = layoutInflaterAndroid.inflate(R.layout.post_webservice_alert_prompt, null);

		AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
		alertDialogBuilderUserInput.setView(view1);
		final AlertDialog alertDialog = alertDialogBuilderUserInput.create();

		final StyledTextView alertHeader = (StyledTextView) view1.findViewById(R.id.alertHeader);
		alertHeader.setText("Grab");

		final TextView alertText = (TextView) view1.findViewById(R.id.alertText);
		alertText.setText(msg);

		final StyledTextView okayButton = (StyledTextView) view1.findViewById(R.id.okayConfirmation);
		okayButton.setText("OK");

		okayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}
	
	/**
	 * Replaces any earlier listener; the prompt reads this field only when a button is pressed or
	 * a response arrives, so it can also be set after showDialog.
	 */
	public void setOnPromoCodeListener(PromoCodeListener listener) {
		promoCodeListener = listener;
	}
}
