/*
 * Stores the source configuration file. parse parses the text once and inserts two arrays of the
 * same object: first "SourceType" into ZSOURCETYPE, then "SourceConfItem" into ZSOURCECONFITEM
 * through Source itself. Each class binds its fields in the column order of its insertSql, passing
 * every Boolean flag through flag with 1 as the second argument.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import org.json.JSONObject;

/**
 * An item of the source configuration, a row of ZSOURCECONFITEM: which source type (a kind of
 * content source) the guide shows, where, and whether it is sent to the app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Source extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("position")
	public int position;

	/**
	 * Boolean rather than boolean, so a record without the field leaves it null; flag receives
	 * that null together with its second argument.
	 */
	@JsonProperty("send_to_mobile")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean sendToMobile;

	@JsonProperty("source_conf_id")
	public int sourceConf;

	@JsonProperty("visible")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean visible;

	@JsonProperty("source_type_id")
	public int sourceType;

	/**
	 * Stores the source configuration file: its items ("SourceConfItem") and the source types
	 * ("SourceType").
	 */
	public static void parse(String json, GuideDao dao) throws Exception {
		final JSONObject file = toObject(json);
		// Types go in before the configuration items, whose sourceType holds a type id.
		insertArray(file, "SourceType", SourceType.class, dao);
		insertArray(file, "SourceConfItem", Source.class, dao);
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		// Columns in insertSql order: sendToMobile goes to ZSEND_TO_MOBILE and visible to
		// ZVISIBLE, each through flag, and sourceConf to ZSOURCECONF.
		stmt.bind(1, id);
		stmt.bind(2, position);
		stmt.bind(3, flag(sendToMobile, 1));
		stmt.bind(4, sourceConf);
		stmt.bind(5, flag(visible, 1));
		stmt.bind(6, sourceType);
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZSOURCECONFITEM ( ZIDMTRIP,ZPOSITION,ZSEND_TO_MOBILE,ZSOURCECONF,ZVISIBLE,ZSOURCETYPE) VALUES (?,?,?,?,?,?)";
	}

	/** Source type row in ZSOURCETYPE. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class SourceType extends DbEntity {

		@JsonProperty("id")
		public int id;

		@JsonProperty("is_active")
		@JsonDeserialize(using = NumericBooleanDeserializer.class)
		public Boolean isActive;

		@JsonProperty("visible")
		@JsonDeserialize(using = NumericBooleanDeserializer.class)
		public Boolean visible;

		@JsonProperty("ancillary_id")
		public int ancillary;

		@JsonProperty("name")
		public String name;

		@Override
		public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			// isActive and visible go through flag like the item's flags; ancillary, an int, binds
			// 0 when the record lacks it.
			stmt.bind(1, id);
			stmt.bind(2, flag(isActive, 1));
			stmt.bind(3, flag(visible, 1));
			stmt.bind(4, ancillary);
			stmt.bind(5, name);
		}

		@Override
		public final String insertSql() {
			return "insert or replace into ZSOURCETYPE ( ZIDMTRIP,ZISACTIVE,ZVISIBLE,ZANCILLARY,ZNAME) VALUES (?,?,?,?,?)";
		}
	}
}
