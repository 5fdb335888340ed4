/*
 * Maps the records of the "PoiRelation" array of a file onto ZPOIRELATION rows: parseObject passes
 * the array name and this class to insertArray, Jackson fills the public fields, and bind fills
 * the four parameters of insertSql.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

import org.json.JSONObject;

/**
 * A link between two places (one is part of, or near, the other), a row of ZPOIRELATION.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PoiRelation extends DbEntity {

	@JsonProperty("id")
	public int id;

	/**
	 * An int, so a record without from_poi_id binds 0 rather than null; the same holds for
	 * to_poi_id and id.
	 */
	@JsonProperty("from_poi_id")
	public int fromPoi;

	@JsonProperty("to_poi_id")
	public int toPoi;

	@JsonProperty("type")
	public String type;

	/** Stores the "PoiRelation" records of the file. */
	public static void parseObject(JSONObject file, GuideDao dao) throws Exception {
		insertArray(file, "PoiRelation", PoiRelation.class, dao);
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		// Parameter numbers follow the column list of insertSql: id to ZIDMTRIP, fromPoi to
		// ZFROMPOI, toPoi to ZTOPOI, type to ZTYPE.
		stmt.bind(1, id);
		stmt.bind(2, fromPoi);
		stmt.bind(3, toPoi);
		stmt.bind(4, type);
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZPOIRELATION ( ZIDMTRIP,ZFROMPOI,ZTOPOI,ZTYPE) VALUES (?,?,?,?)";
	}
}
