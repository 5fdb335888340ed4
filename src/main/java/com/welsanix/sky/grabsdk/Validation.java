/*
 * Each static check takes a field or string and returns true only for a value it accepts, without
 * changing the field; limitZipCodeToMaxLength is the exception and edits text. Card checks depend
 * on the creditCardType chosen by the caller. The zip validation and zip length limiting share the
 * per-country maximum lengths.
 */
package com.welsanix.sky.grabsdk;

import android.text.Editable;
import android.widget.EditText;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Calendar;

/**
 * Checks of the checkout and payment form fields.
 */
public class Validation {

    /**
     * NONE marks a number whose type is not known yet; the card number check rejects it.
     */
    public enum creditCardType {
        NONE,
        VISA,
        MASTER_CARD,
        AMEX,
        DISCOVER
    }

    private Validation() {
    }

    /**
     * A name needs more than one character, spaces aside.
     */
    public static boolean validateNameField(EditText nameField) {
        // Trimmed first, so " J " fails and "Jo" passes.
        return nameField.getText().toString().trim().length() > 1;
    }

    public static boolean validateEmailField(EditText emailField) {
        return CursusData.isValidEmail(emailField.getText().toString().trim());
    }

    /**
     * True when the number is a valid one of the country whose ISO code is given.
     */
    public static boolean validatePhoneFieldInternational(String phoneNumber, String isoCountryCode) {
        if (StringHelpers.isNullOrEmpty(phoneNumber) || StringHelpers.isNullOrEmpty(isoCountryCode)) {
            return false;
        }
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            return phoneUtil.isValidNumberForRegion(phoneUtil.parse(phoneNumber, isoCountryCode.toUpperCase()), isoCountryCode.toUpperCase());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The digits (spaces aside) must be 15 for Amex and 16 for the other known types, and pass
     * the Luhn check; a number of no known type is invalid.
     */
    public static boolean validateCreditCardNumberField(EditText cardNumberField, creditCardType cardType) {
        // Only spaces are removed, so dashes or other separators make the number fail the
        // digits-only match.
        String digits = cardNumberField.getText().toString().replace(" ", "");
        if (cardType == null || cardType == creditCardType.NONE || !digits.matches("[0-9]+")) {
            return false;
        }
        int length = (cardType == creditCardType.AMEX) ? 15 : 16;
        return digits.length() == length && passesLuhnCheck(digits);
    }

    /**
     * Walks from the last digit, doubling every second one and subtracting 9 from any result above
     * 9. For "18": 8 stays 8, 1 doubles to 2, the sum is 10 and the check passes.
     */
    private static boolean passesLuhnCheck(String digits) {
        int sum = 0;
        boolean doubleIt = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    /**
     * "MM/YY", a month from 01 to 12, and not before the current month.
     */
    public static boolean validateCreditCardExpiration(EditText expirationField) {
        String expiration = expirationField.getText().toString();
        if (!expiration.matches("[0-9]{2}/[0-9]{2}")) {
            return false;
        }
        int month = Integer.parseInt(expiration.substring(0, 2));
        // Two-digit years are read as 20YY, so "25" means 2025.
        int year = 2000 + Integer.parseInt(expiration.substring(3, 5));
        if (month < 1 || month > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1. A card is accepted through the whole of
        // its expiry month.
        int currentMonth = now.get(Calendar.MONTH) + 1;
        return year > currentYear || (year == currentYear && month >= currentMonth);
    }

    /**
     * Four digits for Amex, three for the other types.
     */
    public static boolean validateCreditCardSecurityCode(EditText securityCodeField, creditCardType cardType) {
        String code = securityCodeField.getText().toString();
        if (cardType == creditCardType.AMEX) {
            return code.matches("[0-9]{4}");
        }
        // With no known type, either three or four digits is accepted.
        if (cardType == creditCardType.NONE) {
            return code.matches("[0-9]{3,4}");
        }
        return code.matches("[0-9]{3}");
    }

    /**
     * US zip codes have five digits, Canadian postal codes the form "A1A 1A1", UK postcodes from
     * five to eight letters and digits; elsewhere any code up to the country's length is taken.
     */
    public static boolean validateZipCodeInternational(String zipCode, String isoCountryCode) {
        // A null or empty country code falls back to US rules, both here and in
        // limitZipCodeToMaxLength.
        String country = StringHelpers.isNullOrEmpty(isoCountryCode) ? "us" : isoCountryCode.toLowerCase();
        String zip = zipCode == null ? "" : zipCode.trim();
        if (country.equals("us")) {
            return zip.matches("[0-9]{5}");
        }
        if (country.equals("ca")) {
            // The space in the middle is optional, so "K1A0B1" and "K1A 0B1" both pass.
            return zip.matches("[A-Za-z][0-9][A-Za-z] ?[0-9][A-Za-z][0-9]");
        }
        if (country.equals("gb")) {
            return zip.matches("[A-Za-z]{1,2}[0-9][A-Za-z0-9]? ?[0-9][A-Za-z]{2}");
        }
        // Other countries accept any non-empty trimmed code of up to ten characters, with no check
        // on its form.
        return zip.length() > 0 && zip.length() <= getZipCodeMaxLength(country);
    }

    /**
     * Cuts what was typed past the country's longest code.
     */
    public static void limitZipCodeToMaxLength(Editable zipCode, String isoCountryCode) {
        String country = StringHelpers.isNullOrEmpty(isoCountryCode) ? "us" : isoCountryCode.toLowerCase();
        int maxLength = getZipCodeMaxLength(country);
        // Edits the Editable in place. For the US, "123456" becomes "12345".
        if (zipCode.length() > maxLength) {
            zipCode.delete(maxLength, zipCode.length());
        }
    }

    private static int getZipCodeMaxLength(String country) {
        if (country.equals("us")) {
            return 5;
        }
        if (country.equals("ca")) {
            return 7;
        }
        if (country.equals("gb")) {
            return 8;
        }
        // Countries without their own rule share a limit of ten characters.
        return 10;
    }
}
