/*
 * Stores a period type file. parse turns the JSON text into an object, inserts its "PeriodType"
 * records into ZPERIODTYPE, then its "PeriodTypeSubject" records into ZPERIODTYPESUBJECT, each
 * linking a period type id to a subject id. Both classes bind their mapped fields in the column
 * order of their insert statements.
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
 * Period type row in ZPERIODTYPE: a part of a trip day (morning, evening...) or the night's
 * accommodation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PeriodType extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("is_accommodation")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean isAccommodation;

	@JsonProperty("name")
	public String name;

	/**
	 * Stores the "PeriodType" records of a language file and the subjects each period offers
	 * ("PeriodTypeSubject").
	 */
	public static void parse(String json, GuideDao dao) throws Exception {
		final JSONObject file = toObject(json);
		insertArray(file, "PeriodType", PeriodType.class, dao);
		// The link rows carry plain ids bound as read; nothing here looks up the period type or
		// the subject.
		insertArray(file, "PeriodTypeSubject", PeriodTypeSubject.class, dao);
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		stmt.bind(1, id);
		// An absent is_accommodation leaves the field null; flag gets 0 as its fallback.
		stmt.bind(2, flag(isAccommodation, 0));
		stmt.bind(3, name);
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZPERIODTYPE ( ZIDMTRIP,ZISACCOMMODATION,ZNAME) VALUES (?,?,?)";
	}

	/** A subject offered in a period type, a row of ZPERIODTYPESUBJECT. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class PeriodTypeSubject extends DbEntity {

		@JsonProperty("id")
		public int id;

		@JsonProperty("period_type_id")
		public int periodType;

		@JsonProperty("subject_id")
		public int subject;

		@Override
		public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			stmt.bind(1, id);
			stmt.bind(2, periodType);
			stmt.bind(3, subject);
		}

		@Override
		public final String insertSql() {
			return "insert or replace into ZPERIODTYPESUBJECT ( ZIDMTRIP,ZPERIODTYPE,ZSUBJECT) VALUES (?,?,?)";
		}
	}
}
