/*
 * Shows a two-button prompt built as an AlertDialog from the edit_text_prompt layout, with a
 * header, an optional message and, when a hint is given, a text input. The constructors only store
 * the texts. Click listeners must be set before showDialog, because they are attached to the
 * buttons there. Every edit to the input is copied into _editTextValue for getEditTextValue, and
 * dismiss closes the dialog that showDialog last opened.
 */
package com.welsanix.sky.grabsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class YesNoPromptDialog {

	private Context _context;
	private String _header = "";
	private String _alertMsg = "";
	private String _leftButtonText = "";
	private String _rightButtonText = "";
	private String _editTextHint = "";
	private String _editTextValue = "";
	private View.OnClickListener _rightButtonOnClickListener;
	private View.OnClickListener _leftButtonOnClickListener;
	private AlertDialog _currentDialog;

	/**
	 * The empty hint keeps the text input hidden.
	 */
	public YesNoPromptDialog(Context context, String header, String alertMsg,
	                         String leftButtonText, String rightButtonText) {
		this(context, header, alertMsg, leftButtonText, rightButtonText, "");
	}

	public YesNoPromptDialog(Context context, String header, String alertMsg,
	                         String leftButtonText, String rightButtonText, String editTextHint) {

		_context = context;
		_header = header;
		_alertMsg = alertMsg;
		_leftButtonText = leftButtonText;
		_rightButtonText = rightButtonText;
		_editTextHint = editTextHint;
		_editTextValue = "";
	}

	/**
	 * Each call inflates a fresh view and overwrites _currentDialog, so dismiss() reaches only the
	 * most recent dialog.
	 */
	public void showDialog() {

		LayoutInflater inflater = LayoutInflater.from(_context);
		View dialogView = inflater.inflate(R.layout.edit_text_prompt, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setView(dialogView);

		StyledTextView alertHeader = (StyledTextView) dialogView.findViewById(R.id.alertHeader);
		StyledTextView alertText = (StyledTextView) dialogView.findViewById(R.id.alertText);
		StyledTextView rightButton = (StyledTextView) dialogView.findViewById(R.id.rightButton);
		StyledTextView leftButton = (StyledTextView) dialogView.findViewById(R.id.leftButton);
		EditText inputEdittextBox = (EditText) dialogView.findViewById(R.id.inputEditTextBox);
		TextView helpLabel = (TextView) dialogView.findViewById(R.id.edit_prompt_help_label);
		Button helpButton = (Button) dialogView.findViewById(R.id.edit_prompt_help_btn);

		ImageView divider = (ImageView) dialogView.findViewById(R.id.promo_prompt_divider);

		// 0 means no color is configured. The continue-button color is applied as the text color
		// of both buttons.
		if (Grab.getGrabStyles().getGrabContinueButtonBackgroundColor() != 0) {
			rightButton.setTextColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());
			leftButton.setTextColor(Grab.getGrabStyles().getGrabContinueButtonBackgroundColor());

		}
		alertHeader.setText(_header);
		// An empty or null message keeps the text the layout already holds.
		if (!StringHelpers.isNullOrEmpty(_alertMsg)) {
			alertText.setText(_alertMsg);
		}

		// A non-empty hint is the only thing that enables the input. The divider shows exactly
		// when the input is hidden.
		if (!StringHelpers.isNullOrEmpty(_editTextHint)) {
			inputEdittextBox.setHint(_editTextHint);
			inputEdittextBox.setVisibility(View.VISIBLE);
			inputEdittextBox.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Runs after each edit, so the value always matches the box. It stays "" if
					// the user never types.
					YesNoPromptDialog.this._editTextValue = s.toString();
				}
			});
			divider.setVisibility(View.GONE);
		} else {
			inputEdittextBox.setVisibility(View.GONE);
			divider.setVisibility(View.VISIBLE);
		}

		leftButton.setText(_leftButtonText);
		rightButton.setText(_rightButtonText);

		helpLabel.setVisibility(View.GONE);
		helpButton.setVisibility(View.GONE);

		// A cancelable dialog can be closed with the back key, which calls neither button
		// listener.
		builder.setCancelable(true);

		_currentDialog = builder.create();
		// A button with no listener does nothing when tapped. The listeners do not close the
		// dialog either, so callers call dismiss() themselves.
		if (_leftButtonOnClickListener != null) {
			leftButton.setOnClickListener(_leftButtonOnClickListener);
		}

		if (_rightButtonOnClickListener != null) {
			rightButton.setOnClickListener(_rightButtonOnClickListener);
		}

		_currentDialog.show();
	}

	/**
	 * The reference is cleared, so a second call does nothing.
	 */
	public void dismiss() {
		if (_currentDialog != null) {
			_currentDialog.dismiss();
			_currentDialog = null;
		}
	}

	public void setRightButtonOnClickListener(View.OnClickListener rightButtonOnClickListener) {
		_rightButtonOnClickListener = rightButtonOnClickListener;
	}

	public void setLeftButtonOnClickListener(View.OnClickListener leftButtonOnClickListener) {
		_leftButtonOnClickListener = leftButtonOnClickListener;
	}


	public String getEditTextValue() {
		return _editTextValue;
	}
}
