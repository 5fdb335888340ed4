package com.welsanix.sky.grabsdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cost breakdown of an order as returned in a JSON response; all amounts default to 0 when absent.
 */
public class GrabOrderCostTaxFee {
    private double subTotal;
    private double taxes;
    private double orderTotal;
    private double orderFees;
    private double discount;
    private double subTotalCostBeforeDiscount;
    private double taxRates;
    private String cartToken;

    public GrabOrderCostTaxFee(){

    }
    /**
     * A null object leaves every field at its default. Keys are read in order and the first
     * missing one stops parsing, so later fields keep 0; for example, if "taxRate" is absent,
     * orderTotal, orderFees and discount all stay 0.
     */
    public GrabOrderCostTaxFee(JSONObject jsonObg){
        if (jsonObg == null) {return;}
        try {
            subTotal = jsonObg.getDouble("subTotal");
            subTotalCostBeforeDiscount = jsonObg.getDouble("subTotalCostBeforeDiscount");
            taxes = jsonObg.getDouble("taxes");

            // The JSON key is "taxRate" although the field is named taxRates.
            taxRates = jsonObg.getDouble("taxRate");

            orderTotal = jsonObg.getDouble("orderTotal");
            orderFees = jsonObg.getDouble("orderFees");
            discount = jsonObg.getDouble("discount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getSubTotalCostBeforeDiscount() {
        return subTotalCostBeforeDiscount;
    }

    public double getTaxes() {
        return taxes;
    }

    public double getTaxRates() {
        return taxRates;
    }

    public double getOrderTotal() {
        return orderTotal;
    }
    public double getOrderFees() {
        return orderFees;
    }
    public double getDiscount() {
        return discount;
    }

    /**
     * Never assigned in this class, so it is null unless set elsewhere.
     */
    public String getCartToken() { return cartToken; }
}
