/*
 * Only carries the Listener callback interface that a screen listing a trip implements. The
 * private constructor keeps the class itself from being instantiated.
 */
package com.velbevik.view.fragment.travel;

/**
 * The details of the items of a trip (transports, accommodations, activities).
 */
public final class TripDetailsFragment {

    private TripDetailsFragment() {
    }

    /**
     * Screen that lists the trip: told when one of its items changed.
     */
    public interface Listener {
        /**
         * An item of the trip was removed.
         */
        void onTripDeleted();

        /**
         * An item of the trip was saved.
         */
        void onTripSaved();

        /** The list of the user's trips is asked for. */
        void onOpenTripList();

        /** A destination of the trip was tapped: its button, guide city and ids. */
        void onDestinationSelected(int popupMessageResId, String btnText, boolean showDialog, int color, int gradRes, int textRes, int theme, String voyageText);
    }
}
