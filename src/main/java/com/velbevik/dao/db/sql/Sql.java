/*
 * Static builder of one select whose single result row holds a 0/1 exists column for each
 * requested check.
 */
package com.velbevik.dao.db.sql;

/**
 * Builds the query whose columns tell whether a guide is stored: every column is 1 when its part
 * is there.
 */
public final class Sql {

	private Sql() {
	}

	/**
	 * Columns: the guide row of the sku; with emphasizeRights, an active subject of its subject
	 * configuration; with hasCityFilter, a city of the guide; with withIndex, the record of its
	 * content index. The sku is written as a quoted literal, for the query runs as plain text.
	 */
	public static String build(String sku, boolean emphasizeRights, boolean hasCityFilter, boolean withIndex) {
		// Doubling the quotes keeps the literal whole: O'Neil becomes 'O''Neil'. A null sku
		// becomes ''.
		final String guide = "'" + (sku == null ? "" : sku.replace("'", "''")) + "'";
		final StringBuilder sql = new StringBuilder("select exists (select 1 from ZGUIDE where ZGUIDE.ZSKU=").append(guide).append(")");
		// Columns are appended only for true flags, so their positions shift. With emphasizeRights
		// false and hasCityFilter true, the city check is the second column.
		if (emphasizeRights) {
			// The ZISACTIVE=1 test in the where clause drops the rows that the left joins filled
			// with null, so a guide without subject items gives 0.
			sql.append(", exists (select 1 from ZGUIDE left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF left join ZSUBJECT on ZSUBJECT.ZIDMTRIP=ZSUBJECTCONFITEM.ZSUBJECT where ZGUIDE.ZSKU=")
					.append(guide).append(" and ZSUBJECT.ZISACTIVE=1)");
		}
		if (hasCityFilter) {
			sql.append(", exists (select 1 from ZGUIDE left join ZCITY on ZCITY.ZGUIDE=ZGUIDE.ZIDMTRIP where ZGUIDE.ZSKU=")
					.append(guide).append(" and ZCITY.ZIDMTRIP is not null)");
		}
		if (withIndex) {
			sql.append(", exists (select 1 from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='index' and ZDATADOWNLOAD.ZSKU=").append(guide).append(")");
		}
		return sql.toString();
	}
}
