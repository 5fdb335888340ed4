/*
 * Shares the ZTRANSLATION columns and the name normalisation among the translation subclasses.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

import java.text.Normalizer;
import java.util.Locale;

/**
 * The name of a guide record in one language, a row of ZTRANSLATION. bindCommon binds the id,
 * language and name (parameters 1 to 3) and the search form of the name (6); a subclass binds the
 * model id (4) and model type (5). Guide records are keyed by model id, so the share id is -1.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Translation extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("lang")
	public String lang;

	@JsonProperty("name")
	public String name;

	protected final void bindCommon(BatchStatement stmt) throws Exception {
		stmt.bind(1, id);
		stmt.bind(2, lang);
		stmt.bind(3, name);
		stmt.bind(6, searchName(name));
	}

	/** The name without accents, in lower case, for searching. */
	static String searchName(String name) {
		if (name == null) {
			return null;
		}
		// NFD splits accented letters into a base letter and combining marks, the regex drops the
		// marks, and Locale.US keeps lower-casing independent of the default locale: "Émile"
		// becomes "E", a mark and "mile", then "emile".
		return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.US);
	}

	/**
	 * Not final, unlike bindCommon; ZMODELIDSHARE is the literal -1, so six parameters are bound.
	 */
	@Override
	public String insertSql() {
		return "insert or replace into ZTRANSLATION ( ZIDMTRIP,ZLANGUAGE,ZNAME,ZMODELID,ZMODELTYPE,ZNAME_NFD,ZMODELIDSHARE) VALUES (?,?,?,?,?,?,-1)";
	}
}
