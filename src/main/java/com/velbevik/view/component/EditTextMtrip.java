/*
 * AppCompat edit text with three helpers for forms: isFilled and isValid read the current text,
 * and clearText resets the text and the error together.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Patterns;

/**
 * Text field of the app's forms, with the checks that the forms make before sending.
 */
public class EditTextMtrip extends AppCompatEditText {

    public EditTextMtrip(Context context) {
        super(context);
    }

    public EditTextMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextMtrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True when the field holds more than blanks.
     */
    public boolean isFilled() {
        return getText() != null && getText().toString().trim().length() > 0;
    }

    /**
     * True when the field is filled and, for an e-mail field, holds an e-mail address.
     */
    public boolean isValid() {
        if (!isFilled()) {
            return false;
        }
        // Masking keeps only the variation bits of the input type, so an e-mail field still
        // matches when flags such as no-suggestions are added.
        int variation = getInputType() & InputType.TYPE_MASK_VARIATION;
        if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
            return Patterns.EMAIL_ADDRESS.matcher(getText().toString().trim()).matches();
        }
        // Any other variation, such as a password or plain text, passes once it is filled.
        return true;
    }

    /**
     * Empties the field and drops its error.
     */
    public void clearText() {
        setText("");
        setError(null);
    }
}
