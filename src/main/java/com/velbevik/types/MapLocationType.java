/*
 * Lists why a map position is picked; the constants travel by name, so renaming one changes the
 * value sent.
 */
package com.velbevik.types;

/**
 * Why a position is picked on the map; sent by name under MODE_KEY.
 */
public enum MapLocationType {
	ADD_A_PLACE,
	MODIFY_A_PLACE,
	LOCATION_ON_PICTURE,
	FOR_ROUTAGE_POI_DETAIL,
	FOR_ROUTAGE_TRIP
}
