/*
 * Holds a mutable set of color values, as packed ARGB ints in Android's format, for the SDK's
 * screens: backgrounds, text, buttons, tabs, the floating action button and order snackbars.
 * Nearly every member is a plain getter and setter over one field that starts at 0. No setter
 * checks its argument, so any int, including 0, is stored as given. Only two places treat 0 as
 * unset: the navigation bar bottom line getter falls back to the navigation controller text color,
 * and the option drawable builder returns null. That builder turns menuOptionSelectionColor into
 * StateListDrawables for check boxes and radio buttons, tinting the checked icon with that color
 * and the unchecked icon with a fixed gray resource.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class GrabStyles {

    /**
     * Every color field below starts at 0, which Android reads as fully transparent. Most getters
     * return the stored value unchanged, so a color that was never set reaches its caller as 0
     * rather than as a default.
     */
    private int activityViewBackgroundColor = 0;

    /**
     * Besides its own getter, navigationControllerTextColor is the fallback for
     * getGrabNavigationBarBottomLineColor. Changing it also changes the bottom line color whenever
     * that field is still 0.
     */
    private int navigationControllerBackgroundColor = 0;
    private int navigationControllerTextColor = 0;

    private int foodRetailServicesButtonBackgroundColor = 0;
    private int foodRetailServicesButtonTextColor = 0;

    public int getMenuFeaturedItemBackgroundColor() {
        return menuFeaturedItemBackgroundColor;
    }

    public void setMenuFeaturedItemBackgroundColor(int menuFeaturedItemBackgroundColor) {
        this.menuFeaturedItemBackgroundColor = menuFeaturedItemBackgroundColor;
    }

    /**
     * This field is declared after its accessors, but the position has no effect. Instance field
     * initializers run during construction, before any method can read the field.
     */
    private int menuFeaturedItemBackgroundColor = 0;

    private int grabContinueButtonBackgroundColor = 0;
    private int grabContinueButtonTextColor = 0;

    private int grabWebServiceModalActivityViewBackgroundColor = 0;
    private int grabWebServiceModalActivityTextBackgroundColor = 0;
    private int grabHighlightedTextColor = 0;

    private int storeMenuInfoBackgroundColor = 0;
    /**
     * The highlighted and NonHighlighted category button colors are separate fields. No getter
     * derives one from the other, so each of the four has to be set on its own.
     */
    private int storeMenuCategoryButtonBackgroundColor = 0;
    private int storeMenuCategoryButtonTextColor = 0;

    private int storeMenuCategoryButtonBackgroundColorNonHighlighted = 0;
    private int storeMenuCategoryButtonTextColorNonHighlighted = 0;

    /**
     * This one value drives both the check box and radio button drawables. While it is 0, both
     * getCheckBoxCheckStateDrawables and getRadioButtonCheckStateDrawables return null.
     */
    private int menuOptionSelectionColor = 0;

    /**
     * The order summary tabs and the held order summary tabs below have independent left and right
     * colors. There is no fallback between the two pairs.
     */
    private int orderSummaryTabLeftColor = 0;
    private int orderSummaryTabRightColor = 0;

    private int cartButtonBackgroundColor = 0;
    private int cartButtonDotColor = 0;

    private int placeOrderButtonBackgroundColor = 0;
    private int holdOrderButtonBorderColor = 0;
    private int holdOrderButtonBackgroundColor = 0;

    /**
     * This is the only color field that has a fallback in its getter; see
     * getGrabNavigationBarBottomLineColor.
     */
    private int grabNavigationBarBottomLineColor = 0;

    private int fabBackgroundColor = 0;
    private int fabIconColor = 0;
    private int fabLabelColor = 0;

    private int heldOrderSummaryTabLeftColor = 0;
    private int heldOrderSummaryTabRightColor = 0;

    /**
     * Each snackbar state keeps its own background and border pair. None falls back to another
     * state, so an unset border stays 0 even when its background is set.
     */
    private int snackbarOrderPlacedBackgroundColor = 0;
    private int snackbarOrderPlacedBorderColor = 0;
    private int snackbarOrderReadyBackgroundColor = 0;
    private int snackbarOrderReadyBorderColor = 0;
    private int snackbarOrderCompleteBackgroundColor = 0;
    private int snackbarOrderCompleteBorderColor = 0;
    private int snackbarOrderCanceledBackgroundColor = 0;
    private int snackbarOrderCanceledBorderColor = 0;
    private int snackbarHoldOrderTextColor = 0;

    public int getActivityViewBackgroundColor() {
        return activityViewBackgroundColor;
    }

    public void setActivityViewBackgroundColor(final int activityViewBackgroundColor) {
        this.activityViewBackgroundColor = activityViewBackgroundColor;
    }

    public int getNavigationControllerBackgroundColor() {
        return navigationControllerBackgroundColor;
    }

    public void setNavigationControllerBackgroundColor(final int navigationControllerBackgroundColor) {
        this.navigationControllerBackgroundColor = navigationControllerBackgroundColor;
    }

    public int getNavigationControllerTextColor() {
        return navigationControllerTextColor;
    }

    public void setNavigationControllerTextColor(final int navigationControllerTextColor) {
        this.navigationControllerTextColor = navigationControllerTextColor;
    }

    public int getFoodRetailServicesButtonBackgroundColor() {
        return foodRetailServicesButtonBackgroundColor;
    }

    public void setFoodRetailServicesButtonBackgroundColor(final int foodRetailServicesButtonBackgroundColor) {
        this.foodRetailServicesButtonBackgroundColor = foodRetailServicesButtonBackgroundColor;
    }

    public int getFoodRetailServicesButtonTextColor() {
        return foodRetailServicesButtonTextColor;
    }

    public void setFoodRetailServicesButtonTextColor(final int foodRetailServicesButtonTextColor) {
        this.foodRetailServicesButtonTextColor = foodRetailServicesButtonTextColor;
    }

    public int getGrabContinueButtonBackgroundColor() {
        return grabContinueButtonBackgroundColor;
    }

    public void setGrabContinueButtonBackgroundColor(final int grabContinueButtonBackgroundColor) {
        this.grabContinueButtonBackgroundColor = grabContinueButtonBackgroundColor;
    }

    public int getGrabContinueButtonTextColor() {
        return grabContinueButtonTextColor;
    }

    public void setGrabContinueButtonTextColor(final int grabContinueButtonTextColor) {
        this.grabContinueButtonTextColor = grabContinueButtonTextColor;
    }

    public int getGrabWebServiceModalActivityViewBackgroundColor() {
        return grabWebServiceModalActivityViewBackgroundColor;
    }

    public void setGrabWebServiceModalActivityViewBackgroundColor(final int grabWebServiceModalActivityViewBackgroundColor) {
        this.grabWebServiceModalActivityViewBackgroundColor = grabWebServiceModalActivityViewBackgroundColor;
    }

    public int getGrabHighlightedTextColor() {
        return grabHighlightedTextColor;
    }

    public void setGrabHighlightedTextColor(final int grabHighlightedTextColor) {
        this.grabHighlightedTextColor = grabHighlightedTextColor;
    }

    public int getStoreMenuInfoBackgroundColor() {
        return storeMenuInfoBackgroundColor;
    }

    public void setStoreMenuInfoBackgroundColor(final int storeMenuInfoBackgroundColor) {
        this.storeMenuInfoBackgroundColor = storeMenuInfoBackgroundColor;
    }

    public int getStoreMenuCategoryButtonBackgroundColor() {
        return storeMenuCategoryButtonBackgroundColor;
    }

    public void setStoreMenuCategoryButtonBackgroundColor(final int storeMenuCategoryButtonBackgroundColor) {
        this.storeMenuCategoryButtonBackgroundColor = storeMenuCategoryButtonBackgroundColor;
    }

    public int getStoreMenuCategoryButtonTextColor() {
        return storeMenuCategoryButtonTextColor;
    }

    public void setStoreMenuCategoryButtonTextColor(final int storeMenuCategoryButtonTextColor) {
        this.storeMenuCategoryButtonTextColor = storeMenuCategoryButtonTextColor;
    }

    public int getStoreMenuCategoryButtonBackgroundColorNonHighlighted() {
        return storeMenuCategoryButtonBackgroundColorNonHighlighted;
    }

    public void setStoreMenuCategoryButtonBackgroundColorNonHighlighted(final int storeMenuCategoryButtonBackgroundColorNonHighlighted) {
        this.storeMenuCategoryButtonBackgroundColorNonHighlighted = storeMenuCategoryButtonBackgroundColorNonHighlighted;
    }

    public int getStoreMenuCategoryButtonTextColorNonHighlighted() {
        return storeMenuCategoryButtonTextColorNonHighlighted;
    }

    public void setStoreMenuCategoryButtonTextColorNonHighlighted(final int storeMenuCategoryButtonTextColorNonHighlighted) {
        this.storeMenuCategoryButtonTextColorNonHighlighted= storeMenuCategoryButtonTextColorNonHighlighted;
    }

    public int getMenuOptionSelectionColor() {
        return menuOptionSelectionColor;
    }

    /**
     * Changing this color does not alter drawables that were already built.
     * getOptionsStateDrawable copies the int into a color filter at build time, so only drawables
     * requested after this call use the new value.
     */
    public void setMenuOptionSelectionColor(final int menuOptionSelectionColor) {
        this.menuOptionSelectionColor = menuOptionSelectionColor;
    }

    public int getOrderSummaryTabLeftColor() {
        return orderSummaryTabLeftColor;
    }

    public void setOrderSummaryTabLeftColor(final int orderSummaryTabLeftColor) {
        this.orderSummaryTabLeftColor = orderSummaryTabLeftColor;
    }

    public int getOrderSummaryTabRightColor() {
        return orderSummaryTabRightColor;
    }

    public void setOrderSummaryTabRightColor(final int orderSummaryTabRightColor) {
        this.orderSummaryTabRightColor = orderSummaryTabRightColor;
    }

    public int getHeldOrderSummaryTabLeftColor() {
        return heldOrderSummaryTabLeftColor;
    }

    public void setHeldOrderSummaryTabLeftColor(int heldOrderSummaryTabLeftColor) {
        this.heldOrderSummaryTabLeftColor = heldOrderSummaryTabLeftColor;
    }

    public int getHeldOrderSummaryTabRightColor() {
        return heldOrderSummaryTabRightColor;
    }

    public void setHeldOrderSummaryTabRightColor(int heldOrderSummaryTabRightColor) {
        this.heldOrderSummaryTabRightColor = heldOrderSummaryTabRightColor;
    }

    public int getCartButtonBackgroundColor() {
        return cartButtonBackgroundColor;
    }

    public void setCartButtonBackgroundColor(final int cartButtonBackgroundColor) {
        this.cartButtonBackgroundColor = cartButtonBackgroundColor;
    }

    public int getCartButtonDotColor() {
        return cartButtonDotColor;
    }

    public void setCartButtonDotColor(final int cartButtonDotColor) {
        this.cartButtonDotColor = cartButtonDotColor;
    }

    public int getGrabWebServiceModalActivityTextBackgroundColor() {
        return grabWebServiceModalActivityTextBackgroundColor;
    }

    public void setGrabWebServiceModalActivityTextBackgroundColor(final int grabWebServiceModalActivityTextBackgroundColor) {
        this.grabWebServiceModalActivityTextBackgroundColor = grabWebServiceModalActivityTextBackgroundColor;
    }

    public int getPlaceOrderButtonBackgroundColor() {
        return placeOrderButtonBackgroundColor;
    }

    public void setPlaceOrderButtonBackgroundColor(final int placeOrderButtonBackgroundColor) {
        this.placeOrderButtonBackgroundColor = placeOrderButtonBackgroundColor;
    }

    public int getHoldOrderButtonBorderColor() {
        return holdOrderButtonBorderColor;
    }

    public void setHoldOrderButtonBorderColor(final int holdOrderButtonBorderColor) {
        this.holdOrderButtonBorderColor = holdOrderButtonBorderColor;
    }

    public int getHoldOrderButtonBackgroundColor() {
        return holdOrderButtonBackgroundColor;
    }

    public void setHoldOrderButtonBackgroundColor(final int holdOrderButtonBackgroundColor) {
        this.holdOrderButtonBackgroundColor = holdOrderButtonBackgroundColor;
    }

    /**
     * Passes isCheckbox true, which selects the checkout check and uncheck icons. The result is
     * null when menuOptionSelectionColor is 0.
     */
    public StateListDrawable getCheckBoxCheckStateDrawables(Context context) {
        return getOptionsStateDrawable(context, getMenuOptionSelectionColor(), true);
    }

    /**
     * Passes isCheckbox false, which selects the radio on and off icons. As with the check box
     * variant, the result is null when menuOptionSelectionColor is 0.
     */
    public StateListDrawable getRadioButtonCheckStateDrawables(Context context) {
        return getOptionsStateDrawable(context, getMenuOptionSelectionColor(), false);
    }

    /**
     * Builds a two-look StateListDrawable. One icon is loaded for each look, both icons are
     * tinted, and each is registered under four state specs, so the image shown depends only on
     * whether the view is checked. The textColor parameter is the tint for the checked icon.
     */
    private StateListDrawable getOptionsStateDrawable(Context context, int textColor, boolean isCheckbox) {
        // A zero color skips all resource loading. For example, on a freshly constructed
        // GrabStyles with no setter called, getRadioButtonCheckStateDrawables returns null, and
        // any caller must handle that.
        if (textColor == 0) {
            return null;
        }

        final Drawable checked;
        final Drawable unChecked;
        // The boolean only chooses which pair of icon resources to load. Tinting and state
        // registration below are the same for both kinds.
        if (!isCheckbox) {
            checked = context.getResources().getDrawable(R.drawable.icon_item_radio_on);
            unChecked = context.getResources().getDrawable(R.drawable.icon_item_radio_off);
        } else {
            checked = context.getResources().getDrawable(R.drawable.icon_checkout_check);
            unChecked = context.getResources().getDrawable(R.drawable.icon_checkout_uncheck);
        }
        // The unchecked icon always gets the fixed gray from R.color.grab_text_dark_gray, whatever
        // textColor is. SRC_IN keeps the icon's alpha shape and replaces its pixels with the
        // filter color.
        unChecked.setColorFilter(context.getResources().getColor(R.color.grab_text_dark_gray), PorterDuff.Mode.SRC_IN); // set it to grab font dark gray as default
        // The checked icon takes the caller's color in the same SRC_IN way. For example, a color
        // of 0xFF00AA00 gives an opaque green icon with the original outline.
        checked.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        // A StateListDrawable checks its specs in the order they were added and uses the first one
        // the view's current states satisfy. A negative attribute in a spec means that state must
        // be absent.
        final StateListDrawable sld = new StateListDrawable();
        // All four checked specs map to the same drawable, so their order among themselves does
        // not change the result. For example, a checked and pressed view matches here or at the
        // next spec and shows the checked icon either way.
        sld.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_window_focused}, checked);
        sld.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, checked);
        sld.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_window_focused}, checked);
        // The bare state_checked spec matches any checked view that the three specs above it did
        // not catch.
        sld.addState(new int[]{android.R.attr.state_checked}, checked);
        // The unchecked block mirrors the checked one, requiring state_checked to be absent. It
        // relies on the same idea that only the checked state picks the image.
        sld.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_window_focused}, unChecked);
        sld.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, unChecked);
        sld.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_window_focused}, unChecked);
        // Together with the bare checked spec above, this catch-all means every possible state set
        // matches one entry, because state_checked is either present or absent.
        sld.addState(new int[]{-android.R.attr.state_checked}, unChecked);

        return sld;
    }

    /**
     * Returns the stored color when it is nonzero, and otherwise returns
     * navigationControllerTextColor. For example, with the bottom line at 0 and the text color at
     * 0xFF222222, the result is 0xFF222222; if both are 0, the result is 0.
     */
    public int getGrabNavigationBarBottomLineColor() {
        int result = this.grabNavigationBarBottomLineColor;

        if (result != 0) {
            return result;
        }

        return navigationControllerTextColor;
    }

    /**
     * Setting 0 here brings the fallback to navigationControllerTextColor back into effect, so
     * this line can't be set to fully transparent by this field alone.
     */
    public void setGrabNavigationBarBottomLineColor(int grabNavigationBarBottomLineColor) {
        this.grabNavigationBarBottomLineColor = grabNavigationBarBottomLineColor;
    }

    public int getFabBackgroundColor() {
        return fabBackgroundColor;
    }

    public void setFabBackgroundColor(final int fabBackgroundColor) {
        this.fabBackgroundColor = fabBackgroundColor;
    }

    public int getFabIconColor() {
        return fabIconColor;
    }

    public void setFabIconColor(final int fabIconColor) {
        this.fabIconColor = fabIconColor;
    }

    public int getFabLabelColor() {
        return fabLabelColor;
    }

    public void setFabLabelColor(final int fabLabelColor) {
        this.fabLabelColor = fabLabelColor;
    }

    public int getSnackbarOrderPlacedBackgroundColor() {
        return snackbarOrderPlacedBackgroundColor;
    }

    public void setSnackbarOrderPlacedBackgroundColor(final int snackbarOrderPlacedBackgroundColor) {
        this.snackbarOrderPlacedBackgroundColor = snackbarOrderPlacedBackgroundColor;
    }

    public int getSnackbarOrderPlacedBorderColor() {
        return snackbarOrderPlacedBorderColor;
    }

    public void setSnackbarOrderPlacedBorderColor(final int snackbarOrderPlacedBorderColor) {
        this.snackbarOrderPlacedBorderColor = snackbarOrderPlacedBorderColor;
    }

    public int getSnackbarOrderReadyBackgroundColor() {
        return snackbarOrderReadyBackgroundColor;
    }

    public void setSnackbarOrderReadyBackgroundColor(final int snackbarOrderReadyBackgroundColor) {
        this.snackbarOrderReadyBackgroundColor = snackbarOrderReadyBackgroundColor;
    }

    public int getSnackbarOrderReadyBorderColor() {
        return snackbarOrderReadyBorderColor;
    }

    public void setSnackbarOrderReadyBorderColor(final int snackbarOrderReadyBorderColor) {
        this.snackbarOrderReadyBorderColor = snackbarOrderReadyBorderColor;
    }

    public int getSnackbarOrderCompleteBackgroundColor() {
        return snackbarOrderCompleteBackgroundColor;
    }

    public void setSnackbarOrderCompleteBackgroundColor(final int snackbarOrderCompleteBackgroundColor) {
        this.snackbarOrderCompleteBackgroundColor = snackbarOrderCompleteBackgroundColor;
    }

    public int getSnackbarOrderCompleteBorderColor() {
        return snackbarOrderCompleteBorderColor;
    }

    public void setSnackbarOrderCompleteBorderColor(final int snackbarOrderCompleteBorderColor) {
        this.snackbarOrderCompleteBorderColor = snackbarOrderCompleteBorderColor;
    }

    public int getSnackbarOrderCanceledBackgroundColor() {
        return snackbarOrderCanceledBackgroundColor;
    }

    public void setSnackbarOrderCanceledBackgroundColor(final int snackbarOrderCanceledBackgroundColor) {
        this.snackbarOrderCanceledBackgroundColor = snackbarOrderCanceledBackgroundColor;
    }

    public int getSnackbarOrderCanceledBorderColor() {
        return snackbarOrderCanceledBorderColor;
    }

    public void setSnackbarOrderCanceledBorderColor(final int snackbarOrderCanceledBorderColor) {
        this.snackbarOrderCanceledBorderColor = snackbarOrderCanceledBorderColor;
    }

    public int getSnackbarHoldOrderTextColor() {
        return snackbarHoldOrderTextColor;
    }

    public void setSnackbarHoldOrderTextColor(final int snackbarHoldOrderTextColor) {
        this.snackbarHoldOrderTextColor = snackbarHoldOrderTextColor;
    }
}
