/*
 * Builds SQL text fragments; ifNull("ZRATING","0") gives " ifnull(ZRATING,0) ", with both
 * arguments placed verbatim.
 */
package com.velbevik.dao;

/**
 * Builds SQL expressions.
 */
public final class SqlUtils {

    private SqlUtils() {
    }

    /** The value, or the fallback when the value is null. */
    public static String ifNull(String value, String fallback) {
        return " ifnull(" + value + "," + fallback + ") ";
    }
}
