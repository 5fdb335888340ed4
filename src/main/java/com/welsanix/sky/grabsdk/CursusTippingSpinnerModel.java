/*
 * A row of the card spinner; the public fields use capitalized names, and maskedCardNumber formats
 * the stored masked number for display.
 */
package com.welsanix.sky.grabsdk;

/**
 * A saved card in the tipping screen's card spinner.
 */
public class CursusTippingSpinnerModel {
    public String CardToken;
    public String CardName;
    public String CardType;
    public String CardMaskedNumber;

    /**
     * The masked number as the card lists show it ("XXXX-XXXX-XXXX-1234").
     */
    public String maskedCardNumber() {
        try {
            // Any exception from the formatter, including for a null number, falls back to the raw
            // value.
            return CardUtil.getCardFormattedString(CardMaskedNumber);
        } catch (Exception e) {
            return CardMaskedNumber;
        }
    }
}
