/*
 * Holder, never instantiated, for the callback interface a flight form uses to ask the screen
 * showing that flight to reload it or show a new name.
 */
package com.velbevik.view.fragment.flight;

/**
 * The form that edits a flight.
 */
public final class FlightForm {

    private FlightForm() {
    }

    /**
     * Screen that shows the flight that the form edits.
     */
    public interface Listener {
        /**
         * The flight was saved: its details are read again.
         */
        void reloadFlightDetails();

        /**
         * The flight got a new name.
         */
        void onNameChanged(String name);
    }
}
