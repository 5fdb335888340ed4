/*
 * Parses the language configuration JSON once and stores it in two passes: first the languages
 * through ConfigItem.parseLanguage, then the configuration items of LANGUAGE kind, which adds
 * ZDEFAULTLANGUAGE.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

import org.json.JSONObject;

/**
 * The language configuration file: the languages ("Language", rows of ZLANGUAGE) and the items
 * of the configuration ("LanguageConfItem", rows of ZLANGUAGECONFITEM).
 */
public final class LanguageConf {

	private LanguageConf() {
	}

	public static void parse(String json, GuideDao dao) throws Exception {
		final JSONObject file = DbEntity.toObject(json);
		ConfigItem.parseLanguage(file, dao);
		ConfigItem.parseItems(file, "Language", ConfigItem.LANGUAGE, dao);
	}

	/** A language row; the user's choice of language (ZUSERLANGUAGE) is kept. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class Language extends DbEntity {

		@JsonProperty("id")
		public int id;

		@JsonProperty("position")
		public int position;

		@JsonProperty("code")
		public String code;

		@JsonProperty("name")
		public String name;

		@Override
		public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			// Only ?1 to ?4 are bound; ZUSERLANGUAGE comes from the subquery in insertSql.
			stmt.bind(1, id);
			stmt.bind(2, position);
			stmt.bind(3, code);
			stmt.bind(4, name);
		}

		@Override
		public final String insertSql() {
			// The numbered placeholders let ?1 serve both as the id and as the subquery key. The
			// subquery reads the row before it is replaced, so a language stored again keeps its
			// ZUSERLANGUAGE, while a new language gets NULL.
			return "insert or replace into ZLANGUAGE ( ZIDMTRIP,ZPOSITION,ZCODE,ZNAME,ZUSERLANGUAGE) VALUES (?1,?2,?3,?4,(SELECT ZUSERLANGUAGE FROM ZLANGUAGE WHERE ZIDMTRIP = ?1))";
		}
	}
}
