/*
 * Declares a menu on/off switch and a call placing the menu fragment.
 */
package com.welsanix.sky.grabsdk;

import android.support.v4.app.FragmentManager;

public interface GrabMenuInterface {
    boolean menuEnabled();

    void setupMenuFragment(FragmentManager fragmentManager, int ID, int resID, int popID);
}
