/*
 * Holds process-wide guide state in one lazily created instance: feature flags, limits read from
 * the city configuration, the active map region, the current and selected routes, number formats
 * and a per-id cache of browse settings. load() first puts the state back to defaults and then
 * fills it from CityConfig and the cached Currency2 read through DatabaseManager, so until load()
 * runs those fields hold only their initial values. Apart from the cache and the lazily built
 * PhotoStorage, everything is plain fields or getters and setters with no locking, so readers see
 * whatever the last writer stored.
 */
package com.velbevik.tools;

import android.content.Context;
import android.util.SparseArray;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.PhotoStorage;
import com.velbevik.model.AccessChecker;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.CityConfig;
import com.velbevik.model.Currency2;
import com.velbevik.model.Itinerary;
import com.velbevik.model.LanguageSync;
import com.velbevik.osm.region.MapRegion;

import java.text.NumberFormat;
import java.util.Random;

public final class AppState {
    /**
     * Created on the first getOrCreateInstance call and never replaced, so the constructor runs
     * once per process.
     */
    private static AppState instance;
    /**
     * Keyed by BrowseSettings.id and emptied on every load().
     */
    private final SparseArray<BrowseSettings> browseSettingsCache = new SparseArray<BrowseSettings>();
    /**
     * Stays 1000 until load() copies settings.searchLimit.
     */
    public int searchLimit = 1000;
    private final static Random random = new Random();
    public String pathKey;
    /**
     * After load() this is one less than the configured count, so an offsetCount of 20 gives 19.
     */
    private int offset = 100;
    private PhotoStorage database;
    private MapRegion mapBounds;
    public boolean isMapReady, hasChanged, isRouteEnabled, isOfflineMode;
    public boolean hasNetwork, isLoadingData, isSyncPending;
    /** Distances in kilometres (the settings' choice); purchases can be made in the store. */
    public boolean metricDistance, purchaseAvailable;
    /** Lists show the city area of each place: the guide filters by city area. */
    public boolean showCityArea;
    /** Code of the guide's default language, the fallback of texts keyed by language. */
    public String defaultLanguage;
    private Currency2 currentRoute;
    private Currency2 selectedRoute;
    private NumberFormat distanceFormat, decimalFormat;

    private AppState(final Context context) {
        // Read only here, so a later change to the preference reaches this field only if something
        // writes the field directly.
        metricDistance = AppPreferences.isMetricDistance(context);
    }

    /**
     * The resets come before the database reads so that route, offline and loading flags are false
     * when no configuration exists. isMapReady, hasChanged, searchLimit, isSyncPending, offset,
     * showCityArea and defaultLanguage are not reset and keep earlier values in that case.
     */
    public final void load(final Context context) {
        org.mapsforge.b.a.a.c().a(true);
        Itinerary.reset();
        browseSettingsCache.clear();
        isOfflineMode = false;
        isRouteEnabled = false;
        LanguageSync.reset();
        selectedRoute = null;
        mapBounds = null;
        isLoadingData = false;

        final DatabaseManager databaseHelper = DatabaseManager.getInstance(context);
        final CityConfig settings = CityConfig.load(databaseHelper);
        pathKey = AccessChecker.getPathKey(databaseHelper);
        if (settings != null) {
            // True only when the POIs are not yet marked translated locally and the configuration
            // both has and enables a translation; any one of the three failing gives false.
            isLoadingData = !AppSettings.isPoiTranslated(context) && settings.hasPoiTranslation && settings.poiTranslationEnabled;
            isOfflineMode = settings.offlineMode;
            isRouteEnabled = settings.routeEnabled;
            isMapReady = settings.mapReady;
            hasChanged = false;
            searchLimit = settings.searchLimit;
            isSyncPending = settings.syncPending;
            offset = settings.offsetCount - 1;
            showCityArea = settings.hasCityArea;
            defaultLanguage = settings.defaultLanguage;

            // Writes the configuration's language into the app preferences.
            AppPreferences.setLanguage(settings.language, context);
        }
        final Currency2 loadCached = Currency2.loadCached(databaseHelper, true);
        // Without a cached route, currentRoute and distanceFormat keep their earlier values.
        if (loadCached != null) {
            currentRoute = loadCached;

            distanceFormat = GuideUtils.getCurrencyFormatWithCache(currentRoute.name, context, true);
        }
        Currency2.loadSelected(databaseHelper, databaseHelper.master, true);
    }

    public static AppState getInstance(final Context context) {
        return getOrCreateInstance(context);
    }

    public static AppState getOrCreateInstance(final Context context) {
        // The context is used only on the first call; later calls return the same instance
        // whatever context they pass.
        if (instance == null) {
            instance = new AppState(context);
        }
        return instance;
    }

    public final MapRegion getBounds() {
        return mapBounds;
    }

    public final MapRegion setBounds(final MapRegion region) {
        mapBounds = region;
        return region;
    }

    public final Currency2 getCurrentRoute() {
        return currentRoute;
    }

    public final void setCurrentRoute(final Currency2 route) {
        currentRoute = route;
    }

    public final Currency2 getSelectedRoute() {
        return selectedRoute;
    }

    public final void setSelectedRoute(final Currency2 route) {
        selectedRoute = route;
    }

    public final PhotoStorage getDatabase() {
        // Built on first request and reused for the life of this instance.
        if (database == null) database = new PhotoStorage();
        return database;
    }

    public final NumberFormat getDistanceFormat() {
        return distanceFormat;
    }

    public final void setDistanceFormat(final NumberFormat format) {
        distanceFormat = format;
    }

    public final NumberFormat getDecimalFormat() {
        return decimalFormat;
    }

    public final void setDecimalFormat(final NumberFormat format) {
        decimalFormat = format;
    }

    public final BrowseSettings getBrowseSettings(final int subjectId) {
        // Null when nothing has been cached under that id.
        return browseSettingsCache.get(subjectId);
    }

    public final BrowseSettings addBrowseSettings(final BrowseSettings settings) {
        // Replaces any entry with the same id; the argument is returned so callers can add and use
        // it in one expression.
        browseSettingsCache.put(settings.id, settings);
        return settings;
    }
}
