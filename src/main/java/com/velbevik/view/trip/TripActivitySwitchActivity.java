package com.velbevik.view.trip;

/**
 * List side of the trip list / trip map switch: the same itinerary screen as TripActivity, opened
 * (openTripActivitySwitch) from TripMapSwitchActivity when the trip is edited or left, so that the
 * two switch screens lead to each other instead of to the plain trip screens.
 */
public class TripActivitySwitchActivity extends TripActivity {
}
