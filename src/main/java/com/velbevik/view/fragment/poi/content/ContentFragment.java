/*
 * Serves only as a holder for the callback interface a content page implements. Through it,
 * loaders can reach the page's context, report results and status messages, and check whether the
 * page is still worth updating.
 */
package com.velbevik.view.fragment.poi.content;

import android.content.Context;

/**
 * Content of a place that is loaded apart from the place itself.
 */
public final class ContentFragment {

    /**
     * Private and never called here, so the class is never instantiated.
     */
    private ContentFragment() {
    }

    /**
     * The page that shows the content and is told how its loading goes.
     */
    public interface ContentListener {
        /**
         * The application context, for loading.
         */
        Context getContext2();

        /**
         * A request ended, with a message and the loaded data.
         */
        void onResult(int requestId, String message, Object data);

        /**
         * A status message to show while loading.
         */
        void setMessage(int messageResId);

        /**
         * True while no progress should be reported (page hidden, nothing loaded).
         */
        boolean isInactive();

        boolean isFinishing();
    }
}
