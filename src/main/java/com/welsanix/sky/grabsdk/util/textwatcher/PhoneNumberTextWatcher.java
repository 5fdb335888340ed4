/*
 * A TextWatcher that, after each edit, rebuilds the whole text by feeding its characters to
 * libphonenumber's AsYouTypeFormatter and writes the result back when it differs.
 */
package com.welsanix.sky.grabsdk.util.textwatcher;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Formats a phone number field as it is typed, in the way of the given country
 * ("2015550123" becomes "(201) 555-0123" for "US").
 */
public class PhoneNumberTextWatcher implements TextWatcher {

    private final AsYouTypeFormatter formatter;
    private boolean selfChange = false;

    public PhoneNumberTextWatcher(String countryCode) {
        // A null country falls back to "US", and lowercase codes are upper-cased.
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode == null ? "US" : countryCode.toUpperCase());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        // The replace below fires this method again; the flag makes that nested call return at
        // once.
        if (selfChange) {
            return;
        }
        // Clearing and feeding every character again handles edits in the middle of the text, not
        // only at its end.
        formatter.clear();
        String formatted = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only digits pass, plus a '+' before any digit has been accepted. Spaces, brackets
            // and letters are dropped, so a field holding only "a" is emptied.
            if (Character.isDigit(c) || (c == '+' && formatted.isEmpty())) {
                formatted = formatter.inputDigit(c);
            }
        }
        if (!formatted.equals(s.toString())) {
            selfChange = true;
            s.replace(0, s.length(), formatted);
            selfChange = false;
        }
    }
}
