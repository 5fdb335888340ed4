/*
 * Implementers supply only notifyParentChanged, which carries change notices to the parent;
 * refresh, for changes below the fragment, reuses it unless overridden.
 */
package com.velbevik.view.fragment.poi.detail;

/**
 * A fragment that shows (part of) the itinerary and is told when its content changed, so that it
 * can pass the notice up to its own parent.
 */
public interface ItineraryFragment {

    void notifyParentChanged();

    /**
     * The itinerary changed below this fragment (e.g. a POI was added to a day); by default the
     * notice goes up the same way as notifyParentChanged.
     */
    default void refresh() {
        notifyParentChanged();
    }
}
