/*
 * Stores where articles sit in one guide. parseObject maps each "GuideArticle" object, stamps it
 * with the guide sku, inserts it into ZARTICLE, and then stores the descriptions nested in those
 * records. Unlike Article, ZGUIDEARTICLEID gets the record's own id and ZIDMTRIP the article_id,
 * and ZGUIDE is looked up in ZGUIDE by sku.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.sqlite.BatchStatement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An article as placed in one guide ("GuideArticle" records of an articles file): its id is the
 * guide article id and article_id the article's; the guide is the one with the sku.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class GuideArticle extends Article {

	@JsonProperty("article_id")
	public int articleId;

	/** The sku of the guide the file belongs to. */
	public String sku;

	/** Stores the "GuideArticle" records of the file, and the descriptions of their articles. */
	public static void parseObject(JSONObject file, String sku, GuideDao dao) throws Exception {
		// Unlike Article.parseObject, a null file throws here; a missing array stores no articles.
		final JSONArray records = file.optJSONArray("GuideArticle");
		for (int i = 0; records != null && i < records.length(); i++) {
			final JSONObject record = records.optJSONObject(i);
			if (record != null) {
				final GuideArticle article = GuideDao.MAPPER.readValue(record.toString(), GuideArticle.class);
				article.sku = sku;
				dao.insert(article, -1);
			}
		}
		// Descriptions are inserted only after all the articles of the array.
		dao.insertJsonArray(records, Description.class, "Description", "Article", "article_id");
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		stmt.bind(1, id);
		stmt.bind(2, articleId);
		stmt.bind(3, position);
		stmt.bind(4, articleCategory);
		stmt.bind(5, category);
		stmt.bind(6, city);
		stmt.bind(7, sku);
		stmt.bind(8, subject);
		stmt.bind(9, superArticle);
		stmt.bind(10, title);
	}

	@Override
	public final String insertSql() {
		// An sku with no ZGUIDE row makes the subquery yield NULL, so ZGUIDE is then stored as
		// NULL.
		return "insert or replace into ZARTICLE ( ZGUIDEARTICLEID,ZIDMTRIP,ZPOSITION,ZARTICLECATEGORY,ZCATEGORY,ZCITY,ZGUIDE,ZSUBJECT,ZSUPERARTICLE,ZTITLE) VALUES (?,?,?,?,?,?,(SELECT ZIDMTRIP FROM ZGUIDE WHERE ZSKU = ?),?,?,?)";
	}
}
