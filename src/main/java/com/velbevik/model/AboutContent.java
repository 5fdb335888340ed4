/*
 * Reads guide texts from the local database into AboutContent objects, built by of so every text
 * field holds the same HTML. Article lookups all funnel into findById, which joins an article to
 * its descriptions and, through BY_LANGUAGE, keeps the one in the display language; the other
 * article helpers only reshape its result. The display language is the SQL expression LANGUAGE,
 * which ActivityDateHelper also splices into its queries. getCurrent reads the main guide instead,
 * and removeForPoi deletes descriptions rather than reading them.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;

/**
 * A text of the guide in the display language: an article (ZARTICLE with its ZDESCRIPTION), the
 * description of a subject, or the guide itself. Title and name hold its title; text, content,
 * description, label and link hold its HTML; url the address it links to.
 */
public final class AboutContent {
	public int id;
	public String title;
	public String name;
	public String text;
	public String content;
	public String description;
	public String link;
	public String url;
	public String keyword;

	/** Display language of the main guide: the user's language or the guide's default one. */
	static final String LANGUAGE = "coalesce((SELECT ZCODE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1),"
			+ " (SELECT ZLANGUAGE.ZCODE FROM ZGUIDE JOIN ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF"
			+ " AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE"
			+ " ORDER BY ZGUIDE.ZISMAIN DESC LIMIT 1))";

	/** The description in the display language first, then any other. */
	private static final String BY_LANGUAGE = " ORDER BY CASE WHEN ZDESCRIPTION.ZLANGUAGE=" + LANGUAGE + " THEN 0 ELSE 1 END LIMIT 1";

	/**
	 * Puts the same HTML in text, content, description and link, and the title in name, so a
	 * caller reading any of those fields sees the same value.
	 */
	private static AboutContent of(int id, String title, String html, String url) {
		AboutContent about = new AboutContent();
		about.id = id;
		about.title = title;
		about.name = title;
		about.text = html;
		about.content = html;
		about.description = html;
		about.link = html;
		about.url = url;
		return about;
	}

