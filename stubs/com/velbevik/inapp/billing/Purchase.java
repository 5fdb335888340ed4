// Stand-in for the purchase record of Google Play in-app billing (IabHelper's Purchase), not
// available here: no purchase ever comes from Play. Only a test's own call may make one.
package com.velbevik.inapp.billing;

public class Purchase {

    private final String sku;
    private final int purchaseState;

    /**
     * Takes its values directly; IabHelper's Purchase parses Play's purchase JSON.
     */
    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
