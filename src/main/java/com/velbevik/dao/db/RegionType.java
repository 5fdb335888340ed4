/*
 * Maps a region type from JSON and writes it to ZREGIONTYPE; Guide.bind inserts the guide's city
 * types through it.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class RegionType extends DbEntity {

	@JsonProperty("product_sku")
	public String productSku;

	@JsonProperty("id")
	public int id;

	@JsonProperty("name")
	public String name;

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		// Indices follow insertSql's column order ZSKU, ZNAME, ZIDMTRIP.
		stmt.bind(1, productSku);
		stmt.bind(2, name);
		stmt.bind(3, id);
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZREGIONTYPE ( ZSKU,ZNAME,ZIDMTRIP) VALUES (?,?,?)";
	}

	/**
	 * Builds a new, unsaved instance with fixed SKU, id and name on each call; CityArea.bind reads
	 * only its id for ZREGIONTYPE.
	 */
	public static RegionType createCityAreaType() {
		final RegionType regionType = new RegionType();
		regionType.productSku = "city_area";
		regionType.id = 6;
		regionType.name = "City area";
		return regionType;
	}
}
