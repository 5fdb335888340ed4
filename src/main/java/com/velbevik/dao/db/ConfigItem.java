/*
 * Stores rows of Z{MODEL}CONFITEM straight from raw JSON objects, without a Jackson mapping.
 * parseItems wraps each object of the "{Model}ConfItem" array in a ConfigItem, and bind reads its
 * values by key when the DAO inserts it. The model name yields both the table prefix in upper case
 * and the JSON key prefix in snake case. The kind adds extra columns, which insertSql and bind
 * must agree on. tableKey includes table and kind, so each model and kind pair gets a distinct key
 * instead of one per class.
 */
package com.velbevik.dao.db;

import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * An item of a guide configuration: which record of a model (a tag, a sort key...) a
 * configuration lists, a row of Z{MODEL}CONFITEM. The records are "{Model}ConfItem" arrays whose
 * fields are "id", "{model}_conf_id" and "{model}_id", plus the extra columns of some
 * configurations ("position", "ascend", "default_key", "default_language",
 * "close_add_after_selection").
 */
public final class ConfigItem extends DbEntity {

	/** ZIDMTRIP, the configuration and the record only. */
	static final int PLAIN = 0;

	/** With ZASCEND and ZDEFAULTKEY (sort keys). */
	static final int SORT = 1;

	/** With ZPOSITION and ZCLOSEADDAFTERSELECTION (period types). */
	static final int PERIOD = 2;

	/** With ZDEFAULTLANGUAGE (languages). */
	static final int LANGUAGE = 3;

	private final String table;

	private final int kind;

	private final JSONObject record;

	private final String snakeName;

	private ConfigItem(String model, int kind, JSONObject record) {
		// PeriodType becomes PERIODTYPE, so its rows go to ZPERIODTYPECONFITEM.
		this.table = model.toUpperCase(Locale.US);
		this.kind = kind;
		this.record = record;
		// Puts an underscore between a lower-case letter and the capital after it, then lowers the
		// result: PriceCategory gives price_category, so the keys read are price_category_conf_id
		// and price_category_id.
		this.snakeName = model.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.US);
	}

	/** Stores the items of a configuration of the model ("Tag", "PriceCategory"...). */
	public static void parseConf(String json, String model, GuideDao dao) throws Exception {
		parseItems(toObject(json), model, PLAIN, dao);
	}

	/** Stores the items of a sort key configuration. */
	public static void parseSortConf(String json, String model, GuideDao dao) throws Exception {
		parseItems(toObject(json), model, SORT, dao);
	}

	/** Stores the items of a period type configuration. */
	public static void parsePeriodConf(String json, String model, GuideDao dao) throws Exception {
		parseItems(toObject(json), model, PERIOD, dao);
	}

	/** Stores the languages of a language file, with their names in that language. */
	public static void parseLanguage(JSONObject file, GuideDao dao) throws Exception {
		insertArray(file, "Language", LanguageConf.Language.class, dao);
	}

	static void parseItems(JSONObject file, String model, int kind, GuideDao dao) throws Exception {
		// A null file or a missing array stores nothing.
		final JSONArray records = file == null ? null : file.optJSONArray(model + "ConfItem");
		for (int i = 0; records != null && i < records.length(); i++) {
			final JSONObject record = records.optJSONObject(i);
			if (record != null) {
				// Record index -1 is passed; bind here does not read it.
				dao.insert(new ConfigItem(model, kind, record), -1);
			}
		}
	}

	/** A number or a flag (true, false, "1"...) of the record as an int; 0 when absent. */
	private int intOf(String key) {
		// Accepts the mixed encodings ids and flags arrive in: true gives 1, 3.7 gives 3, "2.5"
		// gives 2, and "yes", "false", absent keys and JSON null give 0.
		final Object value = record.opt(key);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? 1 : 0;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			if ("true".equalsIgnoreCase((String) value)) return 1;
			// Any string other than "true" that does not parse as a number becomes 0 instead of
			// throwing.
			try {
				return (int) Double.parseDouble((String) value);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		stmt.bind(1, intOf("id"));
		stmt.bind(2, intOf(snakeName + "_conf_id"));
		stmt.bind(3, intOf(snakeName + "_id"));
		// PLAIN binds only the first three placeholders, so the kind here must be the one
		// insertSql used for the same statement.
		if (kind == SORT) {
			stmt.bind(4, intOf("ascend"));
			stmt.bind(5, intOf("default_key"));
		} else if (kind == PERIOD) {
			stmt.bind(4, intOf("position"));
			stmt.bind(5, intOf("close_add_after_selection"));
		} else if (kind == LANGUAGE) {
			stmt.bind(4, intOf("default_language"));
		}
	}

	@Override
	public final String insertSql() {
		// For model Tag and kind SORT this gives: insert or replace into ZTAGCONFITEM (
		// ZIDMTRIP,ZTAGCONF,ZTAG,ZASCEND,ZDEFAULTKEY) VALUES (?,?,?,?,?).
		final String columns = "insert or replace into Z" + table + "CONFITEM ( ZIDMTRIP,Z" + table + "CONF,Z" + table;
		if (kind == SORT) {
			return columns + ",ZASCEND,ZDEFAULTKEY) VALUES (?,?,?,?,?)";
		} else if (kind == PERIOD) {
			return columns + ",ZPOSITION,ZCLOSEADDAFTERSELECTION) VALUES (?,?,?,?,?)";
		} else if (kind == LANGUAGE) {
			return columns + ",ZDEFAULTLANGUAGE) VALUES (?,?,?,?)";
		}
		return columns + ") VALUES (?,?,?)";
	}

	@Override
	public final String tableKey() {
		return getClass().getName() + table + kind;
	}
}
