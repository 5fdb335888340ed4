/*
 * Maps one image record from JSON and writes it to ZGRAPHIC; City.bind sets city before inserting
 * its graphics, and Guide.bind inserts the guide's own graphics.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Graphic extends DbEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("copyright")
    public String copyright;

    @JsonProperty("copyright_owner")
    public String copyrightOwner;

    @JsonProperty("uri")
    public String uri;

    @JsonProperty("image_path")
    public String imagePath;

    @JsonProperty("real_path")
    public String realPath;

    @JsonProperty("permalink")
    public String permalink;

    @JsonProperty("updated_timestamp")
    public long updatedTimestamp;

    @JsonProperty("city")
    public int city;

    @Override
    public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {

        // realPath is stored as ZIMAGEFILENAME and updatedTimestamp as ZTIMESTAMP; indices follow
        // insertSql's column order, so reorder both together.
        stmt.bind(1, copyright);
        stmt.bind(2, copyrightOwner);
        stmt.bind(3, realPath);
        stmt.bind(4, id);
        stmt.bind(5, permalink);
        stmt.bind(6, updatedTimestamp);
        stmt.bind(7, uri);

    }

    @Override
    public final String insertSql() {
        // insert or replace removes any row that conflicts on a unique key and writes this one in
        // its place.
        return "insert or replace into ZGRAPHIC ( ZCOPYRIGHT,ZCOPYRIGHTOWNER,  ZIMAGEFILENAME, ZIDMTRIP,ZPERMALINK,ZTIMESTAMP,ZURI) VALUES (?,?,?,?,?,?,? )";
    }
}
