/*
 * Reads the "SortKey" array of a language file into ZSORTKEY rows; parse parses the text, and bind
 * fills the three parameters of insertSql.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

/**
 * Sort key row in ZSORTKEY: the key a list sorts by ("sort_key") and its name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class SortKey extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("name")
	public String name;

	@JsonProperty("sort_key")
	public String sortKey;

	/** Stores the "SortKey" records of a language file. */
	public static void parse(String json, GuideDao dao) throws Exception {
		insertArray(toObject(json), "SortKey", SortKey.class, dao);
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		// Parameter order matches the insertSql columns: id to ZIDMTRIP, name to ZNAME, sortKey to
		// ZSORTKEY; strings absent from the record stay null.
		stmt.bind(1, id);
		stmt.bind(2, name);
		stmt.bind(3, sortKey);
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZSORTKEY ( ZIDMTRIP,ZNAME,ZSORTKEY) VALUES (?,?,?)";
	}
}
