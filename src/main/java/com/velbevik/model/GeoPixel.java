/*
 * Latitude and longitude go to the superclass constructor, plus integer pixel coordinates that the
 * two-argument constructor leaves at 0.
 */
package com.velbevik.model;

import org.mapsforge.a.a.a;

public final class GeoPixel extends a {
	public int pixelY;
	public int pixelX;

	public GeoPixel(double latitude, double longitude, int pixelX, int pixelY) {
		super(latitude,longitude);
		this.pixelX = pixelX;
		this.pixelY = pixelY;
	}

	public GeoPixel(double latitude, double longitude) {
		super(latitude,longitude);
	}
}
