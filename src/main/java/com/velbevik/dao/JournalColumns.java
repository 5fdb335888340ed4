/*
 * Holds fixed column arrays and builds SQL text from them. appendColumns and join turn arrays into
 * a select list, and coalesce and translatedName wrap column expressions in SQLite functions.
 * Nothing here runs a query; the strings are pasted into SQL built elsewhere, such as
 * PoiDao.getBoundingBoxes. ENTRY_PROJECTION is the same array object as entryColumns, so a change
 * to one shows in the other.
 */
package com.velbevik.dao;

/**
 * Column lists and column expressions for the queries of the app: the journal entry projection
 * (the ZTRIPJOURNALENTRY_ aliases JournalDao reads), the currency columns, and small builders.
 */
public final class JournalColumns {

    private JournalColumns() {
    }

    /** The columns of a currency row. */
    public static final String[] COLUMNS = {"ZIDMTRIP", "ZNAME", "ZLONGNAME", "ZSYMBOL", "ZRATE"};

    /**
     * A journal entry with its subject's symbol and colour, for a query of ZJOURNALENTRY joined
     * with ZSUBJECT (and ZJOURNAL).
     */
    public static final String[] entryColumns = {
            "ZJOURNALENTRY.Z_PK as _id",
            "ZJOURNALENTRY.ZTYPE as ZTRIPJOURNALENTRY_ZTYPE",
            "ZJOURNALENTRY.ZIMAGEFILENAME as ZTRIPJOURNALENTRY_ZIMAGEFILENAME",
            "ZJOURNALENTRY.ZTEXT as ZTRIPJOURNALENTRY_ZTEXT",
            "ZJOURNALENTRY.ZPOINAME as ZTRIPJOURNALENTRY_ZPOINAME",
            "ZJOURNALENTRY.ZPOIIDMTRIP as ZTRIPJOURNALENTRY_ZPOIIDMTRIP",
            "ZJOURNALENTRY.ZIDSHARE as ZTRIPJOURNALENTRY_ZIDSHARE",
            "ZJOURNALENTRY.ZPOIIDSHARE as ZTRIPJOURNALENTRY_ZPOIIDSHARE",
            "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK",
            "ZJOURNALENTRY.ZJOURNAL as ZTRIPJOURNALENTRY_ZJOURNAL",
            "ZJOURNALENTRY.ZDATE as ZTRIPJOURNALENTRY_ZDATE",
            "ZJOURNALENTRY.ZCREATEDAT as ZTRIPJOURNALENTRY_ZCREATEDAT",
            "ZJOURNALENTRY.ZUPDATEDAT as ZTRIPJOURNALENTRY_ZUPDATEDAT",
            "ZJOURNALENTRY.ZLATITUDE as ZTRIPJOURNALENTRY_ZLATITUDE",
            "ZJOURNALENTRY.ZLONGITUDE as ZTRIPJOURNALENTRY_ZLONGITUDE",
            "ZJOURNALENTRY.ZSHAREDAT as ZTRIPJOURNALENTRY_ZSHAREDAT",
            "ZJOURNALENTRY.ZPOIIDLOCAL as ZTRIPJOURNALENTRY_ZPOIIDLOCAL",
            "ZJOURNALENTRY.ZSUBJECTIDMTRIP as ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP",
            "ZJOURNALENTRY.ZCATEGORYNAME as ZTRIPJOURNALENTRY_ZCATEGORYNAME",
            "ZJOURNALENTRY.ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL",
            "ZSUBJECT.ZSBJSMB as ZTRIPJOURNALENTRY_ZSBJSMB",
            "ZSUBJECT.ZSBJMC as ZTRIPJOURNALENTRY_ZSBJMC"
    };

    /** The journal entry projection, as entryColumns. */
    public static final String[] ENTRY_PROJECTION = entryColumns;

    /** The columns followed by the extra ones. */
    public static String[] appendColumns(String[] columns, String... extra) {
        // Sized for both arrays, with the extras placed last. For example, the 5 currency columns
        // plus 2 extras give 7 entries. Neither input array is changed.
        final String[] all = new String[columns.length + extra.length];
        System.arraycopy(columns, 0, all, 0, columns.length);
        System.arraycopy(extra, 0, all, columns.length, extra.length);
        return all;
    }

    /** The columns separated by commas, skipping empty ones. */
    public static String join(String[] columns) {
        final StringBuilder list = new StringBuilder();
        for (String column : columns) {
            // Null, empty and blank entries are dropped before any comma is written, so {A, "", "
            // ", B} becomes A,B with no doubled or trailing comma.
            if (column != null && column.trim().length() > 0) {
                // A comma is added only once something has been written, which keeps a leading
                // comma out.
                if (list.length() > 0) {
                    list.append(',');
                }
                list.append(column);
            }
        }
        // An array with no usable entries gives an empty string.
        return list.toString();
    }

    /** The select list of the columns, as join. */
    public static String columns(String[] columns) {
        return join(columns);
    }

    /** The first of the two expressions that is not null. */
    public static String coalesce(String first, String second) {
        // The arguments go into the SQL as they stand, so they must be column names or
        // expressions, not values. The spaces around the result keep it from merging with
        // neighbouring words.
        return " coalesce(" + first + "," + second + ") ";
    }

    /** The translated name when there is a non-empty one, else the name. */
    public static String translatedName(String translation, String name) {
        // nullif turns an empty translation into NULL. coalesce then falls back to the name both
        // when no translation row joined and when its text is empty.
        return " coalesce(nullif(" + translation + ",''), " + name + ") ";
    }
}
