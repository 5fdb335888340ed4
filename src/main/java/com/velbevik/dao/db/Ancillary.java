/*
 * Maps one ancillary JSON record onto public fields through Jackson, ignoring unknown keys, and
 * binds them as a ZANCILLARY row whose ZIDMTRIP is the record id. bind must fill the twelve
 * placeholders of insertSql in the same order, so adding a column means changing both methods
 * together.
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
 * Ancillary service row in ZANCILLARY (a booking link of the guide's client). An ancillary is
 * active unless it says otherwise; the main voyage's active items switch them later.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Ancillary extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("url_is_template")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean urlIsTemplate;

	@JsonProperty("source_type_id")
	public int sourceType;

	@JsonProperty("subject_id")
	public int subject;

	@JsonProperty("affiliate_id")
	public String affiliateId;

	@JsonProperty("affiliate_sub_id")
	public String affiliateSubId;

	@JsonProperty("color")
	public String color;

	@JsonProperty("name")
	public String name;

	@JsonProperty("product_sku")
	public String productSku;

	@JsonProperty("symbol")
	public String symbol;

	@JsonProperty("url")
	public String url;

	@JsonProperty("is_active")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean isActive;

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		stmt.bind(1, id);
		// Boolean fields stay null when their key is absent, so flag is given a fallback for each
		// column: 0 for ZURLISTEMPLATE here, 1 for ZISACTIVE at the end.
		stmt.bind(2, flag(urlIsTemplate, 0));
		stmt.bind(3, sourceType);
		stmt.bind(4, subject);
		stmt.bind(5, affiliateId);
		stmt.bind(6, affiliateSubId);
		stmt.bind(7, color);
		stmt.bind(8, name);
		stmt.bind(9, productSku);
		stmt.bind(10, symbol);
		stmt.bind(11, url);
		stmt.bind(12, flag(isActive, 1));
	}

	/**
	 * The column list must line up with the bind indexes from 1 to 12.
	 */
	@Override
	public final String insertSql() {
		return "insert or replace into ZANCILLARY ( ZIDMTRIP,ZURLISTEMPLATE,ZSOURCETYPE,ZSUBJECT,ZAFFILIATE_ID,ZAFFILIATE_SUB_ID,ZCOLOR,ZNAME,ZPRODUCT_SKU,ZSYMBOL,ZURL,ZISACTIVE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
	}
}
