/*
 * Lists where a postcard picture can come from; passed by name, so a renamed constant no longer
 * matches a value already sent.
 */
package com.velbevik.types;

/**
 * Where a postcard picture comes from; sent by name under MODE_KEY.
 */
public enum PictureSource {
	GUIDE_BROWSER,
	GUIDE_BROWSER_ACCO,
	GUIDE_BROWSER_ADD_TO_MY_TRIP,
	GUIDE_BROWSER_ADD_TO_MY_TRIP_FROM_FAVORITE,
	MORE_PICTURE
}
