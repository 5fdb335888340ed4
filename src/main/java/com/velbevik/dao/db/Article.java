/*
 * Stores articles of a guide file in ZARTICLE. parseObject inserts the file's "Article" array and
 * then the article descriptions. bind writes ten columns, choosing ZGUIDEARTICLEID from the
 * record.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

import org.json.JSONObject;

/**
 * Article row in ZARTICLE, keyed by its guide article id (its own id when it has none), with
 * its title in the language of the file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Article extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("guide_article_id")
	public int guideArticleId;

	@JsonProperty("position")
	public int position;

	@JsonProperty("article_category_id")
	public int articleCategory;

	@JsonProperty("category_id")
	public int category;

	@JsonProperty("city_id")
	public int city;

	@JsonProperty("guide_id")
	public int guide;

	@JsonProperty("subject_id")
	public int subject;

	@JsonProperty("super_article_id")
	public int superArticle;

	@JsonProperty("title")
	public String title;

	/** Stores the "Article" records of the file and their descriptions. */
	public static void parseObject(JSONObject file, GuideDao dao) throws Exception {
		insertArray(file, "Article", Article.class, dao);
		// Only the description step is guarded against a missing file here.
		if (file != null) {
			Description.parseArticleDescriptions(file, dao);
		}
	}

	/**
	 * GuideArticle overrides this method and insertSql with its own column mapping, so a change
	 * here does not reach guide articles.
	 */
	@Override
	public void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		// Falls back to the article's own id when the record has no positive guide article id:
		// guide_article_id 0 with id 57 stores 57 in both columns.
		stmt.bind(1, guideArticleId > 0 ? guideArticleId : id);
		stmt.bind(2, id);
		stmt.bind(3, position);
		stmt.bind(4, articleCategory);
		stmt.bind(5, category);
		stmt.bind(6, city);
		stmt.bind(7, guide);
		stmt.bind(8, subject);
		stmt.bind(9, superArticle);
		stmt.bind(10, title);
	}

	@Override
	public String insertSql() {
		return "insert or replace into ZARTICLE ( ZGUIDEARTICLEID,ZIDMTRIP,ZPOSITION,ZARTICLECATEGORY,ZCATEGORY,ZCITY,ZGUIDE,ZSUBJECT,ZSUPERARTICLE,ZTITLE) VALUES (?,?,?,?,?,?,?,?,?,?)";
	}
}
