/*
 * Filled by Jackson from a city entry of the guide index.
 */
package com.velbevik.dao.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * A city of the guide index, keyed there by its id: its content files per subject id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class City {

	/**
	 * Starts empty, so a city without "subjects" gives an empty map, not null; keys are subject
	 * ids as text.
	 */
	@JsonProperty("subjects")
	public HashMap<String, Category> subjects = new HashMap<String, Category>();
}
