/*
 * Walks the article tree through ZSUPERARTICLE. Children are listed through Article.list, the
 * parent is read by ZIDMTRIP, and a page's title and HTML come from AboutContent. The private
 * constructor leaves only the static helpers in use.
 */
package com.velbevik.model;

import com.velbevik.dao.DatabaseManager;

import java.util.ArrayList;

/**
 * An article under another one (ZSUPERARTICLE), and the tree of the guide's articles: an
 * article's children and parent, and its page.
 */
public final class SubItem extends Article {

	private SubItem() {
		super(0, null, null);
	}

	/**
	 * The articles under the article (its id as text).
	 */
	public static ArrayList<Article> getChildren(String parentId, DatabaseManager db) {
		// The text id goes through Article.parseId and back to a string before binding, so the
		// bound value is whatever parseId makes of it.
		return Article.list(db, "ZARTICLE.ZSUPERARTICLE=?", String.valueOf(Article.parseId(parentId)));
	}

	public static ArrayList<Article> getSubItems(String parentId, DatabaseManager db) {
		return getChildren(parentId, db);
	}

	/**
	 * The article above the article, or -1 at the top.
	 */
	public static int getParentId(int id, DatabaseManager db) {
		int parent = Poi.intQuery(db, "SELECT ZSUPERARTICLE FROM ZARTICLE WHERE ZIDMTRIP=?", String.valueOf(id));
		// A parent of zero or below maps to -1, so callers test one value for the top level.
		return parent > 0 ? parent : -1;
	}

	/**
	 * Title and HTML of the article's page; for -1 the first top article. Null when there is
	 * none.
	 */
	public static String[] getArticleContent(DatabaseManager db, int id) {
		if (id <= 0) {
			// Any id of zero or below, not only -1, picks the top-level article with the lowest
			// ZPOSITION. A null or non-positive ZSUPERARTICLE counts as top level.
			id = Poi.intQuery(db, "SELECT ZIDMTRIP FROM ZARTICLE WHERE ifnull(ZSUPERARTICLE,0)<=0 ORDER BY ZPOSITION LIMIT 1");
		}
		AboutContent about = AboutContent.findById(id, db);
		return about != null ? new String[]{about.title, about.text} : null;
	}
}
