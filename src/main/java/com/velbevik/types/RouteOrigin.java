/*
 * Names the two screens that can open the route options, passed between screens by name.
 */
package com.velbevik.types;

/**
 * The screen the route options were opened from; sent by name under MODE_KEY.
 */
public enum RouteOrigin {
	POI_DETAIL,
	TRIP
}
