/*
 * Stores a subject file and the subject configuration built on it. parseObject inserts four arrays
 * of the one parsed file, each through its own class: subjects into ZSUBJECT, their categories
 * into ZCATEGORY, configuration items into ZSUBJECTCONFITEM and their category items into
 * ZSUBJECTCONFCATEGORYITEM. Each class binds its fields in the column order of its insertSql.
 * Subject and SubjectCategory carry user state across a reload by reading the old row inside the
 * same statement, before insert or replace writes the new one.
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
 * Subject row in ZSUBJECT (a kind of place: sights, restaurants...). The user's choices on the
 * subject (ZISSELECTEDBYUSER, ZAGEOFENCEACTIVE) are kept when it is stored again.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Subject extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("sort_key_conf_id")
	public int sortKeyConf;

	@JsonProperty("ancillary_id")
	public int ancillary;

	@JsonProperty("color")
	public String color;

	@JsonProperty("name")
	public String name;

	@JsonProperty("symbol")
	public String symbol;

	@JsonProperty("type")
	public String type;

	/**
	 * Boolean so that an absent is_active stays null; bind passes it through flag with 1 as the
	 * second argument.
	 */
	@JsonProperty("is_active")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean isActive;

	/**
	 * Stores a subject file: the subjects ("Subject"), their categories ("Category"), and the
	 * items of the subject configuration ("SubjectConfItem", "SubjectConfCategoryItem").
	 */
	public static void parseObject(JSONObject file, GuideDao dao) throws Exception {
		// Subjects go in first, then the categories whose subject holds a subject id, then the
		// configuration items and their category items.
		insertArray(file, "Subject", Subject.class, dao);
		insertArray(file, "Category", SubjectCategory.class, dao);
		insertArray(file, "SubjectConfItem", ConfItem.class, dao);
		insertArray(file, "SubjectConfCategoryItem", ConfCategoryItem.class, dao);
	}

	/** As parseObject, from the text of a language file. */
	public static void parse(String json, GuideDao dao) throws Exception {
		parseObject(toObject(json), dao);
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		// Only ?1 to ?8 are bound from the record; the last two columns come from the subselects.
		stmt.bind(1, id);
		stmt.bind(2, sortKeyConf);
		stmt.bind(3, ancillary);
		stmt.bind(4, color);
		stmt.bind(5, name);
		stmt.bind(6, symbol);
		stmt.bind(7, type);
		stmt.bind(8, flag(isActive, 1));
	}

	/**
	 * Numbered parameters let ?1 serve both as ZIDMTRIP and in the two subselects, which read the
	 * old row with that id; for a subject stored the first time they find no row and store null in
	 * ZISSELECTEDBYUSER and ZAGEOFENCEACTIVE.
	 */
	@Override
	public final String insertSql() {
		return "insert or replace into ZSUBJECT ( ZIDMTRIP,ZSORTKEYCONF,ZANCILLARY,ZCOLOR,ZNAME,ZSYMBOL,ZTYPE,ZISACTIVE,ZISSELECTEDBYUSER,ZAGEOFENCEACTIVE) VALUES (?1,?2,?3,?4,?5,?6,?7,?8,(SELECT ZISSELECTEDBYUSER FROM ZSUBJECT WHERE ZIDMTRIP = ?1),(SELECT ZAGEOFENCEACTIVE FROM ZSUBJECT WHERE ZIDMTRIP = ?1))";
	}

	/** Category row in ZCATEGORY; the user's selection (ZISSELECTED, selected when new) is kept. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class SubjectCategory extends DbEntity {

		@JsonProperty("id")
		public int id;

		@JsonProperty("subject_id")
		public int subject;

		@JsonProperty("name")
		public String name;

		@JsonProperty("symbol")
		public String symbol;

		@Override
		public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			// Four parameters, ?1 to ?4; ZISSELECTED is never bound from the record.
			stmt.bind(1, id);
			stmt.bind(2, subject);
			stmt.bind(3, name);
			stmt.bind(4, symbol);
		}

		/**
		 * For id 7 stored the first time the subselect finds no row and yields null, so coalesce
		 * stores 1; stored again after its ZISSELECTED became 0, the 0 is read back and kept.
		 */
		@Override
		public final String insertSql() {
			return "insert or replace into ZCATEGORY ( ZIDMTRIP,ZSUBJECT,ZNAME,ZSYMBOL,ZISSELECTED) VALUES (?1,?2,?3,?4,coalesce((SELECT ZISSELECTED FROM ZCATEGORY WHERE ZIDMTRIP = ?1),1))";
		}
	}

	/** A subject of a subject configuration, with how it shows, a row of ZSUBJECTCONFITEM. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class ConfItem extends DbEntity {

		@JsonProperty("id")
		public int id;

		/**
		 * Null when the record lacks it; bind passes this flag through flag with 0 as the second
		 * argument, and the show flags with 1.
		 */
		@JsonProperty("is_in_genius_fav")
		@JsonDeserialize(using = NumericBooleanDeserializer.class)
		public Boolean isInGeniusFav;

		@JsonProperty("position")
		public int position;

		@JsonProperty("show_on_map")
		@JsonDeserialize(using = NumericBooleanDeserializer.class)
		public Boolean showOnMap;

		@JsonProperty("show_picture")
		@JsonDeserialize(using = NumericBooleanDeserializer.class)
		public Boolean showPicture;

		@JsonProperty("show_rating")
		@JsonDeserialize(using = NumericBooleanDeserializer.class)
		public Boolean showRating;

		@JsonProperty("subject_conf_id")
		public int subjectConf;

		@JsonProperty("subject_id")
		public int subject;

		@Override
		public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			// Positional parameters in the column order of insertSql: the four flags and the
			// position come first, subjectConf and subject last.
			stmt.bind(1, id);
			stmt.bind(2, flag(isInGeniusFav, 0));
			stmt.bind(3, position);
			stmt.bind(4, flag(showOnMap, 1));
			stmt.bind(5, flag(showPicture, 1));
			stmt.bind(6, flag(showRating, 1));
			stmt.bind(7, subjectConf);
			stmt.bind(8, subject);
		}

		@Override
		public final String insertSql() {
			return "insert or replace into ZSUBJECTCONFITEM ( ZIDMTRIP,ZIS_IN_GENIUS_FAV,ZPOSITION,ZSHOW_ON_MAP,ZSHOW_PICTURE,ZSHOW_RATING,ZSUBJECTCONF,ZSUBJECT) VALUES (?,?,?,?,?,?,?,?)";
		}
	}

	/** A category of a subject configuration item, a row of ZSUBJECTCONFCATEGORYITEM. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class ConfCategoryItem extends DbEntity {

		@JsonProperty("id")
		public int id;

		/**
		 * Goes through flag with 0 as the second argument, as isInGeniusFav does, not the 1 used
		 * for the display flags.
		 */
		@JsonProperty("is_in_genius")
		@JsonDeserialize(using = NumericBooleanDeserializer.class)
		public Boolean isInGenius;

		@JsonProperty("max_num_genius")
		public int maxNumGenius;

		@JsonProperty("position")
		public int position;

		@JsonProperty("subject_conf_id")
		public int subjectConf;

		@JsonProperty("category_id")
		public int category;

		@JsonProperty("subject_conf_item_id")
		public int subjectConfItem;

		/**
		 * duration and intensityWeight are doubles and bind 0.0 when absent, as maxNumGenius binds
		 * 0.
		 */
		@JsonProperty("duration")
		public double duration;

		@JsonProperty("intensity_weight")
		public double intensityWeight;

		@Override
		public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			// Nine parameters in the column order of insertSql, the two doubles last.
			stmt.bind(1, id);
			stmt.bind(2, flag(isInGenius, 0));
			stmt.bind(3, maxNumGenius);
			stmt.bind(4, position);
			stmt.bind(5, subjectConf);
			stmt.bind(6, category);
			stmt.bind(7, subjectConfItem);
			stmt.bind(8, duration);
			stmt.bind(9, intensityWeight);
		}

		@Override
		public final String insertSql() {
			return "insert or replace into ZSUBJECTCONFCATEGORYITEM ( ZIDMTRIP,ZIS_IN_GENIUS,ZMAX_NUM_GENIUS,ZPOSITION,ZSUBJECTCONF,ZCATEGORY,ZSUBJECTCONFITEM,ZDURATION,ZINTENSITY_WEIGHT) VALUES (?,?,?,?,?,?,?,?,?)";
		}
	}
}
