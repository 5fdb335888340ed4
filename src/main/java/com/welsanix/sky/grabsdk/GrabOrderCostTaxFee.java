/*
 * Holds an order's money breakdown (subtotal before and after discount, taxes, tax rate, fees,
 * discount and total) parsed from one JSON object and exposed through read-only getters.
 */
package com.welsanix.sky.grabsdk;

import org.json.JSONObject;

public class GrabOrderCostTaxFee {
    private double subTotal;
    private double taxes;
    private double orderTotal;
    private double orderFees;
    private double discount;
    private double subTotalCostBeforeDiscount;
    private double taxRates;
    private String cartToken;

    /**
     * Leaves every amount at 0.0.
     */
    public GrabOrderCostTaxFee(){

    }
    /**
     * A null object leaves every field at its default. A key that is missing or not numeric
     * leaves only its own field at 0; the other fields are still read.
     */
    public GrabOrderCostTaxFee(JSONObject jsonObg){
        if (jsonObg == null) {return;}
        // Values are kept as sent and none is recomputed from the others, so orderTotal need not
        // equal subTotal plus taxes and fees.
        subTotal = jsonObg.optDouble("subTotal", 0);
        subTotalCostBeforeDiscount = jsonObg.optDouble("subTotalCostBeforeDiscount", 0);
        taxes = jsonObg.optDouble("taxes", 0);

        // The JSON key is the singular taxRate, stored in taxRates.
        taxRates = jsonObg.optDouble("taxRate", 0);

        orderTotal = jsonObg.optDouble("orderTotal", 0);
        orderFees = jsonObg.optDouble("orderFees", 0);
        discount = jsonObg.optDouble("discount", 0);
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

    public String getCartToken() { return cartToken; }
}
