/*
 * A single callback that receives only the tab position, so the implementer maps it to its own
 * filter.
 */
package com.welsanix.sky.grabsdk;

/**
 * Applies the filter chosen on the tab at the given position and leaves the filter screen.
 */
public interface CursusMobileShoppingApplyFilterInterface {
    void navigateWithFilter(int position);
}
