/*
 * A plain mutable holder for one list row: fields are set one by one through setters, nothing is
 * checked, and a field that is never set reads as null, or 0 for the image.
 */
package com.welsanix.sky.grabsdk.paymentMethods;

import org.json.JSONObject;

/**
 * A row of the saved-cards list: a card (its JSON, image and four lines of text) or the footer.
 */
public class FavoriteListViewItems {
    private PaymentMainCardType itemType;
    private JSONObject cardData;
    /**
     * A plain int, 0 until setCreditCardImage runs.
     */
    private int creditCardImage;
    /**
     * The four text lines are independent of one another, and any of them may stay null.
     */
    private String line1;
    private String line2;
    private String line3;
    private String line4;

    public PaymentMainCardType getItemType() { return itemType; }

    public void setItemType(PaymentMainCardType itemType) { this.itemType = itemType; }

    public JSONObject getCardData() { return cardData; }

    public void setCardData(JSONObject cardData) { this.cardData = cardData; }

    public int getCreditCardImage() { return creditCardImage; }

    public void setCreditCardImage(int creditCardImage) { this.creditCardImage = creditCardImage; }

    public String getLine1() { return line1; }

    public void setLine1(String line1) { this.line1 = line1; }

    public String getLine2() { return line2; }

    public void setLine2(String line2) { this.line2 = line2; }

    public String getLine3() { return line3; }

    public void setLine3(String line3) { this.line3 = line3; }

    public String getLine4() { return line4; }

    public void setLine4(String line4) { this.line4 = line4; }
}
