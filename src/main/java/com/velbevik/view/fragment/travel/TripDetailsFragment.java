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
         * An item of the trip was added, changed or removed.
         */
        void onTripItemChanged();

        /**
         * A transport of the trip was saved.
         */
        void onTransportSaved();
    }
}
