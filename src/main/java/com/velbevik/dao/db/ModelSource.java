/*
 * Binds a description's source as a ZSOURCE row whose model type is always "description" and whose
 * model id comes from the description field.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

/**
 * The source of a description (where its text comes from), a row of ZSOURCE; Description sets
 * its id before inserting it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ModelSource extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("source_type_id")
	public int sourceType;

	@JsonProperty("url")
	public String url;

	/** The description this source belongs to. */
	public int description;

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		stmt.bind(1, id);
		stmt.bind(2, "description");
		// description is 0 unless set before the insert, and the row then gets model id 0.
		stmt.bind(3, description);
		stmt.bind(4, sourceType);
		stmt.bind(5, url);
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZSOURCE ( ZIDMTRIP,ZMODELTYPE,ZMODELID,ZSOURCETYPE,ZURL) VALUES (?,?,?,?,?)";
	}
}
