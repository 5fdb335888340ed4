/*
 * Stores station names the same way StreetName stores street names; only the table differs,
 * through table().
 */
package com.velbevik.dao.db;

import com.velbevik.dao.GuideDao;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The name of a station of the routing data, a row of ZSTATIONNAME; read like StreetName.
 */
public final class StationName extends StreetName {

	private StationName(int key, String name, String sku) {
		super(key, name, sku);
	}

	/**
	 * Repeats StreetName's loop so that each row object is a StationName, whose insertSql then
	 * takes ZSTATIONNAME from table().
	 */
	public static void parseObject(JSONObject file, String sku, GuideDao dao) throws Exception {
		final Iterator<String> keys = file.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			dao.insert(new StationName(Integer.parseInt(key.trim()), file.optString(key), sku), -1);
		}
	}

	@Override
	protected String table() {
		return "ZSTATIONNAME";
	}
}
