/*
 * Base of the content rows that GuideDao binds through the Query contract. sql() and key() are
 * final and forward to insertSql() and tableKey(), so a subclass supplies only those two. Static
 * helpers read the text of a content file, queue its arrays and turn JSON flags into column ints.
 */
package com.velbevik.dao.db.model;

import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.Query;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A guide content row read from JSON (Jackson) that binds itself into its table: insertSql() is
 * its statement and tableKey() keeps one prepared statement per distinct statement.
 * <p>
 * A content file is a JSON object holding, under model names, arrays of records: {"Tag": [...]}.
 * Record fields are snake_case and a reference to another record is "<model>_id"; the parse
 * methods of the entities read the arrays they know and skip the rest.
 */
public abstract class DbEntity extends Query {

	public abstract String insertSql();

	/**
	 * By default this is the class name, so every row of one class shares one prepared statement.
	 * A subclass that writes through more than one statement needs a distinct key for each.
	 */
	public String tableKey() {
		return getClass().getName();
	}

	@Override
	public final String sql() {
		return insertSql();
	}

	@Override
	public final String key() {
		return tableKey();
	}

	/** The object of a content file, or null for an empty one. */
	public static JSONObject toObject(String json) throws Exception {
		// A malformed text throws from the JSONObject constructor; it does not give null.
		return StringUtils.isEmpty(json) ? null : new JSONObject(json);
	}

	/** Queues every record of the array under key as an entity of the type. */
	protected static <T extends DbEntity> void insertArray(JSONObject file, String key, Class<T> type, GuideDao dao) throws Exception {
		// A null file or a missing key queues nothing, and array elements that are not objects are
		// skipped.
		final JSONArray records = file == null ? null : file.optJSONArray(key);
		for (int i = 0; records != null && i < records.length(); i++) {
			final JSONObject record = records.optJSONObject(i);
			if (record != null) {
				dao.insertJson(record.toString(), type);
			}
		}
	}

	/** 1 or 0 for a flag, or the given value when the flag is absent. */
	protected static int flag(Boolean value, int absent) {
		// For example, TRUE gives 1, FALSE gives 0, and null with absent -1 gives -1.
		return value == null ? absent : (value.booleanValue() ? 1 : 0);
	}
}
