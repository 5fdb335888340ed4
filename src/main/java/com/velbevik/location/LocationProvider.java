/*
 * A lazily created singleton whose synchronized methods let any thread store and read the fix.
 */
package com.velbevik.location;

import android.location.Location;

/**
 * Holds the newest device location, as the location service reports it, for the screens that
 * need the user's position.
 */
public final class LocationProvider {
	private static LocationProvider instance;

	private Location location;

	private LocationProvider() {
	}

	public static synchronized LocationProvider getInstance() {
		if (instance == null) {
			instance = new LocationProvider();
		}
		return instance;
	}

	/**
	 * A null fix is ignored, so the last known location stays.
	 */
	public synchronized void update(Location newLocation) {
		if (newLocation != null) {
			// Stored as a copy, so later changes to the caller's Location object do not reach the
			// stored one.
			location = new Location(newLocation);
		}
	}

	/**
	 * The last location reported, or null before the first fix.
	 */
	public synchronized Location getLastLocation() {
		// Each call returns a fresh copy, which callers may change freely.
		return location != null ? new Location(location) : null;
	}
}
