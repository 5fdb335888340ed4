package com.velbevik.view;

/**
 * A screen that shows the current trip: a place added to a day of the trip from the place's
 * detail is added on its behalf (see poi.detail.AddToTripTask).
 */
public interface TripActivityCallback {
}