	/**
	 * The article of the id, or null when there is none.
	 */
	public static AboutContent findById(int id, DatabaseManager db) {
		Cursor c = null;
		try {
			// The LEFT JOIN keeps an article that has no description; it comes back with null text
			// and url. BY_LANGUAGE ends in LIMIT 1, so it must close the query. With descriptions
			// in en and de and de displayed, the de row sorts first.
			c = db.rawQuery("SELECT ZARTICLE.ZIDMTRIP, ZARTICLE.ZTITLE, ZDESCRIPTION.ZTEXTHTML, ZDESCRIPTION.ZEXTERNALLINK"
					+ " FROM ZARTICLE LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.ZARTICLE=ZARTICLE.ZIDMTRIP"
					+ " WHERE ZARTICLE.ZIDMTRIP=?" + BY_LANGUAGE, new String[]{String.valueOf(id)});
			return c != null && c.moveToFirst() ? of(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)) : null;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	public static AboutContent load(DatabaseManager db, int id) {
		return findById(id, db);
	}

	public static AboutContent loadById(int id, DatabaseManager db) {
		return findById(id, db);
	}

	/**
	 * The article of a ZARTICLE row.
	 */
	public static AboutContent fromRecord(Cursor record, DatabaseManager db) {
		try {
			// Reads ZIDMTRIP from the row the cursor is already on, so the caller must have
			// positioned it. The cursor is closed here in every case and cannot be used
			// afterwards.
			if (record == null || record.getCount() <= 0) {
				return null;
			}
			return findById(record.getInt(record.getColumnIndex("ZIDMTRIP")), db);
		} finally {
			AppUtils.closeCursor(record);
		}
	}

	/**
	 * The HTML of the article of the id, or null.
	 */
	public static String getHtml(DatabaseManager db, int id) {
		AboutContent about = findById(id, db);
		return about != null ? about.text : null;
	}

	public static boolean exists(int id, DatabaseManager db) {
		AboutContent about = findById(id, db);
		// An article whose description is missing or empty counts as absent.
		return about != null && about.text != null && about.text.length() > 0;
	}

	public static boolean hasContent(int id, DatabaseManager db) {
		return exists(id, db);
	}

	/**
	 * The HTML description of a subject, or null.
	 */
	public static String getContentText(int subjectId, DatabaseManager db) {
		return Poi.stringQuery(db, "SELECT ZTEXTHTML FROM ZDESCRIPTION WHERE ZSUBJECT=?" + BY_LANGUAGE, String.valueOf(subjectId));
	}

	/**
	 * The main guide: its name in the display language, its sku as keyword and, as url, the page of
	 * the other guides (GuideUtils.getDestinationsUrl).
	 */
	public static AboutContent getCurrent(DatabaseManager db) {
		Cursor c = null;
		try {
			// The main guide comes first, then the selected one. Its name is the translation in
			// the display language, else ZGUIDE.ZNAME.
			c = db.rawQuery("SELECT ZGUIDE.ZIDMTRIP, coalesce((SELECT ZNAME FROM ZTRANSLATION WHERE ZMODELTYPE='guide'"
					+ " AND ZMODELID=ZGUIDE.ZIDMTRIP AND ZLANGUAGE=" + LANGUAGE + "), ZGUIDE.ZNAME), ZGUIDE.ZSKU"
					+ " FROM ZGUIDE ORDER BY ZGUIDE.ZISMAIN DESC, ZGUIDE.ZISSELECTED DESC LIMIT 1", null);
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			// A guide has no HTML here, so the text fields stay null. The sku in column 2 feeds
			// both the url and the keyword.
			AboutContent about = of(c.getInt(0), c.getString(1), null, GuideUtils.getDestinationsUrl(c.getString(2), db.context));
			about.keyword = c.getString(2);
			return about;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	public static AboutContent load(DatabaseManager db) {
		return getCurrent(db);
	}

	/**
	 * The guide's About article (article 6).
	 */
	public static String getAboutText(DatabaseManager db) {
		return getHtml(db, 6);
	}

	/**
	 * The article a guide is shared with: its first top-level article.
	 */
	public static AboutContent loadDefault(DatabaseManager db) {
		// ifnull(...,0)<=0 treats a null or zero parent as top level, and the lowest ZPOSITION
		// wins. An id of 0 or below gives null.
		int id = Poi.intQuery(db, "SELECT ZIDMTRIP FROM ZARTICLE WHERE ifnull(ZSUPERARTICLE,0)<=0 ORDER BY ZPOSITION LIMIT 1");
		return id > 0 ? findById(id, db) : null;
	}

	/**
	 * Drops the descriptions of a POI, of an article, of a user POI (by its server id) or of a
	 * user POI (by its local id): whichever ids are set.
	 */
	public static void removeForPoi(int poiIdMtrip, int articleId, int poiIdShare, String poiIdLocal, DatabaseManager db) {
		// Each id is checked on its own, so one call can delete under several keys. Ids of 0 or
		// below and a null or empty local id are skipped.
		if (poiIdMtrip > 0) {
			db.execSql("DELETE FROM ZDESCRIPTION WHERE ZPOI=?", new String[]{String.valueOf(poiIdMtrip)});
		}
		if (articleId > 0) {
			db.execSql("DELETE FROM ZDESCRIPTION WHERE ZARTICLE=?", new String[]{String.valueOf(articleId)});
		}
		if (poiIdShare > 0) {
			db.execSql("DELETE FROM ZDESCRIPTION WHERE ZPOIIDSHARE=?", new String[]{String.valueOf(poiIdShare)});
		}
		if (poiIdLocal != null && poiIdLocal.length() > 0) {
			db.execSql("DELETE FROM ZDESCRIPTION WHERE ZPOIIDLOCAL=?", new String[]{poiIdLocal});
		}
	}
}
