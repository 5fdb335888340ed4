/*
 * Read by Jackson from the guide index; forLanguage picks a file from the per-language map.
 */
package com.velbevik.dao.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * A group of content files in the guide index: a configuration (language_conf, tag_conf...), the
 * articles, the guide POIs, or one subject of a city. It has one main file, one file per
 * language, and for city subjects the POI popularities.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Category {

	/**
	 * Keeps -1 when the index gives no id, since Jackson only sets the fields it finds.
	 */
	@JsonProperty("id")
	public int id = -1;

	@JsonProperty("main")
	public CacheEntry urlMain;

	@JsonProperty("languages")
	public HashMap<String, CacheEntry> languages;

	@JsonProperty("poi_popularities")
	public CacheEntry poiPopularities;

	/** The file of the language, or null when the category has none for it. */
	public final CacheEntry forLanguage(String language) {
		// Null-safe on both sides: no language map, a null language or a missing key all give
		// null.
		return languages == null || language == null ? null : languages.get(language);
	}
}
