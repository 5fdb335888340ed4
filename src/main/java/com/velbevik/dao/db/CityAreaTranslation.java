/*
 * Binds a city area translation with the shared Translation columns, then puts the area id and the
 * model type "city_area" in slots 4 and 5.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.sqlite.BatchStatement;

/**
 * City area translation row; CityResponse.parseCities copies the area id into "CityArea".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CityAreaTranslation extends Translation {

	@JsonProperty("CityArea")
	public int cityArea;

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		bindCommon(stmt);
		stmt.bind(4, cityArea);
		stmt.bind(5, "city_area");
	}
}
