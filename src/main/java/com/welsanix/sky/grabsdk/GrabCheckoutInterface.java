/*
 * A single hook that takes a context and the cart to check out.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;

/**
 * Opens the checkout for a cart.
 */
public interface GrabCheckoutInterface {
    void handleCheckout(Context context, GrabCart cart);
}
