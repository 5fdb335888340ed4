/*
 * Builds a snapshot of what the current guide offers in a single call to load: translations, map
 * and route files on disk, pending sync, limits and languages. Every field is set there from the
 * guide info and the database, so an instance reflects the moment it was loaded and is not
 * refreshed.
 */
package com.velbevik.model;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;

import java.io.File;

/**
 * What the guide worked with offers, read when the app state loads.
 */
public final class CityConfig {
	public boolean hasPoiTranslation;
	public boolean poiTranslationEnabled;
	public boolean offlineMode;
	public boolean routeEnabled;
	public boolean mapReady;
	public boolean syncPending;
	public int searchLimit;
	public int offsetCount;
	public String language;
	/** The guide filters its places by city area, so lists show the area of each place. */
	public boolean hasCityArea;
	/** Code of the guide's default language (ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE), or null. */
	public String defaultLanguage;

	/**
	 * Null without a guide.
	 */
	public static CityConfig load(DatabaseManager db) {
		Object[] info = GuideCache.getGuideInfo(db);
		if (info == null) {
			return null;
		}
		CityConfig config = new CityConfig();
		config.hasPoiTranslation = Poi.intQuery(db, "SELECT count(*) FROM ZTRANSLATION WHERE ZMODELTYPE='poi'") > 0;
		// Translation is offered only when the guide has more than one language.
		config.poiTranslationEnabled = GuideCache.getLanguages(db).size() > 1;
		String city = String.valueOf(info[0]);
		AppPaths paths = AppPaths.getInstance(db.context);
		String mapPackage = Poi.stringQuery(db, "SELECT ZBOUNDINGBOX.ZMAPPACKAGE FROM ZBOUNDINGBOX JOIN ZCITY ON ZBOUNDINGBOX.ZMODELTYPE='city'"
				+ " AND ZBOUNDINGBOX.ZMODELID=ZCITY.ZIDMTRIP WHERE ZCITY.ZSKU=? AND ifnull(ZBOUNDINGBOX.ZMAPPACKAGE,'')!='' LIMIT 1", city);
		// The map counts as ready only when the city's bounding box names a package and that file
		// exists, and offline mode follows it.
		config.mapReady = mapPackage != null && new File(paths.getMapFilePath(mapPackage)).exists();
		config.offlineMode = config.mapReady;
		config.routeEnabled = new File(paths.routeFileNamed(city)).exists();
		config.syncPending = db.getModifiedItemsCount() > 0;
		// Never below 1000; it rises above that when the guide shows more POIs.
		config.searchLimit = Math.max(1000, Poi.intQuery(db, "SELECT count(*) FROM ZPOI WHERE" + Poi.SHOWN));
		// Element 1 of the guide info is passed as the guide's sku; a guide without cities still
		// gives 1.
		config.offsetCount = Math.max(1, CityCache.getCities(db, String.valueOf(info[1])).size());
		config.language = Poi.stringQuery(db, "SELECT ZCODE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1");
		String guideId = String.valueOf(info[2]);
		// Element 2 of the guide info is the guide id; a NULL filter flag reads as 0.
		config.hasCityArea = Poi.intQuery(db, "SELECT ifnull(ZHASCITYAREAFILTER,0) FROM ZGUIDE WHERE ZIDMTRIP=?", guideId) == 1;
		config.defaultLanguage = Poi.stringQuery(db, "SELECT ZLANGUAGE.ZCODE FROM ZGUIDE JOIN ZLANGUAGECONFITEM"
				+ " ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1"
				+ " JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE WHERE ZGUIDE.ZIDMTRIP=? LIMIT 1", guideId);
		return config;
	}
}
