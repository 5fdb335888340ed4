/*
 * Gives each map-screen purpose a fixed integer key so it can be stored and read back. Two lookups
 * turn a stored key, as a number or as text, back into its constant.
 */
package com.velbevik.types;

/**
 * What the map screen is opened for. The key is what is kept in preferences (slot 2) and in the
 * "com.velbevik.map.mode" extra.
 */
public enum MapAction {
	EXPLORATION(0),
	ROUTAGE(1),
	STREETS(2),
	TRIP_JOURNAL(3),
	LOCATE_POI(4),
	LOCATE_POI_PICTURE(5),
	LOCATE_POI_PICTURE_EXPLORATION(6),
	LOCATE_POI_TRIP_JOURNAL(7),
	LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME(8);

	public final int key;

	MapAction(int key) {
		this.key = key;
	}

	/**
	 * Returns null for a key no action has.
	 */
	public static MapAction fromKey(int key) {
		// Scans the constants in order; e.g. key 4 gives LOCATE_POI and 9 gives null.
		for (MapAction action : values()) {
			if (action.key == key) {
				return action;
			}
		}
		return null;
	}

	/**
	 * The key as preferences hand it back in text form; text that is no number gives null.
	 */
	public static MapAction fromKey(String key) {
		try {
			// Surrounding whitespace is ignored, so " 3 " gives TRIP_JOURNAL, and null text gives
			// null without parsing.
			return key != null ? fromKey(Integer.parseInt(key.trim())) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
