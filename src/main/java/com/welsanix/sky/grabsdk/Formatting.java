/*
 * Static helpers that reshape user-edited Editable text in place. Each call does one pass over the
 * current text: expiry dates as MM/YY, card numbers grouped by spaces (with AMEX grouping chosen
 * through CardUtil), and security codes cut to a length that depends on the card type.
 */
package com.welsanix.sky.grabsdk;

import android.text.Editable;
import android.text.TextUtils;

/**
 * Static helper class for formatting input data.
 * Please use your own formatting library if
 * the following logic is not desired.
 *
 */

public class Formatting {

    private static final char dateFormatValue = '/';
    private static final char cardNumberFormatValue = ' ';

    /**
     * Instantiates a new Formatting.
     */
    private Formatting() {
    }

    /**
     * Format expiration date.
     *
     * @param expirationDate the expiration date
     */
    public static void formatDateEditable(final Editable expirationDate) {

        // Trims one character per call, so five characters is the ceiling only when the method
        // runs after each keystroke.
        if (expirationDate.length() > 5) {
            expirationDate.delete(expirationDate.length() - 1, expirationDate.length());
        }

        // A trailing non-digit is dropped, except a '/' at a length that is a multiple of 3; the
        // next check removes that '/' too.
        if (expirationDate.length() > 0 && !Character.isDigit(expirationDate.charAt(expirationDate.length() - 1))) {
            if (expirationDate.charAt(expirationDate.length() - 1) == dateFormatValue) {
                if (expirationDate.length() % 3 != 0) {
                    expirationDate.delete(expirationDate.length() - 1, expirationDate.length());
                }
            } else {
                expirationDate.delete(expirationDate.length() - 1, expirationDate.length());
            }
        }

        //Check for another '/'
        final String[] count = TextUtils.split(expirationDate.toString(), dateFormatValue + "");
        // The split counts are taken before this delete. Typing "12/" leaves "12" here, and the
        // slash is then re-added after the next digit.
        if (expirationDate.length() > 0 && expirationDate.length() % 3 == 0 && dateFormatValue == expirationDate.charAt(expirationDate.length() - 1)) {
            expirationDate.delete(expirationDate.length() - 1, expirationDate.length());
        }

        // Puts the slash before the last digit: "123" becomes "12/3".
        if (expirationDate.length() > 0 && expirationDate.length() % 3 == 0 && Character.isDigit(expirationDate.charAt(expirationDate.length() - 1)) && count.length <= 3) {
            expirationDate.insert(expirationDate.length() - 1, dateFormatValue + "");
        }

    }

    /**
     * Format credit card number.
     *
     * @param cardNumber the card number
     * @return the creditCardType
     */
    public static Validation.creditCardType formatCreditCardNumber(final Editable cardNumber) {

        Validation.creditCardType type = Validation.creditCardType.NONE;
        // At least two characters are needed before the card type is detected; any failure in
        // detection falls back to NONE.
        if (cardNumber.length() > 1) {
            try {
                final String bin = cardNumber.toString();
                type = CardUtil.getCardType(bin);
            } catch (final Exception e) {
                type = Validation.creditCardType.NONE;
            }
        }

        int fourthGroup = 14;
        int thirdGroup = 9;
        int maxLength = 19;

        if (type == Validation.creditCardType.AMEX) {
            fourthGroup = 17;
            thirdGroup = 11;
            maxLength = 17;
        }

        // A space is inserted at each group index that holds a digit, and spaces anywhere else are
        // removed with i stepped back. Default groups give "1234 5678 9012 3456" (19 characters);
        // AMEX gives "3782 822463 10005" (17 characters).
        for (int i = 0; i < cardNumber.length(); i++) {
            // Only the one character at maxLength is deleted before the loop stops.
            if (i == maxLength) {
                cardNumber.delete(i, i + 1);
                break;
            }
            if (i == 4 || i == thirdGroup || i == fourthGroup) {
                if ("0123456789".indexOf(cardNumber.charAt(i)) >= 0) {
                    cardNumber.insert(i, " ");
                }
            } else if (cardNumber.charAt(i) == cardNumberFormatValue) {
                cardNumber.delete(i, i + 1);
                i--;
            }
        }

        return type;
    }

    /**
     * Format security code.
     *
     * @param securityCode the security code
     * @param cardType     the card type
     */
    public static void formatSecurityCode(final Editable securityCode, final Validation.creditCardType cardType) {

        int maxLength = 3;

        switch (cardType) {
            case AMEX:
                maxLength = 4;
                break;
            case NONE:
                maxLength = 6;
                break;
            default:
                break;
        }

        // Deletes just the character at maxLength: an AMEX "12345" becomes "1234", while "123456"
        // loses only its fifth digit.
        for (int i = 0; i < securityCode.length(); i++) {
            if (i == maxLength) {
                securityCode.delete(i, i + 1);
                break;
            }
        }
    }

}
