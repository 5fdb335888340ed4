/*
 * Maps a masked card number to a brand by its first two digits, then to a drawable resource or a
 * masked display string. Both public helpers call getCardType, so the input needs two leading
 * digits and at least four characters.
 */
package com.welsanix.sky.grabsdk;

public class CardUtil {


    public static int getCardDrawableId(String maskedCardNumber) {
        Validation.creditCardType type = getCardType(maskedCardNumber);
        switch (type) {
            case VISA:
                return R.drawable.cc_visa;
            case MASTER_CARD:
                return R.drawable.cc_mastercard;
            case AMEX:
                return R.drawable.cc_amex;
            case DISCOVER:
                return R.drawable.cc_discover;
            default:
                // NONE falls here and yields 0, meaning no drawable id.
                return 0;
        }
    }

    public static String getCardFormattedString(String maskedCardNumber) {
        Validation.creditCardType type = getCardType(maskedCardNumber);
        // Takes the final four characters, e.g. "4111********1234" gives "XXXX-XXXX-XXXX-1234".
        String lastFour = maskedCardNumber.substring(maskedCardNumber.length() - 4, maskedCardNumber.length());
        switch (type) {
            case AMEX:
                // Amex numbers use a 4-6-5 grouping, so the mask ends with one X before the last
                // four.
                return "XXXX-XXXXXX-X" + lastFour;
            default:
                return "XXXX-XXXX-XXXX-" + lastFour;
        }
    }

    public static Validation.creditCardType getCardType(String maskedCardNumber) {
        // Integer.parseInt throws NumberFormatException when the first two characters are not
        // digits. For example, "37…" gives 37 (AMEX), "45…" gives VISA, and "60…" reaches NONE.
        int prefix = Integer.parseInt(maskedCardNumber.substring(0, 2));

        switch (prefix) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 36:
                return Validation.creditCardType.DISCOVER;
            case 34:
            case 37:
            case 38:
            case 39:
                return Validation.creditCardType.AMEX;
            default:
                break;
        }

        if (prefix >= 40 && prefix <= 49) {
            return Validation.creditCardType.VISA;
        }

        if (prefix >= 50 && prefix <= 59) {
            return Validation.creditCardType.MASTER_CARD;
        }

        return Validation.creditCardType.NONE;
    }
}
