/*
 * Holds one store guide as plain public fields that callers fill and read directly. getCultureTags
 * returns the list object itself, not a copy, so callers change the guide's own list.
 */
package com.velbevik.model;

import java.util.ArrayList;

/**
 * A guide of the store: its code (sku), title, whether it was bought and its culture tags.
 */
public final class Guide {
	public String code;
	public String title;
	public boolean purchased;
	public final ArrayList<String> cultureTags = new ArrayList<>();

	public String getTitle() {
		return title;
	}

	public ArrayList<String> getCultureTags() {
		return cultureTags;
	}
}
