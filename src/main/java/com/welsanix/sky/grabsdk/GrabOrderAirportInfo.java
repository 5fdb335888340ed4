/*
 * A plain holder filled only through fromAirport, so one airport JSON object sets all three fields
 * together.
 */
package com.welsanix.sky.grabsdk;

import org.json.JSONObject;

/**
 * What an order card shows of its airport: the currency symbol, and whether the airport's orders
 * are kept in the EU data centre, with the VAT disclaimer shown there.
 */
public class GrabOrderAirportInfo {
    public String currencySymbol = "$";
    public String euVATDisclaimer = "";
    public boolean euDataCenter = false;

    /**
     * An airport whose "grabDataCenter" is not "US" is an EU one, as the cart footer decides.
     */
    static GrabOrderAirportInfo fromAirport(JSONObject airport, String euVATDisclaimer) {
        GrabOrderAirportInfo info = new GrabOrderAirportInfo();
        info.currencySymbol = airport.optString("currencySymbol", "$");
        // A missing key reads as "" and counts as EU. Any value that is not "US" in some letter
        // case is EU too: "us" gives false, while "EU" or "" gives true.
        info.euDataCenter = !airport.optString("grabDataCenter", "").equalsIgnoreCase("US");
        // Non-EU airports always get an empty disclaimer, whatever text was passed in.
        info.euVATDisclaimer = info.euDataCenter ? euVATDisclaimer : "";
        return info;
    }
}
