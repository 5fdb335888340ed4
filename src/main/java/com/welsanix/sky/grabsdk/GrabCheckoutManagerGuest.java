/*
 * Chooses the first checkout screen. A signed-in user whose cart totals zero goes straight to
 * placing the order, other signed-in users go to the payment screen, and anyone not signed in goes
 * to guest checkout.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.content.Intent;

import com.welsanix.sky.grabsdk.commonclasses.CursusUser;
import com.welsanix.sky.grabsdk.confirmation.CursusPlaceOrderActivity;
import com.welsanix.sky.grabsdk.paymentMethods.CursusCheckoutPaymentMainActivity;

public class GrabCheckoutManagerGuest implements GrabCheckoutInterface {
    @Override
    public void handleCheckout(Context context, com.welsanix.sky.grabsdk.GrabCart myCart) {

        if (CursusUser.isLoggedIn(context)) {
            // A null cart fails this test, so a signed-in user without a cart reaches the payment
            // screen.
            if (myCart != null && myCart.getOrderCost().getOrderTotal() == 0) {
                context.startActivity(new Intent(context, CursusPlaceOrderActivity.class));
            } else {
                context.startActivity(new Intent(context, CursusCheckoutPaymentMainActivity.class));
            }
        } else {
            context.startActivity(new Intent(context, com.welsanix.sky.grabsdk.GrabGuestCheckoutActivity.class));
        }
    }


}
