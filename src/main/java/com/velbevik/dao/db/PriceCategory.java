/*
 * Stores price categories and the prices of places in them. parseObject inserts the
 * "PriceCategory" array as ZPRICECATEGORY rows and then passes the same parsed file and array name
 * to ConfigItem.parseItems; parse only turns language-file text into the object first.
 * PoiPriceCategory has no parse method of its own: it only supplies the binding and SQL for
 * ZPOIPRICECATEGORY rows.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;

import org.json.JSONObject;

/**
 * Price category row in ZPRICECATEGORY.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PriceCategory extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("name")
	public String name;

	/**
	 * Stores the "PriceCategory" records of the file and the items of the price category
	 * configuration ("PriceCategoryConfItem").
	 */
	public static void parseObject(JSONObject file, GuideDao dao) throws Exception {
		insertArray(file, "PriceCategory", PriceCategory.class, dao);
		ConfigItem.parseItems(file, "PriceCategory", ConfigItem.PLAIN, dao);
	}

	/** As parseObject, from the text of a language file. */
	public static void parse(String json, GuideDao dao) throws Exception {
		parseObject(toObject(json), dao);
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		// id and name bind to ZIDMTRIP and ZNAME, the order of the column list in insertSql.
		stmt.bind(1, id);
		stmt.bind(2, name);
	}

	@Override
	public final String insertSql() {
		return "insert or replace into ZPRICECATEGORY ( ZIDMTRIP,ZNAME) VALUES (?,?)";
	}

	/**
	 * A price of a place in a price category ("PoiPriceCategory" of a Poi record), a row of
	 * ZPOIPRICECATEGORY.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class PoiPriceCategory extends DbEntity {

		@JsonProperty("id")
		public int id;

		@JsonProperty("poi_id")
		public int poi;

		@JsonProperty("price_category_id")
		public int priceCategory;

		/**
		 * A double, so prices with a fraction are kept; a record without a price binds 0.0, as
		 * missing ids bind 0.
		 */
		@JsonProperty("price")
		public double price;

		@JsonProperty("price_sentence")
		public String priceSentence;

		@Override
		public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			// Five parameters in the column order of insertSql; priceSentence is the only field
			// left null when the record lacks it.
			stmt.bind(1, id);
			stmt.bind(2, poi);
			stmt.bind(3, priceCategory);
			stmt.bind(4, price);
			stmt.bind(5, priceSentence);
		}

		@Override
		public final String insertSql() {
			return "insert or replace into ZPOIPRICECATEGORY ( ZIDMTRIP,ZPOI,ZPRICECATEGORY,ZPRICE,ZPRICESENTENCE) VALUES (?,?,?,?,?)";
		}
	}
}
