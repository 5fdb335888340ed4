/*
 * Keeps the guide's language choice. saveLanguage flags the chosen ZLANGUAGE row and remembers the
 * matching code, which findLanguage returns again for the same code, case ignored, until reset
 * clears it; every method locks on the class.
 */
package com.velbevik.model;

import com.velbevik.dao.DatabaseManager;

/**
 * The language the guide is shown in (ZLANGUAGE.ZUSERLANGUAGE), kept until reset.
 */
public final class LanguageSync {
	private static String language;

	private LanguageSync() {
	}

	public static synchronized void reset() {
		language = null;
	}

	/**
	 * Shows the guide in the language when the guide has it; else in its default language.
	 */
	public static synchronized void saveLanguage(DatabaseManager db, String code) {
		// A code with no matching row sets every row to 0, so Poi's language joins fall back to
		// the guide's default language.
		db.execSql("UPDATE ZLANGUAGE SET ZUSERLANGUAGE=CASE WHEN lower(ZCODE)=lower(?) THEN 1 ELSE 0 END", new String[]{code});
		language = findLanguage(db, code);
	}

	/**
	 * The guide's code of the language, or null when the guide does not have it.
	 */
	public static synchronized String findLanguage(DatabaseManager db, String code) {
		if (code == null) {
			return null;
		}
		if (language != null && language.equalsIgnoreCase(code)) {
			return language;
		}
		return Poi.stringQuery(db, "SELECT ZCODE FROM ZLANGUAGE WHERE lower(ZCODE)=lower(?) LIMIT 1", code);
	}
}
