/*
 * Maps an article or POI description from JSON and writes it to ZDESCRIPTION along with its
 * optional model source. Whether the POI id goes to ZPOIIDSHARE or ZPOI depends on poiShareId, and
 * bind, insertSql and tableKey must all test it the same way.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Description extends DbEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("text_html")
    public String textHtml;

    /**
     * Has no JsonProperty annotation; when greater than 0 it replaces poi as parameter 2 and
     * switches the SQL to the ZPOIIDSHARE column.
     */
    public int poiShareId;

    @JsonProperty("Attraction")
    public int poi;

    @JsonProperty("external_link")
    public String externalLink;

    @JsonProperty("subject")
    public String subject;

    @JsonProperty("lang")
    public String lang;

    @JsonProperty("Article")
    public int article;

    @JsonProperty("ModelSource")
    public ModelSource modelSource;

    /**
     * Stores the descriptions of the articles found in the given data.
     *
     * @param obj  data holding the "Article" array
     * @param dao  guide data access object
     */
    public static void parseArticleDescriptions(JSONObject obj, GuideDao dao) throws Exception {
        JSONArray descriptionsArray = obj.optJSONArray("Article");
        dao.insertJsonArray(descriptionsArray, Description.class, "Description", "Article", "id");
    }

    @Override
    public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
        // The model source is linked to this description's id and inserted before the
        // description's own parameters are bound.
        if (modelSource != null) {
            modelSource.description = id;
            dao.insert(modelSource, id);
        }
        stmt.bind(1, textHtml);
        // For example poiShareId 7 binds 7, while poiShareId 0 binds poi.
        if(poiShareId > 0) {
			stmt.bind(2, poiShareId);
		} else {
			stmt.bind(2, poi);
		}
        stmt.bind(3, externalLink);
        stmt.bind(4, subject);
        stmt.bind(5, id);
        stmt.bind(6, lang);
        stmt.bind(7, article);
    }

    @Override
    public final String insertSql() {
    	if(poiShareId > 0) {
    		return "insert or replace into ZDESCRIPTION ( ZTEXTHTML,ZPOIIDSHARE,ZEXTERNALLINK,ZSUBJECT,ZIDMTRIP,ZLANGUAGE,ZARTICLE) VALUES (?,?,?,?,?,?,?)";
		} else {
			return "insert or replace into ZDESCRIPTION ( ZTEXTHTML,ZPOI,ZEXTERNALLINK,ZSUBJECT,ZIDMTRIP,ZLANGUAGE,ZARTICLE) VALUES (?,?,?,?,?,?,?)";
		}
    }

    @Override
    public final String tableKey() {
        // Gives the two SQL variants distinct keys: poiShareId 7 yields the class name plus "1",
        // while 0 or less yields the class name plus "2".
        return getClass().getName() + (poiShareId > 0 ? "1" : "2");
    }
}
