package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AffiliateLinks {
    public int itemId;
    public int sortOrder;
    public String name;
    public String url;

    @Override
    public final boolean equals(Object o) {
        return (o instanceof AffiliateLinks) && this.itemId == ((AffiliateLinks) o).itemId;
    }

    public static Object fetchAffiliateLink(BaseMtripActivity activity) {
        String name = "";
        String url = "";
        InputStream is = null;
        try {
            AppPaths paths = AppPaths.getInstance(
                    activity.getApplicationContext());
            DatabaseManager.getDatabase(activity.getApplicationContext());
            String path = paths.getGraphicsConfPath(-1);
            is = new FileInputStream(path);
            String json = StringUtils.readStream(is);
            final JSONArray jsonArray = new JSONArray(json);
            // A single-entry array yields a {name, url} pair; any other length returns the parsed
            // array itself, so callers must check the runtime type.
            if (jsonArray.length() == 1) {
                DatabaseManager db = DatabaseManager.getDatabase(activity.getApplicationContext());
                if (db == null) return null;
                final Currency2 currency = Currency2.loadCached(db, false);
                final String languageCode = AppPreferences.getInstance(db.context).locale.getLanguage();
                final JSONObject jsonObject = jsonArray.optJSONObject(0);
                JSONObject translation = jsonObject.optJSONObject("url_translations");
                // The localized URL wins when the translation for the app language is non-blank;
                // otherwise the plain "url" field is used.
                if(translation != null && translation.length() > 0 && !StringUtils.isBlank(url = translation.optString(languageCode))) {

                } else {
                    url = jsonObject.optString("url");
                }
                if (StringUtils.isBlank(url)) {
                    return null;
                }
                final String ancillaryType = jsonObject.optString("ancillary_type");
                // The name is resolved, and the template expanded, only for these types; other
                // types return an empty name and the raw URL.
                if ("flights".equalsIgnoreCase(ancillaryType)
                        || "accommodation".equalsIgnoreCase(ancillaryType)
                        || "car_rental".equalsIgnoreCase(ancillaryType)
                        || "airport_transfer".equalsIgnoreCase(ancillaryType)
                        || "insurance".equalsIgnoreCase(ancillaryType)
                        || "visa".equalsIgnoreCase(ancillaryType)
                        || "train".equalsIgnoreCase(ancillaryType)) {
                    translation = jsonObject.optJSONObject("translations");
                    if(translation != null && translation.length() > 0 && !StringUtils.isBlank(name = translation.optString(languageCode))) {

                    } else {
                        name = jsonObject.optString("name");
                    }
                    // Placeholders are expanded only when url_is_template is present and true;
                    // otherwise the URL is returned as stored.
                    if(jsonObject.has("url_is_template") && jsonObject.optBoolean("url_is_template")){
                        url = buildAffiliateUrl(url, jsonObject.optString("affiliate_id"), jsonObject.optString("affiliate_sub_id"), languageCode, jsonObject.optString("guide_name"), currency, db);
                    }
                }
                return new String[]{name, url};
            }
            return jsonArray;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    public static String buildAffiliateUrl(String url, final String affiliateId,
            final String subId,
            final String language,
            final String guideName,
            final Currency2 currency,
            final DatabaseManager database) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        // If the currency is not available, we remove the currency parameter
        if (currency != null && !StringUtils.isBlank(currency.name)) {
            url = url.replace("---currency---", currency.name);
        } else {
            // Only the exact "currency=---currency---" text is removed; a leftover "&" or "?"
            // stays, e.g. "a?x=1&currency=---currency---" becomes "a?x=1&".
            url = url.replace("currency=---currency---", "");
        }
        String encodedGuideName = "";
        try {
            if (!StringUtils.isBlank(guideName)) {
                // The guide name is form-encoded, so "New York" becomes "New+York"; an encoding
                // failure leaves the destination empty.
                encodedGuideName = URLEncoder.encode(guideName, "utf-8");
            }
        } catch (Exception e) { }
        // Group placeholders are applied before the affiliate ones, so the group ids are inserted
        // first.
        url = applyAcidPlaceholders(url, database);
        return url.replace("---affiliate_id---", StringUtils.isBlank(affiliateId) ? "" : affiliateId)
                .replace("---affiliate_sub_id---", StringUtils.isBlank(subId) ? "" : subId)
                .replace("---language---", StringUtils.isBlank(language) ? "en" : language)
                .replace("---destination---", encodedGuideName);
    }

    /**
     * Replaces ---acid--- and ---aoid--- placeholders in a URL with the current group values.
     */
    public static String applyAcidPlaceholders(String url, final DatabaseManager database) {
        if (StringUtils.isBlank(url)) return url;
        final GroupInfo group = GroupInfo.loadCurrent(database);
        // Without a current group the ---acid--- and ---aoid--- placeholders stay in the URL.
        if (group != null) {
            url = url.replace("---acid---", StringUtils.safeString(group.corporateId))
                    .replace("---aoid---", StringUtils.safeString(group.officeId));
        }
        return url;
    }

    public static JSONObject[] extractAncillaries(final JSONObject voyageJson, final int tripId,
                                                  final DatabaseManager db,
                                                  final SyncCallback syncCallback,
                                                  final boolean subscribed) {
        final Context context = db.context;
        final AppPaths paths = AppPaths.getInstance(context);
        // The same file that the readers in this class use (-1).
        final String path = paths.getGraphicsConfPath(-1);
        File file = new File(path);
        // The old file is removed first, so a voyage without a non-empty ancillaries array leaves
        // no file and the readers return null.
        if (file.exists()) {
            file.delete();
        }
        AppPreferences.getInstance(context);
        if (voyageJson.has("ancillaries")) {
            JSONObject flightsJson = null;
            JSONObject transfertJson = null;
            JSONObject tourJson = null;
            // bit 0: flight-like type seen, 1: airport transfer, 2: tour, 3: satisfaction survey
            BitSet bit_set = new BitSet();
            final JSONArray ancillariesJson = voyageJson.optJSONArray("ancillaries");
            if (ancillariesJson != null && ancillariesJson.length() > 0) {
                try {
                    for (int i = 0; i < ancillariesJson.length(); i++) {
                        // Stops early when the sync is no longer ready; the finally block still
                        // writes the whole ancillaries array, so the file never depends on how far
                        // the loop got.
                        if (syncCallback != null && !syncCallback.isReady()) {
                            break;
                        }
                        JSONObject ancillaryJson = ancillariesJson.optJSONObject(i);
                        final String ancillaryType = ancillaryJson.optString("ancillary_type");
                        if (!bit_set.get(0) && ("flights".equalsIgnoreCase(ancillaryType)
                                || "accommodation".equalsIgnoreCase(ancillaryType)
                                || "car_rental".equalsIgnoreCase(ancillaryType)
                                || "airport_transfer".equalsIgnoreCase(ancillaryType)
                                || "insurance".equalsIgnoreCase(ancillaryType)
                                || "visa".equalsIgnoreCase(ancillaryType))) {
                            bit_set.set(0);
                        }
                        if (!bit_set.get(2) && "tour".equalsIgnoreCase(ancillaryType)) {
                            bit_set.set(2);
                        }
                        if (!bit_set.get(1) && "airport_transfer".equalsIgnoreCase(ancillaryType)) {
                            bit_set.set(1);
                        }
                        if (!bit_set.get(3) && "satisfaction_survey".equalsIgnoreCase(ancillaryType)) {
                            ContentValues values =
                                    new ContentValues();
                            values.put("ZTRANSPORT_TYPE", "TT_SS");
                            values.put("ZDATA", ancillaryJson.toString());
                            values.put("ZVOYAGEID", tripId);
                            // A zero update count means no survey row exists yet for this trip, so
                            // one is inserted; an update leaves ZSHOWINDESTINATION untouched and
                            // keeps its current value.
                            int up_count = db.updateRow("ZDESTINATIONS",
                                    new StringBuilder().append("ZTRANSPORT_TYPE='TT_SS' and ZVOYAGEID=").append(tripId).toString(),
                                    values);
                            if (up_count <= 0) {
                                values.put("ZSHOWINDESTINATION", 1);
                                db.insertRow("ZDESTINATIONS", values);
                            }
                            bit_set.set(3);
                        }
                        if (subscribed) {
                            if ("accommodation".equalsIgnoreCase(ancillaryType)) {
                                // Despite the variable name, this slot holds the accommodation
                                // entry and becomes element 0 of the returned array.
                                flightsJson = ancillaryJson;
                            }
                            if ("airport_transfer".equalsIgnoreCase(ancillaryType)) {
                                transfertJson = ancillaryJson;
                            }
                            if ("tour".equalsIgnoreCase(ancillaryType)) {
                                tourJson = ancillaryJson;
                            }
                        }
                        if (subscribed) {
                            // When subscribed, scanning also waits for the accommodation and
                            // transfer objects; tourJson is not part of the stop test, so a tour
                            // after the stop point is missed and the last tour seen up to then
                            // wins.
                            if (bit_set.get(1) && bit_set.get(0) && bit_set.get(3)
                                    && flightsJson != null && transfertJson != null) {
                                break;
                            }
                        } else if (bit_set.get(1) && bit_set.get(0) && bit_set.get(3)) {
                            break;
                        }

                    }
                } catch (Throwable t) {
                    AppUtils.logError(t, false);
                } finally {
                    // Runs even after a thrown error, so the file written is always the full input
                    // array, never a filtered subset.
                    final String jsonString = ancillariesJson.toString();
                    try { StringUtils.writeToFile(path, jsonString); } catch (java.io.IOException e) { AppUtils.logException(e, false); }
                }
            }
            if (subscribed) {
                // The array is returned only when subscribed; otherwise the result is null even
                // when the file was written.
                return new JSONObject[]{flightsJson, transfertJson, tourJson};
            }
        }
        return null;
    }

    /**
     * Loads all persisted ancillaries into a HashMap keyed by type.
     *
     * @param db the database instance
     * @return map of ancillary type → PoiInfo, or empty map on failure
     */
    public static HashMap<String, PoiInfo> loadAncillaryMap(final DatabaseManager db) {
        HashMap<String, PoiInfo> map = new HashMap<>();
        try {
            JSONArray array = readAncillaryJson(db);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    String type = json.optString("ancillary_type");
                    if ("airport_transfer".equalsIgnoreCase(type) ||
                            "baggage_insurance".equalsIgnoreCase(type) ||
                            "airport_lounge".equalsIgnoreCase(type) ||
                            "car_service".equalsIgnoreCase(type)) {
                        // Lyft and Uber are both "car_service"; the affiliate field label
                        // is appended as a suffix so that each gets its own key.
                        if ("car_service".equalsIgnoreCase(type)) {
                            String label = json.optString("affiliate_field_label");
                            if ("Lyft".equalsIgnoreCase(label)) {
                                map.put(type + "_lyft", parseAncillary(db.context, json));
                            } else if ("Uber".equalsIgnoreCase(label)) {
                                map.put(type + "_uber", parseAncillary(db.context, json));
                            }
                        } else {
                            map.put(type, parseAncillary(db.context, json));
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return map;
    }

    /**
     * Reads the ancillary JSON from disk.
     *
     * @return the parsed JSONArray, or null if the file is missing or cannot be read
     */
    private static JSONArray readAncillaryJson(final DatabaseManager db) {
        try {
            AppPaths paths = AppPaths.getInstance(db.context);
            String path = paths.getGraphicsConfPath(-1);
            File jsonFile = new File(path);
            if (!jsonFile.exists()) {
                return null;
            }
            InputStream is = new FileInputStream(path);
            String jsonString = StringUtils.readStream(is);
            return new JSONArray(jsonString);
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * Parses a single ancillary JSON object into a PoiInfo.
     * Extracts the localized name (matching the app locale or falling back to the default name),
     * the URL, id, affiliate IDs and maps them to PoiInfo fields.
     *
     * @param context the application context (for locale detection)
     * @param json    the ancillary JSON object
     * @return populated PoiInfo
     */
    private static PoiInfo parseAncillary(final android.content.Context context, final JSONObject json) {
        // --- Localized name ---
        String name = "";
        JSONObject translations = json.optJSONObject("translations");
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        if (translations != null && translations.length() > 0) {
            Locale dev_locale = appPreferences.locale;
            final String l = dev_locale == null ? null : dev_locale.getLanguage();
            // Only the language part of the locale is used, e.g. "fr" for fr_CA.
            if (l != null && translations.has(l)) {
                name = translations.optString(appPreferences.locale.getLanguage());
            }
        }
        if (StringUtils.isBlank(name)) {
            name = json.optString("name");
        }
        // --- Populate PoiInfo ---
        PoiInfo item = new PoiInfo();
        item.name = name;
        item.url = json.optString("url");
        item.id = json.optInt("id");
        item.affiliateId = json.optString("affiliate_id");
        item.affiliateSubId = json.optString("affiliate_sub_id");
        return item;
    }

    /**
     * Builds the affiliate URL for an ancillary,
     * replacing template placeholders with actual values.
     *
     * @param ancillary   the ancillary to build the URL for (may be null)
     * @param languageTag the language tag for URL parameters (may be null, defaults to "en")
     * @param toCityName  the destination city name to substitute into URL templates, encoded
     *                    for safe interpolation (URL format; may be null)
     * @param currency    the traveler's currency, used for currency parameter substitution; if
     *                    null, the currency parameter is removed
     * @return the fully-built URL, an empty string if ancillary is null, or the blank URL as is
     */
    public static String buildAncillaryUrl(final PoiInfo ancillary,
            final String languageTag,
            final String toCityName,
            final Currency2 currency) {
        if (ancillary == null) {
            return "";
        }
        if (StringUtils.isBlank(ancillary.url)) {
            return ancillary.url;
        }
        // If the currency is not available, we remove the currency parameter
        if (currency != null && !StringUtils.isBlank(currency.name)) {
            // This writes back into the PoiInfo, so a second call finds no placeholders left to
            // replace.
            ancillary.url = ancillary.url.replace("---currency---", currency.name);
        } else {
            ancillary.url = ancillary.url.replace("currency=---currency---", "");
        }
        String encodedCityName = "";
        try {
            if (!StringUtils.isBlank(toCityName)) {
                encodedCityName = URLEncoder.encode(toCityName, "utf-8");
            }
        } catch (Exception e) { }
        return ancillary.url.replace("---affiliate_id---", StringUtils.isBlank(ancillary.affiliateId) ? "" : ancillary.affiliateId)
                .replace("---affiliate_sub_id---", StringUtils.isBlank(ancillary.affiliateSubId) ? "" : ancillary.affiliateSubId)
                .replace("---language---", StringUtils.isBlank(languageTag) ? "en" : languageTag)
                .replace("---destination---", encodedCityName);
    }

    /**
     * Loads an ancillary URL directly from the database for a given ancillary id.
     * <p>
     * Queries the ZANCILLARY table using the import ID ({@code zidmtrip}), then delegates to
     * {@link #buildAffiliateUrl} to replace the template placeholders (affiliate ID, sub-ID,
     * language, guide name, currency).
     * </p>
     *
     * @param db           the database instance
     * @param ancillaryType the ZIDMTRIP id of the ancillary
     * @return the URL string, or empty string if not available
     */
    public static String queryAncillaryUrl(final DatabaseManager db, final int ancillaryType) {
        // The language join picks the user language when the selected guide's language
        // configuration offers it, and falls back to the guide's default language otherwise;
        // column 3 may be null if neither matches.
        final String QUERY = " SELECT ZAFFILIATE_ID, ZAFFILIATE_SUB_ID , ZURL, LANGUAGE.ZCODE FROM ZANCILLARY " +
                " left join zguide on zguide.zisselected=1 " +
                " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                " left join ZLANGUAGE LANGUAGE on case when " +
                " (" +
                " SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                " AND ul. zcode == ( " +
                " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode " +
                ") LIMIT 1 " +
                " ) ==1 " +
                " then LANGUAGE.ZUSERLANGUAGE =1 " +
                " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                " WHERE ZANCILLARY.zidmtrip=";
        Cursor c = null;
        try {
            // The id is appended as an int, so the query text stays numeric.
            c = db.rawQuery(QUERY + ancillaryType, null);
            if (c != null && c.moveToFirst()) {
                // 0-ZAFFILIATE_ID, 1-ZAFFILIATE_SUB_ID, 2-ZURL, 3-ZCODE of LANGUAGE
                String url = c.getString(2);
                String affiliateId = c.getString(0);
                String affiliateSubid = c.getString(1);
                if (StringUtils.isBlank(url)) {
                    return "";
                }
                // Get currency.
                final Currency2 currency = Currency2.loadCached(db, false);
                // Only the first row is used if the joins produce several.
                return buildAffiliateUrl(url, affiliateId, affiliateSubid, c.getString(3), GuideCache.getGuideName(true, db), currency, db);
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return "";
    }
}
