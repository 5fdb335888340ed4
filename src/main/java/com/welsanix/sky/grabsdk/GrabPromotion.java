/*
 * Holds one promotion: ID, code, descriptions, a value, a confirmation title, message and image,
 * an email and a store waypoint ID. promotionFromPromotionResponse fills it from a JSON object,
 * generatePromotionDictionary writes it to a new JSONObject, and the rest are plain accessors. The
 * parser reads the waypoint from storeWaypointID while the writer emits promotionStoreWaypointID,
 * so writer output fed back to the parser stops at that key, leaving waypoint and image unset.
 */
package com.welsanix.sky.grabsdk;

import org.json.JSONObject;

public class GrabPromotion {
    /**
     * Integer rather than int, so it stays null when parsing stops before it is read.
     */
    private Integer promotionID;
    private String promotionCode;
    private String promotionDescription;
    private String promotionTypeCode;
    private String promotionTypeDescription;
    private double promotionValue;
    private String promotionConfirmMsgTitle;
    private String promotionConfirmMsg;
    private String promotionEmail;
    private String promotionStoreWaypointID;
    private String promotionConfirmMsgImage;

    public Integer getPromotionID() {
        return promotionID;
    }

    public void setPromotionID(Integer promotionID) {
        this.promotionID = promotionID;
    }

    public String getPromotionCode() {
        return promotionCode;
    }

    public void setPromotionCode(String promotionCode) {
        this.promotionCode = promotionCode;
    }

    public String getPromotionDescription() {
        return promotionDescription;
    }

    public void setPromotionDescription(String promotionDescription) {
        this.promotionDescription = promotionDescription;
    }

    public String getPromotionTypeCode() {
        return promotionTypeCode;
    }

    public void setPromotionTypeCode(String promotionTypeCode) {
        this.promotionTypeCode = promotionTypeCode;
    }

    public String getPromotionTypeDescription() {
        return promotionTypeDescription;
    }

    public void setPromotionTypeDescription(String promotionTypeDescription) {
        this.promotionTypeDescription = promotionTypeDescription;
    }

    public double getPromotionValue() {
        return promotionValue;
    }

    public void setPromotionValue(double promotionValue) {
        this.promotionValue = promotionValue;
    }

    public String getPromotionEmail() {
        return promotionEmail;
    }

    public void setPromotionEmail(String promotionEmail) {
        this.promotionEmail = promotionEmail;
    }

    public String getPromotionConfirmMsgTitle() {
        return promotionConfirmMsgTitle;
    }

    public void setPromotionConfirmMsgTitle(String promotionConfirmMsgTitle) {
        this.promotionConfirmMsgTitle = promotionConfirmMsgTitle;
    }

    public String getPromotionConfirmMsg() {
        return promotionConfirmMsg;
    }

    public void setPromotionConfirmMsg(String promotionConfirmMsg) {
        this.promotionConfirmMsg = promotionConfirmMsg;
    }

    public String getPromotionStoreWaypointID() {
        return promotionStoreWaypointID;
    }

    public void setPromotionStoreWaypointID(String promotionStoreWaypointID) {
        this.promotionStoreWaypointID = promotionStoreWaypointID;
    }

    public String getPromotionConfirmMsgImage() {
        return promotionConfirmMsgImage;
    }

    public void setPromotionConfirmMsgImage(String promotionConfirmMsgImage) {
        this.promotionConfirmMsgImage = promotionConfirmMsgImage;
    }

    public GrabPromotion() {
    }

    /**
     * Keys are read strictly and in order; the first missing or wrongly typed key throws, leaving
     * it and every later field at its default. Example: with promotionEmail absent, ID through
     * message are set while email, waypoint and image stay null. A null argument also throws and
     * yields an empty promotion, and null is never returned.
     */
    public static GrabPromotion promotionFromPromotionResponse(JSONObject promotionJSON) {
        GrabPromotion promotion = new GrabPromotion();
        try {
            promotion.promotionID = promotionJSON                        .getInt("promotionID");
            promotion.promotionCode = promotionJSON                      .getString("promotionCode");
            promotion.promotionDescription = promotionJSON               .getString("promotionDescription");
            promotion.promotionTypeCode = promotionJSON                  .getString("promotionTypeCode");
            promotion.promotionTypeDescription = promotionJSON           .getString("promotionTypeDescription");
            promotion.promotionValue = promotionJSON                     .getDouble("promotionValue");
            promotion.promotionConfirmMsgTitle = promotionJSON           .getString("promotionConfirmMsgTitle");
            promotion.promotionConfirmMsg = promotionJSON                .getString("promotionConfirmMsg");
            promotion.promotionEmail = promotionJSON                     .getString("promotionEmail");
            promotion.promotionStoreWaypointID = promotionJSON           .getString("storeWaypointID");
            // A missing image key throws and leaves the field null; otherwise the result is either
            // the sent string or "".
            promotion.promotionConfirmMsgImage = ! StringHelpers.isNullOrEmpty(promotionJSON.getString("promotionConfirmMsgImage")) ? promotionJSON.getString("promotionConfirmMsgImage") : "";
        }
        catch (Exception ignored) { }
        return promotion;
    }

    /**
     * Null fields are left out, because JSONObject.put with a null value removes the key. A NaN or
     * infinite promotionValue makes put throw, and the method then returns null instead of a
     * partly filled object.
     */
    public JSONObject generatePromotionDictionary() {
        try {
            JSONObject promoDictionary = new JSONObject();
            promoDictionary.put("promotionID", promotionID);
            promoDictionary.put("promotionCode", promotionCode);
            promoDictionary.put("promotionDescription", promotionDescription);
            promoDictionary.put("promotionTypeCode", promotionTypeCode);
            promoDictionary.put("promotionTypeDescription", promotionTypeDescription);
            promoDictionary.put("promotionValue", promotionValue);
            promoDictionary.put("promotionConfirmMsgTitle", promotionConfirmMsgTitle);
            promoDictionary.put("promotionConfirmMsg", promotionConfirmMsg);
            promoDictionary.put("promotionEmail", promotionEmail);
            promoDictionary.put("promotionStoreWaypointID", promotionStoreWaypointID);
            promoDictionary.put("promotionConfirmMsgImage", promotionConfirmMsgImage);
            return promoDictionary;
        }
        catch (Exception exDict) {
            return null;
        }
    }
}
