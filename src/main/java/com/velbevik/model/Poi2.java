/*
 * Holds the fields a map balloon or pin reads for one POI; all are public and set directly by
 * callers, with no logic.
 */
package com.velbevik.model;

import org.mapsforge.a.a.a;

/**
 * A POI as a map balloon or a map pin shows it.
 */
public final class Poi2 extends a {
	public int id;
	public String title;
	public int category;
	public String categoryName;
	public int source;
	public String tile;
	public boolean rated;
	public float rating;
	public int orientation;
	public String imageUrl;
	public int placeholderResId;
}
