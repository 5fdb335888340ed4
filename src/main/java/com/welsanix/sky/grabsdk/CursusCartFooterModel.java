/*
 * Turns a GrabCart's order cost and promotion into the display strings and zero flags used by the
 * cart footer. getInstance does all the work: it formats discount, subtotal, taxes and total with
 * the current airport's currency symbol and records which amounts equal exactly zero. A null cart
 * yields empty strings with every flag true, and the remaining members are plain accessors.
 */
package com.welsanix.sky.grabsdk;

import com.welsanix.sky.grabsdk.util.format.CurrencyFormatter;

public class CursusCartFooterModel
{
    private String _Discount;
    private String _DiscountHeader;
    private String _Subtotal;
    private String _Taxes;
    private String _Total;
    /**
     * Flags are set only by getInstance, from exact comparisons against 0.
     */
    private boolean _TotalIsZero;
    private boolean _DiscountIsZero;
    private boolean _SubtotalIsZero;
    private boolean _TaxesAreZero;

    public String getSubtotal() {
        return _Subtotal;
    }

    public void setSubtotal(String Subtotal) {
        this._Subtotal = Subtotal;
    }

    public String getTaxes() {
        return _Taxes;
    }

    public void setTaxes(String Taxes) {
        this._Taxes = Taxes;
    }

    public String getTotal() {
        return _Total;
    }

    public void setTotal(String Total) {
        this._Total = Total;
    }

    public String getDiscount() {
        return _Discount;
    }

    public void setDiscount(String Discount) {
        this._Discount = Discount;
    }

    public String getDiscountHeader() {
        return _DiscountHeader;
    }

    public void setDiscountHeader(String DiscountHeader) {
        this._DiscountHeader = DiscountHeader;
    }

    private class CartAirportInfo{
        String airportIdent;
        String currencySymbol;
        String euVATDisclaimer;
        boolean euDataCenter;
    }

    public static CursusCartFooterModel getInstance(GrabCart grabCart)
    {
        CursusCartFooterModel model = new CursusCartFooterModel();


        // A cart without a promotion gets an empty header instead of a description.
        if (grabCart != null && grabCart.getPromotion() != null) {

            model.setDiscountHeader(grabCart.getPromotion().getPromotionDescription());
        } else {
            model.setDiscountHeader("");
        }

        if (grabCart != null) {
            // The symbol is looked up once and shared by all four formatted amounts.
            final String currencySymbol = CursusData.retrieveCurrencySymbolForCurrentAirport();
            model.setDiscount(CurrencyFormatter.format(grabCart.getOrderCost().getDiscount(), currencySymbol));
            model.setSubtotal(CurrencyFormatter.format(grabCart.getOrderCost().getSubTotalCostBeforeDiscount(), currencySymbol));
            model.setTaxes(CurrencyFormatter.format(grabCart.getOrderCost().getTaxes(), currencySymbol));
            model.setTotal(CurrencyFormatter.format(grabCart.getOrderCost().getOrderTotal(), currencySymbol));

            model.setDiscountIsZero(grabCart.getOrderCost().getDiscount() == 0);
            model.setTotalIsZero(grabCart.getOrderCost().getOrderTotal() == 0);
            // The discount and taxes flags must be set before the subtotal rule below reads them;
            // for example, a subtotal of 12.50 with zero taxes and zero discount still marks the
            // subtotal as zero.
            model.setTaxesAreZero(grabCart.getOrderCost().getTaxes() == 0);

            // Subtotal counts as zero when it is 0 itself or when both taxes and discount are 0.
            model.setSubtotalIsZero((grabCart.getOrderCost().getSubTotalCostBeforeDiscount() == 0) ||
                    (model.areTaxesZero() && model.isDiscountZero()));


        } else {
            // With no cart, every amount is blank and every flag is true.
            model.setDiscount("");
            model.setSubtotal("");
            model.setTaxes("");
            model.setTotal("");

            model.setDiscountIsZero(true);
            model.setTotalIsZero(true);
            model.setTaxesAreZero(true);
            model.setSubtotalIsZero(true);
        }

        return model;
    }

    public boolean isDiscountZero() {
        return _DiscountIsZero;
    }

    public void setDiscountIsZero(boolean isZero) {
        _DiscountIsZero = isZero;
    }

    public boolean isTotalZero() {
        return _TotalIsZero;
    }

    public void setTotalIsZero(boolean isZero) {
        _TotalIsZero = isZero;
    }

    public boolean areTaxesZero() {
        return _TaxesAreZero;
    }

    public void setTaxesAreZero(boolean isZero) {
        _TaxesAreZero = isZero;
    }

    public boolean isSubtotalZero() {
        return _SubtotalIsZero;
    }

    public void setSubtotalIsZero(boolean isZero) {
        _SubtotalIsZero = isZero;
    }
}
