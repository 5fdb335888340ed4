/*
 * Imports a guide into the local database from a manifest read from JSON, where each field
 * describes one part (a CacheEntry) or a group of parts (a Category) that the Sql helpers load and
 * GuideDao stores. syncGuide is the entry point: it decides whether a sync is needed, syncs the
 * configuration categories, then imports the main guide entry, sets the default language and
 * active flags, and hands over to syncItems for city, language and reference data. Parts loaded
 * through loadEntry or loadCategory follow one chain: load, parse the string result into the
 * database, save changes, then record the part in the GuideInfo map read at the start. An optional
 * SyncCallback is polled between steps, and once it reports not ready the remaining steps are
 * skipped. SQL that needs the sku is built by concatenation, with the sku passed through
 * escapeSql.
 */
package com.velbevik.dao.db.model;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.ActiveType;
import com.velbevik.dao.db.Article;
import com.velbevik.dao.db.ArticleCategory;
import com.velbevik.dao.db.ArticleCategoryItem;
import com.velbevik.dao.db.ConfigItem;
import com.velbevik.dao.db.Currency2;
import com.velbevik.dao.db.Guide;
import com.velbevik.dao.db.GuideArticle;
import com.velbevik.dao.db.LanguageConf;
import com.velbevik.dao.db.Localization;
import com.velbevik.dao.db.PeriodType;
import com.velbevik.dao.db.Poi;
import com.velbevik.dao.db.PoiRelation;
import com.velbevik.dao.db.PriceCategory;
import com.velbevik.dao.db.RegionType;
import com.velbevik.dao.db.ScreenItem;
import com.velbevik.dao.db.SortKey;
import com.velbevik.dao.db.Source;
import com.velbevik.dao.db.StationName;
import com.velbevik.dao.db.StreetName;
import com.velbevik.dao.db.Subject;
import com.velbevik.dao.db.Tag;
import com.velbevik.dao.db.sync.Sql;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.tools.ConstructorOverloads;
import com.velbevik.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Unknown JSON keys are ignored during deserialization, so the manifest can carry keys that have
 * no field here without failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GuideBundle {
    /**
     * Manifest time that syncGuide hands to GuideInfo.needsUpdate to decide whether a non-full
     * sync can be skipped; it stays 0 when the JSON has no timestamp.
     */
    @JsonProperty("timestamp")
    public long timestamp = 0;
    /**
     * City parts keyed by city id as a decimal string; syncItems parses each key with
     * Integer.valueOf, so a non-numeric key throws there once subject ids exist.
     */
    @JsonProperty("cities")
    public HashMap<String, City> cities;
    @JsonProperty("subject_conf")
    public Category subject_conf;
    @JsonProperty("tag_conf")
    public Category tag_conf;
    /**
     * Main guide entry, whose JSON storeGuideJson imports as Guide rows.
     */
    @JsonProperty("main")
    public CacheEntry main;
    /**
     * Per-language entries keyed by language code; a requested code missing from the map still
     * gets a loadEntry call, with a null entry.
     */
    @JsonProperty("languages")
    public HashMap<String, CacheEntry> languages;
    @JsonProperty("language_conf")
    public Category languageConf;
    @JsonProperty("article_category_conf")
    public Category articleCategoryConf;
    @JsonProperty("price_category_conf")
    public Category price_category_conf;
    @JsonProperty("source_conf")
    public Category source_conf;
    @JsonProperty("screen_item_conf")
    public Category screen_item_conf;
    @JsonProperty("period_type_conf")
    public Category period_type_conf;
    /**
     * An array rather than one category: syncGuide runs one syncCategory per element, each under
     * the file name sort_key_conf, and a null array syncs no sort keys.
     */
    @JsonProperty("sort_key_conf")
    public Category[] sort_key_conf;
    @JsonProperty("articles")
    public Category articles;
    /**
     * Loaded only when syncItems runs with bool1 true; otherwise only a GuideInfo row for
     * preview_pois is written.
     */
    @JsonProperty("preview_pois")
    public CacheEntry preview_pois;
    @JsonProperty("guide_pois")
    public Category guide_pois;
    @JsonProperty("poi_relations")
    public CacheEntry poi_relations;
    @JsonProperty("currency")
    public CacheEntry currency;



    /**
     * No-argument constructor used by Jackson, which then sets the annotated public fields.
     */
    public GuideBundle() {
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // For example, a sku of ab'c becomes ab''c, so the quoted literal still ends where
        // intended; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * lang is the language for config loads and is passed to syncItems in the parameter named sku,
     * while sku is passed there as idFile. The method returns once the task chains are set up; it
     * does not wait for them or return them.
     */
    public final void syncGuide(String[] langs, String sku, String lang, GuideDao dao, SyncCallback callback, boolean onlyForPreview, boolean goodCall, boolean fullGuide) throws Exception {
        // Recorded GuideInfo state for this sku; every later load and after-step reads or updates
        // this one map, so all chains started below share it.
        HashMap<String, GuideInfo> list = dao.getGuideInfos(sku);

        // Skips the whole sync only when all three hold: not a full sync, the guide is already
        // stored, and needsUpdate finds nothing newer than this.timestamp for the index file.
        if(!fullGuide && dao.hasGuide(sku, false, goodCall) && !GuideInfo.needsUpdate(list, Long.valueOf(this.timestamp), -1, "index", "", -1, -1, false, sku)) {
            return;
        }

        // Language configuration runs on its own chain, which is not joined with the chain below,
        // so later steps do not wait for it here; a null languageConf is passed as id -1.
        Sql.loadCategory(languageConf, lang, list, languageConf != null ? languageConf.id : -1, "language_conf", false, "", dao)
                .onSuccessTask(task -> {
                    // continueWithTask runs after a failure too, so saveChanges and afterCategory
                    // still run and record the category even when parsing failed.
                    LanguageConf.parse((String) task.getResult(), dao);
                    return null;
                }).continueWithTask(Sql.saveChanges(dao)).continueWithTask(Sql.afterCategory(languageConf, Integer.valueOf(languageConf != null ? languageConf.id : -1), "language_conf", -1, -1, false, "", dao, list));

        // Wraps the already known language list in a task so the rest can be written as a Bolts
        // chain; setResult completes it at once.
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource<>();

        try {
            // If getLanguages throws, setResult never runs, no chain is attached, and the catch
            // stores the exception instead.
            taskCompletionSource.setResult(dao.getLanguages(langs, sku));
            taskCompletionSource.getTask().onSuccessTask(task -> {
                // Languages as resolved by the dao; passed to every syncCategory call and later to
                // syncItems.
                String[] result = (String[]) task.getResult();
                // Price categories: the conf part is parsed as a JSON object only when it is
                // non-empty, while the items part always goes to PriceCategory.parse.
                Sql.syncCategory(list, price_category_conf, "price_category_conf", "", result, confTask -> {
                    String json = (String) confTask.getResult();
                    if(!StringUtils.isEmpty(json)) {
                        PriceCategory.parseObject(new JSONObject(json), dao);
                    }
                    return null;
                }, itemsTask -> {
                    PriceCategory.parse((String) itemsTask.getResult(), dao);
                    return null;
                }, lang, dao);

                // Screen items load like the language config, on a separate chain not joined to
                // the task returned from this lambda.
                Sql.loadCategory(screen_item_conf, lang, list, screen_item_conf != null ? screen_item_conf.id : -1, "screen_item_conf", false, "", dao)
                        .onSuccessTask(confTask -> {
                            ScreenItem.parse((String) confTask.getResult(), dao);
                            return null;
                        }).continueWithTask(Sql.saveChanges(dao)).continueWithTask(Sql.afterCategory(screen_item_conf, Integer.valueOf(screen_item_conf != null ? screen_item_conf.id : -1), "screen_item_conf", -1, -1, false, "", dao, list));

                // Tag, sort-key and period configs share ConfigItem parsers, with a type name such
                // as Tag choosing the target entity.
                Sql.syncCategory(list, tag_conf, "tag_conf", "", result, confTask -> {
                    ConfigItem.parseConf((String) confTask.getResult(), "Tag", dao);
                    return null;
                }, itemsTask -> {
                    Tag.parse((String) itemsTask.getResult(), dao);
                    return null;
                }, lang, dao);

                // The null check sits in the loop guard, so a manifest without sort keys skips the
                // loop.
                for(int i = 0; sort_key_conf != null && i < sort_key_conf.length; i++) {
                    Sql.syncCategory(list, sort_key_conf[i], "sort_key_conf", "", result, confTask -> {
                        ConfigItem.parseSortConf((String) confTask.getResult(), "SortKey", dao);
                        return null;
                    }, itemsTask -> {
                        SortKey.parse((String) itemsTask.getResult(), dao);
                        return null;
                    }, lang, dao);
                }

                // Source config is the only config load here called with the flag true, and
                // afterCategory receives the same flag.
                Sql.loadCategory(source_conf, lang, list, source_conf != null ? source_conf.id : -1, "source_conf", true, "", dao)
                        .onSuccessTask(confTask -> {
                            Source.parse((String) confTask.getResult(), dao);
                            return null;
                        }).continueWithTask(Sql.saveChanges(dao)).continueWithTask(Sql.afterCategory(source_conf, Integer.valueOf(source_conf != null ? source_conf.id : -1), "source_conf", -1, -1, true, "", dao, list));

                Sql.syncCategory(list, period_type_conf, "period_type_conf", "", result, confTask -> {
                    ConfigItem.parsePeriodConf((String) confTask.getResult(), "PeriodType", dao);
                    return null;
                }, itemsTask -> {
                    PeriodType.parse((String) itemsTask.getResult(), dao);
                    return null;
                }, lang, dao);

                Sql.syncCategory(list, articleCategoryConf, "article_category_conf", "", result, confTask -> {
                    String json = (String) confTask.getResult();
                    if(!StringUtils.isEmpty(json)) {
                        ArticleCategory.parseObject(new JSONObject(json), dao);
                    }
                    return null;
                }, itemsTask -> {
                    ArticleCategoryItem.parse((String) itemsTask.getResult(), dao);
                    return null;
                }, lang, dao);

                Sql.syncCategory(list, subject_conf, "subject_conf", "", result, confTask -> {
                    String json = (String) confTask.getResult();
                    if(!StringUtils.isEmpty(json)) {
                        Subject.parseObject(new JSONObject(json), dao);
                    }
                    return null;
                }, itemsTask -> {
                    Subject.parse((String) itemsTask.getResult(), dao);
                    return null;
                }, lang, dao);

                // Returning the completed task itself makes this step resolve with its String[]
                // result.
                return task;
            }).continueWith(loadedTask -> {
                // continueWith runs whether or not the config steps succeeded, so updateGuide is
                // called in both cases. Returning loadedTask makes the next result a Task rather
                // than the array.
                dao.updateGuide(sku);
                return loadedTask;
            }).continueWith(resultTask -> {
                // Stops before the main entry is loaded when the callback reports not ready.
                if(callback != null && !callback.isReady()) {
                    return null;
                }

                // Unwraps twice: resultTask yields loadedTask, and loadedTask yields the language
                // array from the first step.
                String[] result = (String[]) ((Task) resultTask.getResult()).getResult();
                // Main chain: import the guide JSON, save, set the default language, save, record
                // the entry, update active flags, then sync the remaining items; the last two
                // steps are skipped if the step before them failed.
                Sql.loadEntry(main, lang, list, -1, "main", null, -1, -1, false, sku, dao)
                        .onSuccessTask(mainTask -> storeGuideJson(dao, mainTask))
                        .continueWithTask(Sql.saveChanges(dao))
                        .continueWithTask(defaultLanguageTask -> {
                            // Marks the first language of the guide as default when none is set yet.
                            dao.execSql("update ZLANGUAGECONFITEM set zdefaultlanguage=1 where  ( select ZLANGUAGECONFITEM.zidmtrip from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=zguide.ZLANGUAGECONF  where zguide.zsku='"
                                    + escapeSql(sku)
                                    + "' and  ZLANGUAGECONFITEM.zdefaultlanguage=1  limit 1 ) is null  and zidmtrip=( select ZLANGUAGECONFITEM.zidmtrip from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=zguide.ZLANGUAGECONF  where zguide.zsku='"
                                    + escapeSql(sku) + "'  limit 1)");
                            return null;
                        })
                        .continueWithTask(Sql.saveChanges(dao))
                        .continueWithTask(Sql.afterEntry(main, Integer.valueOf(-1), "main", null, -1, -1, false, sku, dao, list))
                        .onSuccessTask(flagsTask -> updateActiveFlags(dao, false, goodCall, sku))
                        .onSuccessTask(itemsTask -> syncItems(list, result, sku, lang, dao, callback, onlyForPreview, false, goodCall, false, false));
                return null;
            });
            return;
        } catch (Exception ex) {
            // The exception is stored on the source and not rethrown, so callers of syncGuide do
            // not see it.
            taskCompletionSource.setError(ex);
            return;
        }
    }

    /**
     * Clears city-area regions before importing the main guide JSON, ignoring a failed delete. An
     * import failure is rethrown, which fails the task this runs in.
     */
    static Task storeGuideJson(GuideDao dao, Task task) throws Exception {
        try {
            dao.deleteByType(RegionType.createCityAreaType(), -1);
        } catch (Exception ex) {

        }

        try {
            dao.importJson((String) task.getResult(), Guide.class);
        } catch (Exception ex) {
            throw ex;
        }

        return null;
    }

    /**
     * Sets up syncs for city subject POIs, guide POIs, preview POIs, language texts, currency,
     * articles, POI relations, and street and station names, in that order. Every path returns
     * null, and the chains started here are not joined. A not-ready callback ends the method early
     * at most checkpoints.
     */
    final Task syncItems(HashMap hashMap, String[] langs, String idFile, String sku, GuideDao dao, SyncCallback callback, boolean bool1, boolean goodConnection, boolean bool2, boolean bool3, boolean bool4) throws Exception {

        // City parts are processed unless both bool3 and bool4 are true; syncGuide passes false
        // for both.
        if(cities != null && (!bool3 || !bool4) ) {
            // Subject ids for this file; when the list is null or empty, no city gets any
            // per-subject work.
            ArrayList<Integer> array = dao.getSubjectIds(idFile, bool2);

            for (Map.Entry<String, City> entry : cities.entrySet()) {
                if(callback != null && !callback.isReady()) {
                    return null;
                }

                City city = entry.getValue();
                String strKey = entry.getKey();

                if(array != null && !array.isEmpty()) {
                    // The key is parsed only here; a key of "12" becomes city id 12 for every load
                    // below.
                    Integer idCity = Integer.valueOf(strKey);
                    // One marker per city, shared by the POI, main and popularity handlers created
                    // for that city's subjects.
                    ConstructorOverloads marker = new ConstructorOverloads();
                    CacheEntry urlMain;

                    for(Integer idSubject : array) {
                        // Null ids in the dao's list are skipped, so toString is never called on
                        // them.
                        if(idSubject == null) {
                            continue;
                        }

                        if(callback != null && !callback.isReady()) {
                            break;
                        }

                        // Subject category for this city, keyed by subject id as a string; when it
                        // is absent, the loads below get a null entry and id -1.
                        Category category = city.subjects.get(idSubject.toString());
                        String strLang;

                        // One POI load per language, each recorded under the cities file with its
                        // language, city and subject.
                        for(int i = 0, count = langs.length; i < count; i++) {
                            // A not-ready callback breaks this loop and, through the check after
                            // it, the subject loop.
                            if(callback != null && !callback.isReady()) {
                                break;
                            }

                            strLang = langs[i];

                            CacheEntry pois = category != null ? category.forLanguage(strLang) : null;
                            Sql.loadEntry(pois, sku, hashMap, category != null ? category.id : -1, "cities", strLang, idCity.intValue(), idSubject.intValue(), false, idFile, dao).onSuccessTask(new CityPoisHandler(marker, strKey, idCity, idSubject, strLang, dao)).continueWithTask(Sql.afterEntry(pois, Integer.valueOf(category != null ? category.id : -1), "cities", strLang, idCity.intValue(), idSubject.intValue(), false, idFile, dao, hashMap));
                        }

                        if(callback != null && !callback.isReady()) {
                            break;
                        }

                        // Key under which the city-subject main part is recorded, used next to
                        // check whether it was synced before.
                        GuideInfo info = GuideInfo.create(category != null ? category.id : -1, "cities", null, idCity.intValue(), idSubject.intValue(), true, idFile);

                        // If the main part was recorded earlier but the category now lacks a valid
                        // urlMain, Poi.updateSubject is called for this city and subject; failures
                        // there are ignored.
                        if(hashMap.containsKey(info.getKey()) && (category == null || (urlMain = category.urlMain) == null || !urlMain.isValid()) ) {
                            try {
                                Poi.updateSubject(!StringUtils.isEmpty(strKey) ? idCity.intValue() : -1, idSubject.intValue(), dao);
                            } catch (Exception ex) {

                            }
                        }

                        // Main part for the city and subject, loaded with the precomputed info and
                        // recorded through afterCategory with the main flag true.
                        Sql.loadMainEntry(category != null ? category.urlMain : null, sku, hashMap, info, dao).onSuccessTask(new CityMainHandler(marker, strKey, idCity, idSubject, dao, callback)).continueWithTask(Sql.afterCategory(category, Integer.valueOf(category != null ? category.id : -1), "cities", idCity.intValue(), idSubject.intValue(), true, idFile, dao, hashMap));
                        // Popularity data for the same city and subject, recorded under the
                        // poi_popularities file.
                        Sql.loadEntry(category != null ? category.poiPopularities : null, sku, hashMap, category != null ? category.id : -1, "poi_popularities", null, idCity.intValue(), idSubject.intValue(), true, idFile, dao).onSuccessTask(new PoiPopularityHandler(marker, dao)).continueWithTask(Sql.afterEntry(category != null ? category.poiPopularities : null, Integer.valueOf(category != null ? category.id : -1), "poi_popularities", null, idCity.intValue(), idSubject.intValue(), true, idFile, dao, hashMap));
                    }
                }
            }
        }

        // Guide-wide POIs: the conf part's Poi array and the items part are each parsed only when
        // non-empty.
        Sql.syncCategory(hashMap, guide_pois, "guide_pois", "", langs, task -> {
            if(!StringUtils.isEmpty((String) task.getResult())) {
                Poi.parseArray(new JSONObject((String) task.getResult()).optJSONArray("Poi"), dao, null);
            }
            return null;
        }, task -> {
            String result = (String) task.getResult();
            if(!StringUtils.isEmpty(result)) {
                Poi.parse(result, dao);
            }
            return null;
        }, sku, dao);

        // When bool1 is false, preview POIs are not loaded; a GuideInfo row for preview_pois
        // stamped with the current time is saved and committed instead, and failures are ignored.
        if(!bool1) {
            try {
                GuideInfo info = new GuideInfo();
                info.timestamp = StringUtils.currentTime();
                info.language = "";
                info.isMain = false;
                info.cityId = -1;
                info.subject = -1;
                info.file = "preview_pois";
                // Stored under idFile, as are the other parts recorded in this method.
                info.sku = idFile;

                dao.saveGuideInfo(info);
                dao.commit();
            } catch (Exception ex) {

            }
        } else {
            // Preview POIs are parsed with bool1 passed on, which is true in this branch.
            Sql.loadEntry(preview_pois, sku, hashMap, -1, "preview_pois", null, -1, -1, false, idFile, dao).onSuccessTask(task -> {
                Poi.parsePreview((String) task.getResult(), idFile, dao, bool1);
                return null;
            }).continueWithTask(Sql.saveChanges(dao)).continueWithTask(Sql.afterEntry(preview_pois, Integer.valueOf(-1), "preview_pois", null, -1, -1, false, idFile, dao, hashMap));
        }

        String language;
        CacheEntry languageEntry;

        // Each language's entry feeds three parsers: articles, localizations and language config
        // items.
        for(int i = 0, count = langs.length; i  < count; i++) {
            language = langs[i];

            if(callback != null && !callback.isReady()) {
                return null;
            }

            // Reset on each pass, so a missing map entry never reuses the previous language's
            // entry.
            languageEntry = null;

            if(languages != null) {
                languageEntry = languages.get(language);
            }

            Sql.loadEntry(languageEntry, sku, hashMap, -1, "languages", language, -1, -1, true, idFile, dao).onSuccessTask(task -> {
                String result = (String) task.getResult();
                if(!StringUtils.isEmpty(result)) {
                    JSONObject object = new JSONObject(result);
                    Article.parseObject(object, dao);
                    Localization.parse(object, dao, callback);
                    ConfigItem.parseLanguage(object, dao);
                }
                return null;
            }).continueWithTask(Sql.saveChanges(dao)).continueWithTask(Sql.afterEntry(languageEntry, Integer.valueOf(-1), "languages", language, -1, -1, true, idFile, dao, hashMap));
        }

        // Currency, articles and POI relations each start only if the callback is absent or ready
        // at that moment.
        if(callback == null || callback.isReady()) {
            Sql.loadEntry(currency, sku, hashMap, -1, "currency", null, -1, -1, false, idFile, dao).onSuccessTask(task -> {
                Currency2.parseCurrencies((String) task.getResult(), dao);
                return null;
            }).continueWithTask(Sql.saveChanges(dao)).continueWithTask(Sql.afterEntry(currency, Integer.valueOf(-1), "currency", null, -1, -1, false, idFile, dao, hashMap));
        }

        if(callback == null || callback.isReady()) {
            // Articles are recorded under idFile; the conf part goes to Article and the items part
            // to GuideArticle for this file.
            Sql.syncCategory(hashMap, articles, "articles", idFile, langs, task -> {
                String result = (String) task.getResult();
                if(!StringUtils.isEmpty(result)) {
                    Article.parseObject(new JSONObject(result), dao);
                }
                return null;
            }, task -> {
                String result = (String) task.getResult();
                if(!StringUtils.isEmpty(result)) {
                    GuideArticle.parseObject(new JSONObject(result), idFile, dao);
                }
                return null;
            }, sku, dao);
        }

        if(callback == null || callback.isReady()) {
            Sql.loadEntry(poi_relations, sku, hashMap, -1, "poi_relations", null, -1, -1, false, idFile, dao).onSuccessTask(task -> {
                String result = (String) task.getResult();
                if(!StringUtils.isEmpty(result)) {
                    PoiRelation.parseObject(new JSONObject(result), dao);
                }
                return null;
            }).continueWithTask(Sql.saveChanges(dao)).continueWithTask(Sql.afterEntry(poi_relations, Integer.valueOf(-1), "poi_relations", null, -1, -1, false, idFile, dao, hashMap));
        }

        if(callback != null && !callback.isReady()) {
            return null;
        }

        // Any exception while the name loads are set up, including from getNameFileUrls, is caught
        // and ignored, and the method still returns null.
        try {
            // Name file URLs: index 0 for street names and index 1 for station names, used only
            // when at least two are returned and bool2 is false; otherwise both entries get a null
            // url.
            String[] strArr = dao.getNameFileUrls(idFile, goodConnection);

            if(callback != null && !callback.isReady()) {
                return null;
            }

            // Built here rather than taken from the manifest, since only its url comes from the
            // dao.
            CacheEntry streetNames = new CacheEntry();
            streetNames.url = strArr != null && strArr.length > 1 && !bool2 ? strArr[0] : null;
            Sql.loadEntry(streetNames, sku, hashMap, -1, "street_names", null, -1, -1, false, idFile, dao).onSuccessTask(task -> {
                String result = (String) task.getResult();
                if(!StringUtils.isEmpty(result)) {
                    StreetName.parseObject(new JSONObject(result), idFile, dao);
                    // afterEntry later gets this same object and so sees this timestamp, which is
                    // set only when the result is non-empty.
                    streetNames.timestamp = StringUtils.currentTime();
                }
                return null;
            }).continueWithTask(Sql.saveChanges(dao)).continueWithTask(Sql.afterEntry(streetNames, Integer.valueOf(-1), "street_names", null, -1, -1, false, idFile, dao, hashMap));

            if(callback != null && !callback.isReady()) {
                return null;
            }

            CacheEntry stationNames = new CacheEntry();
            stationNames.url = strArr != null && strArr.length > 1 && !bool2 ? strArr[1] : null;
            Sql.loadEntry(stationNames, sku, hashMap, -1, "station_names", null, -1, -1, false, idFile, dao).onSuccessTask(task -> {
                String result = (String) task.getResult();
                if(!StringUtils.isEmpty(result)) {
                    StationName.parseObject(new JSONObject(result), idFile, dao);
                    stationNames.timestamp = StringUtils.currentTime();
                }
                return null;
            }).continueWithTask(Sql.saveChanges(dao)).continueWithTask(Sql.afterEntry(stationNames, Integer.valueOf(-1), "station_names", null, -1, -1, false, idFile, dao, hashMap));
        } catch (Exception ex) {

        }

        return null;
    }

    /**
     * bool1 true with bool2 false runs the voyage branch. Any other combination only activates
     * subjects: the guide's subjects when bool2 is true, otherwise all of them. In both cases the
     * guide's POIs outside its subject categories are then hidden, unless a branch failed and
     * returned early. Always returns null.
     */
    static Task updateActiveFlags(GuideDao dao, boolean bool1, boolean bool2, String str) throws Exception {
        if(bool1 && !bool2) {
            try {
                // Activates every subject only when no main voyage exists, because ifnull turns a
                // missing main voyage into -1.
                dao.execSql(" update zsubject set zisactive=1 where zisactive!=1  and ifnull( ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1),-1)==-1 ");
            } catch (Exception ex) {

            }

            try {
                // When a main voyage exists, this guide's subjects are turned off; the statements
                // below turn back on only those listed as active items of that voyage.
                dao.execSql("update zsubject set zisactive=0 " + " where  zisactive=1 " + " and zsubject.zidmtrip in ( select distinct ZSUBJECTCONFITEM.zsubject from zguide " +
                        " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " + " left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                        " where ZGUIDE.zsku='" + escapeSql(str) + "' ) and ifnull( ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1),-1)>0 ");
                StringBuilder sb = new StringBuilder();
                // All ancillaries are set inactive and committed, then only the main voyage's
                // active ancillaries are set active again.
                sb.append("update zAncillary set zisactive=0 where zisactive=1 ");
                dao.execSql(sb.toString());
                dao.commit();
                sb = new StringBuilder();
                sb.append(" update ZANCILLARY set ZISACTIVE=1 WHERE ZIDMTRIP IN ( ");
                sb.append("select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='");
                sb.append(ActiveType.ANCILLARY);
                sb.append("' )");
                dao.execSql(sb.toString());
                sb = new StringBuilder();
                // Subjects listed as active items of the main voyage are reactivated, including
                // ones just turned off above.
                sb.append(" update ZSUBJECT set ZISACTIVE=1 WHERE ZIDMTRIP IN ( ");
                sb.append("select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='");
                sb.append(ActiveType.SUBJECT);
                sb.append("')");
                dao.execSql(sb.toString());
                dao.commit();
                sb = new StringBuilder();
                // Runs after the ancillary pass so it sees the final ancillary flags: the guide's
                // subjects tied to an inactive ancillary are turned off.
                sb.append("update ZSUBJECT set ZISACTIVE=0 WHERE ZISACTIVE=1 ");
                sb.append("and ZANCILLARY>0  ");
                sb.append("AND ZANCILLARY NOT IN ( SELECT ZIDMTRIP FROM ZANCILLARY where ZISACTIVE=1) and zsubject.zidmtrip in  ( select distinct ZSUBJECTCONFITEM.zsubject from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ZGUIDE.zsku='");
                sb.append(escapeSql(str));
                sb.append("' )");
                dao.execSql(sb.toString());
                dao.commit();
                sb = new StringBuilder();
                sb.append("update zancillary set ");
                // Copies affiliate ids from the main voyage's matching active item to each
                // ancillary; with no matching row, both columns become null. This update is not
                // committed inside this block.
                sb.append("ZAFFILIATE_ID=(select ZAFFILIATEID from zactiveitem where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) and zactiveitemtype='");
                sb.append(ActiveType.ANCILLARY);
                sb.append("' and zancillary.zidmtrip=zactiveitem.zidmtrip ), ZAFFILIATE_SUB_ID=(select ZAFFILIATESUBID from zactiveitem where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) and zactiveitemtype='");
                sb.append(ActiveType.ANCILLARY);
                sb.append("' and zancillary.zidmtrip=zactiveitem.zidmtrip  )");
                dao.execSql(sb.toString());
            } catch(Exception ex) {
                // A failure anywhere in this block returns at once, so the POI hiding below is
                // skipped.
                return null;
            }
        } else {
            try {
                StringBuilder sb;
                if(bool2) {
                    sb = new StringBuilder();
                    sb.append("update zsubject set zisactive=1 where  ZISACTIVE!=1 ");
                    sb.append(" and zsubject.zidmtrip in ( select distinct ZSUBJECTCONFITEM.zsubject from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject where ZGUIDE.zsku='");
                    sb.append(escapeSql(str));
                    sb.append("' )");
                    dao.execSql(sb.toString());
                } else {
                    // Without bool2, every inactive subject is activated, not only the guide's.
                    dao.execSql("update zsubject set zisactive=1 where zisactive!=1 ");
                }
            } catch (Exception ex) {
                return null;
            }
        }

        // Hides active, visible POIs in the guide's cities whose category is not among the guide's
        // subject-config categories; ifnull counts a null ZHIDDEN as visible, and failures here
        // are ignored.
        try {
            StringBuilder sb1 = new StringBuilder();
            sb1.append("update zpoi set ");
            sb1.append("zhidden=1 where zpoi.z_pk in ( ");
            sb1.append("SELECT zpoi.z_pk ");
            sb1.append(" FROM ");
            sb1.append("ZGUIDE ");
            sb1.append("LEFT JOIN ZCITY CITY ON CITY.zguide = zguide.zidmtrip ");
            sb1.append("LEFT JOIN ZPOI ON ZPOI.ZCITY = CITY.zidmtrip ");
            sb1.append("WHERE ");
            sb1.append(" ZGUIDE.zsku='");
            sb1.append(escapeSql(str));
            sb1.append("' ");
            sb1.append(" AND ZPOI.ZISACTIVE = 1 ");
            sb1.append(" AND ifnull(zpoi.ZHIDDEN, 0) != 1 ");
            sb1.append(" and zpoi.zcategory not in ");
            sb1.append(" ( SELECT zsubjectconfcategoryitem.ZCATEGORY ");
            sb1.append(" FROM ");
            sb1.append("ZGUIDE ");
            sb1.append("left join zsubjectconfcategoryitem on zsubjectconfcategoryitem.zsubjectconf=zguide.zsubjectconf");
            sb1.append(" where ZGUIDE.zsku='");
            sb1.append(escapeSql(str));
            sb1.append("' and zsubjectconfcategoryitem.ZCATEGORY is not null ");
            sb1.append(")");
            sb1.append(")");
            dao.execSql(sb1.toString());
            dao.commit();
        } catch (Exception ex) {

        }

        return null;
    }
}
