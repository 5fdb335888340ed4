/*
 * Value record of one stored content file. It is built with create and compared only through
 * key(), which the sync code uses as the map key of the loaded ZDATADOWNLOAD records. needsUpdate
 * answers the freshness question against such a map.
 */
package com.velbevik.dao.db.model;

import java.util.HashMap;

/**
 * One ZDATADOWNLOAD record: which content file (index, main, cities, languages, a *_conf...) of
 * which sku, language, city and subject was stored, and the content timestamp it had. The key
 * joins every field but the timestamp, so a map of records answers "is this file up to date".
 */
public class GuideInfo {

	/** Content timestamp, in seconds. */
	public long timestamp;

	/**
	 * The -1 defaults here and on cityId and subject are what the sync code passes for "no city"
	 * or "no subject".
	 */
	public int idMtrip = -1;

	public String language;

	public boolean isMain;

	public int cityId = -1;

	public int subject = -1;

	/** The content file kind, stored in ZFILE. */
	public String file;

	/** The guide sku, or empty for content shared by every guide. */
	public String sku;

	public static GuideInfo create(int idMtrip, String file, String language, int cityId, int subject, boolean isMain, String sku) {
		final GuideInfo info = new GuideInfo();
		info.idMtrip = idMtrip;
		info.file = file;
		info.language = language;
		info.cityId = cityId;
		info.subject = subject;
		info.isMain = isMain;
		info.sku = sku;
		return info;
	}

	/**
	 * True when no record with these fields is in the map, or the recorded timestamp is older
	 * than the given one.
	 */
	public static boolean needsUpdate(HashMap<String, GuideInfo> records, Long timestamp, int idMtrip, String file, String language, int cityId, int subject, boolean isMain, String sku) {
		final GuideInfo stored = records == null ? null : records.get(create(idMtrip, file, language, cityId, subject, isMain, sku).key());
		// With a null timestamp, only a missing record counts as needing an update. A stored 100
		// against 100 needs none; against 120 it does.
		return stored == null || (timestamp != null && stored.timestamp < timestamp.longValue());
	}

	/** A null language or sku keys like an empty one, as the table stores either. */
	public final String key() {
		// For example, id 12, file main, no language, city 3, subject -1, main and sku abc give
		// 12|main||3|-1|1|abc.
		return idMtrip + "|" + nullToEmpty(file) + "|" + nullToEmpty(language) + "|" + cityId + "|" + subject + "|" + (isMain ? 1 : 0) + "|" + nullToEmpty(sku);
	}

	public final String getKey() {
		return key();
	}

	static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
}
