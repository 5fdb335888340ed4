/*
 * Describes one card option in a checkout list. It keeps display values such as the masked number,
 * nickname, expiry text and image reference, together with the card's raw JSON, its option type, a
 * selection flag and optional promotion text. It is a plain holder with no logic, filled and read
 * through its accessors.
 */
package com.welsanix.sky.grabsdk.paymentMethods;

import org.json.JSONObject;

public class CheckoutCardOptionsItem
{
    /**
     * The expiry is kept as display text and is never parsed or checked against the current date.
     */
    private String cardExpirationDateString;
    /**
     * An int reference to the image, not the image itself; it is 0 until set.
     */
    private int cardImage;
    private String cardNumber;
    private String cardType;
    /**
     * Null until setCardOptionsType is called.
     */
    private checkoutCardOptionsType cardOptionsType;
    /**
     * The setter stores the caller's JSONObject reference as it is, so later changes made through
     * either reference are seen by both.
     */
    private JSONObject cardData;
    /**
     * Only this item's flag is kept. Nothing here clears the other items, so callers must keep a
     * single selection themselves if they need one.
     */
    private boolean selected;
    private String cardNickName;
    /**
     * A null description and amount mean that no promotion applies. The amount is kept only as
     * preformatted text, with no numeric value for arithmetic.
     */
    private String grabPromotionDescription = null;
    private String grabPromotionFormattedAmount = null;

    public JSONObject getCardData() {
        return cardData;
    }

    public void setCardData(JSONObject cardData) {
        this.cardData = cardData;
    }

    public String getCardExpirationDateString()
    {
        return cardExpirationDateString;
    }

    public void setCardExpirationDateString(String cardExpirationDateString)
    {
        this.cardExpirationDateString = cardExpirationDateString;
    }

    public int getCardImage()
    {
        return cardImage;
    }

    public void setCardImage(int cardImage)
    {
        this.cardImage = cardImage;
    }

    public String getCardNumber()
    {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber)
    {
        this.cardNumber = cardNumber;
    }

    public String getCardType()
    {
        return cardType;
    }

    public void setCardType(String cardType)
    {
        this.cardType = cardType;
    }

    public checkoutCardOptionsType getCardOptionsType()
    {
        return cardOptionsType;
    }

    public void setCardOptionsType(checkoutCardOptionsType cardOptionsType)
    {
        this.cardOptionsType = cardOptionsType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCardNickName() {
        return cardNickName;
    }

    public void setCardNickName(String cardNickName) {
        this.cardNickName = cardNickName;
    }

    public String getGrabPromotionDescription() {
        return grabPromotionDescription;
    }

    public void setGrabPromotionDescription(String grabPromotionDescription) {
        this.grabPromotionDescription = grabPromotionDescription;
    }

    public String getGrabPromotionFormattedAmount() {
        return grabPromotionFormattedAmount;
    }

    public void setGrabPromotionFormattedAmount(String grabPromotionFormattedAmount) {
        this.grabPromotionFormattedAmount = grabPromotionFormattedAmount;
    }
}
