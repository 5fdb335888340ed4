/*
 * Starts the in-app purchase of the current city's product on the given activity, reading the
 * product id from AppSettings.
 */
package com.velbevik;

import android.content.Context;

import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseInAppActivity;

/**
 * Purchases of the guide.
 */
public final class PurchaseUtils {

    private PurchaseUtils() {
    }

    /**
     * Starts the purchase of the guide's base product: the in-app product of the current city.
     */
    public static void startBasePurchase(BaseInAppActivity activity) {
        // A null or finishing activity starts nothing, so no purchase flow is opened from a screen
        // that is closing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Context context = activity.getApplicationContext();
        AppSettings.init(context);
        activity.startPurchase(AppSettings.getInAppProductId(context));
    }
}
