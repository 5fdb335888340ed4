/*
 * Abstract base for a parameterised statement that subclasses define by its SQL, its key and its
 * binding.
 */
package com.velbevik.dao.db;

import com.velbevik.dao.GuideDao;
import com.velbevik.dao.sqlite.BatchStatement;

/**
 * One parameterised statement run through a batch store: sql() is prepared once per key() and
 * bind fills its parameters for one row.
 */
public abstract class Query {

	/** The id handed to bind as the record index; runQueries sets it before each row. */
	protected int tripId;

	public abstract String sql();

	/**
	 * Queries with equal keys share one prepared statement, so each key must stand for one SQL
	 * text.
	 */
	public abstract String key();

	public abstract void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception;

	public void setTripId(int tripId) {
		this.tripId = tripId;
	}
}
