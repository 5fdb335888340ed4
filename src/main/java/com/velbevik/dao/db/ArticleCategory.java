/*
 * Stores article categories from a parsed file. parseObject inserts the "ArticleCategory" array as
 * ZARTICLECATEGORY rows, then the "ArticleCategoryConfItem" array as plain configuration items in
 * ZARTICLECATEGORYCONFITEM.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import org.json.JSONObject;

/**
 * Article category row in ZARTICLECATEGORY.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ArticleCategory extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("guide_id")
	public int guide;

	@JsonProperty("color")
	public String color;

	@JsonProperty("name")
	public String name;

	@JsonProperty("symbol")
	public String symbol;

	@JsonProperty("is_active")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean isActive;

	/**
	 * Stores the "ArticleCategory" records of the file and the items of the article category
	 * configuration ("ArticleCategoryConfItem").
	 */
	public static void parseObject(JSONObject file, GuideDao dao) throws Exception {
		insertArray(file, "ArticleCategory", ArticleCategory.class, dao);
		// parseItems stores nothing when the file is null or has no "ArticleCategoryConfItem"
		// array.
		ConfigItem.parseItems(file, "ArticleCategory", ConfigItem.PLAIN, dao);
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		stmt.bind(1, id);
		// ZISACTIVE is the second column although isActive is the last field; an absent is_active
		// passes fallback 1 to flag.
		stmt.bind(2, flag(isActive, 1));
		stmt.bind(3, guide);
		stmt.bind(4, color);
		stmt.bind(5, name);
		stmt.bind(6, symbol);
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZARTICLECATEGORY ( ZIDMTRIP,ZISACTIVE,ZGUIDE,ZCOLOR,ZNAME,ZSYMBOL) VALUES (?,?,?,?,?,?)";
	}
}
