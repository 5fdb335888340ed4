package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A colour key of the guide's main file. The app keeps none of its fields; it is read so the
 * guide parses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class GuideColorKey {
}
