/*
 * Builds its views in startBackgroundServices after the base class, fills the field from the
 * intent and wires Done and Cancel; both paths hide the soft keyboard before finishing.
 */
package com.velbevik.view.postcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.BaseMtripActivity;

/**
 * Edits the message of a postcard. It starts with the previous message (previous_message_key); Done
 * returns the text under "mess" with RESULT_OK (request 80), and back or Cancel leave it unchanged.
 */
public class WriteYourMessageActivity extends BaseMtripActivity {

    /**
     * Null until startBackgroundServices has run, which is why hideKeyboard checks it.
     */
    private EditText messageField;

    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.write_your_message_activity);

        messageField = (EditText) findViewById(R.id.messageET);
        String previous = getIntent().getStringExtra("previous_message_key");
        if (previous != null) {
            messageField.setText(previous);
            // The cursor goes to the end of the restored text so that typing continues it.
            messageField.setSelection(previous.length());
        }

        findViewById(R.id.doneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                result.putExtra("mess", messageField.getText().toString());
                // The keyboard is hidden while the field's window token still exists, before
                // finish tears the window down.
                hideKeyboard();
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel shares the back path, so both return RESULT_CANCELED with no extras.
                onBackRequested();
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // getSystemService may return null; then nothing is hidden.
        if (imm != null && messageField != null) {
            imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
        }
    }

    @Override
    public final void onBackRequested() {
        hideKeyboard();
        setResult(RESULT_CANCELED);
        finish();
    }
}
