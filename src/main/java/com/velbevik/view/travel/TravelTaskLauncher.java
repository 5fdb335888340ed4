/*
 * Runs the travel screens' click and startup actions: each entry point opens a web view, fragment,
 * dialog or activity, and most first do database, network or file work on an AsyncTask. Settings
 * and preference keys are usually written on the calling thread before the task starts, and
 * post-execute handlers act only while the activity is not finishing. Several guide paths share
 * one flow: ContentDownloader.prepare yields a GuideFileStatus, which decides between navigating,
 * through checkAndNavigate and resetUserSession or through openWithMode, and starting
 * ContentDownloader.startDownload. Background failures are logged through AppUtils.logError and
 * become null or fallback results, which the handlers treat as the signal to do nothing or take a
 * fallback path.
 */
package com.velbevik.view.travel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.AddMode;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.AffiliateLinks;
import com.velbevik.model.Currency2;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.GuideCache;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Journal;
import com.velbevik.model.PoiInfo;
import com.velbevik.model.ShareSettings;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.VoyageUpdater;
import com.velbevik.net.ImageUrlBuilder;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.sync.VoyageApi;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.poi.PoiDialogFragment;
import com.velbevik.view.fragment.travel.AirlineCheckInLinks;
import com.velbevik.view.fragment.travel.CruiseDetailFragment;
import com.velbevik.view.fragment.travel.FlightDetailFragment;
import com.velbevik.view.fragment.travel.OrganizedTripDialog;
import com.velbevik.view.fragment.travel.TagFormatter;
import com.velbevik.view.fragment.travel.TextInfoDialog;
import com.velbevik.view.fragment.travel.TransportDetailFragment;
import com.velbevik.view.fragment.travel.TravelTransportDialog;
import com.velbevik.view.travel.pager.TravelActions;
import com.velbevik.view.travel.startup.DownloadCheckTask;
import com.velbevik.view.travel.startup.LocationPermissionTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Has only static methods and no fields. State passes between calls through AppSettings,
 * AppPreferences keys such as "dest_voy_id", "voy_id", "HAS_DEFAULT_FAVORITE_…" and
 * "HAS_DOWNLOADING_MSG…", and the final values captured by each anonymous task.
 */
public class TravelTaskLauncher {

