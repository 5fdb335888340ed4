/*
 * Implements the menu interface as switched off: menuEnabled reports false and setupMenuFragment
 * does nothing.
 */
package com.welsanix.sky.grabsdk;

import android.support.v4.app.FragmentManager;

public class GrabMenuManagerDisabled implements GrabMenuInterface {
    @Override
    public boolean menuEnabled() {
        return false;
    }

    @Override
    public void setupMenuFragment(FragmentManager fragmentManager, int ID, int resID, int popID) {

    }
}
