/*
 * Base activity that holds the shared Inventory singleton, taken at construction, and a locale
 * helper. startPurchase never begins a purchase: unless the screen is finishing, it logs an error
 * that names the product and shows a short generic error toast.
 */
package com.velbevik.view;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.inapp.billing.Inventory;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;

import java.util.Locale;

/**
 * Root of the app's screens: the in-app billing host. Google Play billing is not available here
 * (see inapp.billing), so the inventory holds only what was recorded as bought, which is nothing
 * unless a test records a purchase, and a purchase flow cannot start.
 */
public class BaseInAppActivity extends AppCompatActivity {

    private final Inventory inventory = Inventory.getInstance();

    /**
     * Puts the locale in force for the given resources and as the JVM default, so strings and
     * formats follow the language chosen in the settings.
     */
    public static void applyLocale(Locale locale, Resources resources) {
        // If either argument is null, neither the default locale nor the resources change.
        if (locale == null || resources == null) {
            return;
        }

        Locale.setDefault(locale);

        // A copy of the current configuration is changed so only the locale differs, then written
        // back with the current display metrics.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * The purchases known for this user: the result of the last inventory query.
     */
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Starts the purchase flow of a product. Without the billing service the flow can't start:
     * the user is told and nothing is bought.
     */
    public void startPurchase(String productId) {
        // Nothing is logged or shown on a closing screen.
        if (isFinishing()) {
            return;
        }

        AppUtils.logError(new IllegalStateException("in-app billing unavailable: " + productId), false);
        GuideUtils.showShortToastRes(this, R.string.An_error_has_occured__please_try_later);
    }
}