    /**
     * Creates a journal for a shared uri, makes it the main journal and then opens the journal
     * travel screen. Message 93 is posted before the work and a notification with the same id is
     * sent after it, in both cases only while the activity is not finishing. The result is not
     * inspected, so a null from a failed save still leads to the journal screen.
     */
    static void createTripFromUri(final BaseMtripActivity activity, final Uri uri) {
        new AsyncTask<Void, Void, Journal>() {
            @Override
            protected void onPreExecute() {
                if (activity.isFinishing()) return;
                activity.postEmptyMessage(93);
            }

            @Override
            protected Journal doInBackground(Void... params) {
                try {
                    // Holds the worker thread for 1.5 seconds before any journal work. If the
                    // thread is interrupted, the InterruptedException is handled by the catch
                    // below and the task returns null.
                    Thread.sleep(1500L);

                    // A fresh id from StringUtils.newTripId is set before saving, so every call
                    // produces a separate journal rather than reusing one.
                    Journal journal = new Journal(1);
                    journal.setIdLocal(StringUtils.newTripId());
                    Location loc = LocationProvider.getInstance().getLastLocation();
                    // Coordinates are copied only when LocationProvider has a last fix. Otherwise
                    // they stay at whatever the Journal constructor sets.
                    if (loc != null) {
                        journal.setLatitude(loc.getLatitude());
                        journal.setLongitude(loc.getLongitude());
                    }
                    JournalDao dao = activity.getOrCreateDao();
                    // The dao receives the uri, both contexts and the shared DatabaseManager, and
                    // returns the stored journal that the later steps use.
                    Journal saved = dao.saveJournalEntryFromUri(journal, uri, activity.getApplicationContext(), activity, DatabaseManager.getInstance(activity.getApplicationContext()));
                    // Uses the journalId of the saved record returned by the dao, not of the
                    // object built above.
                    dao.setMainJournal(saved.journalId);
                    return saved;
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Journal result) {
                if (activity.isFinishing()) return;
                activity.sendNotificationMessage(93);
                ActivityLauncher.openJournalTravel(activity, false);
            }
        }.execute();
    }

    /**
     * With needBuild false the plain url opens at once on the calling thread. With needBuild true,
     * an affiliate url is first built in the background from the url, type, city url, preference
     * language and the currency found for the locale.
     */
    static void openRemotePage(final BaseMtripActivity activity, final String title, boolean needBuild, final String url, final String type, final String cityUrl) {
        if (needBuild) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        return AffiliateLinks.buildAffiliateUrl(url, type, cityUrl, activity.loadPreferences().locale.getLanguage(), "", Currency2.findByLocale(DatabaseManager.getInstance(activity.getApplicationContext())), DatabaseManager.getInstance(activity.getApplicationContext()));
                    } catch (Exception ex) {
                        AppUtils.logError(ex, false);
                        // On any build error the original url is returned, so the page still opens
                        // with the unmodified address.
                        return url;
                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // An empty result skips opening, which covers an empty input url on the
                    // fallback path. The finishing check comes next because the activity may have
                    // closed during the build.
                    if (StringUtils.isEmpty(s)) return;
                    if (activity.isFinishing()) return;
                    ActivityLauncher.openInternalWebView(activity, false, title, s, false);
                }
            }.execute();
        } else {
            ActivityLauncher.openInternalWebView(activity, false, title, url, false);
        }
    }

    /**
     * Loads a destination's JSON and picks a detail view from its "transport_type". An empty
     * localKey means the lookup goes by the voyage reference through getVisitsByDestinationId;
     * otherwise it goes by the local id.
     */
    public static void showTransportDetails(final BaseMtripActivity activity, final FragmentManager fragmentManager, final String localKey, final int voyReference) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    DatabaseManager helper = DatabaseManager.getInstance(activity.getApplicationContext());
                    String jsonStr = StringUtils.isEmpty(localKey) ? DestinationQueries.getVisitsByDestinationId(helper, voyReference) : DestinationQueries.getDestinationJsonByLocalId(helper, localKey);
                    // A stored string that is not valid JSON throws here and ends in the catch, so
                    // onPostExecute receives null and shows nothing.
                    return new JSONObject(jsonStr);
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject chtTrip) {
                super.onPostExecute(chtTrip);
                if (activity.isFinishing()) return;
                if (chtTrip == null) return;
                // optString gives "" when the key is missing, and that falls to the generic dialog
                // branch below.
                final String transportType = chtTrip.optString("transport_type");
                AnalyticsEvents.logTransportView(transportType);
                // Matching ignores case: "PLANE" opens FlightDetailFragment and "Car" opens
                // TransportDetailFragment. Only the cruise and flight fragments also receive
                // voyReference. Any other value, including "", opens TravelTransportDialog.
                if ("cruise_type".equalsIgnoreCase(transportType)) {
                    CruiseDetailFragment.newInstance(fragmentManager, chtTrip.toString(), voyReference);
                } else if ("plane".equalsIgnoreCase(transportType)) {
                    FlightDetailFragment.newInstance(fragmentManager, chtTrip.toString(), voyReference);
                } else if ("car".equalsIgnoreCase(transportType)) {
                    TransportDetailFragment.newInstance(fragmentManager, chtTrip.toString());
                } else {
                    TravelTransportDialog.showTransportDialog(fragmentManager, chtTrip.toString());
                }
            }
        }.execute();
    }

    /**
     * Shows a check-in page for a voyage. It reads the voyage from the local database, and if it
     * is missing, fetches and imports it from the server first. Message 95 is posted here and
     * always cleared in the finally block of onPostExecute, unless the activity is finishing, in
     * which case it is never cleared.
     */
    public static void loadVoyageDetails(final BaseParseActivity activity, final int voyReference, final int destId) {
        // Posted on the calling thread before execute, so the message is active for the whole
        // background phase, including any network fetch.
        activity.postEmptyMessage(95);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    Context appCtx = activity.getApplicationContext();
                    DatabaseManager dbh = DatabaseManager.getInstance(appCtx);
                    // The local database is tried first. Only an empty result leads to the server
                    // fetch and import below.
                    String voyageJson = DestinationQueries.loadDestinationJson(dbh, destId, voyReference);
                    if (StringUtils.isEmpty(voyageJson)) {
                        // not stored locally yet: fetch the voyage from the server and import it
                        HttpResponse response = VoyageApi.fetchVoyage(appCtx, voyReference, false);
                        // A null or failed response skips the import and leaves voyageJson empty.
                        // new JSONObject("") then throws at the final return, and the catch turns
                        // it into null.
                        if (response != null && response.isSuccess()) {
                            // The body is cast to String. A body of another type throws
                            // ClassCastException, which the Throwable catch turns into null.
                            String rawData = (String) response.body;
                            JSONObject fullData = new JSONObject(rawData);
                            // optJSONObject returns null when the response has no "voyage" member.
                            JSONObject voyData = fullData.optJSONObject("voyage");
                            ContentValues cv = new ContentValues();
                            AppPreferences prefs = AppPreferences.getInstance(appCtx);
                            // Before the import, the per-voyage timer preference is cleared, the
                            // visit receiver is stopped and the alarm for this voyage reference is
                            // cancelled. This drops scheduled work tied to the reference before
                            // its data is rewritten.
                            String timerKey = "TIMER_SET_" + voyReference;
                            prefs.clearKey(timerKey);
                            EventVisitReceiver.stopVisit();
                            CheckingFlightReceiver.cancelVoyageAlarm(appCtx, voyReference);
                            VoyageImporter.putVoyageFields(dbh, voyData, voyReference, cv);
                            // The callback reports ready only while the activity is not finishing,
                            // and its onDataReady is empty, so no progress is forwarded from the
                            // import.
                            int saveResult = VoyageImporter.saveVoyageDetails(dbh, fullData, voyReference, false, new SyncCallback() {
                                @Override
                                public boolean isReady() {
                                    return !activity.isFinishing();
                                }

                                @Override
                                public void onDataReady(int[] counters, String mainLocale, GuideFileStatus status) {
                                }
                            });
                            // Only a save result of -10 continues. Any other value returns null,
                            // and no check-in page is shown.
                            if (saveResult != -10) return null;
                            if (activity.isFinishing()) return null;
                            // The raw response is written to the config path only after a -10 save
                            // and only while the activity is alive.
                            StringUtils.writeFile(AppPaths.getInstance(appCtx).getWUsctConfPath(), rawData);
                            // The reference is appended without a separator, so reference 42 gives
                            // the key "LAST_TIME_DESTINATION_FETCHED_N142". The stored value is
                            // the voyage's "timestamp", or 0 when that member is missing.
                            String lastUpdatedKey = "LAST_TIME_DESTINATION_FETCHED_N1" + voyReference;
                            prefs.setLong(lastUpdatedKey, voyData.optLong("timestamp"));
                            // Reading back from the database gives the result the same shape as
                            // the local case. If the read is still empty, null is returned.
                            voyageJson = DestinationQueries.loadDestinationJson(dbh, destId, voyReference);
                            if (StringUtils.isEmpty(voyageJson)) return null;
                        }
                    }
                    return new JSONObject(voyageJson);
                } catch (Throwable err) {
                    AppUtils.logError(err, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject voyageDetail) {
                super.onPostExecute(voyageDetail);
                if (activity.isFinishing()) return;
                try {
                    // This return runs inside the try, so the finally still sends notification 95
                    // when no data arrived.
                    if (voyageDetail == null) return;
                    Context ctx = activity.getApplicationContext();
                    // Only a non-empty check-in link opens a page. Without one nothing opens, but
                    // message 95 is still cleared.
                    String checkInUrl = AirlineCheckInLinks.getCheckInLink(ctx, voyageDetail);
                    if (!StringUtils.isEmpty(checkInUrl)) {
                        // The formatted tag text, the check-in link and the voyage's "id" are
                        // passed on. optInt gives 0 when "id" is missing.
                        ActivityLauncher.openWebViewDescription(activity, TagFormatter.format(voyageDetail, ctx), checkInUrl, voyageDetail.optInt("id"));
                    }
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                } finally {
                    activity.sendNotificationMessage(95);
                }
            }
        }.execute();
    }

    /**
     * Builds an ancillary url for a POI in the background from the POI, the preference language,
     * the fallback url and the cached currency, which is loaded with a false flag. On error the
     * task falls back to the POI's own url, or "" when there is no POI.
     */
    static void loadInfoText(final BaseMtripActivity activity, final String fallbackUrl, final PoiInfo poiInfo) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return AffiliateLinks.buildAncillaryUrl(poiInfo, activity.loadPreferences().locale.getLanguage(), fallbackUrl, Currency2.loadCached(DatabaseManager.getInstance(activity.getApplicationContext()), false));
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                    if (poiInfo != null) return poiInfo.url;
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (StringUtils.isEmpty(s)) return;
                if (activity.isFinishing()) return;
                // With a null poiInfo nothing opens, even when a url was built from fallbackUrl,
                // because the page title comes from poiInfo.name.
                if (poiInfo != null) {
                    ActivityLauncher.openInternalWebView(activity, false, poiInfo.name, s, false);
                }
            }
        }.execute();
    }

    /**
     * Uses the same lookup choice as showTransportDetails: by voyage reference when localKey is
     * empty, else by local id. The JSON is formatted through TagFormatter. A null from a failed
     * load is not filtered out here and is passed as is to openWebViewDescription along with
     * pageTitle and voyReference.
     */
    static void showDetailPage(final BaseMtripActivity activity, final String localKey, final String pageTitle, final int voyReference) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    DatabaseManager helper = DatabaseManager.getInstance(activity.getApplicationContext());
                    String jsonStr = StringUtils.isEmpty(localKey) ? DestinationQueries.getVisitsByDestinationId(helper, voyReference) : DestinationQueries.getDestinationJsonByLocalId(helper, localKey);
                    return TagFormatter.format(new JSONObject(jsonStr), activity.getApplicationContext());
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String fmt) {
                super.onPostExecute(fmt);
                if (activity.isFinishing()) return;
                ActivityLauncher.openWebViewDescription(activity, fmt, pageTitle, voyReference);
            }
        }.execute();
    }

    /**
     * Handles a click on a destination tile. City and category are written to AppSettings on the
     * calling thread. A GuideFileStatus is then prepared in the background, and onPostExecute
     * either opens the journal, navigates or starts a download. The outcome depends on whether the
     * city is a ghost ("" or "-1"), on needCheckIn, on the clicked view id and on the status
     * flags.
     */
    public static void handleDestinationClick(final BaseMainMtripActivity activity, final int targetId, final String cityCode, final boolean needCheckIn, final int areaId, final int stackBase, final int headStack, final int stackDepth, final String locale) {
        AppSettings.setCategoryId(areaId, activity.getApplicationContext());
        AppSettings.setCity(cityCode, activity.getApplicationContext());
        new AsyncTask<Void, Void, GuideFileStatus>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected GuideFileStatus doInBackground(Void... params) {
                try {
                    // A finishing activity yields null, so the post step returns at its own
                    // finishing check without acting.
                    if (activity == null || activity.isFinishing()) return null;
                    if (!StringUtils.isEmpty(locale) && !"default".equalsIgnoreCase(locale)
                            && !"default_new".equalsIgnoreCase(locale) && !"organized_trip".equalsIgnoreCase(locale)) {
                        "organized_trip_2".equalsIgnoreCase(locale);
                    }
                    Context appCtx = activity.getApplicationContext();
                    // The guide cache is set for the city before the ghost check, so it also runs
                    // for "" or "-1".
                    GuideCache.cacheFor(cityCode, DatabaseManager.getInstance(appCtx));
                    // For example, cityCode "-1" with needCheckIn true returns null here, before
                    // any state load or preparation.
                    boolean isGhost = StringUtils.isEmpty(cityCode) || "-1".equalsIgnoreCase(cityCode);
                    if (needCheckIn && isGhost) return null;
                    AppState.getOrCreateInstance(appCtx).load(appCtx);
                    // The favorite flag is removed before preparation and set again at the
                    // setBooleanCached call below only when the guide turns out usable. For city
                    // "abc" and area 7 the key is "HAS_DEFAULT_FAVORITE_96354-7", because
                    // "abc".hashCode() is 96354.
                    activity.loadPreferences().removeKey("HAS_DEFAULT_FAVORITE_" + cityCode.hashCode() + "-" + areaId);
                    Itinerary.getCurrent(DatabaseManager.getInstance(appCtx));
                    // The last argument tells prepare whether the network is reachable at this
                    // moment.
                    return ContentDownloader.prepare(appCtx, cityCode, false, areaId, false, AppUtils.isNetworkAvailable(appCtx));
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(GuideFileStatus status) {
                super.onPostExecute(status);
                try {
                    if (activity == null) return;
                    if (activity.isFinishing()) return;
                    // A null status with needCheckIn can come from the ghost-city return, from the
                    // finishing check or from a caught exception. The journal branch runs only for
                    // an empty city, or for "-1" clicked from one of the two trip views.
                    if (status == null && needCheckIn) {
                        boolean openJournal = StringUtils.isEmpty(cityCode);
                        // For example, cityCode "-1" clicked on R.id.guideIcon gives openJournal
                        // false. The flow then reaches the next block, where a null status returns
                        // without any action.
                        openJournal = openJournal || ("-1".equalsIgnoreCase(cityCode) && (targetId == R.id.myTripRL || targetId == R.id.trip_container_o_trips_2));
                        if (openJournal) {
                            Context ctx = activity.getApplicationContext();
                            AppSettings.setFilterCityPoiTranslated(true, ctx);
                            Itinerary processedItin = Itinerary.getCurrent(DatabaseManager.getInstance(ctx));
                            // An itinerary with items opens the journal screen; an empty one goes
                            // through loadAndOpenTrip with the database manager.
                            if (processedItin.hasItems()) {
                                ActivityLauncher.openJournalTravel(activity, true);
                            } else {
                                ActivityLauncher.loadAndOpenTrip(activity, DatabaseManager.getInstance(ctx));
                            }
                            return;
                        }
                    }
                    if (activity != null && !activity.isFinishing()) {
                        // This is the not-ready case: no status at all, or a status that is
                        // unusable and needs repair. A non-null status in this case always gets a
                        // download started, and it may also navigate.
                        if (status == null || (!status.isUsable() && status.needsRepair())) {
                            if (status != null) {
                                boolean CHECK_IN_AND_TRIP = needCheckIn && targetId == R.id.guideIcon && status.tripFileExist;
                                // Navigation in the not-ready case happens either on a check-in
                                // click from the guide icon when the trip file exists, or for any
                                // view other than the four guide and map views. For example,
                                // R.id.myTripRL always navigates here while the download starts
                                // alongside.
                                CHECK_IN_AND_TRIP = CHECK_IN_AND_TRIP || (targetId != R.id.guideRL && targetId != R.id.guideIcon && targetId != R.id.mapIcon && targetId != R.id.mapRL);
                                if (CHECK_IN_AND_TRIP) {
                                    checkAndNavigate(activity, status.appName, targetId);
                                }
                                ContentDownloader.startDownload(activity, status.appName, false, areaId, false);
                            }
                            return;
                        }
                        // The flag is keyed by status.appName, whereas the removal above used
                        // cityCode.
                        activity.loadPreferences().setBooleanCached("HAS_DEFAULT_FAVORITE_" + status.appName.hashCode() + "-" + areaId, true);
                        boolean NAVIGATE = targetId == R.id.guideRL || targetId == R.id.guideIcon || targetId == R.id.mapIcon || targetId == R.id.mapRL;
                        // A set "HAS_DOWNLOADING_MSG" flag is consumed once by a guide or map
                        // click: that click only clears the flag and does not navigate. Clicks on
                        // other views navigate regardless of the flag.
                        if (NAVIGATE && activity.loadPreferences().isTrue("HAS_DOWNLOADING_MSG" + status.appName)) {
                            activity.loadPreferences().removeKey("HAS_DOWNLOADING_MSG" + status.appName);
                        } else {
                            checkAndNavigate(activity, status.appName, targetId);
                        }
                        // A download is started only when some guide files are missing. A complete
                        // guide ends the handler after navigation.
                        if (status.isAllFilesPresent()) return;
                        ContentDownloader.startDownload(activity, status.appName, false, areaId, false);
                    }
                } catch (Exception err) {
                    AppUtils.logError(err, false);
                }
            }
        }.execute();
    }

    /**
     * Runs resetUserSession for appName in the background and navigates only when it returns true.
     * destId here is the clicked view id: the guide views open the guide activity, the map views
     * open the exploration map, and the two trip views open the suggested itinerary, each after
     * setting the city POI filter flag. Any other id does nothing.
     */
    static void checkAndNavigate(final BaseMainMtripActivity activity, final String appName, final int destId) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    DatabaseManager helper = DatabaseManager.getInstance(activity.getApplicationContext());
                    return TravelTaskLauncher.resetUserSession(appName, helper);
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
                // Reached only after a caught exception, which also blocks navigation.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                super.onPostExecute(ok);
                if (activity == null) return;
                if (activity.isFinishing()) return;
                // The null check comes before unboxing, so a null result is treated like false.
                if (ok == null || !ok) return;
                Context ctx = activity.getApplicationContext();
                switch (destId) {
                    case R.id.guideIcon:
                    case R.id.guideRL:
                        AppSettings.setFilterCityPoiTranslated(true, ctx);
                        ActivityLauncher.openGuideActivity((Context) activity);
                        break;
                    case R.id.mapRL:
                    case R.id.mapIcon:
                        AppSettings.setFilterCityPoiTranslated(true, ctx);
                        ActivityLauncher.openExplorationMap((Activity) activity);
                        break;
                    case R.id.myTripRL:
                    case R.id.trip_container_o_trips_2:
                        AppSettings.setFilterCityPoiTranslated(true, ctx);
                        ActivityLauncher.openSuggestedItinerary((Context) activity);
                        break;
                }
            }
        }.execute();
    }

    /**
     * Updates the voyage data for the city, then clears the saved scroll state key. The key is
     * cleared only after the update succeeds. Any Throwable, from either step, is logged and gives
     * false, which stops checkAndNavigate from navigating.
     */
    static boolean resetUserSession(String cityCode, DatabaseManager helper) {
        try {
            VoyageUpdater.update(cityCode, helper);
            AppPreferences.getInstance(helper.context).clearKey("KY_KEY_SCROLL_STATE");
            return true;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    static void showPendingDialog(final BaseMtripActivity activity) {
        // All work is delegated to LocationPermissionTask, which is started with this activity.
        new LocationPermissionTask(activity).start();
    }

    /**
     * Starts the download check at most about once a day. It does nothing while the activity is
     * finishing, while any download task is active, or when the last popup time lies less than one
     * day back. The check runs only for activities that implement DownloadCheckTask.DownloadHost.
     * This method does not write "LAST_TIM_POPUP" itself.
     */
    static void maybeShowPopup(final BaseMtripActivity activity) {
        if (activity.isFinishing()) return;
        if (!DownloadManadgerCTIntentService.getActiveTaskIds().isEmpty()) return;

        AppPreferences appPrefs = activity.loadPreferences();
        long lastPopupTime = appPrefs.getLong("LAST_TIM_POPUP");
        // A stored value of 0 or less is treated as no previous popup and skips the wait. With a
        // popup 12 hours ago, daysBetween gives about 0.5 and the method returns.
        if (lastPopupTime > 0L) {
            double daysSince = StringUtils.daysBetween(lastPopupTime, System.currentTimeMillis());
            if (daysSince < 1.0) return;
        }

        if (activity instanceof DownloadCheckTask.DownloadHost) {
            new DownloadCheckTask(activity).start();
        }
    }

    /**
     * Prepares the guide for a city and category, shows the POI pager when the place or area has
     * POIs, and then, in a second task, starts a download of missing guide files. The refreshing
     * indicator is on while the first task runs.
     */
    static void startGuideVoyage(final int placeId, final int areaId, final int categoryId, final int tabId, final int stage, final boolean showLoading, final int journalId, final String cityCode, final GuideVoyageActivity activity) {
        Context appCtx = activity.getApplicationContext();
        AppSettings.setCity(cityCode, appCtx);
        AppSettings.setPoiTranslated(false, appCtx);
        AppSettings.setCategoryId(categoryId, appCtx);
        AppPreferences prefs = activity.loadPreferences();
        // "dest_voy_id" receives the category id and "voy_id" the tab id. The click handlers below
        // write the same two keys.
        prefs.setInt2("dest_voy_id", categoryId);
        prefs.setInt2("voy_id", tabId);
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.setRefreshing(true);
            }

            // result: {0, number of POIs, place id}
            @Override
            protected Object[] doInBackground(Void... params) {
                try {
                    DatabaseManager helper = DatabaseManager.getInstance(activity.getApplicationContext());
                    GuideCache.cacheFor(cityCode, helper);
                    Context applicationContext = activity.getApplicationContext();
                    AppState.getOrCreateInstance(applicationContext).load(applicationContext);
                    // A sync refresh is started and the scroll state key is cleared before
                    // counting, in the same background step.
                    AutoSyncLauncher.startSyncRefresh(applicationContext);
                    activity.loadPreferences().clearKey("KY_KEY_SCROLL_STATE");
                    // A positive placeId counts "ZPOI" rows by place, otherwise by area. For
                    // example, placeId 0 and areaId 12 use countByArea(12, "ZPOI"). Element 0 is
                    // always 0.
                    return new Object[] { 0, placeId > 0 ? helper.countByPlace(placeId, "ZPOI") : helper.countByArea(areaId, "ZPOI"), placeId };
                } catch (Throwable e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object[] crRes) {
                super.onPostExecute(crRes);
                if (activity.isFinishing()) return;
                activity.setRefreshing(false);
                if (crRes != null) {
                    // Values are read back through toString, so the boxed count parses whatever
                    // its numeric type.
                    Integer poiQty = Integer.valueOf(crRes[1].toString());
                    // Returning here on a count of 0 or less also skips the download task below. A
                    // null result from a failed count does not return, so the download check still
                    // runs in that case.
                    if (poiQty <= 0) return;
                    PoiDialogFragment.showPoiWithViewPager(activity.getSupportFragmentManager(), 31000, poiQty, 0, false, Integer.valueOf(crRes[0].toString()), Integer.valueOf(crRes[2].toString()));
                }

                // Created from the first task's onPostExecute, so preparation starts only after
                // the count finished and the pager was shown.
                new AsyncTask<Void, Void, GuideFileStatus>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected GuideFileStatus doInBackground(Void... params) {
                        try {
                            Context ctx = activity.getApplicationContext();
                            // The last argument is false, so this preparation never gets the
                            // network-available flag that the click handlers pass.
                            return ContentDownloader.prepare(ctx, cityCode, false, categoryId, false, false);
                        } catch (Exception err) {
                            AppUtils.logError(err, false);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(GuideFileStatus status) {
                        super.onPostExecute(status);
                        try {
                            if (activity.isFinishing()) return;
                            if (status == null) return;
                            if (status.isAllFilesPresent()) return;
                            // No download starts when the guide is ready to use but the device is
                            // offline. In every other incomplete case, including not ready and
                            // offline, startDownload is called.
                            boolean isDownloading = status.isReadyToUse() && !AppUtils.isNetworkAvailable(activity.getApplicationContext());
                            if (!isDownloading) {
                                ContentDownloader.startDownload(activity, cityCode, false, categoryId, false);
                            }
                        } catch (Exception ex) {
                            AppUtils.logError(ex, false);
                        }
                    }
                }.execute();
            }
        }.execute();
    }

    /**
     * Builds a reservation url from a token made of three string resources, the user account,
     * dates formatted as yyyy-MM-dd and the locale, and opens it in the internal web view. The
     * text values are encoded for the url, and the phone is appended only when present.
     */
    static void openCheckmateReservation(long startTs, long endTs, String propertyName, String address, String confirmationNumber, String phone, BaseMtripActivity activity) {
        String sk = StringUtils.buildToken(activity.getString(R.string.GDWGADFGA_sk), activity.getString(R.string.GDWGADFGA_em), activity.getString(R.string.GDWGADFGA_ss));
        Context appCtx = activity.getApplicationContext();
        AppPreferences appPrefs = AppPreferences.getInstance(appCtx);
        ShareSettings userAcc = appPrefs.getUserAccount(appCtx);
        String lastName = userAcc.getUserName(appCtx);
        String email = userAcc.getAccountId(appCtx);
        // Locale.US keeps the yyyy-MM-dd digits in ASCII on any device locale. The date is taken
        // in the device's default time zone.
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String baseUrl = "https://guests-staging.checkmate.io/reservations/add_by_url?token=%s&reservation[check_in]=%s&reservation[check_out]=%s&reservation[default_locale]=%s&property[name]=%s&property[full_address]=%s&reservation[confirmation_number]=%s&reservation[email]=%s&reservation[last_name]=%s";
        // The values fill the nine %s slots in order. The token, the dates and the language are
        // inserted unencoded. The confirmation number goes through getSecureStringSafe before
        // Uri.encode.
        String checkmateUrl = String.format(baseUrl, sk, dateFmt.format(new Date(startTs)), dateFmt.format(new Date(endTs)), appPrefs.locale.getLanguage(), Uri.encode(propertyName), Uri.encode(address), Uri.encode(appPrefs.getSecureStringSafe(confirmationNumber)), Uri.encode(email), Uri.encode(lastName));
        if (!StringUtils.isEmpty(phone)) {
            checkmateUrl += "&reservation[phone]=" + Uri.encode(phone);
        }
        if (StringUtils.isEmpty(checkmateUrl)) return;
        // The final url goes through ImageUrlBuilder.build and opens with an empty title.
        ActivityLauncher.openInternalWebView(activity, false, "", ImageUrlBuilder.build(checkmateUrl), false);
    }

    /**
     * Handles a click on a voyage row. Unlocked rows with place names set the voyage keys and
     * either open the organized-trip dialog or call openGuideVoyage. Other rows take a ghost-city
     * path: the city is cleared, guide files are prepared under "ghost_city", checkAndNavigate is
     * called and missing files are downloaded.
     */
    static void onVoyageItemClick(View clickView, TravelActions.RowVoyage rowVoyage, final GuideVoyageActivity activity) {
        Context appCtx = activity.getApplicationContext();
        // A view without an id (getId() is -1) is handled as a click on R.id.myTripRL.
        final int btnId = clickView.getId() != -1 ? clickView.getId() : R.id.myTripRL;
        if (!StringUtils.isArrayEmpty(rowVoyage.placeNames) && !rowVoyage.isLocked()) {
            AppSettings.setPoiTranslated(false, appCtx);
            AppSettings.setCategoryId(rowVoyage.destId, appCtx);
            activity.loadPreferences().setInt2("dest_voy_id", rowVoyage.destId);
            activity.loadPreferences().setInt2("voy_id", rowVoyage.voyId);
            String targetPath = null;
            if (btnId == R.id.mapIcon) {
                targetPath = rowVoyage.mapKey;
            } else if (btnId == R.id.guideIcon) {
                targetPath = rowVoyage.guideKey;
            }
            // Only guided rows whose map or guide key has more than one "_#_" part open the
            // dialog. For example, "a_#_b" splits into 2 parts and opens it, while "a" opens the
            // guide directly.
            if (rowVoyage.isGuided && !StringUtils.isEmpty(targetPath) && targetPath.split("_#_").length > 1) {
                OrganizedTripDialog.show(activity.getSupportFragmentManager(), targetPath, rowVoyage.voyId, rowVoyage.dayIndex, btnId, "organized_trip_2");
                return;
            }
            // The city is the first usable place name, and the trip type is always
            // "organized_trip_2" on this path.
            activity.openGuideVoyage(btnId, pickFirstValid(rowVoyage.placeNames), rowVoyage.isGuided, rowVoyage.destId, rowVoyage.voyId, rowVoyage.dayIndex, rowVoyage.categoryId, "organized_trip_2");
            return;
        }
        final int destId = rowVoyage.destId;
        int voyId = rowVoyage.voyId;
        final Context resCtx = activity.getApplicationContext();
        AppSettings.setFilterCityPoiTranslated(true, resCtx);
        AppSettings.setCity("", resCtx);
        AppSettings.setPoiTranslated(false, resCtx);
        AppSettings.setCategoryId(destId, resCtx);
        activity.loadPreferences().setInt2("dest_voy_id", destId);
        activity.loadPreferences().setInt2("voy_id", voyId);

        new AsyncTask<Void, Void, GuideFileStatus>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected GuideFileStatus doInBackground(Void... params) {
                try {
                    // A negative destId gives null. The post step then calls checkAndNavigate with
                    // a null app name.
                    if (destId < 0) return null;
                    GuideCache.cacheFor("", DatabaseManager.getInstance(activity.getApplicationContext()));
                    AppState.getOrCreateInstance(resCtx).load(resCtx);
                    return ContentDownloader.prepare(resCtx, "ghost_city", false, destId, false, false);
                } catch (Exception err) {
                    AppUtils.logError(err, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(GuideFileStatus status) {
                super.onPostExecute(status);
                try {
                    if (activity.isFinishing()) return;
                    String resolvedAppName = status == null ? null : status.appName;
                    // Navigation is requested whatever the status, and checkAndNavigate decides
                    // through resetUserSession. The download runs only for a non-null status with
                    // missing files.
                    checkAndNavigate(activity, resolvedAppName, btnId);
                    if (status != null && !status.isAllFilesPresent()) {
                        ContentDownloader.startDownload(activity, status.appName, false, destId, false);
                    }
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
            }
        }.execute();
    }

    /**
     * Returns the first entry that is non-empty and is not "ghost_city" in any case, or null for a
     * null array or when no entry qualifies. For example, {"", "Ghost_City", "rome"} gives "rome".
     */
    private static String pickFirstValid(String[] arr) {
        if (arr == null) return null;
        for (String s : arr) {
            if (!StringUtils.isEmpty(s) && !"ghost_city".equalsIgnoreCase(s)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Routes a click on a transport row. The hotel button opens an ancillary booking url. The
     * toolbars are ignored, and the info view opens the offline guide. Other clicks follow the
     * same routing as onDestinationItemClick.
     */
    static void onFragmentItemClick(View clickView, TravelActions.RowTransport rowMod, HashMap<String, PoiInfo> hotelNames, final GuideVoyageActivity activity) {
        int btnId = clickView.getId() != -1 ? clickView.getId() : R.id.myTripRL;
        if (btnId == R.id.bookYourHotelBtn) {
            if (hotelNames != null) {
                // get returns null when there is no "accommodation" entry. The url may still be
                // built, but nothing opens because the title needs the hotel.
                final PoiInfo selectedHotel = hotelNames.get("accommodation");
                final String urlQuery = rowMod.searchQuery;
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            // The currency here comes from findByLocale, while loadInfoText uses
                            // the cached currency.
                            return AffiliateLinks.buildAncillaryUrl(selectedHotel, activity.loadPreferences().locale.getLanguage(), urlQuery, Currency2.findByLocale(DatabaseManager.getInstance(activity.getApplicationContext())));
                        } catch (Exception ex) {
                            AppUtils.logError(ex, false);
                            if (selectedHotel != null) return selectedHotel.url;
                            return "";
                        }
                    }

                    @Override
                    protected void onPostExecute(String targetUrl) {
                        super.onPostExecute(targetUrl);
                        // This handler has no finishing check before opening the web view.
                        if (StringUtils.isEmpty(targetUrl)) return;
                        if (selectedHotel != null) {
                            ActivityLauncher.openInternalWebView(activity, false, selectedHotel.name, targetUrl, false);
                        }
                    }
                }.execute();
            }
        } else if (btnId == R.id.toolbar_travel || btnId == R.id.top_toolbar_travel) {
            return;
        } else {
            // The clicked view's context is used for the settings writes, rather than the
            // application context.
            Context resCtx = clickView.getContext();
            if (btnId == R.id.infoTV) {
                showOfflineGuide(rowMod.destId, activity);
            } else {
                int rowType = rowMod.getItemViewType();
                boolean passthrough = (rowMod.isSelectable() && (btnId == R.id.guideRL || btnId == R.id.mapRL));
                // A selectable row passes through to openGuideFromKey when a guide or map view was
                // clicked, when its view type is 2 or 148, or when its city key is "ghost_city".
                // For example, a selectable type-148 row clicked on R.id.mapIcon passes through.
                passthrough = passthrough || (rowMod.isSelectable() && (rowType == 2 || rowType == 148 || "ghost_city".equalsIgnoreCase(rowMod.cityKey)));
                if (passthrough) {
                    // The row's destId becomes the category id and its voyId the tab id of
                    // openGuideFromKey.
                    openGuideFromKey(rowMod.cityKey, btnId, rowMod.destId, rowMod.voyId, rowMod.dayIndex, rowMod.isGuided, rowMod.isTransit, rowMod.categoryId, activity);
                } else {
                    AppSettings.setPoiTranslated(false, resCtx);
                    AppSettings.setCategoryId(rowMod.destId, resCtx);
                    activity.loadPreferences().setInt2("dest_voy_id", rowMod.destId);
                    activity.loadPreferences().setInt2("voy_id", rowMod.voyId);
                    String targetPath = null;
                    if (btnId == R.id.mapRL) {
                        targetPath = rowMod.mapKey;
                    } else if (btnId == R.id.guideRL) {
                        targetPath = rowMod.guideKey;
                    }
                    // Guided rows use the first usable place name as the city; other rows use the
                    // row's city key.
                    String cityReference = rowMod.isGuided ? pickFirstValid(rowMod.placeNames) : rowMod.cityKey;
                    if (rowMod.isGuided && !StringUtils.isEmpty(targetPath)) {
                        String[] parts = targetPath.split("_#_");
                        if (parts.length > 1) {
                            // The row's flightKey is passed as the trip type. onVoyageItemClick
                            // passes the fixed "organized_trip_2" here instead.
                            OrganizedTripDialog.show(activity.getSupportFragmentManager(), targetPath, rowMod.voyId, rowMod.dayIndex, btnId, rowMod.flightKey);
                            return;
                        }
                    }
                    // isGuided or isTransit is passed as one combined flag.
                    activity.openGuideVoyage(btnId, cityReference, rowMod.isGuided || rowMod.isTransit, rowMod.destId, rowMod.voyId, rowMod.dayIndex, rowMod.categoryId, rowMod.flightKey);
                }
            }
        }
    }

    private static void showOfflineGuide(final int chosenVoyId, final BaseMtripActivity activity) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                DatabaseManager helper = DatabaseManager.getInstance(activity.getApplicationContext());
                return VoyageQueries.getVoyageJson(helper, chosenVoyId);
            }

            @Override
            protected void onPostExecute(String targetUrl) {
                if (activity.isFinishing()) return;
                super.onPostExecute(targetUrl);
                if (StringUtils.isEmpty(targetUrl)) return;
                String basePath = AppPaths.getInstance(activity.getApplicationContext()).getGraphicsPath();
                ActivityLauncher.openWebView(activity, targetUrl, "", "file://" + basePath, false, false);
            }
        }.execute();
    }

    /**
     * Prepares guide files for cityCode and then navigates, downloads or both. AppSettings gets an
     * empty city, the filter flag and the category id, and "dest_voy_id" and "voy_id" are written
     * before the task starts. Only cityCode, btnId, categoryId and tabId are read in the body.
     */
    static void openGuideFromKey(final String cityCode, final int btnId, final int categoryId, int tabId, int stage, boolean showLoading, boolean flightMode, int journalId, final GuideVoyageActivity activity) {
        final Context appCtx = activity.getApplicationContext();
        AppSettings.setFilterCityPoiTranslated(true, appCtx);
        AppSettings.setCity("", appCtx);
        AppSettings.setPoiTranslated(false, appCtx);
        AppSettings.setCategoryId(categoryId, appCtx);
        final AppPreferences prefs = activity.loadPreferences();
        prefs.setInt2("dest_voy_id", categoryId);
        prefs.setInt2("voy_id", tabId);
        new AsyncTask<Void, Void, GuideFileStatus>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected GuideFileStatus doInBackground(Void... params) {
                try {
                    DatabaseManager helper = DatabaseManager.getInstance(activity.getApplicationContext());
                    GuideCache.cacheFor(cityCode, helper);
                    // The favorite flag is removed before preparation and is set again below only
                    // when the status qualifies.
                    prefs.removeKey("HAS_DEFAULT_FAVORITE_" + cityCode.hashCode() + "-" + categoryId);
                    AppState.getOrCreateInstance(appCtx).load(appCtx);
                    return ContentDownloader.prepare(appCtx, cityCode, false, categoryId, false, false);
                } catch (Exception err) {
                    AppUtils.logError(err, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(GuideFileStatus status) {
                super.onPostExecute(status);
                try {
                    if (activity.isFinishing()) return;
                    // Because && binds tighter than ||, the guide qualifies when all files are
                    // present, when a trip click finds both the trip file and the extra data, or
                    // when no repair is needed. For example, a status that needs no repair
                    // qualifies even with files missing, and a download is then started.
                    if (status != null && (status.isAllFilesPresent() || btnId == R.id.myTripRL && status.tripFileExist && status.extraDataExist || !status.needsRepair())) {
                        prefs.setBooleanCached("HAS_DEFAULT_FAVORITE_" + status.appName.hashCode() + "-" + categoryId, true);
                        if (!status.isAllFilesPresent()) {
                            ContentDownloader.startDownload(activity, status.appName, false, categoryId, false);
                        }
                        // Unlike handleDestinationClick, a set "HAS_DOWNLOADING_MSG" flag blocks
                        // navigation for every clicked view here, and is cleared in that case.
                        if (!prefs.isTrue("HAS_DOWNLOADING_MSG" + status.appName)) {
                            checkAndNavigate(activity, status.appName, btnId);
                            return;
                        }
                        prefs.removeKey("HAS_DOWNLOADING_MSG" + status.appName);
                        return;
                    }
                    // A status that does not qualify only gets a download. A null status does
                    // nothing.
                    if (status != null) {
                        ContentDownloader.startDownload(activity, status.appName, false, categoryId, false);
                    }
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
            }
        }.execute();
    }

    /**
     * Like handleDestinationClick, a GuideFileStatus is prepared for the row's city and category,
     * but navigation goes through openWithMode with AddMode.GUIDE and the row position, and there
     * is no journal fallback. The clicked id is used as is, without the -1 default. Guided rows
     * take their city from the first usable place name.
     */
    public static void onVoyageClick(View clickView, TravelActions.RowDestination itemObject, final int pos, final GuideVoyageActivity activity) {
        final int btnClicked = clickView.getId();
        final String cityCodeFinal = itemObject.isGuided ? pickFirstValid(itemObject.placeNames) : itemObject.cityKey;
        final boolean needsConfirm = itemObject.isGuided || itemObject.isTransit;
        final int targetVoyId = itemObject.destId;
        final String tripType = itemObject.flightKey;

        AppSettings.setCategoryId(targetVoyId, activity.getApplicationContext());
        AppSettings.setCity(cityCodeFinal, activity.getApplicationContext());
        AppSettings.setFilterCityPoiTranslated(true, activity.getApplicationContext());

        new AsyncTask<Void, Void, GuideFileStatus>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected GuideFileStatus doInBackground(Void... params) {
                try {
                    if (activity != null && !activity.isFinishing()) {
                        if (!StringUtils.isEmpty(tripType) && !"default".equalsIgnoreCase(tripType)
                                && !"default_new".equalsIgnoreCase(tripType) && !"organized_trip".equalsIgnoreCase(tripType)) {
                            "organized_trip_2".equalsIgnoreCase(tripType);
                        }
                        Context appCtx = activity.getApplicationContext();
                        GuideCache.cacheFor(cityCodeFinal, DatabaseManager.getInstance(appCtx));
                        boolean isGhost = StringUtils.isEmpty(cityCodeFinal) || "-1".equalsIgnoreCase(cityCodeFinal);
                        // A guided or transit row whose city is "" or "-1" returns null here. Both
                        // post branches need a non-null status, so the click then does nothing.
                        if (needsConfirm && isGhost) return null;
                        AppState.getOrCreateInstance(appCtx).load(appCtx);
                        activity.loadPreferences().removeKey("HAS_DEFAULT_FAVORITE_" + cityCodeFinal.hashCode() + "-" + targetVoyId);
                        Itinerary.getCurrent(DatabaseManager.getInstance(appCtx));
                        return ContentDownloader.prepare(appCtx, cityCodeFinal, false, targetVoyId, false, AppUtils.isNetworkAvailable(appCtx));
                    }
                    return null;
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(GuideFileStatus status) {
                super.onPostExecute(status);
                try {
                    if (activity == null) return;
                    if (activity.isFinishing()) return;
                    // The condition is the exact opposite of the not-ready test in
                    // handleDestinationClick, so the two branches split the non-null statuses in
                    // the same way.
                    if (status != null && (status.isUsable() || !status.needsRepair())) {
                        activity.loadPreferences().setBooleanCached("HAS_DEFAULT_FAVORITE_" + status.appName.hashCode() + "-" + targetVoyId, true);
                        boolean NAVIGATE = btnClicked == R.id.guideRL || btnClicked == R.id.guideIcon;
                        NAVIGATE = NAVIGATE || btnClicked == R.id.mapIcon || btnClicked == R.id.mapRL;
                        // As in handleDestinationClick, only guide and map clicks consume the
                        // downloading flag instead of opening the guide.
                        if (NAVIGATE && activity.loadPreferences().isTrue("HAS_DOWNLOADING_MSG" + status.appName)) {
                            activity.loadPreferences().removeKey("HAS_DOWNLOADING_MSG" + status.appName);
                        } else {
                            ActivityLauncher.openWithMode(activity, AddMode.GUIDE, pos);
                        }
                        if (status.isAllFilesPresent()) return;
                        ContentDownloader.startDownload(activity, status.appName, false, targetVoyId, false);
                    } else if (status != null) {
                        boolean CHECK_IN_AND_TRIP = needsConfirm && btnClicked == R.id.guideIcon && status.tripFileExist;
                        // In the not-ready branch the guide opens for a guided or transit row
                        // clicked on the guide icon with an existing trip file, or for any view
                        // other than the four guide and map views. The download starts either way.
                        CHECK_IN_AND_TRIP = CHECK_IN_AND_TRIP || (btnClicked != R.id.guideRL && btnClicked != R.id.guideIcon && btnClicked != R.id.mapIcon && btnClicked != R.id.mapRL);
                        if (CHECK_IN_AND_TRIP) {
                            ActivityLauncher.openWithMode(activity, AddMode.GUIDE, pos);
                        }
                        ContentDownloader.startDownload(activity, status.appName, false, targetVoyId, false);
                    }
                } catch (Exception err) {
                    AppUtils.logError(err, false);
                }
            }
        }.execute();
    }

    /**
     * Handles a click on a destination row, with the same routing as the last branch of
     * onFragmentItemClick. Toolbar clicks are ignored and the info view opens the offline guide.
     * Pass-through rows go to openGuideFromKey. All other rows set the voyage keys, then open the
     * organized-trip dialog or call openGuideVoyage.
     */
    static void onDestinationItemClick(View clickView, TravelActions.RowDestination rowDest, GuideVoyageActivity activity) {
        // A view id of -1 is treated as R.id.myTripRL, so unidentified views follow the trip
        // routing.
        int btnId = clickView.getId() != -1 ? clickView.getId() : R.id.myTripRL;
        if (btnId == R.id.toolbar_travel || btnId == R.id.top_toolbar_travel) {
            return;
        }
        Context resCtx = clickView.getContext();
        if (btnId == R.id.infoTV) {
            showOfflineGuide(rowDest.destId, activity);
            return;
        }
        int rowType = rowDest.getItemViewType();
        boolean passthrough = (rowDest.isSelectable() && (btnId == R.id.guideRL || btnId == R.id.mapRL));
        // The same pass-through test as in onFragmentItemClick: selectable rows clicked on a guide
        // or map view, with view type 2 or 148, or with city key "ghost_city".
        passthrough = passthrough || (rowDest.isSelectable() && (rowType == 2 || rowType == 148 || "ghost_city".equalsIgnoreCase(rowDest.cityKey)));
        if (passthrough) {
            openGuideFromKey(rowDest.cityKey, btnId, rowDest.destId, rowDest.voyId, rowDest.dayIndex, rowDest.isGuided, rowDest.isTransit, rowDest.categoryId, activity);
            return;
        }
        AppSettings.setPoiTranslated(false, resCtx);
        AppSettings.setCategoryId(rowDest.destId, resCtx);
        activity.loadPreferences().setInt2("dest_voy_id", rowDest.destId);
        activity.loadPreferences().setInt2("voy_id", rowDest.voyId);
        String targetPath = null;
        if (btnId == R.id.mapRL) {
            targetPath = rowDest.mapKey;
        } else if (btnId == R.id.guideRL) {
            targetPath = rowDest.guideKey;
        }
        // The dialog opens only for guided rows whose selected key splits into more than one "_#_"
        // part. For example, "a_#_b" opens it, while "a" goes on to openGuideVoyage.
        if (rowDest.isGuided && !StringUtils.isEmpty(targetPath) && targetPath.split("_#_").length > 1) {
            OrganizedTripDialog.show(activity.getSupportFragmentManager(), targetPath, rowDest.voyId, rowDest.dayIndex, btnId, rowDest.flightKey);
            return;
        }
        activity.openGuideVoyage(btnId, rowDest.isGuided ? pickFirstValid(rowDest.placeNames) : rowDest.cityKey, rowDest.isGuided || rowDest.isTransit, rowDest.destId, rowDest.voyId, rowDest.dayIndex, rowDest.categoryId, rowDest.flightKey);
    }

    /**
     * Reads the stored voyage string by reference and shows it in TextInfoDialog. The dialog is
     * skipped on error, on an empty result or when the activity is finishing.
     */
    static void showGuideFragment(final GuideVoyageActivity activity, final int voyReference) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    DatabaseManager helper = DatabaseManager.getInstance(activity.getApplicationContext());
                    return VoyageQueries.getVoyageJson(helper, voyReference);
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String html) {
                super.onPostExecute(html);
                if (activity.isFinishing()) return;
                if (StringUtils.isEmpty(html)) return;
                TextInfoDialog.show(activity.getSupportFragmentManager(), html);
            }
        }.execute();
    }

    /**
     * Opens the voyage loading screen. The background step asks VoyageQueries.hasAnyVoyage, and an
     * exception counts as false. When the query is true, requireNetwork is not called because of
     * the short-circuit ||. When it is false, requireNetwork with the not-connected message
     * decides.
     */
    public static void checkInternetAndDownload(GuideVoyageActivity activity) {
        final GuideVoyageActivity actRef = activity;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    DatabaseManager helper = DatabaseManager.getInstance(actRef.getApplicationContext());
                    return VoyageQueries.hasAnyVoyage(helper);
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean hasConn) {
                super.onPostExecute(hasConn);
                boolean checkNetwork = hasConn || actRef.requireNetwork(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides);
                if (checkNetwork) {
                    // Set just before the loading screen opens, so the activity has the flag when
                    // it pauses during the switch.
                    actRef.markSkipPauseSave();
                    ActivityLauncher.openLoadVoyage((Context) actRef, false);
                }
            }
        }.execute();
    }

    /**
     * Makes voyReference the main journal in the background and then opens the journal travel
     * screen. A failure in setMainJournal is only logged, so the screen opens either way unless
     * the activity is finishing.
     */
    public static void refreshGuideData(final GuideVoyageActivity activity, final int voyReference) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JournalDao dao = activity.getOrCreateDao();
                    dao.setMainJournal(voyReference);
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (activity.isFinishing()) return;
                ActivityLauncher.openJournalTravel(activity, false);
            }
        }.execute();
    }
}
