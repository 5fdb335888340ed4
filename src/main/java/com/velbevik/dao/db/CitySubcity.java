/*
 * Links a sub-city to its parent by updating an existing ZCITY row instead of inserting one.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class CitySubcity extends DbEntity {

	@JsonProperty("id")
    public int id;

	@JsonProperty("city_id")
	public int cityId;

	@JsonProperty("sub_city_id")
	public int subCityId;

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		// Parameter 1 sets ZPARENTREGION and parameter 2 selects the row, so cityId 10 and
		// subCityId 25 make row 25's parent 10; binding is by index, so call order does not
		// matter.
		stmt.bind(2, subCityId);
		stmt.bind(1, cityId);
	}

	@Override
	public final String insertSql() {
		return "update ZCITY set ZPARENTREGION = ? where ZIDMTRIP = ?";
	}

}
