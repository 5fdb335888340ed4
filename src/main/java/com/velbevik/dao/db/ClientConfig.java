/*
 * Holds client-level settings parsed from JSON, with unknown keys ignored. Its own bind sets no
 * parameters; Guide.bind reads it instead, inserting its ancillaries under the guide id and
 * turning each entry of its privacy-policy and terms maps into a LegalText row.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ClientConfig extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("name")
	public String name;

	@JsonProperty("display_name")
	public String display_name;

	@JsonProperty("website")
	public String website;

	@JsonProperty("support_email")
	public String supportEmail;

	/**
	 * The flags are boxed Booleans read through NumericBooleanDeserializer, so a key missing from
	 * the JSON leaves the field null rather than false; test with Boolean.TRUE.equals or a null
	 * check, as Guide.bind does for its own flags.
	 */
	@JsonProperty("has_trip_load")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean has_trip_load;

	@JsonProperty("has_voyage")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean has_voyage;

	@JsonProperty("has_accommodation")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean has_accommodation;

	@JsonProperty("has_multi_accommodation")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean has_multi_accommodation;

	@JsonProperty("has_suggested_itinerary")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean has_suggested_itinerary;

	@JsonProperty("has_journal")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean has_journal;

	@JsonProperty("google_analytics")
	public String google_analytics;

	@JsonProperty("google_analytics_on_device")
	public String google_analytics_on_device;

	@JsonProperty("app_menu_minimized")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean app_menu_minimized;

	@JsonProperty("booking_affiliate_id")
	public String booking_affiliate_id;

	@JsonProperty("show_alt_background")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean show_alt_background;

	@JsonProperty("has_repertory")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean has_repertory;

	@JsonProperty("fb_app_id")
	public String fb_app_id;

	@JsonProperty("facebook_display_name")
	public String facebook_display_name;

	@JsonProperty("skobbler_api_key")
	public String skobbler_api_key;

	@JsonProperty("email")
	public String email;

	@JsonProperty("mobile_booking_forward_email")
	public String mobile_booking_forward_email;

	@JsonProperty("product_sku")
	public String product_sku;

	@JsonProperty("branch_api_key")
	public String branch_api_key;

	@JsonProperty("ios_app_id")
	public String ios_app_id;

	@JsonProperty("s3_region")
	public String s3_region;

	@JsonProperty("cdn_bucket_name")
	public String cdn_bucket_name;

	/**
	 * Guide.bind turns each entry into LegalText(guideId, key, "terms_conditions", value); HashMap
	 * iteration order is unspecified, so these rows are inserted in no fixed order.
	 */
	@JsonProperty("terms_conditions")
	public HashMap<String, String> terms_conditions;

	/**
	 * Stored the same way as terms_conditions, with the type string "privacy_policy".
	 */
	@JsonProperty("privacy_policy")
	public HashMap<String, String> privacy_policy;

	@JsonProperty("share_url")
	public String share_url;

	@JsonProperty("user_names_can_blank")
	public String user_names_can_blank;

	@JsonProperty("user_poi_reviewable")
	public String user_poi_reviewable;

	@JsonProperty("facebook_og_path")
	public String facebook_og_path;

	@JsonProperty("api_hostname")
	public String apiHostname;

    /**
     * Inserted by Guide.bind through dao.insertAll with the guide id, not this client's id.
     */
    @JsonProperty("Ancillary")
    public Ancillary[] ancillaries;

	/**
	 * No parameters are bound here; the parts of this object that get stored are written by
	 * Guide.bind.
	 */
	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
	}

	@Override
	public final String insertSql() {
		return null;
	}
}
