/*
 * Loads article lists from ZARTICLE into Article objects through one shared query, COLUMNS, to
 * which list appends a WHERE fragment and a fixed order. Each row gives the id, title, category
 * symbol and description HTML, and the HTML goes into content. The public finders differ only in
 * the condition they pass. Counts and single texts go through Poi.intQuery and Poi.stringQuery,
 * and parseId turns string ids into numbers for them.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * An entry of a guide's article list (ZARTICLE) or of the More panel: id, title, icon glyph and
 * subtitle; label and content hold its text once loaded.
 */
public class Article {
	public int id;
	public int itemId;
	public String title;
	public String label;
	public String icon;
	public String subtitle;
	public String content;

	/**
	 * itemId and label start as copies of id and title.
	 */
	public Article(int id, String title, String icon) {
		this.id = id;
		this.itemId = id;
		this.title = title;
		this.label = title;
		this.icon = icon;
	}

	public Article(int id, String title, String icon, String subtitle) {
		this(id, title, icon);
		this.subtitle = subtitle;
	}

	/** The title in the display language, from the article's description or its own. */
	static final String COLUMNS = "SELECT ZARTICLE.ZIDMTRIP, ZARTICLE.ZTITLE,"
			+ " (SELECT ZDESCRIPTION.ZTEXTHTML FROM ZDESCRIPTION WHERE ZDESCRIPTION.ZARTICLE=ZARTICLE.ZIDMTRIP"
			+ " ORDER BY CASE WHEN ZDESCRIPTION.ZLANGUAGE=(SELECT ZCODE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1) THEN 0 ELSE 1 END LIMIT 1),"
			+ " (SELECT ZSYMBOL FROM ZARTICLECATEGORY WHERE ZARTICLECATEGORY.ZIDMTRIP=ZARTICLE.ZARTICLECATEGORY)"
			+ " FROM ZARTICLE";

	/**
	 * The where fragment is spliced into the SQL as given, and args bind its placeholders in
	 * order. Rows sort by ZPOSITION, then by title regardless of case. Errors are logged, and the
	 * articles read so far are returned.
	 */
	static ArrayList<Article> list(DatabaseManager db, String where, String... args) {
		ArrayList<Article> articles = new ArrayList<>();
		Cursor c = null;
		try {
			c = db.rawQuery(COLUMNS + " WHERE " + where + " ORDER BY ZARTICLE.ZPOSITION, ZARTICLE.ZTITLE COLLATE NOCASE", args);
			while (c != null && c.moveToNext()) {
				// Column 3 is the category symbol; column 2 is the description HTML, preferring
				// the user language.
				Article article = new Article(c.getInt(0), c.getString(1), c.getString(3));
				article.content = c.getString(2);
				articles.add(article);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(c);
		}
		return articles;
	}

	/**
	 * The guide's top articles, those under no other: the general info's list, which its screen
	 * shows again once back at an article without a parent. Every caller passes "1" (the More
	 * panel's general info and its "More info"), not an article's id.
	 */
	public static ArrayList<Article> getArticles(DatabaseManager db, String level, boolean all) {
		// A null or non-positive ZSUPERARTICLE marks a top article.
		return list(db, "ifnull(ZARTICLE.ZSUPERARTICLE,0)<=0");
	}

	/**
	 * The articles of a category, for the city or guide sku when one is given.
	 */
	public static ArrayList<Article> loadByType(int category, String sku, DatabaseManager db) {
		if (sku == null) {
			return list(db, "ZARTICLE.ZARTICLECATEGORY=?", String.valueOf(category));
		}
		// The sku may name either a city or a guide, so it is bound twice.
		return list(db, "ZARTICLE.ZARTICLECATEGORY=? AND (ZARTICLE.ZCITY IN (SELECT ZIDMTRIP FROM ZCITY WHERE ZSKU=?)"
				+ " OR ZARTICLE.ZGUIDE IN (SELECT ZIDMTRIP FROM ZGUIDE WHERE ZSKU=?))", String.valueOf(category), sku, sku);
	}

	public static ArrayList<Article> findByCategory(int category, String sku, DatabaseManager db) {
		return loadByType(category, sku, db);
	}

	/**
	 * The number of help articles (category 22).
	 */
	public static long countHelpArticles(DatabaseManager db) {
		// Math.max keeps the result from going below 0.
		return Math.max(0, Poi.intQuery(db, "SELECT count(*) FROM ZARTICLE WHERE ZARTICLECATEGORY=22"));
	}

	public static boolean hasSubItems(String id, DatabaseManager db) {
		// An id that does not parse is queried as -1.
		return Poi.intQuery(db, "SELECT count(*) FROM ZARTICLE WHERE ZSUPERARTICLE=?", String.valueOf(parseId(id))) > 0;
	}

	/**
	 * The text of an article in the language the expression gives: "LANGUAGE.zcode" for the
	 * display language, "LANGUAGEDEFAULT.zcode" for the guide's default one.
	 */
	public static String loadLocalizedText(DatabaseManager db, int id, String languageExpression) {
		// The expression only chooses between two fixed column names, so the text passed in never
		// reaches the SQL. Anything other than LANGUAGEDEFAULT.zcode, in any letter case, selects
		// the display language.
		String language = "LANGUAGEDEFAULT.zcode".equalsIgnoreCase(languageExpression) ? "LANGUAGEDEFAULT.ZCODE" : "LANGUAGE.ZCODE";
		// The LANGUAGE alias is the user language when one is marked, else the guide's default.
		// The inner join on ZDESCRIPTION yields no row when the article has no text in the chosen
		// language.
		return Poi.stringQuery(db, "SELECT ZDESCRIPTION.ZTEXTHTML FROM ZARTICLE"
				+ " LEFT JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=ZARTICLE.ZGUIDE"
				+ " LEFT JOIN ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1"
				+ " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE"
				+ " LEFT JOIN ZLANGUAGE LANGUAGE ON CASE WHEN (SELECT ZUSERLANGUAGE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1)==1"
				+ " THEN LANGUAGE.ZUSERLANGUAGE=1 ELSE LANGUAGE.ZIDMTRIP=LANGUAGEDEFAULT.ZIDMTRIP END"
				+ " JOIN ZDESCRIPTION ON ZDESCRIPTION.ZARTICLE=ZARTICLE.ZIDMTRIP AND ZDESCRIPTION.ZLANGUAGE=" + language
				+ " WHERE ZARTICLE.ZIDMTRIP=? LIMIT 1", String.valueOf(id));
	}

	static int parseId(String id) {
		try {
			// Trims before parsing: " 42 " gives 42, while null or "abc" gives -1.
			return id != null ? Integer.parseInt(id.trim()) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
