/*
 * Stores the screen item configuration: parse parses the JSON text, and insertArray turns each
 * "ScreenItem" record into a ZGUIDESCREENITEM row through bind and insertSql.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

/**
 * An item of the guide's home screen configuration, a row of ZGUIDESCREENITEM: a subject, an
 * article category, a category or an ancillary, at a position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ScreenItem extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("position")
	public int position;

	@JsonProperty("screen_item_conf_id")
	public int screenItemConf;

	/**
	 * The target ids are ints, so those a record leaves out bind as 0 rather than null.
	 */
	@JsonProperty("ancillary_id")
	public int ancillary;

	@JsonProperty("article_category_id")
	public int articleCategory;

	@JsonProperty("category_id")
	public int category;

	@JsonProperty("guide_id")
	public int guide;

	@JsonProperty("subject_id")
	public int subject;

	/**
	 * The one free-text field; it stays null when the record has none.
	 */
	@JsonProperty("specific")
	public String specific;

	/** Stores the "ScreenItem" records of the screen item configuration file. */
	public static void parse(String json, GuideDao dao) throws Exception {
		insertArray(toObject(json), "ScreenItem", ScreenItem.class, dao);
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		// Nine parameters in the column order of insertSql: id to ZIDMTRIP, screenItemConf to
		// ZSCREENITEMCONF, and each other field to the column of the same name.
		stmt.bind(1, id);
		stmt.bind(2, position);
		stmt.bind(3, screenItemConf);
		stmt.bind(4, ancillary);
		stmt.bind(5, articleCategory);
		stmt.bind(6, category);
		stmt.bind(7, guide);
		stmt.bind(8, subject);
		stmt.bind(9, specific);
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZGUIDESCREENITEM ( ZIDMTRIP,ZPOSITION,ZSCREENITEMCONF,ZANCILLARY,ZARTICLECATEGORY,ZCATEGORY,ZGUIDE,ZSUBJECT,ZSPECIFIC) VALUES (?,?,?,?,?,?,?,?,?)";
	}
}
