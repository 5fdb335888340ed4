/*
 * Holder, never instantiated, for the callbacks a flight-status screen receives when its status is
 * fetched again or it returns to the front.
 */
package com.velbevik.view.fragment.flight;

/**
 * The live status of a flight.
 */
public final class FlightStatus {

    private FlightStatus() {
    }

    /**
     * Screen that shows a flight's status.
     */
    public interface Listener {
        /**
         * The status was fetched again.
         */
        void onRefreshed();

        /**
         * The screen comes back to the front and may fetch the status again.
         */
        void onResumeAction();
    }
}
