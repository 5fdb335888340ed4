// Stand-in for the inventory of Google Play in-app billing (IabHelper's Inventory), not available
// here: no query reaches Play, so the inventory is empty and every product answers unpaid. Only a
// test's own call to addPurchase records a purchase.
package com.velbevik.inapp.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private static final Inventory INSTANCE = new Inventory();

    private final Map<String, Purchase> purchases = new HashMap<>();

    public static Inventory getInstance() {
        return INSTANCE;
    }

    /** The purchase of a product, or null when it was not bought. */
    public synchronized Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** For tests only: records a purchase as if Play had returned it. */
    public synchronized void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** For tests only: forgets every recorded purchase. */
    public synchronized void clear() {
        purchases.clear();
    }
}
