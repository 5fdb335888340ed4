/*
 * Turns the JSON text into an object and hands it to ArticleCategory.parseObject, which stores
 * both the categories and their configuration items.
 */
package com.velbevik.dao.db;

import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;

/**
 * The article categories of a language file, in that language.
 */
public final class ArticleCategoryItem {

	private ArticleCategoryItem() {
	}

	/** Stores the article categories of the file, as ArticleCategory.parseObject. */
	public static void parse(String json, GuideDao dao) throws Exception {
		ArticleCategory.parseObject(DbEntity.toObject(json), dao);
	}
}
