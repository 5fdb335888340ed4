/*
 * Writes a city area into the same ZCITY table as cities, linking its bounding box to it first.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class CityArea extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("name")
	public String name;

	@JsonProperty("BoundingBox")
	public BoundingBox boundingBox;

	@JsonProperty("city")
	public int city;

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		if (boundingBox != null) {
			boundingBox.cityArea = id;
			dao.insert(boundingBox, id);
		}
        // The SKU is null, the region type comes from RegionType.createCityAreaType, guide and
        // position are -1, and ZPARENTREGION receives the recordIndex passed in by the caller,
        // e.g. recordIndex 3 stores 3.
        stmt.bind(1, null);
        stmt.bind(2, RegionType.createCityAreaType().id);
        stmt.bind(3, -1);
		stmt.bind(4, name);
		stmt.bind(5, id);
        stmt.bind(6, -1);
        stmt.bind(7, recordIndex);
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZCITY ( ZSKU,ZREGIONTYPE,ZGUIDE,ZNAME,ZIDMTRIP,ZPOSITION,ZPARENTREGION) VALUES (?,?,?,?,?,?,?)";
	}

}
