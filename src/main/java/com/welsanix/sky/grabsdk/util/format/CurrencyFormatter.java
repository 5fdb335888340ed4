/*
 * Formats money for display with exactly two decimals after a leading symbol; the String overload
 * falls back to the raw text when it can't parse.
 */
package com.welsanix.sky.grabsdk.util.format;

import java.util.Locale;

/**
 * Money amounts as the SDK shows them: the symbol, then the amount with two decimals ("$4.50");
 * a negative amount takes its minus sign before the symbol ("-$1.00").
 */
public class CurrencyFormatter {

    private CurrencyFormatter() {
    }

    public static String format(double amount, String currencySymbol) {
        String symbol = currencySymbol == null ? "" : currencySymbol;
        // Locale.US keeps the decimal separator a dot whatever the device's locale.
        String digits = String.format(Locale.US, "%.2f", Math.abs(amount));
        // The 0.005 check drops the sign of amounts that round to zero: -0.004 gives "$0.00", not
        // "-$0.00".
        return (amount < 0 && Math.abs(amount) >= 0.005 ? "-" : "") + symbol + digits;
    }

    /**
     * An amount that is not a number is shown as it is, after the symbol.
     */
    public static String format(String amount, String currencySymbol) {
        try {
            // A null amount throws at trim and lands in the catch like "abc": null gives only the
            // symbol, and "abc" with "$" gives "$abc".
            return format(Double.parseDouble(amount.trim()), currencySymbol);
        } catch (Exception e) {
            return (currencySymbol == null ? "" : currencySymbol) + (amount == null ? "" : amount);
        }
    }
}
