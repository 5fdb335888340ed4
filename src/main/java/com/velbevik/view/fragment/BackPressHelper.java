package com.velbevik.view.fragment;

/**
 * Lets a screen hand the Back key to the fragment that it shows before acting on it itself.
 */
public final class BackPressHelper {

    private BackPressHelper() {
    }

    public interface Listener {
        /**
         * @return true when the fragment consumed the press
         */
        boolean handleBackPressed();
    }
}
