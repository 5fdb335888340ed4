/*
 * Maps a whole guide from JSON and stores it with everything nested in it. bind first hands the
 * client's ancillaries and legal texts, the bounding boxes, cities, graphics, translations, region
 * types and sub-city links to the DAO, each keyed by the guide id, then binds the guide's own
 * nineteen parameters, and finally passes itself to the DAO when dao.wantsGuide() asks for it.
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
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Guide extends DbEntity {

    /**
     * APP_TYPE and FULL_TYPE are the two ZGUIDETYPE values, chosen by isApp in bind.
     */
    public static final String APP_TYPE = "app";

    public static final String FULL_TYPE = "full";

    @JsonProperty("Client")
    public ClientConfig client;

    @JsonProperty("BoundingBox")
    public BoundingBox[] boundingBoxes;

    @JsonProperty("City")
    public City[] cities;

    @JsonProperty("Graphic")
    public Graphic[] graphics;

    @JsonProperty("GuideTranslation")
    public GuideTranslation[] guideTranslations;

    @JsonProperty("CityType")
    public RegionType[] cityTypes;

    @JsonProperty("CitySubcity")
    public CitySubcity[] citySubcities;

    @JsonProperty("price_category_conf_id")
    public int priceCategoryConfId;

    @JsonProperty("tag_conf_id")
    public int tagConfId;

    @JsonProperty("filter_by_city")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean filterByCity;

    @JsonProperty("filter_by_city_area")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean filterByCityArea;

    @JsonProperty("subject_conf_id")
    public int subjectConfId;

    @JsonProperty("has_genius")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean hasGenius;

    @JsonProperty("article_category_conf_id")
    public int articleCategoryConfId;

    @JsonProperty("product_sku")
    public String productSku;

    @JsonProperty("period_type_conf_id")
    public int periodTypeConfId;

    @JsonProperty("source_conf_id")
    public int sourceConfId;

    @JsonProperty("language_conf_id")
    public int languageConfId;

    @JsonProperty("name")
    public String name;

    @JsonProperty("screen_item_conf_id")
    public int screenItemConfId;

    @JsonProperty("id")
    public int id;

    @JsonProperty("timestamp")
    public long timestamp;

    @JsonProperty("GuideColorKey")
    public GuideColorKey[] guideColorKeys;

    @JsonProperty("sort_key_conf_id")
    public int sortKeyConfId;

    @JsonProperty("has_push_notifications")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean hasPushNotifications;

    @JsonProperty("poi_limit_pics_on_device")
    public int poiLimitPicsOnDevice;

    /**
     * Kept as a string and bound as text to ZAR_MAX_DISTANCE.
     */
    @JsonProperty("ar_max_distance")
    public String arMaxDistance;

    @JsonProperty("has_hotel_descriptions")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean hasHotelDescriptions;

    @JsonProperty("is_app")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean isApp;

    @JsonProperty("is_container")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean isContainer;

    @Override
    public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {


        // Without a client, no ancillaries or legal texts are stored.
        if (client != null) {
            dao.insertAll(client.ancillaries, id);
            HashMap<String, String> privacyPolicyMap = client.privacy_policy;
            if (privacyPolicyMap != null) {
                for (Map.Entry<String, String> entry : privacyPolicyMap.entrySet()) {
                    // One LegalText per map entry, carrying the guide id, the entry key, the text
                    // type and the text.
                    dao.insert(new LegalText(id, entry.getKey(), "privacy_policy", entry.getValue()), id);
                }
            }
            HashMap<String, String> termsAndConditionMap = client.terms_conditions;
            if (termsAndConditionMap != null) {
                for (Map.Entry<String, String> entry : termsAndConditionMap.entrySet()) {
                    dao.insert(new LegalText(id, entry.getKey(), "terms_conditions", entry.getValue()), id);
                }
            }
        }

        dao.insertAll(boundingBoxes, id);
        dao.insertAll(cities, id);
        dao.insertAll(graphics, id);
        dao.insertAll(guideTranslations, id);
        dao.insertAll(cityTypes, id);
        // CitySubcity rows run an UPDATE on ZCITY rather than an insert, so they only change city
        // rows already present when their statement executes; here they are queued after the
        // cities.
        dao.insertAll(citySubcities, id);

        // Parameters 1 to 18 follow the column list in insertSql one to one, so both must change
        // together.
        stmt.bind(1, priceCategoryConfId);
        stmt.bind(2, tagConfId);
        // filterByCity, hasGenius and filterByCityArea are stored as 0 when the flag is
        // absent.
        stmt.bind(3, Boolean.TRUE.equals(filterByCity) ? 1 : 0);
        stmt.bind(4, subjectConfId);
        stmt.bind(5, Boolean.TRUE.equals(hasGenius) ? 1 : 0);
        stmt.bind(6, articleCategoryConfId);
        stmt.bind(7, productSku);
        stmt.bind(8, periodTypeConfId);
        stmt.bind(9, sourceConfId);
        stmt.bind(10, arMaxDistance);
        stmt.bind(11, languageConfId);
        stmt.bind(12, name);
        stmt.bind(13, screenItemConfId);
        stmt.bind(14, id);
        stmt.bind(15, sortKeyConfId);
        stmt.bind(16, timestamp);
        stmt.bind(17, Boolean.TRUE.equals(filterByCityArea) ? 1 : 0);
        // A null or false isApp gives "full"; only true gives "app".
        stmt.bind(18, isApp != null && isApp ? APP_TYPE : FULL_TYPE);
        // Parameter 19 repeats the id for the subquery at the end of insertSql.
        stmt.bind(19, id);

        // Hands this parsed object to the DAO only when it asks for one, after all children and
        // columns are bound.
        if (dao.wantsGuide()) {
            dao.setGuide(this);
        }
    }

    @Override
    public final String insertSql() {
        // The final value reads ZISSELECTED from the existing row with the same ZIDMTRIP; the
        // subquery is evaluated before replace deletes any conflicting row, so re-importing guide
        // 42 keeps its earlier ZISSELECTED, while a guide with no row yet gets NULL.
        return "insert or replace into ZGUIDE ( ZPRICECATEGORYCONF,ZTAGCONF,ZHASCITYFILTER,ZSUBJECTCONF,ZHASGENIUS,ZARTICLECATEGORYCONF, ZSKU,ZPERIODTYPECONF,ZSOURCECONF,ZAR_MAX_DISTANCE,ZLANGUAGECONF, ZNAME,ZSCREENITEMCONF,ZIDMTRIP,ZSORTKEYCONF,ZUPDATETIMESTAMP,ZHASCITYAREAFILTER,ZGUIDETYPE,ZISSELECTED) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,(SELECT ZISSELECTED FROM ZGUIDE WHERE ZIDMTRIP = ?) )";
    }

}
