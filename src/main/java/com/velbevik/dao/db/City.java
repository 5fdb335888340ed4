/*
 * Maps one city record from JSON and writes it as a ZCITY row, together with its nested bounding
 * box, city areas and graphics. Guide.bind passes a guide's cities to dao.insertAll, which leads
 * here.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class City extends DbEntity {
	@JsonProperty("product_sku")
	public String productSku;

	@JsonProperty("city_type_id")
	public int cityTypeId;

	@JsonProperty("guide_id")
	public int guideId;

	@JsonProperty("name")
	public String name;

	@JsonProperty("id")
	public int id;

	@JsonProperty("position")
	public int position;

	@JsonProperty("currency_id")
	public int currencyId;

	@JsonProperty("Graphic")
	public Graphic[] graphic;

	@JsonProperty("BoundingBox")
	public BoundingBox boundingBox;

	@JsonProperty("CityArea")
	public CityArea[] cityArea;

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		if (boundingBox != null) {
			boundingBox.city = id;
			dao.insert(boundingBox, id);
		}
		if (cityArea != null) {
			for (int i = 0; i < cityArea.length; i++) {
				cityArea[i].city = id;
				dao.insert(cityArea[i], id);
			}
		}
		if (graphic != null) {
			for (int i = 0; i < graphic.length; i++) {
				graphic[i].city = id;
				dao.insert(graphic[i], id);
			}
		}
		// Parameter indices follow the column order in insertSql, so the two must change together.
		stmt.bind(1, productSku);
		stmt.bind(2, cityTypeId);
		stmt.bind(3, guideId);
		stmt.bind(4, name);
		stmt.bind(5, id);
		stmt.bind(6, position);
		stmt.bind(7, currencyId);
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZCITY ( ZSKU,ZREGIONTYPE,ZGUIDE,ZNAME,ZIDMTRIP,ZPOSITION,ZCURRENCY) VALUES (?,?,?,?,?,?,?)";
	}
}
