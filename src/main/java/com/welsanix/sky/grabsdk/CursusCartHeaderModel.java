/*
 * Copies store name, airport identifier, near-gate text and preparation time from a GrabCart into
 * a header model, and uses an empty string for each field when the cart is null.
 */
package com.welsanix.sky.grabsdk;

public class CursusCartHeaderModel {

    private String _StoreName;
    private String _Airport;
    private String _nearGate;
    private String _PrepareTime;

    public String getStoreName() {
        return _StoreName;
    }

    public void setStoreName(String StoreName) {
        this._StoreName = StoreName;
    }

    public String getAirport() {
        return _Airport;
    }

    public void setAirport(String Airport) {
        this._Airport = Airport;
    }

    public String getPrepareTime() {
        return _PrepareTime;
    }

    public void setPrepareTime(String PrepareTime) {
        this._PrepareTime = PrepareTime;
    }

    public String getnearGate() {
        return _nearGate;
    }

    public void setnearGate(String nearGate) {
        this._nearGate = nearGate;
    }

    /**
     * Each value is taken from the cart without formatting, so a null value inside a non-null cart
     * passes through unchanged.
     */
    public static CursusCartHeaderModel getInstance(GrabCart grabCart)
    {
        CursusCartHeaderModel model = new CursusCartHeaderModel();

        model.setStoreName(grabCart == null ? "" : grabCart.getStoreName());
        model.setAirport(grabCart == null ? "" : grabCart.getAirportIdentifier());
        model.setnearGate(grabCart == null ? "" : grabCart.getStoreNearGate());

        model.setPrepareTime(grabCart == null ? "" : grabCart.getStorePrepTime());

        return model;
    }
}
