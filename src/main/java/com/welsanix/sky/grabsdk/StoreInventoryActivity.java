/*
 * Reuses the whole retail inventory screen and changes only the fragment class that fills each
 * tab.
 */
package com.welsanix.sky.grabsdk;

/**
 * A food store's menu: the store header and a tab per inventory title, as for a retail store,
 * with the items listed in rows that open StoreShoppingActivity.
 */
public class StoreInventoryActivity extends RetailInventoryActivity {

    @Override
    protected Class<? extends BaseSlidingTabFragment> getInventoryFragmentClass() {
        return StoreInventoryFragment.class;
    }
}
