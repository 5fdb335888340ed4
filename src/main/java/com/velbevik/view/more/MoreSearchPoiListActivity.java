/*
 * Search screen for points of interest that keeps the current search in preferences under keys
 * scoped by class name and city. saveSearchState either writes the search flag, category and
 * query, or clears them and resets the search category and map mode. It clears them on start and
 * on back, and writes them when a result is picked, right after the streets map is opened. Dialog
 * callbacks chain onward: a picked subject opens the accommodation dialog, startSearch opens the
 * POI dialog and a saved POI refreshes the search fragment.
 */
package com.velbevik.view.more;

import android.location.Location;
import android.os.Bundle;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapAction;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.LabelProvider;
import com.velbevik.view.fragment.dialog.AccommodationDialog;
import com.velbevik.view.fragment.dialog.AddPoiDialogFragment;
import com.velbevik.view.fragment.actionpicker.SubjectListDialog;
import com.velbevik.view.fragment.poi.PoiDialogFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.skobbler.ngx.search.SKSearchResult;

public class MoreSearchPoiListActivity extends BaseMtripActivity implements
        AccommodationDialog.AccommodationListener, AddPoiDialogFragment.PoiCallback,
        SubjectListDialog.OnSubjectSelectedListener, SearchFragment.SearchCallbacks,
        LabelProvider {

    @Override
    public final void onBackRequested() {
        // clear search data
        saveSearchState(false, -1, false, "");
        ActivityLauncher.openGuideActivity(this);
    }

    /**
     * With setSearch false the other arguments are ignored: initialize passes (false, -1, true,
     * ""), and that true never reaches preferences.
     */
    private void saveSearchState(boolean setSearch, int type, boolean isPoiSearch, String searchMessage) {
        if (setSearch) {
            preferences.setBoolean("KY_IS_POI_SEARCH", isPoiSearch);
            AppPreferences.setSearchCategory(type, getApplicationContext());
            preferences.setString(getMessageKey(), searchMessage);
        } else {
            AppPreferences.setSearchCategory(-1, getApplicationContext());
            AppPreferences.setMapMode(2, -1, getApplicationContext());
            // The keys are removed rather than blanked, so getQuery then falls back to an empty
            // string.
            preferences.removeKeys(new String[]{"KY_IS_POI_SEARCH", getMessageKey()});
        }

    }

    @Override
    protected final void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        setContentView(R.layout.more_search_poi_list_activity);
        saveSearchState(false, -1, true, "");
    }

    @Override
    public final void onLocationResult(int errorType, int updateStatus, Location location) {

    }

    @Override
    public final void onLocationSettingsRequested() {
        super.onLocationSettingsRequested();
        AppSettings.getInstance(getApplicationContext());
        // Base handling runs first, then a content download starts for the city, translation
        // setting and category read from AppSettings.
        ContentDownloader.startDownload(this, AppSettings.getCity(), AppSettings.isPoiTranslated(getApplicationContext()),
                AppSettings.getCategoryId(getApplicationContext()), false);
    }

    @Override
    public final void onPrivatePlaceRequested(int adId, int type) {
        ActivityLauncher.openAdDialog(-1, adId, type, -1, getSupportFragmentManager());
    }

    @Override
    public final void onPoiSaved(int poiId) {
        // The layout must hold a SearchFragment with this id; otherwise findFragmentById gives
        // null and the refresh call throws.
        SearchFragment frag = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.searchPoiFragment);
        frag.refresh();
    }

    @Override
    public final void onPoiDeleted() {
    }

    @Override
    public final void onSubjectSelected(int pId) {
        AccommodationDialog.show(getSupportFragmentManager(), pId);
    }

    @Override
    public final void startSearch(int parentId, int distance, int zone, String message) {
        PoiDialogFragment.showDefaultPoi(getSupportFragmentManager(), parentId, zone, distance, message);
    }

    @Override
    public final void onResultPicked(SKSearchResult location, String searchedTerm) {
        // store last searched item
        ActivityLauncher.openMapForMode(MapAction.STREETS, this);
        // The result's long id is narrowed to int and stored as the search category, and the
        // searched term becomes the stored query.
        saveSearchState(true, (int) location.getId(), false, searchedTerm);
    }

    @Override
    public final String getQuery() {
        return preferences.getString(getMessageKey(), "");
    }

    public final String getScreenTitle() {
        return null;
    }

    @Override
    public final String getDisplayName() {
        AppSettings.getInstance(getApplicationContext());
        // The key joins a fixed prefix, the full class name and the city; for example, city X
        // gives KY_CURRENT_SUBJECT_com.velbevik.view.more.MoreSearchPoiListActivity_X.
        return "KY_CURRENT_SUBJECT_" + getClass().getName() + "_" + AppSettings.getCity();
    }

    @Override
    public final String getDescriptionText() {
        return null;
    }

    private String getMessageKey() {
        AppSettings.getInstance(getApplicationContext());
        // Scoping the key by city keeps a separate stored query for each city.
        return "mess_" + getClass().getName() + "_" + AppSettings.getCity();
    }

    @Override
    public final String getSubtitle() {
        AppSettings.getInstance(getApplicationContext());
        return "CURRENT_POSITION_POI_" + getClass().getName() + "_" + AppSettings.getCity();

    }
}
