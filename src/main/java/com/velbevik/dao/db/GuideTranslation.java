/*
 * Binds a guide name translation with the shared Translation columns, followed by the guide id and
 * the model type "guide".
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.sqlite.BatchStatement;

/**
 * Guide name translation row; inserted by Guide, whose id is the record index when the record
 * names no guide.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class GuideTranslation extends Translation {

	@JsonProperty("guide_id")
	public int guide;

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		bindCommon(stmt);
		// A record without a positive guide_id takes the record index: guide_id 0 with index 9
		// stores 9.
		stmt.bind(4, guide > 0 ? guide : recordIndex);
		stmt.bind(5, "guide");
	}
}
