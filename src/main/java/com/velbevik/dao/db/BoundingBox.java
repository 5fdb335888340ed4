/*
 * Binds a map bounding box as a ZBOUNDINGBOX row, choosing its owner from fields the caller sets:
 * a positive cityArea wins, then a positive city, otherwise the guide given by the record index.
 * The owner goes into ZMODELTYPE and ZMODELID, so one table holds the boxes of all three kinds.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

/**
 * Map bounding box row in ZBOUNDINGBOX, of a guide, a city or a city area: City and CityArea set
 * their id before inserting it, and a box with neither belongs to the guide whose id is the record
 * index.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class BoundingBox extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("center_latitude")
	public double centerLatitude;

	@JsonProperty("center_longitude")
	public double centerLongitude;

	@JsonProperty("max_latitude")
	public double maxLatitude;

	@JsonProperty("max_longitude")
	public double maxLongitude;

	@JsonProperty("min_latitude")
	public double minLatitude;

	@JsonProperty("min_longitude")
	public double minLongitude;

	@JsonProperty("max_zoom")
	public double maxZoom;

	@JsonProperty("min_zoom")
	public double minZoom;

	@JsonProperty("map_package")
	public String mapPackage;

	@JsonProperty("is_top_ten")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean isTopTen;

	/** The city this box belongs to, set by City. */
	public int city;

	/** The city area this box belongs to, set by CityArea. */
	public int cityArea;

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		stmt.bind(1, id);
		// The order of the tests decides precedence when both are set: cityArea 12 with city 3
		// stores ("city_area", 12), and both at 0 store ("guide", recordIndex).
		if (cityArea > 0) {
			stmt.bind(2, "city_area");
			stmt.bind(3, cityArea);
		} else if (city > 0) {
			stmt.bind(2, "city");
			stmt.bind(3, city);
		} else {
			stmt.bind(2, "guide");
			stmt.bind(3, recordIndex);
		}
		// The remaining columns follow insertSql order rather than field order: the max values
		// come before the min ones, each followed by its zoom.
		stmt.bind(4, centerLatitude);
		stmt.bind(5, centerLongitude);
		stmt.bind(6, maxLatitude);
		stmt.bind(7, maxLongitude);
		stmt.bind(8, maxZoom);
		stmt.bind(9, minLatitude);
		stmt.bind(10, minLongitude);
		stmt.bind(11, minZoom);
		stmt.bind(12, mapPackage);
		// An absent is_top_ten leaves the field null; flag gets fallback 0 for it.
		stmt.bind(13, flag(isTopTen, 0));
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZBOUNDINGBOX ( ZIDMTRIP,ZMODELTYPE,ZMODELID,ZCENTERLATITUDE,ZCENTERLONGITUDE,ZMAXLATITUDE,ZMAXLONGITUDE,ZMAXZOOM,ZMINLATITUDE,ZMINLONGITUDE,ZMINZOOM,ZMAPPACKAGE,ZISTOPTEN) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}
}
