/*
 * Imports voyage data from the JSON API into the local database tables (ZVOYAGE, ZDESTINATIONS,
 * tags, translations) and into per-voyage preference keys. importVoyages replaces the whole voyage
 * list. syncVoyage fetches one voyage and passes a 200 response to saveVoyageDetails and any other
 * successful response to the lighter saveVoyageUpdate. saveVoyageDetails routes each entry of
 * voyage_items to the cruise branch, saveTransport or saveDestination, then fills missing days,
 * main-trip visits, active items and documents. For organized voyage types it builds one Date per
 * voyage day, and findDayIndex, findDayMatch and saveDayDestinations read that array to assign
 * ZDAY numbers. Results use -10 for success, -500 for a failed HTTP call and -501 for any
 * exception; importVoyages uses 0 for success.
 */
package com.velbevik.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.sync.VoyageApi;
import com.velbevik.dao.CoreDataStack;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.db.ActiveType;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.DownloadStarter;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.dao.services.download.DownloadTasks;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.model.AffiliateLinks;
import com.velbevik.model.DayCursors;
import com.velbevik.model.DestinationCleaner;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.GuideCache;
import com.velbevik.model.Itinerary;
import com.velbevik.model.ShareSettings;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.Voyage;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Stopwatch;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the JSON API responses from voyage endpoints into the local database.
 * Handles both bulk voyage lists and detailed single-voyage data.
 */
public final class VoyageImporter {

	/**
	 * Saves a voyage list response to the database. Deletes all existing voyages
	 * and groups first, then inserts the fresh data from the API response.
	 */
	public static int importVoyages(JSONObject data, BaseMtripActivity activityContext) {
		new Stopwatch();
		// Stays 0 on success; becomes -501 when the response has no "voyages" array or when
		// anything below throws.
		int resul = 0;
		DatabaseManager dbFacade = null;
		try {
			// optJSONArray yields null when the key is missing or is not an array, which skips
			// every delete and insert and returns -501.
			JSONArray arrayVoyages = data.optJSONArray("voyages");
			dbFacade = DatabaseManager.getInstance(activityContext.getApplicationContext());
			if (arrayVoyages != null) {
				AppPreferences.registerReceivers(activityContext.getApplicationContext());
				// Both deletes run before the transaction opens, so they are committed on their
				// own and are not tied to the inserts that follow.
				VoyageQueries.deleteAllVoyages(dbFacade);
				dbFacade.delete("ZGROUPINFO", null);
				int size = arrayVoyages.length();
				// Date-only strings are read as midnight GMT, so a "yyyy-MM-dd" value maps to the
				// same epoch millis on every device whatever its local zone.
				final SimpleDateFormat sdfOutputManagement = new SimpleDateFormat("yyyy-MM-dd");
				sdfOutputManagement.setTimeZone(TimeZone.getTimeZone("GMT"));
				long date;
				// A single ContentValues is reused for every voyage; the clear at the top of the
				// loop keeps a voyage without end_date or start_date from inheriting the previous
				// voyage's dates.
				ContentValues contentValuesVoyage = new ContentValues();
				boolean canEditDestitineraryOfVoyage;
				int idVoyage;
				dbFacade.beginTransaction();

				AppPreferences preferences = AppPreferences.getInstance(dbFacade.context);

				// When the activity starts finishing, the loop stops early, but the transaction is
				// still marked successful below, so the voyages inserted up to that point are
				// committed.
				for (int i = 0; i < size && !activityContext.isFinishing(); i++) {
					JSONObject voyage = arrayVoyages.optJSONObject(i);
					contentValuesVoyage.clear();
					String end_date = voyage.optString("end_date");
					if (!StringUtils.isEmpty(end_date)) {
						// A malformed date throws ParseException; the catch ends the transaction
						// without marking it successful, so every insert of this run is rolled
						// back and -501 is returned.
						date = sdfOutputManagement.parse(end_date).getTime();
						contentValuesVoyage.put("zenddate", date);
					}
					/* ID */
					idVoyage = voyage.optInt("id");

					canEditDestitineraryOfVoyage = voyage.optBoolean("user_can_edit_destination_itinerary");
					// The key is the prefix plus the voyage id, for example id 42 gives
					// "USER_CAN_EDIT_DEST_ITI42"; putVoyageFields and updateVoyageJson write the
					// same key later.
					preferences.setBoolean("USER_CAN_EDIT_DEST_ITI" + idVoyage, canEditDestitineraryOfVoyage);
					// syncVoyage writes this per-voyage timestamp after a full details save; it is
					// removed here each time the voyage list is re-imported.
					preferences.remove("LAST_TIME_DESTINATION_FETCHED_N1" + idVoyage);

					contentValuesVoyage.put("zidmtrip", idVoyage);
					/* END ID */
					contentValuesVoyage.put("zname", voyage.optString("name"));
					/* FIRST PRODUCT SKU */
					String product_sku = voyage.optString("first_guide_sku");
					contentValuesVoyage.put("zfirst_product_sku", product_sku);
					/* END FIRST PRODUCT SKU */
					/* START DATE */
					String start_date = voyage.optString("start_date");
					if (!StringUtils.isEmpty(start_date)) {
						date = sdfOutputManagement.parse(start_date).getTime();
						contentValuesVoyage.put("zstartdate", date);
					}

					// Flags the voyage row for a detail sync; saveVoyageDetails and
					// updateVoyageJson set it back to "0".
					contentValuesVoyage.put("zshouldupdate", "1");
					contentValuesVoyage.put("ZTRAVELTYPE", voyage.optString("voyage_type"));
					// The raw list entry is stored as the voyage JSON; putVoyageFields overwrites
					// it and updateVoyageJson merges selected fields into it.
					contentValuesVoyage.put("zjson", voyage.toString());
					dbFacade.insert("ZVOYAGE", contentValuesVoyage);
					// Group infos are saved with the last flag false here, whereas putVoyageFields
					// and updateVoyageJson pass true.
					GroupInfo.saveFromJson(dbFacade, voyage.optJSONArray("group_infos"), "-1", idVoyage, false);
				}
				dbFacade.setTransactionSuccessful();
				dbFacade.endTransaction();

				// Written only after the transaction has been marked successful and ended, so a
				// run that threw never updates the fetch time.
				activityContext.getAppPreferences().setLong("LAST_VOYAGE_FETCH", System.currentTimeMillis());

				// The first voyage in response order becomes the main voyage; an empty array
				// leaves the tables empty and sets no main voyage.
				if (arrayVoyages.length() > 0) {
					JSONObject jsonObject = arrayVoyages.getJSONObject(0);
					int idMainVoyage = jsonObject.optInt("id");
					VoyageQueries.setMainVoyage(dbFacade, idMainVoyage);
				}
			} else
				resul = -501;
		} catch (Throwable e) {
			AppUtils.logError(e, false);
			resul = -501;
			// Ending the transaction without setTransactionSuccessful discards the inserts made
			// inside it.
			if (dbFacade != null) {
				dbFacade.endTransaction();
			}
		}
		return resul;
	}

