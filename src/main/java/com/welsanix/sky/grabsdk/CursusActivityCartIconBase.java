/*
 * Builds on the base screen by adding a cart entry to the options menu. Whenever the menu is
 * built, and again on every resume because the menu is invalidated, it checks Grab's shopping cart
 * and adds the entry only when the cart has items. The entry's icon is the cart drawable tinted
 * with the host's colour, with a coloured dot layered into its top-right corner. Choosing the
 * entry opens CursusCart, and any other menu item goes to the superclass.
 */
package com.welsanix.sky.grabsdk;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A screen with the cart button in its toolbar: the button shows while the cart holds items (with
 * a dot in the host's cart dot colour) and opens the cart. Also opens a store on the host's map.
 */
public class CursusActivityCartIconBase extends CursusActivityBase {

    /**
     * Fixed item id that onOptionsItemSelected matches on; it must not clash with ids that
     * subclasses add to the menu.
     */
    private static final int MENU_ITEM_CART = 0x6a7c0001;

    @Override
    protected void onResume() {
        super.onResume();
        // The cart may have changed on another screen.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        GrabCart cart = GrabCartHelper.getShoppingCart();
        // With a null cart, a null item list or an empty list, no cart entry is added at all.
        if (cart != null && cart.getOrderItems() != null && cart.getOrderItems().size() > 0) {
            MenuItem cartItem = menu.add(Menu.NONE, MENU_ITEM_CART, Menu.NONE, R.string.cart_button_title);
            cartItem.setIcon(getCartIcon());
            cartItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // true keeps the menu shown even without the cart entry.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ITEM_CART) {
            startActivity(new Intent(this, CursusCart.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Drawable getCartIcon() {
        // mutate() keeps the tint from reaching other users of the cart drawable.
        Drawable cart = ContextCompat.getDrawable(this, R.drawable.icon_cart_grab).mutate();
        int cartColor = ContextCompat.getColor(this, R.color.cursus_white);
        int dotColor = ContextCompat.getColor(this, R.color.grab_orange);
        if (Grab.getGrabStyles() != null) {
            if (Grab.getGrabStyles().getCartButtonBackgroundColor() != 0) {
                cartColor = Grab.getGrabStyles().getCartButtonBackgroundColor();
            }
            if (Grab.getGrabStyles().getCartButtonDotColor() != 0) {
                dotColor = Grab.getGrabStyles().getCartButtonDotColor();
            }
        }
        // SRC_ATOP paints the colour only over the icon's non-transparent pixels, so the shape is
        // kept.
        cart.setColorFilter(cartColor, PorterDuff.Mode.SRC_ATOP);

        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(dotColor);

        LayerDrawable icon = new LayerDrawable(new Drawable[]{cart, dot});
        int size = Utils.convertDpToPixelInt(this, 24);
        int dotSize = Utils.convertDpToPixelInt(this, 8);
        icon.setLayerInset(0, 0, 0, 0, 0);
        // The dot layer is inset from the left and bottom by size minus dotSize, e.g. at density 2
        // this gives 48 - 16 = 32 px, which leaves a 16 by 16 px dot in the top-right corner.
        icon.setLayerInset(1, size - dotSize, 0, 0, size - dotSize);
        return icon;
    }

    /**
     * Opens the host's airport map at the store's point of interest, when the host has maps.
     */
    public void showPoiOnMap(String poiId, String airportIdent) {
        // Nothing happens without a map manager, with maps off, or when it returns no intent.
        if (Grab.getMapManager() != null && Grab.getMapManager().mapsEnabled()) {
            Intent intent = Grab.getMapManager().getMapsActivity(airportIdent, poiId, this);
            if (intent != null) {
                startActivity(intent);
            }
        }
    }
}
