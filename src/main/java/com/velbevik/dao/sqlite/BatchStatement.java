/*
 * Interface over a prepared statement. Its default bind overloads route to the typed methods, so
 * callers can write bind(i, v) whatever the type of the value.
 */
package com.velbevik.dao.sqlite;

/**
 * A prepared statement that rows are bound into and queued with addBatch. Parameter indexes start
 * at 1. The bind overloads pick the typed method by the Java type of the value.
 */
public interface BatchStatement {

	void bindInt( int index, int value ) throws Exception;

	void bindDouble( int index, double value ) throws Exception;

	/** A null value binds SQL NULL. */
	void bindString( int index, String value ) throws Exception;

	void bindLong( int index, long value ) throws Exception;

	void addBatch() throws Exception;

	void executeBatch() throws Exception;

	void clearParameters() throws Exception;

	/**
	 * The overload is chosen by static type at compile time: bind(1, 5) reaches bindInt and
	 * bind(1, 5L) reaches bindLong.
	 */
	default void bind( int index, int value ) throws Exception {
		bindInt(index, value);
	}

	default void bind( int index, long value ) throws Exception {
		bindLong(index, value);
	}

	default void bind( int index, double value ) throws Exception {
		bindDouble(index, value);
	}

	default void bind( int index, String value ) throws Exception {
		bindString(index, value);
	}

	default void bind( int index, boolean value ) throws Exception {
		// A boolean is stored as the int 1 or 0.
		bindInt(index, value ? 1 : 0);
	}
}