	/**
	 * Downloads a single voyage from the API and parses the response via saveVoyageDetails.
	 */
	public static int syncVoyage(int idVoyage, BaseMtripActivity activityContext) {
		// -1 is returned when the activity is already finishing, both before the request and after
		// the save.
		int result = -1;

		if (activityContext.isFinishing()) {
			return result;
		}

		try {
			Context context = activityContext.getApplicationContext();

			// The callback ties the long loops of the save to the activity lifecycle: every loop
			// that checks isReady stops once the activity finishes. Progress reports sent to
			// onDataReady are ignored here.
			SyncCallback callBack = new SyncCallback() {

				@Override
				public final boolean isReady() {
					return activityContext != null && !activityContext.isFinishing();
				}

				@Override
				public final void onDataReady(int[] iProgress, String stage, GuideFileStatus guideFileStatus) {
				}
			};

			DatabaseManager databaseHelper2 = DatabaseManager.getInstance(activityContext.getApplicationContext());
			// -1 names the main voyage, whose rows are read under its id
			idVoyage = idVoyage <= 0 ? VoyageQueries.getMainVoyageId(databaseHelper2) : idVoyage;

			// The third argument tells the API whether destination rows already exist for this
			// voyage, so it must be read before anything is saved.
			HttpResponse response = VoyageApi.fetchVoyage(context, idVoyage, DestinationQueries.hasDestinationsForVoyage(databaseHelper2, idVoyage));
			AppPreferences preferences = AppPreferences.getInstance(context);
			// A null response or an unsuccessful status falls through to -500; among successful
			// responses only status 200 triggers the full destination save.
			if (response != null && response.isSuccessful()) {
				if (response.statusCode == 200) {
					JSONObject data = new JSONObject((String) response.body);
					// saveVoyageDetails returns -10 or -501; anything other than -10 is returned
					// at once, so the timestamps and the import start below run only after a full
					// save.
					int resul = saveVoyageDetails(databaseHelper2, data, idVoyage, true, callBack);
					if (activityContext.isFinishing()) {
						return -1;
					}
					if (resul != -10) {
						return resul;
					}
					// Stores the server's voyage timestamp under the same per-voyage key that
					// importVoyages removes.
					long last_time_destination_fetched = data.optJSONObject("voyage").optLong("timestamp");
					preferences.setLong("LAST_TIME_DESTINATION_FETCHED_N1" + idVoyage, last_time_destination_fetched);

					// The main voyage is loaded again here and may differ from idVoyage; the
					// import starts only while that main voyage has not ended.
					Voyage mainVoyage = VoyageQueries.loadMainVoyage(databaseHelper2, null);

					if (mainVoyage != null && !mainVoyage.hasEnded()) {
						DownloadStarter.startImport(context, true);
					}
				} else {
					JSONObject data = new JSONObject((String) response.body);
					// The result of saveVoyageUpdate is ignored, so this branch still reaches the
					// account timestamp and returns -10 even when the update logged an error.
					saveVoyageUpdate(databaseHelper2, data.optJSONObject("voyage"), idVoyage, true, callBack);
				}

				ShareSettings settings = preferences.getUserAccount(context);
				if (settings != null) {
					// The key appends the account's rating to the per-voyage key, for example
					// voyage 42 with rating 3 gives "LAST_TIME_DESTINATION_FETCHED_N142_3".
					String key = "LAST_TIME_DESTINATION_FETCHED_N1" + idVoyage + "_" + settings.rating;
					preferences.setLong(key, System.currentTimeMillis());
				}
				// Both the 200 branch and the update branch end with -10, the same success code
				// saveVoyageDetails uses.
				result = -10;
			} else {
				result = -500;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
			result = -501;
		}
		return result;
	}

	/**
	 * Parses and saves the full voyage JSON including destinations, transports,
	 * accommodations, POIs, and tag associations.
	 */
	public static int saveVoyageDetails(DatabaseManager dbFacade, JSONObject data, int idVoyage, boolean isOnlyVoyage, SyncCallback callBack) {
		new Stopwatch();
		ContentValues cv = null;
		AppPaths paths = null;
		try {
			// The "voyage" object is used without a null check below; a response without it throws
			// and ends in -501.
			JSONObject voyage = data.optJSONObject("voyage");
			paths = AppPaths.getInstance(dbFacade.context);
			new Stopwatch();
			cv = new ContentValues();
			// With isOnlyVoyage the description, flags and JSON of the voyage row are written
			// before any transaction is opened.
			if (isOnlyVoyage) {
				putVoyageFields(dbFacade, voyage, idVoyage, cv);
			}
			AppPreferences preferences = AppPreferences.getInstance(dbFacade.context);
			preferences.setBoolean("HAS_TRACKING_ACTIVED", true);
			preferences.remove("KTTSSL");

			// sdfInsert reads date-only strings at midnight GMT, sdfParsingBackendDates reads
			// date-times as GMT, and the NoOwnTimeZone format keeps the device's default zone; the
			// same "T10:00:00" string therefore yields millis that differ by the device's offset,
			// and the default-zone value is the one matched against the day list.
			SimpleDateFormat sdfInsert = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat sdfParsingBackendFormatUTCNoOwnTimeZoneTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			SimpleDateFormat sdfParsingBackendDates = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			sdfInsert.setTimeZone(TimeZone.getTimeZone("GMT"));

			// takes the time zone of each departure airport
			SimpleDateFormat sdfParsingBackendFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// Only the GMT formats get a fixed zone here; the per-airport format has its zone set
			// again before each cruise or transport is parsed.
			sdfParsingBackendDates.setTimeZone(TimeZone.getTimeZone("GMT"));

			// The old documents file is deleted before the save and rewritten only when the
			// response carries a non-empty documents array.
			String documentsPath = paths.getDocumentsPath(idVoyage);
			File file = new File(documentsPath);
			if (file.exists()) {
				file.delete();
			}

			cv.clear();
			// Outer transaction: the per-item transactions in the loop are nested inside it, and
			// it is committed only after saveDayDestinations.
			dbFacade.beginTransaction();
			// Runs inside the outer transaction, so these row removals are undone together with
			// the new inserts if the save throws.
			DestinationQueries.deleteUnsyncedByVoyage(dbFacade, idVoyage);

			// Index 0 goes to saveDestination as the guide JSON and index 1 to saveTransport as
			// the ancillary; a null result leaves both null, which makes zhasbookairport 0 and
			// ZDATA "" on transport rows.
			JSONObject[] ancillaries = AffiliateLinks.extractAncillaries(voyage, idVoyage, dbFacade, callBack, true);

			JSONObject guide = null, ancillary = null;
			if (ancillaries != null) {
				guide = ancillaries[0];
				ancillary = ancillaries[1];
			}

			// Tags from the top level of the response; saveTripItems saves the tags found inside
			// the voyage object as well.
			saveTags(dbFacade, data.optJSONArray("tags"), cv);

			// handle trip
			String voyageType = voyage.optString("voyage_type");

			boolean isOrganizedTravel = false;
			// organized_trip, organized_trip_2 and default_new count as organized; only they get
			// day numbers, the day list and per-day destination rows.
			if ("organized_trip".equalsIgnoreCase(voyageType) || "organized_trip_2".equalsIgnoreCase(voyageType) || "default_new".equalsIgnoreCase(voyageType)) {
				isOrganizedTravel = true;
			}

			JSONObject mainTrip = voyage.optJSONObject("main_trip");
			// Arrival millis of the latest transport, passed into the next saveTransport call so a
			// to_layover flight can store its waiting time.
			long lastTimeLayOver = -1;
			long voyageStart = -1, voyageEnd = -1, voyageStartMillis = 0, voyageEndMillis = 0;
			// startDay is subtracted from the day numbers, firstDay..endDay is the range of days kept
			int startDay = 0, firstDay = 1, endDay = 0;
			// Stays null for non-organized voyages and when either voyage date is missing;
			// findDayIndex then returns 1 and findDayMatch 0, so organized per-day destination
			// rows are not inserted.
			Date[] dates = null;
			if (isOrganizedTravel && mainTrip != null) {
				JSONObject destination = mainTrip.optJSONObject("destinations");

				String voyageStartStr = voyage.optString("start_date");
				String voyageEndStr = voyage.optString("end_date");
				String dateStartStr = destination.optString("start_date");
				String dateEndStr = destination.optString("end_date");

				ArrayList<Date> tmpDates = new ArrayList<Date>();

				if (!StringUtils.isEmpty(voyageStartStr) && !StringUtils.isEmpty(voyageEndStr)) {
					voyageStart = sdfInsert.parse(voyageStartStr).getTime();
					voyageEnd = sdfInsert.parse(voyageEndStr).getTime();

					// The main trip's own dates are date-times read as GMT, unlike the date-only
					// voyage dates above.
					voyageStartMillis = sdfParsingBackendDates.parse(dateStartStr).getTime();
					voyageEndMillis = sdfParsingBackendDates.parse(dateEndStr).getTime();

					// Inclusive day count of the main trip, so a trip starting and ending on the
					// same day counts 1.
					int tripDayCount = (int) StringUtils.daysBetween(StringUtils.startOfDay(voyageStartMillis), StringUtils.startOfDay(voyageEndMillis)) + 1;

					int startDayDiff = (int) StringUtils.daysBetween(StringUtils.startOfDay(voyageStart), StringUtils.startOfDay(voyageStartMillis));
					int endDayDiff = (int) StringUtils.daysBetween(StringUtils.startOfDay(voyageEnd), StringUtils.startOfDay(voyageEndMillis));

					// Traced: a startDayDiff of -2 gives startDay 2 and firstDay 2; a diff of 0 or
					// more gives startDay 0 and firstDay 1.
					if (startDayDiff < 0) {
						startDay = Math.abs(startDayDiff);
						firstDay = startDay;
					} else {
						startDay = 0;
						firstDay = 1;
					}

					// Traced: with tripDayCount 10 and endDayDiff 3, endDay is 7, so visits with
					// day_number 2 to 7 are kept when firstDay is 2; a diff of 0 or less keeps
					// endDay at 10.
					if (endDayDiff > 0) {
						endDay = tripDayCount - endDayDiff;
					} else {
						endDay = tripDayCount;
					}

					// The span is taken over the overlap of voyage and main trip: the later of the
					// two starts and the earlier of the two ends.
					double differenceInDays = StringUtils.differenceInDays(Math.max(voyageStartMillis, voyageStart), Math.min(voyageEndMillis, voyageEnd));
					Calendar calendar_start = Calendar.getInstance();
					// Both start strings are re-read date-only in the default zone so the first
					// entry of the day list is a local midnight, matching the default-zone parses
					// used for lookups.
					calendar_start.setTimeInMillis(Math.max(new SimpleDateFormat("yyyy-MM-dd").parse(dateStartStr).getTime(),
							new SimpleDateFormat("yyyy-MM-dd").parse(voyageStartStr).getTime()));

					StringUtils.resetTime(calendar_start);
					tmpDates.add(calendar_start.getTime());

					// One date is added per step while i is below differenceInDays, and only when
					// it is above 1: a value of 3 gives 4 dates in total, a value of 1 gives only
					// the first date. A stopped callback truncates the list.
					for (int i = 0; differenceInDays > 1 && i < differenceInDays; i++) {
						if (null != callBack && !callBack.isReady()) {
							break;
						}
						calendar_start.add(Calendar.DATE, 1);
						tmpDates.add(calendar_start.getTime());
					}
					dates = tmpDates.toArray(new Date[0]);
				}
			}

			// -1 when there is no main trip; this value is stored as ZMAINTRIP on every row
			// inserted below.
			int mainTrip_id = -1;
			if (voyage.has("main_trip")) {
				if (mainTrip != null) {
					mainTrip_id = mainTrip.optInt("trip_id");
				}
			}

			JSONArray arrayItems = voyage.optJSONArray("voyage_items");
			// Guide SKUs already cached; saveTransport uses them to add a check-in link for each
			// SKU.
			ArrayList<String> queryGuideSkus = GuideCache.queryGuideSkus(dbFacade);
			Integer size = Integer.valueOf(0);
			if (arrayItems != null) {
				size = arrayItems.length();
			}
			StringBuilder allAirportsSB = new StringBuilder();
			if (arrayItems != null) {
				ArrayList<String> downloadedAirports = new ArrayList<String>();

				// A stopped callback ends the loop early, but the code after it still runs, so the
				// items saved so far are committed.
				for (int i = 0; i < arrayItems.length() && (null == callBack || callBack.isReady()); i++) {
					cv.clear();
					JSONObject item = arrayItems.optJSONObject(i);
					// Per-item transaction, nested inside the outer one; each is marked successful
					// at the end of the item.
					dbFacade.beginTransaction();

					// Items are routed by shape: a "cruise" object, then a positive transport_id,
					// and anything else is handled as a destination.
					if (item.has("cruise")) {
						JSONObject cruiseDetails = item.optJSONObject("cruise");
						int id_transport_cruise = cruiseDetails.optInt("id");

						cv.put("zguidesku", cruiseDetails.optString("departure_guide"));
						cv.put("Z_IS_CHECKING_HIDDEN", 0);
						cv.put("ZCRUISEID", id_transport_cruise);
						cv.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", 0);

						// The estimated departure wins over the scheduled one when both are
						// present.
						String date1 = cruiseDetails.optString("estimated_departure");
						if (StringUtils.isEmpty(date1)) {
							date1 = cruiseDetails.optString("departure");
						}

						String cruise_company = cruiseDetails.optJSONObject("ship").optString("name");

						String arrivalTZ;
						JSONObject airport = cruiseDetails.optJSONObject("transport_departure_airport");
						if (airport != null) {
							String iata = airport.optString("iata");
							if (!StringUtils.isEmpty(iata)) {
								cv.put("ZDEPARTURE_IATA", iata);
							}
							// The departure airport's region zone is used to read the departure as
							// local airport time for zstartdate_tzr; without it GMT is used.
							arrivalTZ = airport.optString("time_zone_region_name");
						} else {
							arrivalTZ = null;
						}

						if (!StringUtils.isEmpty(arrivalTZ)) {
							sdfParsingBackendFormatUTC.setTimeZone(TimeZone.getTimeZone(arrivalTZ));
						} else {
							sdfParsingBackendFormatUTC.setTimeZone(TimeZone.getTimeZone("GMT"));
						}

						if (!StringUtils.isEmpty(date1)) {
							// zstartdate_tzr holds the string read in the airport's zone and
							// zstartdate the same string read as GMT.
							cv.put("zstartdate_tzr", sdfParsingBackendFormatUTC.parse(date1).getTime());
							cv.put("zstartdate", sdfParsingBackendDates.parse(date1).getTime());

							if (isOrganizedTravel) {
								Date parse = sdfParsingBackendFormatUTCNoOwnTimeZoneTime.parse(date1);
								// Day lookup uses the default-zone parse so it lines up with the
								// day list, which starts at a default-zone midnight.
								int findDay = findDayIndex(parse, dates);
								cv.put("ZDAY", findDay);
							}
						}

						String date2 = cruiseDetails.optString("arrival");
						if (!StringUtils.isEmpty(date2)) {
							cv.put("zenddate", sdfParsingBackendDates.parse(date2).getTime());
						}

						if (cruiseDetails.optBoolean("departure_has_time")) {
							cv.put("ZDEPARTURE_HAS_TIME", 1);
						} else {
							cv.put("ZDEPARTURE_HAS_TIME", 0);
						}

						cv.put("ZTRANSPORT_TYPE", "cruise_type");
						// The type is also written into the JSON stored in zvisits, so the stored
						// JSON and the ZTRANSPORT_TYPE column agree.
						cruiseDetails.put("transport_type", "cruise_type");

						cv.put("ZDEPARTURE_CITY", cruiseDetails.optString("departure_city"));
						cv.put("ZARRIVAL_CITY", cruiseDetails.optString("arrival_city"));

						cv.put("zidmtrip", id_transport_cruise);
						// The item's creator_id is copied into the stored JSON under
						// hk_and_creator_id, as saveTransport does for transports.
						cruiseDetails.put("hk_and_creator_id", item.optInt("creator_id"));
						cv.put("zvoyageid", idVoyage);
						cv.put("zvisits", cruiseDetails.toString());

						if (!StringUtils.isEmpty(cruise_company)) {
							cv.put("ZAIRLINE_COMPANY", cruise_company);
						}

						airport = cruiseDetails.optJSONObject("transport_arrival_airport");
						if (airport != null) {
							String iata = airport.optString("iata");
							if (!StringUtils.isEmpty(iata)) {
								cv.put("ZARRIVAL_IATA", iata);
							}
						}

						StringBuilder tripGeopoint = new StringBuilder();
						// -500 lies outside every valid latitude and longitude, so it marks a
						// missing coordinate. The result has the form "lat;lon:lat;lon", for
						// example "48.1;11.5:43.3;5.4"; a missing half is left out, and when both
						// are missing the column is not set.
						double departure_latitude = cruiseDetails.optDouble("departure_latitude", -500d);
						double departure_longitude = cruiseDetails.optDouble("departure_longitude", -500d);
						boolean isTripInitialized = false;
						if (departure_latitude != -500d && departure_longitude != -500d) {
							isTripInitialized = true;
						}
						if (isTripInitialized) {
							tripGeopoint.append(departure_latitude);
							tripGeopoint.append(";");
							tripGeopoint.append(departure_longitude);
						}
						double arrival_latitude = cruiseDetails.optDouble("arrival_latitude", -500d);
						double arrival_longitude = cruiseDetails.optDouble("arrival_longitude", -500d);
						if (arrival_latitude != -500d && arrival_longitude != -500d) {
							if (isTripInitialized) {
								tripGeopoint.append(":");
							}
							tripGeopoint.append(arrival_latitude);
							tripGeopoint.append(";");
							tripGeopoint.append(arrival_longitude);
						}

						if (!StringUtils.isEmptyBuilder(tripGeopoint)) {
							cv.put("ZTRIPGEOPOINT", tripGeopoint.toString());
						}

						cv.put("ZMAINTRIP", mainTrip_id);
						cv.put("ZSHOWINDESTINATION", 1);
						dbFacade.insert("ZDESTINATIONS",
								cv);
					}
					// handle transport
					else if (item.has("transport_id") && item.optInt("transport_id") > 0) {
						JSONObject transport = item.optJSONObject("transports");

						// A from_layover flight looks ahead at the next item for its connecting
						// flight; optJSONObject returns null past the end of the array, so the
						// last item needs no extra check.
						if (transport.optBoolean("from_layover")) {
							JSONObject item_tmp = arrayItems.optJSONObject(i + 1);
							if (item_tmp != null) {
								JSONObject transport_tmp = item_tmp.optJSONObject("transports");
								if (transport_tmp != null) {
									transport.put("next_flight_id", transport_tmp.optInt("id"));

									// Remaining time is the next departure minus this arrival in
									// millis: an arrival at 10:00 with the next departure at 11:30
									// stores 5400000.
									long estimated_departure = parseFirstDateMillis(sdfParsingBackendDates, transport_tmp.optString("estimated_departure"),
											transport_tmp.optString("departure"));

									long estimated_arrival = parseFirstDateMillis(sdfParsingBackendDates, transport.optString("estimated_arrival"),
											transport.optString("arrival"));

									transport.put("to_layover_remaining_time", estimated_departure - estimated_arrival);
								}
							}
						}

						// Default day for a connecting flight; it is replaced by the previous
						// flight's departure day only for organized voyages.
						int indexDay = 1;
						// A to_layover flight takes its day from the previous item's departure,
						// estimated time first, so both legs of a connection fall on the same day.
						if (transport.optBoolean("to_layover")) {
							JSONObject item_tmp = arrayItems.optJSONObject(i - 1);
							if (item_tmp != null) {
								JSONObject transport_tmp = item_tmp.optJSONObject("transports");
								if (transport_tmp != null) {
									transport.put("previous_flight_id", transport_tmp.optInt("id"));
									String arrival = transport_tmp.optString("departure");
									String estimated_arrival = transport_tmp.optString("estimated_departure");
									if (!StringUtils.isEmpty(estimated_arrival)) {
										if (!isOrganizedTravel) {
											indexDay = 1;
										} else {
											Date date = sdfParsingBackendFormatUTCNoOwnTimeZoneTime.parse(estimated_arrival);
											indexDay = findDayIndex(date, dates);
										}
									} else if (!StringUtils.isEmpty(arrival) && isOrganizedTravel) {
										Date date = sdfParsingBackendFormatUTCNoOwnTimeZoneTime.parse(arrival);
										indexDay = findDayIndex(date, dates);
									}
								}
							}
						}

						// The returned arrival becomes the lastTimeLayOver for the next transport;
						// cruise and destination items do not reset it.
						lastTimeLayOver = saveTransport(dbFacade, idVoyage, cv, sdfParsingBackendDates, sdfParsingBackendFormatUTCNoOwnTimeZoneTime, sdfParsingBackendFormatUTC, dates,
								isOrganizedTravel, mainTrip_id, queryGuideSkus, ancillary, lastTimeLayOver, item, callBack, transport, indexDay);
						/* airport */
						transport = item.optJSONObject("transports");
						if (transport != null) {
							JSONObject airport = transport.optJSONObject("transport_departure_airport");
							// Both airports feed the comma-separated ZAIRPORT list written after
							// the loop; appendAirportCode skips codes already added.
							appendAirportCode(allAirportsSB, downloadedAirports, airport);

							airport = transport.optJSONObject("transport_arrival_airport");
							appendAirportCode(allAirportsSB, downloadedAirports, airport);
						}
					} else {
						saveDestination(dbFacade, idVoyage, paths, cv, preferences, sdfInsert, sdfParsingBackendDates, sdfParsingBackendFormatUTCNoOwnTimeZoneTime, dates, isOrganizedTravel,
								mainTrip_id, guide, item, voyageType, callBack);
						// Non-organized voyages without a main trip save each destination's own
						// visits here, inside the item's transaction; organized voyages save the
						// main trip's visits once after the loop.
						if (!isOrganizedTravel && !voyage.has("main_trip")) {
							JSONObject destination = item.optJSONObject("destinations");
							JSONArray visits = null;
							if (destination != null) {
								visits = destination.optJSONArray("visits");
							}
							long timestamp_destination = item.optLong("timestamp");
							int id_destination = destination.optInt("id");
							// For non-organized voyages the four date variables keep their initial
							// values, so this passes max(0, -1) = 0 and min(0, -1) = -1;
							// saveTripItems reads these only for organized voyages.
							saveTripItems(id_destination, callBack, dbFacade, voyage, Math.max(voyageStartMillis, voyageStart), Math.min(voyageEndMillis, voyageEnd),
									data.optJSONArray("user_pois"), visits, timestamp_destination, startDay, firstDay, endDay);
						}
					}
					dbFacade.setTransactionSuccessful();
					dbFacade.endTransaction();
				}
			}
			cv.clear();
			cv.put("ZAIRPORT", allAirportsSB.toString());
			// Replaces the airport list on the voyage row, for example "cdg_airport,jfk_airport".
			dbFacade.update("ZVOYAGE", "zidmtrip=" + idVoyage, cv);

			// Runs before the outer commit so the placeholder days are saved together with the
			// items.
			saveDayDestinations(dbFacade, idVoyage, dates, isOrganizedTravel, mainTrip_id, voyageType);

			dbFacade.setTransactionSuccessful();
			dbFacade.endTransaction();

			/// Begin save Trip main trip
			if (isOrganizedTravel) {
				if (voyage.has("main_trip")) {
					// Clears the main trip's tag links before its visits and day tags are saved
					// again.
					dbFacade.delete("ZMODELTRAVELTAG", "ZDESTINATIONID=" + mainTrip_id);
					// Runs after the outer transaction has been committed and uses its own
					// transactions; the null callback means it can't be stopped and reports no
					// progress.
					saveTripItems(mainTrip_id, null, dbFacade, voyage, Math.max(voyageStartMillis, voyageStart), Math.min(voyageEndMillis, voyageEnd),
							data.optJSONArray("user_pois"), null, -1, startDay, firstDay, endDay);
				}
			}

			/// Begin save active_items
			if (voyage.has("active_items")) {
				CoreDataStack coreDataStack = CoreDataStack.getInstance(dbFacade.context);
				// Active items go through CoreDataStack instead of this DatabaseManager.
				ActiveType.saveActiveItems(coreDataStack, voyage.optJSONArray("active_items"), idVoyage);
			}
			/// End save active_items

			dbFacade.beginTransaction();

			// The documents flag is cleared first and set again only when a non-empty documents
			// array was written to the file.
			AppPreferences.setVoyageFlag(dbFacade.context, idVoyage, false);

			if (voyage.has("documents") && (null == callBack || callBack.isReady())) {
				JSONArray docs = voyage.optJSONArray("documents");
				if (docs.length() > 0) {
					StringUtils.writeFile(documentsPath, docs.toString());
					AppPreferences.setVoyageFlag(dbFacade.context, idVoyage, true);
				}
			}

			cv.clear();
			// Clears the sync flag set by importVoyages; the main trip id is written only for
			// organized voyages that carry one.
			cv.put("zshouldupdate", "0");
			if (isOrganizedTravel) {
				if (voyage.has("main_trip")) {
					cv.put("ZMAINTRIP", mainTrip_id);
				}
			}
			dbFacade.update("ZVOYAGE", "zidmtrip=" + idVoyage, cv);
			long lastTime = System.currentTimeMillis();
			// Per-voyage fetch time, also written by saveVoyageUpdate.
			preferences.setLong("LAST_VOYAGE_FETCH_CURRENT1_" + idVoyage, lastTime);

			dbFacade.setTransactionSuccessful();
			// -10 is the success code checked by syncVoyage. Any exception logs and returns -501,
			// and the open transactions end unmarked, so their changes are rolled back.
			return -10;
		} catch (Throwable e) {
			AppUtils.logError(e, false);
			if (dbFacade != null) {
				dbFacade.endTransaction();
			}
		} finally {
			if (dbFacade != null) {
				dbFacade.endTransaction();
			}
		}
		return -501;
	}

	/**
	 * Updates voyage JSON details without a full destination re-fetch.
	 */
	public static int saveVoyageUpdate(DatabaseManager dbFacade, JSONObject voyage, int idVoyage, boolean isOnlyVoyage, SyncCallback callBack) {
		// Stays -10 unless something throws; there is no status for a partial save.
		int resul = -10;
		try {
			if (isOnlyVoyage) {
				// The voyage row and its JSON are updated before the transaction is opened.
				updateVoyageJson(dbFacade, voyage, idVoyage);
			}
			if (voyage.has("active_items")) {
				CoreDataStack coreDataStack = CoreDataStack.getInstance(dbFacade.context);
				ActiveType.saveActiveItems(coreDataStack, voyage.optJSONArray("active_items"), idVoyage);
			}
			// The extracted array is not used here; the call runs with its last flag false, unlike
			// the full save.
			AffiliateLinks.extractAncillaries(voyage, idVoyage, dbFacade, callBack, false);
			// The transaction covers the hidden-flag reset and the timestamp; the finally block
			// always ends it.
			dbFacade.beginTransaction();
			DestinationQueries.resetHiddenFlags(dbFacade);
			AppPreferences preferences = AppPreferences.getInstance(dbFacade.context);
			long time = System.currentTimeMillis();
			preferences.setLong("LAST_VOYAGE_FETCH_CURRENT1_" + idVoyage, time);
			dbFacade.setTransactionSuccessful();
		} catch (Throwable e) {
			AppUtils.logError(e, false);
			resul = -501;
		} finally {
			if (dbFacade != null) {
				dbFacade.endTransaction();
			}
		}
		return resul;
	}

	/**
	 * Writes description, the accommodation check-in and uber flags as 0 or 1, and the full voyage
	 * JSON into the voyage row, stores the edit permission under the per-voyage preference key,
	 * then saves the group infos. Exceptions go to the caller.
	 */
	public static void putVoyageFields(DatabaseManager dbFacade, JSONObject voyage, int idVoyage, ContentValues cv) throws Throwable {
		cv.put("zdescription", voyage.optString("description"));
		cv.put("zhas_acco_checkin", voyage.optBoolean("has_accommodation_checkin") ? 1 : 0);
		cv.put("zhas_uber", voyage.optBoolean("allow_uber") ? 1 : 0);
		cv.put("zjson", voyage.toString());
		JSONArray message = voyage.optJSONArray("group_infos");
		AppPreferences preferences = AppPreferences.getInstance(dbFacade.context);
		boolean canEditDestinationAndItinerary = voyage.optBoolean("user_can_edit_destination_itinerary");
		preferences.setBoolean("USER_CAN_EDIT_DEST_ITI" + idVoyage, canEditDestinationAndItinerary);
		dbFacade.update("ZVOYAGE", "zidmtrip=" + idVoyage, cv);
		GroupInfo.saveFromJson(dbFacade, message, "-1", idVoyage, true);
	}

	/**
	 * Parses and inserts tag travel entries from the API response into the local DB.
	 */
	private static void saveTags(DatabaseManager dbFacade, JSONArray tags, ContentValues cv) {
		// A null or empty array inserts nothing.
		if (tags != null && tags.length() > 0) {
			Integer length = tags.length();

			for (int i = 0; i < tags.length(); i++) {
				cv.clear();
				JSONObject tag = tags.optJSONObject(i);
				cv.put("zname", tag.optString("name"));
				cv.put("ZSKU", tag.optString("product_sku"));
				// A "prod" tag stores its id in zidmtrip, any other type in zidshare; the
				// translation rows below split the same way and put -1 in the other id column.
				if ("prod".equalsIgnoreCase(tag.optString("type"))) {
					cv.put("zidmtrip", tag.optInt("id"));
				} else {
					cv.put("zidshare", tag.optInt("id"));
				}
				dbFacade.insert("ZTAGTRAVEL", cv);
				if (tag.has("translations")) {
					JSONObject translations = tag.optJSONObject("translations");
					if (translations.length() > 0) {
						// Each key of the translations object is taken as a language and gives one
						// ztranslation row; cv is cleared first so the tag row's columns do not
						// carry over.
						Iterator<String> keys = translations.keys();
						for (; keys != null && keys.hasNext(); ) {
							cv.clear();
							String key = keys.next();
							cv.put("ZMODELTYPE", "tag_travel");
							if ("prod".equalsIgnoreCase(tag.optString("type"))) {
								cv.put("ZMODELID", tag.optInt("id"));
								cv.put("ZMODELIDSHARE", -1);
							} else {
								cv.put("ZMODELIDSHARE", tag.optInt("id"));
								cv.put("ZMODELID", -1);
							}
							cv.put("ZLANGUAGE", key);
							cv.put("zname", translations.optString(key));
							dbFacade.insert("ztranslation", cv);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first date string as epoch millis, or the second one if the first is empty,
	 * or -1 if both are empty.
	 */
	private static long parseFirstDateMillis(SimpleDateFormat format, String first, String second) {
		// -1 when both strings are empty or the chosen one fails to parse; parse errors are logged
		// and not thrown.
		long result = -1;

		try {
			boolean firstExists = !StringUtils.isEmpty(first);
			boolean secondExists = !StringUtils.isEmpty(second);
			if (firstExists) {
				result = format.parse(first).getTime();
			} else if (secondExists) {
				result = format.parse(second).getTime();
			}
		} catch (ParseException e) {
			AppUtils.logError(e, false);
		}
		return result;
	}

	/**
	 * Returns the 1-based position of the day in dates whose span, from its start to endOfDay,
	 * contains date. With no match it returns 0 for a date before the first day and dates.length +
	 * 1 otherwise; a null or empty array gives 1. With three days, a date in the second gives 2
	 * and one after the last gives 4.
	 */
	private static int findDayIndex(Date date, Date[] dates) {
		int index = 0;

		if (dates != null) {
			for (int i = 0; i < dates.length; i++) {
				if (StringUtils.isInRange(dates[i], StringUtils.endOfDay(dates[i]), date)) {
					index = i + 1;
					break;
				}
			}
			if (index == 0) {
				if (dates.length > 0) {
					if (date.before(dates[0]))
						index = 0;
					else
						index = dates.length + 1;
				} else {
					index = 1;
				}
			}
		} else {
			index = 1;
		}

		return index;
	}

	/**
	 * Inserts a transport row into the database and links its airline check-in data.
	 * Returns the arrival time of the transport.
	 */
	private static long saveTransport(DatabaseManager dbFacade, final int idVoyage, ContentValues cv, SimpleDateFormat sdfParsingBackendDates,
			SimpleDateFormat sdfParsingBackendFormatUTCNoOwnTimeZoneTime, SimpleDateFormat sdfParsingBackendFormatUTC, Date[] dates, boolean isOrganizedTravel, int mainTrip_id,
			ArrayList<String> guideSkus, JSONObject ancillary, long mLastTimeLayOver, JSONObject item, SyncCallback callBack, JSONObject transport, int indexDay)
			throws ParseException, JSONException {
		long arrival = 0;
		// A to_layover flight stores the wait from the previous transport's arrival to its own
		// departure, only when that arrival is known (above 0) and its own departure parses.
		if (transport.optBoolean("to_layover")) {

			if (mLastTimeLayOver > 0) {
				long estimated_departure = parseFirstDateMillis(sdfParsingBackendDates, transport.optString("estimated_departure"), transport.optString("departure"));

				if (estimated_departure > 0) {
					cv.put("ZTO_LAYOVER_REMAINING_TIME", estimated_departure - mLastTimeLayOver);
				}
			}
		}

		// Returned to the caller, estimated arrival first; -1 when neither arrival string is
		// present.
		arrival = parseFirstDateMillis(sdfParsingBackendDates, transport.optString("estimated_arrival"), transport.optString("arrival"));

		cv.put("Z_IS_CHECKING_HIDDEN", 0);
		cv.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", 0);

		String date1 = transport.optString("estimated_departure");
		if (StringUtils.isEmpty(date1)) {
			date1 = transport.optString("departure");
		}

		String cruise_company = transport.optString("airline_company");

		// The zone is set on the caller's formatter and stays set after this call; every cruise
		// and transport sets it again before parsing.
		String arrivalTZ = null;
		JSONObject airport = transport.optJSONObject("transport_departure_airport");
		if (airport != null) {
			String iata = airport.optString("iata");
			if (!StringUtils.isEmpty(iata)) {
				cv.put("ZDEPARTURE_IATA", iata);
			}
			arrivalTZ = airport.optString("time_zone_region_name");
		}

		if (!StringUtils.isEmpty(arrivalTZ)) {
			sdfParsingBackendFormatUTC.setTimeZone(TimeZone.getTimeZone(arrivalTZ));
		} else {
			sdfParsingBackendFormatUTC.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		if (!StringUtils.isEmpty(date1)) {
			cv.put("zstartdate_tzr", sdfParsingBackendFormatUTC.parse(date1).getTime());
			cv.put("zstartdate", sdfParsingBackendDates.parse(date1).getTime());
			// A connecting flight with a positive day from the previous flight keeps that day;
			// otherwise organized voyages compute the day from the departure itself.
			if (transport.optBoolean("to_layover") && indexDay > 0) {
				cv.put("ZDAY", indexDay);
			} else if (isOrganizedTravel) {
				Date parse = sdfParsingBackendFormatUTCNoOwnTimeZoneTime.parse(date1);
				int findDay = findDayIndex(parse, dates);
				cv.put("ZDAY", findDay);
			}
		}

		// zenddate uses the scheduled arrival only, while the returned value prefers the estimated
		// one.
		String date2 = transport.optString("arrival");
		if (!StringUtils.isEmpty(date2)) {
			cv.put("zenddate", sdfParsingBackendDates.parse(date2).getTime());
		}

		if (transport.optBoolean("departure_has_time")) {
			cv.put("ZDEPARTURE_HAS_TIME", 1);
		} else {
			cv.put("ZDEPARTURE_HAS_TIME", 0);
		}

		cv.put("ZTRANSPORT_TYPE", transport.optString("transport_type"));

		cv.put("ZDEPARTURE_CITY", transport.optString("departure_city"));
		cv.put("ZARRIVAL_CITY", transport.optString("arrival_city"));

		int id_transport = transport.optInt("id");

		cv.put("zidmtrip", id_transport);
		transport.put("hk_and_creator_id", item.optInt("creator_id"));
		cv.put("zvoyageid", idVoyage);
		cv.put("zvisits", transport.toString());

		if (!StringUtils.isEmpty(cruise_company)) {
			cv.put("ZAIRLINE_COMPANY", cruise_company);
		}

		airport = transport.optJSONObject("transport_arrival_airport");
		if (airport != null) {
			String iata = airport.optString("iata");
			if (!StringUtils.isEmpty(iata)) {
				cv.put("ZARRIVAL_IATA", iata);
			}
		}

		// Connecting flights get no check-in; airport booking is offered only when an ancillary
		// exists and the flight is not from_layover.
		cv.put("zhaschecking", (transport.has("to_layover") && transport.optBoolean("to_layover")) ? 0 : 1);
		cv.put("zhasbookairport", (ancillary == null || (transport.has("from_layover") && transport.optBoolean("from_layover"))) ? 0 : 1);
		cv.put("ZDATA", ancillary != null ? ancillary.toString() : "");

		cv.put("ZMAINTRIP", mainTrip_id);
		cv.put("ZSHOWINDESTINATION", 1);

		dbFacade.insert("ZDESTINATIONS",
				cv);
		if (transport.has("transport_airline_check_in_links")) {
			// The row id is looked up after the insert so the check-in links point at the row just
			// written.
			int rowId = dbFacade.findRowId(id_transport, "ZDESTINATIONS");
			JSONObject check_in_links = transport.optJSONObject("transport_airline_check_in_links");
			if (check_in_links != null && check_in_links.length() > 0) {
				Iterator<String> keys = check_in_links.keys();
				ArrayList<String> tmpKeys = new ArrayList<String>();
				// One check-in link per language key in the response; the keys are kept to find
				// the guide SKUs still without a link.
				for (; keys != null && keys.hasNext() && (null == callBack || callBack.isReady()); ) {
					String key = keys.next();
					tmpKeys.add(key);
					DestinationCleaner.insertCheckInLink(dbFacade, check_in_links.optString(key), rowId, key);
				}

				// Every cached guide SKU without its own link receives the "en" link when there is
				// one; SKUs with neither get none.
				for (String key : guideSkus) {
					if (null != callBack && !callBack.isReady())
						continue;
					if (!tmpKeys.contains(key)) {

						if (check_in_links.has("en")) {
							DestinationCleaner.insertCheckInLink(dbFacade, check_in_links.optString("en"), rowId, key);
							continue;
						}

						if (check_in_links.has("en")) {
							DestinationCleaner.insertCheckInLink(dbFacade, check_in_links.optString("en"), rowId, key);
						}
					}
				}
			}
		}

		return arrival;
	}

	/**
	 * Appends the lower-case IATA code of the airport to the list once.
	 */
	private static void appendAirportCode(StringBuilder result, ArrayList<String> existingAirports, JSONObject airport) {

		if (airport == null)
			return;

		String arrivalAirport = airport.optString("iata");
		if (!StringUtils.isEmpty(arrivalAirport)) {
			// Duplicates are detected on the code as received, while the output is lower-cased:
			// "CDG" then "JFK" gives "cdg_airport,jfk_airport".
			if (!existingAirports.contains(arrivalAirport + "_airport")) {
				if (!result.toString().isEmpty()) {
					result.append(",");
				}
				existingAirports.add(arrivalAirport + "_airport");
				result.append(arrivalAirport.toLowerCase());
				result.append("_airport");
			}
		}
	}

	/**
	 * Inserts the destination rows of a voyage item into the database,
	 * including its accommodations and suggested POIs.
	 */
	private static void saveDestination(DatabaseManager dbFacade, final int idVoyage, AppPaths paths, ContentValues cv, AppPreferences preferences, SimpleDateFormat sdfInsert,
			SimpleDateFormat sdfParsingBackendDates, SimpleDateFormat sdfParsingBackendFormatUTCNoOwnTimeZoneTime, Date[] dates, boolean isOrganizedTravel, int mainTrip_id,
			JSONObject guideJson, JSONObject item, String voyageType, SyncCallback callBack) throws ParseException, JSONException {
		// An empty or "default" type is the temporary type; default_new, organized_trip and
		// organized_trip_2 make up the organized set, matching isOrganizedTravel.
		boolean isTempType = false, isDefaultNew = false, isOrganized1 = false, isOrganized2 = false, isOrganized = false;

		isTempType = StringUtils.isEmpty(voyageType) || "default".equalsIgnoreCase(voyageType);
		isDefaultNew = "default_new".equalsIgnoreCase(voyageType);
		isOrganized1 = "organized_trip".equalsIgnoreCase(voyageType);
		isOrganized2 = "organized_trip_2".equalsIgnoreCase(voyageType);
		isOrganized = isDefaultNew || isOrganized1 || isOrganized2;

		JSONObject destination = item.optJSONObject("destinations");
		String guideSku = destination.optString("guide_sku");

		// An empty guide_sku marks a ghost city; its SKU becomes "ghost_city" for the columns and
		// preference keys below.
		boolean isGhostCity = StringUtils.isEmpty(guideSku);
		if (isGhostCity) {
			guideSku = "ghost_city";
		}

		JSONArray accommodations = null;
		if (destination.has("accommodations")) {
			accommodations = destination.optJSONArray("accommodations");
		}

		int destination_id = destination.optInt("id");

		String date1 = destination.optString("start_date");
		String date2 = destination.optString("end_date");
		if (!StringUtils.isEmpty(date1)) {
			cv.put("zstartdate", sdfParsingBackendDates.parse(date1).getTime());
		}
		if (!StringUtils.isEmpty(date2)) {
			long time = sdfParsingBackendDates.parse(date2).getTime();

			cv.put("zenddate", time);
		}

		String date3 = destination.optString("created_at");
		if (!StringUtils.isEmpty(date3)) {
			cv.put("zcreatedat", sdfParsingBackendDates.parse(date3).getTime());
		}

		String date4 = destination.optString("updated_at");
		if (!StringUtils.isEmpty(date4)) {
			cv.put("ZUPDATEDAT", sdfParsingBackendDates.parse(date4).getTime());
		}

		// Without both dates the local name is taken from the itinerary already stored under this
		// destination id.
		if (StringUtils.isEmpty(date1) && StringUtils.isEmpty(date2)) {
			Itinerary iti = Itinerary.loadById(destination_id, dbFacade);
			cv.put("ZTRIPLOCAL", iti.localName);
		}

		cv.put("ZSTARTTIME", destination.optString("get_start_time"));
		cv.put("ZENDTIME", destination.optString("get_end_time"));

		String dName = destination.optString("name");

		cv.put("ZCRUISEID", destination.optInt("from_cruise_id", 0));
		cv.put("zname", dName);
		cv.put("zidmtrip", destination_id);
		cv.put("zuserid", destination.optString("user_id"));
		cv.put("zvoyageid", idVoyage);
		cv.put("zidentifier", destination.optString("identifier"));
		cv.put("zisactive", destination.optInt("is_active"));

		// The guide description goes into zvisits, the same column that cruise and transport rows
		// use for their JSON.
		cv.put("zvisits", destination.optString("guide_description"));

		if (destination.has("coordinate")) {
			JSONObject coordinate = destination.optJSONObject("coordinate");
			if (coordinate != null) {
				double latitude = coordinate.optDouble("latitude", -500d);
				double longitude = coordinate.optDouble("longitude", -500d);

				if (latitude != -500d && longitude != -500d) {
					cv.put("zlatitude", latitude);
					cv.put("zlongitude", longitude);
				}
			}
		}

		// guide
		if (!destination.has("guide_id") && !destination.has("guide_sku")) {
			cv.put("zhasacco", 0);
			cv.put("zhaschecking", 0);
			cv.put("zhasbookairport", 0);
			cv.put("zguidesku", "ghost_city");
			if (isGhostCity) {
				preferences.setString("ghost_city_" + destination_id, destination.toString());
			}

			storeGuideFiles(paths, preferences, destination, "ghost_city", isGhostCity, destination_id);

			// The first guide picture's path is kept in the ZDEPARTURE_IATA column: image_path for
			// ghost cities, amazon_url otherwise.
			if (destination.has("guide_pictures")) {
				JSONArray pictures = destination.optJSONArray("guide_pictures");
				if (pictures != null && pictures.length() > 0) {
					JSONObject picture = pictures.optJSONObject(0);
					if (isGhostCity) {
						if (picture != null && picture.has("image_path")) {
							cv.put("ZDEPARTURE_IATA", picture.optString("image_path"));
						}
					} else {
						if (picture != null && picture.has("amazon_url")) {
							cv.put("ZDEPARTURE_IATA", picture.optString("amazon_url"));
						}
					}
				}
			}

			cv.put("ZMAINTRIP", mainTrip_id);

			if (isOrganizedTravel) {
				// one row per day of the destination
				if (!StringUtils.isEmpty(date1) && !StringUtils.isEmpty(date2)) {
					long timeEnd = sdfParsingBackendFormatUTCNoOwnTimeZoneTime.parse(date2).getTime();
					double differenceInDays = 0;

					long timeStart = sdfParsingBackendDates.parse(date1).getTime();
					// countDays is corrected below: organized_trip and organized_trip_2 add 1 only
					// when the count is at least 1, default_new always adds 1. A count of 2 gives
					// 3 rows; a count of 0 gives none for the first two types and one for
					// default_new.
					differenceInDays = StringUtils.countDays(timeStart, sdfParsingBackendDates.parse(date2).getTime());
					if (isOrganized2 || isOrganized1) {
						if (isOrganized && differenceInDays >= 1)
							differenceInDays = differenceInDays + 1;
						else
							differenceInDays = differenceInDays + 0;
					} else {
						if (isOrganized)
							differenceInDays = differenceInDays + 1;
					}

					Calendar calendar_start = Calendar.getInstance();
					calendar_start.setTimeInMillis(sdfParsingBackendFormatUTCNoOwnTimeZoneTime.parse(date1).getTime());
					StringUtils.resetTime(calendar_start);
					for (int i = 0; i < differenceInDays; i++) {
						if (null != callBack && !callBack.isReady()) {
							break;
						}
						// Each row starts at the day's midnight and the calendar advances one day
						// after the lookup.
						cv.put("zstartdate", StringUtils.toStoredTime(calendar_start.getTime().getTime()));
						long time = 0;
						// Each row ends at the earlier of the day's end and the destination's end,
						// so a destination ending at 08:00 on its last day gives a last row ending
						// at 08:00. For organized_trip, an end that is not after the day's start
						// is replaced by the end of the day.
						if (isOrganized1) {// organized_trip
							Date currentDate_start_date = StringUtils.endOfDay(calendar_start.getTime());
							Date currentDate_end_date = new Date(Math.min(currentDate_start_date.getTime(), timeEnd));
							if (currentDate_end_date.after(calendar_start.getTime())) {
								time = StringUtils.toStoredTime(currentDate_end_date.getTime());
							} else {
								time = StringUtils.toStoredTime(currentDate_start_date.getTime());
							}
						} else {// default
							Date currentDate_start_date = StringUtils.endOfDay(calendar_start.getTime());
							Date currentDate_end_date = new Date(Math.min(currentDate_start_date.getTime(), timeEnd));
							time = StringUtils.toStoredTime(currentDate_end_date.getTime());
						}
						cv.put("zenddate", time);

						// Days outside the voyage's day list get 0 and no row; a null day list
						// means no rows are inserted in this loop.
						int findDay = findDayMatch(calendar_start.getTime(), dates);
						calendar_start.add(Calendar.DATE, 1);
						if (findDay > 0) {
							cv.put("ZDAY", findDay);
							// default_new shows only its first day's row in the destination view;
							// the later rows are kept but hidden.
							if (isDefaultNew) {
								cv.put("ZSHOWINDESTINATION", i == 0 ? 1 : 0);
							} else {
								cv.put("ZSHOWINDESTINATION", 1);
							}
							dbFacade.insert("ZDESTINATIONS",
									cv);
						}
					}

				}

			} else {
				cv.put("ZSHOWINDESTINATION", 1);
				dbFacade.insert("ZDESTINATIONS",
						cv);
			}
		} else {
			// insert_guide_info
			cv.put("zhasacco", !isGhostCity && guideJson != null && accommodations != null && accommodations.length() <= 0 ? 1 : 0);
			cv.put("ZDATA", guideJson != null ? guideJson.toString() : "");
			cv.put("zhaschecking", 0);
			cv.put("zhasbookairport", 0);

			cv.put("zguideid", destination.optInt("guide_id"));
			cv.put("zguidename", destination.optString("guide_name"));
			cv.put("zguidesku", guideSku);

			storeGuideFiles(paths, preferences, destination, guideSku, isGhostCity, destination_id);

			cv.put("zidlocal", destination.optString("id_local"));
			cv.put("zistemplate", destination.optInt("is_template"));
			cv.put("znbdays", destination.optInt("nb_days"));
			cv.put("znbhours", destination.optInt("nb_hours"));
			cv.put("znbminutes", destination.optInt("nb_minutes"));

			cv.put("ZMAINTRIP", mainTrip_id);

			if (isOrganizedTravel) {
				// one row per day of the destination
				if (!StringUtils.isEmpty(date1) && !StringUtils.isEmpty(date2)) {
					// Same per-day expansion as in the guide-less branch, with the same day count
					// and end-time rules.
					long timeEnd = sdfParsingBackendFormatUTCNoOwnTimeZoneTime.parse(date2).getTime();
					double differenceInDays = 0;

					long timeStart = sdfParsingBackendDates.parse(date1).getTime();
					differenceInDays = StringUtils.countDays(timeStart, sdfParsingBackendDates.parse(date2).getTime());
					if (isOrganized2 || isOrganized1) {
						if (isOrganized && differenceInDays >= 1)
							differenceInDays = differenceInDays + 1;
						else
							differenceInDays = differenceInDays + 0;
					} else {
						if (isOrganized)
							differenceInDays = differenceInDays + 1;
					}

					Calendar calendar_start = Calendar.getInstance();
					calendar_start.setTimeInMillis(sdfParsingBackendFormatUTCNoOwnTimeZoneTime.parse(date1).getTime());
					StringUtils.resetTime(calendar_start);
					for (int i = 0; i < differenceInDays; i++) {
						if (null != callBack && !callBack.isReady()) {
							break;
						}
						cv.put("zstartdate", StringUtils.toStoredTime(calendar_start.getTime().getTime()));
						long time = 0;
						if (isOrganized1) {// organized_trip
							Date currentDate_start_date = StringUtils.endOfDay(calendar_start.getTime());
							Date currentDate_end_date = new Date(Math.min(currentDate_start_date.getTime(), timeEnd));
							if (currentDate_end_date.after(calendar_start.getTime())) {
								time = StringUtils.toStoredTime(currentDate_end_date.getTime());
							} else {
								time = StringUtils.toStoredTime(currentDate_start_date.getTime());
							}
						} else {// default
							Date currentDate_start_date = StringUtils.endOfDay(calendar_start.getTime());
							Date currentDate_end_date = new Date(Math.min(currentDate_start_date.getTime(), timeEnd));
							time = StringUtils.toStoredTime(currentDate_end_date.getTime());
						}
						cv.put("zenddate", time);

						int findDay = findDayMatch(calendar_start.getTime(), dates);
						calendar_start.add(Calendar.DATE, 1);
						if (findDay > 0) {
							cv.put("ZDAY", findDay);
							if (isDefaultNew) {
								cv.put("ZSHOWINDESTINATION", i == 0 ? 1 : 0);
							} else {
								cv.put("ZSHOWINDESTINATION", 1);
							}
							dbFacade.insert("ZDESTINATIONS",
									cv);
						}
					}

				} else {
					// Unlike the guide-less branch, an organized destination without both dates
					// still gets a single row here.
					cv.put("ZSHOWINDESTINATION", 1);
					dbFacade.insert("ZDESTINATIONS",
							cv);
				}
			} else {
				cv.put("ZSHOWINDESTINATION", 1);
				dbFacade.insert("ZDESTINATIONS",
						cv);
			}

			/// Guide translations
			JSONArray guideTranslations = destination.optJSONArray("guide_translations");
			if (guideTranslations != null) {
				DestinationQueries.hasDestinationTranslation(dbFacade, destination_id);
				// One translation row per entry with a name and language, stopping when the
				// callback is no longer ready.
				for (int i = 0; i < guideTranslations.length() && (null == callBack || callBack.isReady()); i++) {
					JSONObject gugeideTr = guideTranslations.optJSONObject(i);
					if (gugeideTr != null) {
						DestinationQueries.insertTranslation(dbFacade, gugeideTr.optString("name"), gugeideTr.optString("lang"), destination_id);
					}
				}
			}
		}
		// Both package keys are removed before being set again, so a value from an earlier sync
		// does not remain; SKU "abc" with id 7 gives "SK_PK_NAME_abc_7" and
		// "SK_PK_NAME_MAP_abc_7".
		preferences.removeKeys(new String[] { "SK_PK_NAME_" + guideSku + "_" + destination_id, "SK_PK_NAME_MAP_" + guideSku + "_" + destination_id });
		if (isGhostCity) {
			// The map flag is set only for ghost cities whose package object is not empty.
			if (destination.has("skobbler_packages")) {
				JSONObject packages = destination.optJSONObject("skobbler_packages");
				if (packages != null && packages.length() > 0) {
					preferences.setBoolean("SK_PK_NAME_MAP_" + guideSku + "_" + destination_id, true);
				}
			}
		}

		if (destination.has("skobbler_package_name") && !StringUtils.isEmpty(destination.optString("skobbler_package_name"))) {
			preferences.setString("SK_PK_NAME_" + guideSku + "_" + destination_id, destination.optString("skobbler_package_name"));
		}

		// accommodations are saved for default voyages only
		if (isTempType || isDefaultNew) {
			saveAccommodations(dbFacade, idVoyage, cv, preferences, sdfInsert, mainTrip_id, guideSku, accommodations, destination_id, callBack);
		}

		// Suggested POIs are saved for every destination type.
		saveSuggestedPois(dbFacade, cv, destination, destination_id);
	}

	/**
	 * Saves the itinerary visits (trip items) of a destination or of the main trip into the database.
	 */
	private static boolean saveTripItems(int idDestination, SyncCallback callBack, DatabaseManager dbFacade, JSONObject voyage, long startDate, long endDate,
			JSONArray destination_pois, JSONArray visits, long timestamp_trip, int startDay, int firstDay, int endDay) {
		String voyageType = voyage.optString("voyage_type");
		boolean isOrganizedTravel = false;
		// The organized check is repeated from the voyage's type, so callers need not pass it.
		if ("organized_trip".equalsIgnoreCase(voyageType) || "organized_trip_2".equalsIgnoreCase(voyageType) || "default_new".equalsIgnoreCase(voyageType)) {
			isOrganizedTravel = true;
		}

		ContentValues cv = new ContentValues();
		saveTags(dbFacade, voyage.optJSONArray("tags"), cv);

		cv.clear();
		JSONObject mainTrip = voyage.optJSONObject("main_trip");

		// For organized voyages the visits and timestamp of the main trip replace the arguments,
		// which is why the main-trip call can pass null visits.
		if (isOrganizedTravel) {
			if (mainTrip != null) {
				JSONObject destination = mainTrip.optJSONObject("destinations");
				visits = destination.optJSONArray("visits");
				timestamp_trip = mainTrip.optLong("timestamp");
			}
		}

		// Progress total is 3 plus visits plus POIs, for example 5 visits and 4 POIs give 12; the
		// step starts at 2 with a callback and 1 without.
		Integer sizeData = 3;
		if (visits != null) {
			sizeData = sizeData + visits.length();
		}
		if (destination_pois != null) {
			sizeData = sizeData + destination_pois.length();
		}

		String message = dbFacade.context.getString(R.string.Extracting_data);
		Integer iCommingData = 2;
		if (null != callBack) {
			callBack.onDataReady(new int[] { sizeData, 1 }, message, null);
		} else {
			iCommingData = 1;
		}

		dbFacade.beginTransaction();
		// POI descriptions and relations are saved in their own committed transaction before the
		// visits.
		DownloadTasks.saveDescriptionsAndRelations(destination_pois, dbFacade, sizeData, iCommingData, callBack);
		dbFacade.setTransactionSuccessful();
		dbFacade.endTransaction();

		if (visits != null) {
			Itinerary iti = null;
			boolean inTransaction = false;
			try {
				if (isOrganizedTravel) {
					// Organized voyages build a main-trip itinerary spanning the overlap dates;
					// other voyages load the trip stored for the destination.
					iti = new Itinerary();
					iti.tripId = mainTrip.optInt("trip_id");
					iti.timestamp = mainTrip.optLong("timestamp");
					iti.mainTrip = true;
					iti.startTime = mainTrip.optLong("timestamp");
					iti.setStartTime(startDate);
					iti.setEndTime(endDate);
				} else {
					iti = DestinationQueries.loadTrip(dbFacade, idDestination);
				}
				// The trip is cleared and its itinerary saved before the visit transaction opens,
				// so these steps are not rolled back with the visits.
				Itinerary.clearTrip(idDestination, dbFacade);

				Itinerary.saveItinerary(iti, false, false, dbFacade);

				dbFacade.beginTransaction();
				inTransaction = true;
				SimpleDateFormat formatToDisplay = new SimpleDateFormat("h:mm a", AppPreferences.getLocale(dbFacade.context));
				SimpleDateFormat formatterTimeDB = new SimpleDateFormat("HH:mm", AppPreferences.getLocale(dbFacade.context));
				String startTime;
				int dayNumber;
				int length = visits.length();

				// Row id of the ztrip row for this destination; every visit and day tag below is
				// linked to it.
				int rowId = dbFacade.getRowId(idDestination, "ztrip");

				for (int i = 0; i < length; i++) {
					if (null != callBack && !callBack.isReady()) {
						break;
					}
					JSONObject actd = visits.optJSONObject(i);
					startTime = actd.optString("start_t");
					startTime = StringUtils.normalizeTime(startTime);
					try {
						if (!StringUtils.isEmpty(startTime)) {

							// Times are normalized and then reformatted from "HH:mm" to "h:mm a"
							// in the app locale, so "14:30" becomes "2:30 PM" in English; a parse
							// failure is logged and the normalized string is kept.
							startTime = formatToDisplay.format(formatterTimeDB.parse(startTime));
						}
					} catch (Exception e) {
						AppUtils.logError(e, true);
					}
					dayNumber = actd.optInt("day_number");
					// organized voyages keep only the days between the first and the end day
					if (isOrganizedTravel) {
						// Days outside firstDay to endDay are skipped, and kept days are shifted
						// down by startDay.
						if (dayNumber < firstDay || dayNumber > endDay)
							continue;
					}
					DayCursors.insertVisit(actd.optInt("poi_id"), actd.optInt("user_poi_id"), dayNumber - startDay, actd.optInt("period_type_id"),
							actd.optInt("order_in_period"), rowId, actd.optString("reservation_code"), actd.optString("type_of_room"), actd.optString("comments"), startTime,
							actd.optInt("visit_duration"), idDestination, actd.optBoolean("is_optional"), actd.optString("booking_url"), actd.optString("reminder"),
							dbFacade);
				}
				dbFacade.setTransactionSuccessful();
				dbFacade.endTransaction();

				// Day tags are inserted in a second transaction, after all visits have been
				// committed.
				dbFacade.beginTransaction();

				for (int i = 0; i < length; i++) {
					if (null != callBack && !callBack.isReady()) {
						break;
					}
					JSONObject actd = visits.optJSONObject(i);
					dayNumber = actd.optInt("day_number");
					if (isOrganizedTravel) {
						if (dayNumber < firstDay || dayNumber > endDay)
							continue;
					}
					// The same day filter and shift as for the visits, so tags land on the same
					// day numbers as their visits.
					DayCursors.insertDayTags(dbFacade, actd.optJSONArray("tags"), actd.optInt("poi_id"), actd.optInt("user_poi_id"), dayNumber - startDay, actd.optInt("period_type_id"),
							actd.optInt("order_in_period"), rowId, idDestination);
				}

				dbFacade.setTransactionSuccessful();
				dbFacade.endTransaction();
				inTransaction = false;

			} catch (Exception e) {
				// Only the transaction opened by this block is ended; the flag is cleared once it
				// has been committed.
				if (inTransaction) {
					dbFacade.endTransaction();
				}
				String prev = "";
				if (!StringUtils.isEmpty((String) null)) {
					prev = null;
				} else {
					prev = "no current app with :";
				}
				prev = prev + "_" + idDestination;
				AppUtils.logErrorWithTag(e, AppUtils.getTag(dbFacade.context), prev);
			}
		}
		// The trip timestamp is stored even when there are no visits or the visit save failed.
		AppPreferences.getInstance(dbFacade.context).setLong("LAST_TIME_TRIP_FETCHED" + idDestination, timestamp_trip);
		return false;
	}

	/**
	 * Ensures a destination row exists for every day of the voyage (inserting missing days).
	 */
	private static void saveDayDestinations(DatabaseManager db, int voyageId, Date[] dates, boolean isOrganizedTravel, int mainTrip_id, String voyageType) {
		boolean isDefaultNew = "default_new".equalsIgnoreCase(voyageType);
		// Only organized voyages with a day list get placeholder days.
		if (isOrganizedTravel && dates != null) {
			ArrayList<Integer> days = new ArrayList<Integer>();
			Cursor cursor = null;
			try {
				// For types other than default_new only rows without a transport type count as
				// covering a day, so a day holding only a flight still gets a placeholder.
				cursor = db.rawQuery(" select distinct zday from zvoyage  left join zdestinations on zvoyage.zidmtrip=zdestinations.zvoyageid  where zvoyage.zidmtrip=  " + voyageId
						+ (isDefaultNew ? "" : " and ifnull(ztransport_type,'')==''"), (String[]) null);
				while (cursor != null && cursor.moveToNext()) {
					Integer int1 = cursor.getInt(0);
					days.add(int1);
				}
			} catch (Exception ex) {
				AppUtils.logError(ex, false);
			} finally {
				AppUtils.closeCursor(cursor);
			}
			ContentValues cv = new ContentValues();
			// Each day number (position plus 1) that is missing gets a row from the day's start to
			// its end; with four dates and days 1 and 3 present, rows for days 2 and 4 are
			// inserted.
			for (int i = 0; i < dates.length; i++) {
				Integer day = i + 1;
				if (!days.contains(day)) {

					cv.clear();
					cv.put("zvoyageid", voyageId);
					cv.put("ZDAY", day);
					cv.put("zstartdate", StringUtils.toStoredTime(dates[i].getTime()));
					cv.put("zenddate", StringUtils.toStoredTime(StringUtils.endOfDay(dates[i]).getTime()));
					cv.put("ZMAINTRIP", mainTrip_id);
					// Placeholders are hidden in the destination view for default_new, as its
					// later per-day rows are.
					if (isDefaultNew) {
						cv.put("ZSHOWINDESTINATION", 0);
					} else {
						cv.put("ZSHOWINDESTINATION", 1);
					}
					db.insert("ZDESTINATIONS", cv);
				}
			}
		}
	}

	/**
	 * Updates the voyage row and merges the changed voyage fields into its stored JSON.
	 */
	public static void updateVoyageJson(DatabaseManager dbFacade, JSONObject jsonVoyage, int voyageId) throws Throwable {

		AppPreferences preferences = AppPreferences.getInstance(dbFacade.context);

		JSONArray message = jsonVoyage.optJSONArray("group_infos");

		// Group infos are saved before the voyage row is updated.
		GroupInfo.saveFromJson(dbFacade, message, "-1", voyageId, true);

		ContentValues cv = new ContentValues();
		String description = jsonVoyage.optString("description");
		cv.put("zdescription", description);
		cv.put("zshouldupdate", "0");
		cv.put("zhas_uber", jsonVoyage.optBoolean("allow_uber") ? 1 : 0);

		// Without stored JSON for the voyage, zjson and the edit permission preference are left
		// unchanged; description, sync flag and uber flag are still written.
		String jsonOldAPIvoyage = VoyageQueries.getVoyageJson(dbFacade, voyageId);
		if (!StringUtils.isEmpty(jsonOldAPIvoyage)) {
			try {
				boolean canEditDestinationAndItinerary = jsonVoyage.optBoolean("user_can_edit_destination_itinerary");
				preferences.setBoolean("USER_CAN_EDIT_DEST_ITI" + voyageId, canEditDestinationAndItinerary);
				// Only the listed keys are overwritten in the stored JSON; every other field keeps
				// its earlier value.
				JSONObject json2 = new JSONObject(jsonOldAPIvoyage);
				json2.put("description", jsonVoyage.optString("description"));
				json2.put("public_url", jsonVoyage.optString("public_url"));
				json2.put("has_journal", jsonVoyage.optBoolean("has_journal"));
				json2.put("has_accommodation_checkin", jsonVoyage.optBoolean("has_accommodation_checkin"));
				json2.put("manage_allow_travellers_tracking", jsonVoyage.optBoolean("manage_allow_travellers_tracking"));
				json2.put("prompt_travellers_before_tracking_gps", jsonVoyage.optBoolean("prompt_travellers_before_tracking_gps"));
				json2.put("user_can_add_accommodations_to_voyage", jsonVoyage.optBoolean("user_can_add_accommodations_to_voyage"));
				json2.put("user_can_add_transports_to_voyage", jsonVoyage.optBoolean("user_can_add_transports_to_voyage"));
				json2.put("user_can_edit_destination_itinerary", canEditDestinationAndItinerary);
				json2.put("menu_items", jsonVoyage.optJSONArray("menu_items"));
				json2.put("mobile_header_pictures", jsonVoyage.optJSONArray("mobile_header_pictures"));
				cv.put("zjson", json2.toString());
			} catch (Throwable e) {
				AppUtils.logError(e, false);
			} finally {
				// The tracking preferences are reset whether or not the merge succeeded.
				preferences.remove("KTTSSL");
				preferences.setBoolean("HAS_TRACKING_ACTIVED", true);
			}
		}

		dbFacade.update("ZVOYAGE", "zidmtrip=" + voyageId, cv);

	}

	/**
	 * Saves the suggested POI tag of a destination and links its POIs to that tag.
	 */
	private static void saveSuggestedPois(DatabaseManager dbFacade, ContentValues cv, JSONObject destination, int destination_id) {

		// All errors are logged and not rethrown, so a bad suggestion block does not abort the
		// destination save.
		try {
			if (destination.has("suggested_pois")) {
				cv.clear();

				JSONObject suggested_pois = destination.optJSONObject("suggested_pois");

				int _id = -1;

				JSONObject tag = suggested_pois.optJSONObject("tag");
				if (tag != null) {
					cv.put("zname", tag.optString("name"));
					cv.put("ZSKU", tag.optString("product_sku"));
					if ("prod".equalsIgnoreCase(tag.optString("type"))) {
						cv.put("zidmtrip", tag.optInt("id"));
					} else {
						cv.put("zidshare", tag.optInt("id"));
					}
					// The tag row uses insertRow, unlike the insert used by saveTags.
					dbFacade.insertRow("ZTAGTRAVEL", cv);
				}

				cv.clear();
				// Without a tag, or with an id of 0 or less, the method returns and the
				// destination's existing links are kept.
				_id = (tag != null) ? tag.optInt("id") : -1;
				if (_id > 0) {
					// Existing links are replaced for this destination only.
					dbFacade.delete("ZMODELTRAVELTAG", "ZDESTINATIONID=" + destination_id);
				} else {
					return;
				}
				try {
					JSONArray pois = suggested_pois.optJSONArray("pois");

					// Type, tag and destination stay in cv for every POI; only the two ids are
					// overwritten per row.
					cv.put("ZMODELTYPE", "poi");
					cv.put("ztag", _id);
					cv.put("ZDESTINATIONID", destination_id);
					for (int j = 0; pois != null && j < pois.length(); j++) {
						JSONObject poi = pois.optJSONObject(j);
						int user_poi_id = poi.optInt("user_poi_id");
						int poi_id = poi.optInt("id");
						cv.put("ZMODELIDSHARE", user_poi_id);
						cv.put("ZMODELID", poi_id);
						dbFacade.insertRow("ZMODELTRAVELTAG", cv);
					}
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Copies the guide file of a destination into the favorites folder if it is missing there.
	 */
	private static void storeGuideFiles(AppPaths paths, AppPreferences preferences, JSONObject destination, String sku, boolean isGhostCity, int destId) {

		String dirTarget = paths.getTargetDir();
		String add = "";

		// A ghost city's file name includes its destination id, while other destinations use only
		// the SKU, so destinations sharing a guide share one file.
		if (isGhostCity) {
			preferences.setString("ghost_city_" + destId, destination.toString());
			File ghostCityFile = new File(dirTarget + "/" + paths.toFileName("ghost_city_" + destId));
			if (ghostCityFile.exists()) {
				ghostCityFile.delete();
			}
			add = sku + "_" + destId;
		} else {
			add = sku;
		}

		String targetFile = paths.toFileName(add);
		String sourceFile = paths.toFileName(targetFile);

		String dirFavoriteDes = paths.getFavoritesDir() + "/" + targetFile;

		File tmpFile = new File(dirFavoriteDes);
		// The copy runs only when the favorites file is missing and the source exists; a failed
		// copy is logged and not thrown.
		if (!tmpFile.exists()) {
			if (new File(dirTarget + "/" + sourceFile).exists()) {
				try { StringUtils.copyFile(tmpFile, dirTarget + "/" + sourceFile); } catch (java.io.IOException e) { AppUtils.logException(e, false); }
			}
		}
		// The flag key embeds the SKU's hash code and the destination id.
		preferences.storeFlag("HAS_DEFAULT_FAVORITE_" + sku.hashCode() + "-" + destId, false);
	}

	/**
	 * Passes the tracking flag to DownloadStarter.startImport.
	 */
	public static void updateTrackingState(Context context, boolean trackingEnable) {
		DownloadStarter.startImport(context, trackingEnable);
	}

	/**
	 * Converts a selected flight into the transport format used by the API.
	 */
	public static JSONObject convertFlightToTransport(JSONObject selectedFlight, String comments, String reservationNumber, JSONArray travellers) {
		JSONObject transport = null;
		try {
			transport = new JSONObject();
			// Every converted flight gets transport_type "plane" and is not active for every
			// traveler.
			transport.put("active_for_every_traveler", false);
			transport.put("transport_type", "plane");
			JSONObject carrier = selectedFlight.optJSONObject("carrier");
			if (carrier != null) {
				transport.put("airline_company", carrier.optString("name"));
				// The number joins the carrier's IATA code and the flight number with a space, for
				// example "AB 123".
				transport.put("transport_number", String.format("%s %s", carrier.optString("iata"), selectedFlight.optString("flightNumber")));
			}
			JSONObject arrivalAirport = selectedFlight.optJSONObject("arrivalAirport");
			if (arrivalAirport != null) {
				transport.put("arrival_city", arrivalAirport.optString("city"));
				transport.put("arrival_airport", arrivalAirport.optString("name"));
				transport.put("arrival_airport_iata", arrivalAirport.optString("iata"));
				JSONObject location = new JSONObject();
				location.put("latitude", arrivalAirport.optDouble("latitude"));
				location.put("longitude", arrivalAirport.optDouble("longitude"));
				transport.put("arrival_location", location);
			}
			JSONObject departureAirport = selectedFlight.optJSONObject("departureAirport");
			if (departureAirport != null) {
				transport.put("departure_city", departureAirport.optString("city"));
				transport.put("departure_airport", departureAirport.optString("name"));
				transport.put("departure_airport_iata", departureAirport.optString("iata"));
				JSONObject location = new JSONObject();
				location.put("latitude", departureAirport.optDouble("latitude"));
				location.put("longitude", departureAirport.optDouble("longitude"));
				transport.put("departure_location", location);
			}
			// The input carries milliseconds; the output's 'Z' is literal text, and its digits are
			// in whatever zone the formatter holds at that moment.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			SimpleDateFormat formatterRet = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

			if (departureAirport != null) {
				try {
					String timeZoneRegionName = departureAirport.optString("timeZoneRegionName");
					if (!StringUtils.isEmpty(timeZoneRegionName)) {
						TimeZone timeZone = TimeZone.getTimeZone(timeZoneRegionName);
						// Both formatters share this zone; when the arrival airport has no zone
						// name, the departure zone stays in effect for the arrival time.
						formatter.setTimeZone(timeZone);
						formatterRet.setTimeZone(timeZone);
					}
					String timeStr = selectedFlight.optString("departureTime");
					if (!StringUtils.isEmpty(timeStr)) {
						Date date = formatter.parse(timeStr);
						if (date != null) {
							transport.put("departure_date", formatterRet.format(date));
						}
					}
				} catch (Exception e) {
					// A bad departure time is logged and leaves departure_date out without
					// stopping the conversion.
					AppUtils.logError(e, false);
				}
			}

			if (arrivalAirport != null) {
				try {
					String timeZoneRegionName = arrivalAirport.optString("timeZoneRegionName");
					if (!StringUtils.isEmpty(timeZoneRegionName)) {
						TimeZone timeZone = TimeZone.getTimeZone(timeZoneRegionName);
						formatter.setTimeZone(timeZone);
						formatterRet.setTimeZone(timeZone);
					}
					String timeStr = selectedFlight.optString("arrivalTime");
					if (!StringUtils.isEmpty(timeStr)) {
						Date date = formatter.parse(timeStr);
						if (date != null) {
							transport.put("arrival_date", formatterRet.format(date));
						}
					}
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}
			}

			if (!StringUtils.isEmpty(comments)) {
				transport.put("comments", comments);
			}
			if (!StringUtils.isEmpty(reservationNumber)) {
				transport.put("reservation_reference", reservationNumber);
			}

			// travelers_details is added only for a non-empty array; any exception in the method
			// logs and makes it return null.
			if (travellers.length() > 0) {
				transport.put("travelers_details", travellers);
			}
		} catch (Exception e1) {
			AppUtils.logError(e1, false);
			transport = null;
		}
		return transport;
	}

	/**
	 * Same day search as findDayIndex, but with no match or a null list it returns 0, which
	 * saveDestination treats as "insert no row".
	 */
	private static int findDayMatch(Date date, Date[] dates) {
		int result = 0;

		if (dates != null) {
			for (int i = 0; i < dates.length; i++) {
				if (StringUtils.isInRange(dates[i], StringUtils.endOfDay(dates[i]), date)) {
					result = i + 1;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Inserts accommodation (hotel) entries from the API response into the local DB.
	 */
	private static void saveAccommodations(DatabaseManager dbFacade, int voyageId, ContentValues cv, AppPreferences preferences, SimpleDateFormat sdfInsert, int mainTrip_id, String guideSku,
			JSONArray accommodations, int destination_id, SyncCallback callBack) throws ParseException, JSONException {
		// tmpMap maps user_poi_id to the accommodation id and reversedtmpMap the other way, for
		// example {"55":9} and {"9":55}; entries with user_poi_id 0 share the key "0", and the
		// last one wins.
		JSONObject tmpMap = new JSONObject();
		JSONObject reversedtmpMap = new JSONObject();
		for (int id_accommodation = 0; accommodations != null && id_accommodation < accommodations.length() && (null == callBack || callBack.isReady()); id_accommodation++) {

			JSONObject accommodation = accommodations.optJSONObject(id_accommodation);
			if (accommodation == null) {
				continue;
			}

			cv.clear();

			cv.put("zuserid", accommodation.optString("creator_id"));
			// zidmtrip holds the destination id, not the accommodation id; ZISACCOMMODATION marks
			// the row as a hotel.
			cv.put("zidmtrip", destination_id);

			String date1 = accommodation.optString("start_date");
			if (!StringUtils.isEmpty(date1)) {
				// Accommodation dates are date-only and read as midnight GMT.
				cv.put("zstartdate", sdfInsert.parse(date1).getTime());
			}

			String date2 = accommodation.optString("end_date");
			if (!StringUtils.isEmpty(date2)) {
				cv.put("zenddate", sdfInsert.parse(date2).getTime());
			}

			int poi_id = accommodation.optInt("poi_id");
			int user_poi = accommodation.optInt("user_poi_id");

			tmpMap.put(String.valueOf(user_poi), accommodation.optInt("id"));
			reversedtmpMap.put("" + accommodation.optInt("id"), user_poi);

			// BEGIN: Add address in hotel/accommodation
			cv.put("zaddress", accommodation.optString("address"));
			// END: Add address in hotel/accommodation

			if (poi_id > 0) {
				cv.put("ZPOI_ID", poi_id);
			}
			if (user_poi > 0) {
				cv.put("ZUSER_POI", user_poi);
			}

			cv.put("zname", accommodation.optString("name"));

			String txt = accommodation.optString("reservation_code");
			if (!StringUtils.isEmpty(txt)) {
				// Reservation code and phone are stored through preferences.encode; an empty value
				// is stored as "".
				cv.put("zrv_code", preferences.encode(txt));
			} else {
				cv.put("zrv_code", "");
			}

			txt = accommodation.optString("phone");
			if (!StringUtils.isEmpty(txt)) {
				cv.put("zrv_phone", preferences.encode(txt));
			} else {
				cv.put("zrv_phone", "");
			}

			cv.put("zvoyageid", voyageId);
			cv.put("zguidesku", guideSku);

			cv.put("ZMAINTRIP", mainTrip_id);
			cv.put("ZSHOWINDESTINATION", 1);
			cv.put("ZISACCOMMODATION", 1);
			dbFacade.insert("ZDESTINATIONS",
					cv);

			DestinationQueries.hasDestinationTranslation(dbFacade, destination_id);

			/// BEGIN Get tranlation names for poi in accommodations
			if (accommodation.has("translations")) {
				JSONObject transKeys = accommodation.optJSONObject("translations");
				if (transKeys != null) {
					Iterator<String> iterator = transKeys.keys();
					while (iterator != null && iterator.hasNext() && (null == callBack || callBack.isReady())) {
						String key = iterator.next();
						String name = transKeys.optString(key);
						try {

							cv.clear();
							cv.put("zname", name);

							// Translations attach to poi_id when it is positive, otherwise to
							// user_poi; with neither, the row has only name and language.
							if (poi_id > 0) {

								cv.put("zmodeltype", "poi");
								cv.put("ZMODELID", poi_id);
								cv.put("ZMODELIDSHARE", -1);
							} else if (user_poi > 0) {
								cv.put("zmodeltype", "poi");
								cv.put("ZMODELID", -1);
								cv.put("ZMODELIDSHARE", user_poi);
							}

							cv.put("zlanguage", key);

							dbFacade.insertValues("ZTRANSLATION", cv);
						} catch (Throwable e) {
							AppUtils.logError(e, false);
						}
					}
				}
			} // end if poi.has("translations")

		} // end for accommodations

		// Both maps are written even when nothing was added, which stores "{}".
		preferences.setString("HACK_ACCO_ID_RELATION_POI_" + guideSku + "_" + destination_id, tmpMap.toString());

		preferences.setString("HACK_ACCO_ID_RELATION_POI2_" + guideSku + "_" + destination_id, reversedtmpMap.toString());
	}

	public static void clearState() {
		// do nothing
	}

	public static void releaseResources() {
		// do nothing
	}
}
