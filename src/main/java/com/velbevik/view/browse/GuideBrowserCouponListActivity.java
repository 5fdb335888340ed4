/*
 * Coupon host: adds a CouponListFragment built without arguments and keeps the base leave, so back
 * goes to the guide home.
 */
package com.velbevik.view.browse;

import android.support.v4.app.Fragment;

import com.velbevik.view.fragment.poi.CouponListFragment;

/**
 * Coupons and deals of the selected tag (openCouponList); back returns to the guide home.
 */
public class GuideBrowserCouponListActivity extends BaseGuideBrowserListActivity {

    @Override
    final Fragment createListFragment() {
        return new CouponListFragment();
    }
}
