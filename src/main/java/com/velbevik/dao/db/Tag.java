/*
 * Stores tags and the tags of places. parse inserts the "Tag" array of a language file into ZTAG;
 * ModelTag only supplies the binding and SQL for ZMODELTAG rows, which pair a place with a tag.
 * Both bind in the column order of their insertSql.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

/**
 * Tag row in ZTAG; the user's selection of the tag (ZISSELECTED, selected when new) is kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Tag extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("name")
	public String name;

	@JsonProperty("product_sku")
	public String productSku;

	/**
	 * Null when absent; bind passes it through flag with 1 as the second argument.
	 */
	@JsonProperty("visible")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean visible;

	/** Stores the "Tag" records of a language file. */
	public static void parse(String json, GuideDao dao) throws Exception {
		insertArray(toObject(json), "Tag", Tag.class, dao);
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		stmt.bind(1, id);
		stmt.bind(2, name);
		stmt.bind(3, productSku);
		stmt.bind(4, flag(visible, 1));
	}

	/**
	 * The selection survives a reload: the subselect on ?1 reads the old row's ZISSELECTED before
	 * it is replaced, and coalesce turns the null of a new tag into 1.
	 */
	@Override
	public final String insertSql() {
		return "insert or replace into ZTAG ( ZIDMTRIP,ZNAME,ZSKU,ZVISIBLE,ZISSELECTED) VALUES (?1,?2,?3,?4,coalesce((SELECT ZISSELECTED FROM ZTAG WHERE ZIDMTRIP = ?1),1))";
	}

	/** A tag of a place ("ModelTag" of a Poi record), a row of ZMODELTAG. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class ModelTag extends DbEntity {

		@JsonProperty("id")
		public int id;

		@JsonProperty("model_id")
		public int model;

		@JsonProperty("tag_id")
		public int tag;

		@Override
		public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			stmt.bind(1, id);
			stmt.bind(2, model);
			stmt.bind(3, tag);
		}

		/**
		 * Only three parameters: the model type is fixed to 'poi' and ZMODELIDSHARE to 0, so id,
		 * model and tag fill ZIDMTRIP, ZMODELID and ZTAG.
		 */
		@Override
		public final String insertSql() {
			return "insert or replace into ZMODELTAG ( ZIDMTRIP,ZMODELTYPE,ZMODELID,ZMODELIDSHARE,ZTAG) VALUES (?,'poi',?,0,?)";
		}
	}
}
