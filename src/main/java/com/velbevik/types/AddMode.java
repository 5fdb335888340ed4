/*
 * Lists the outcomes of picking a place in the guide browser, with no data or behaviour.
 */
package com.velbevik.types;

/**
 * What picking a POI in the guide browser does.
 */
public enum AddMode {
	GUIDE,
	FAVORITE_LIST,
	ADD_TO_MY_TRIP,
	ADD_TO_MY_TRIP_FROM_FAVORITE,
	ACCOMODATION,
	ACCOMODATION_GENIUS
}
