/*
 * Stores a names file as numbered rows: parseObject makes one name object per key, and insertSql,
 * with the table from table(), looks up the city by sku.
 */
package com.velbevik.dao.db;

import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The name of a street of the routing data, a row of ZSTREETNAME. The names file maps each key
 * (a number) to its name; its city is the first city of the guide with the sku.
 */
public class StreetName extends DbEntity {

	private final int key;

	private final String name;

	private final String sku;

	protected StreetName(int key, String name, String sku) {
		this.key = key;
		this.name = name;
		this.sku = sku;
	}

	public static void parseObject(JSONObject file, String sku, GuideDao dao) throws Exception {
		final Iterator<String> keys = file.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			// Keys are trimmed and parsed as ints, so " 12 " becomes 12 and a non-numeric key
			// throws NumberFormatException; optString gives the value as text.
			dao.insert(new StreetName(Integer.parseInt(key.trim()), file.optString(key), sku), -1);
		}
	}

	/** The table the names go to. */
	protected String table() {
		return "ZSTREETNAME";
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		stmt.bind(1, key);
		stmt.bind(2, name);
		stmt.bind(3, sku);
	}

	@Override
	public final String insertSql() {
		// The sku binds the subselect, which gives one city of the guide with that sku, or null
		// when there is no such guide or it has no city.
		return "insert or replace into " + table() + " ( ZKEY,ZNAME,ZCITY) VALUES (?,?,(SELECT ZCITY.ZIDMTRIP FROM ZGUIDE LEFT JOIN ZCITY ON ZCITY.ZGUIDE=ZGUIDE.ZIDMTRIP WHERE ZGUIDE.ZSKU = ? LIMIT 1))";
	}
}
