/*
 * Holds one file entry of the guide index, filled by Jackson.
 */
package com.velbevik.dao.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One content file of the guide index: where to fetch it and the content timestamp (seconds) of
 * its current version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CacheEntry {

	@JsonProperty("url")
	public String url;

	@JsonProperty("timestamp")
	public long timestamp;

	/** An entry without a URL cannot be fetched. */
	public final boolean isValid() {
		// Whitespace counts as empty: a url of "  " trims to length 0, so the entry is not valid.
		return url != null && url.trim().length() > 0;
	}
}
