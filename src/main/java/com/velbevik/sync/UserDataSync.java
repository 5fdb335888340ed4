/*
 * Synchronises a user's trip data with a remote server. Static fetch methods build a JSON request
 * from device type, udid, guide location and sku, and an authentication token, then send it
 * encrypted and Base64-encoded and return the server's JSON. Import methods write fetched trips,
 * user pois, pictures and suggested itineraries into the local database. Instance upload methods
 * use the DatabaseManager given at construction to gather modified pois, favorites, deleted
 * objects and the current itinerary, post them as a multipart form with an encrypted header, and
 * store the server ids returned for local pois. Failures are reported through AppUtils and turned
 * into null, false or -1 rather than thrown.
 */
package com.velbevik.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;

import com.Kurdistan_tourism.guide.R;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.velbevik.dao.CoreDataStack;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.PhotoStorage;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.DownloadStarter;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.dao.services.SyncTask;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.http.FormDataPart;
import com.velbevik.handler.http.HttpClient;
import com.velbevik.handler.http.HttpHeader;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.model.DayCursors;
import com.velbevik.model.FileManager;
import com.velbevik.model.GuideCache;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.model.TripInfo;
import com.velbevik.model.TripPayload;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Codec;
import com.velbevik.tools.S3Transfers;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataSync {

	/**
	 * Database used by the instance upload methods; the static methods take their own
	 * DatabaseManager argument instead.
	 */
	private DatabaseManager database;

	public UserDataSync(DatabaseManager base){
		super();
		database = base;
	}

	/**
	 * Fetches the user's favorites together with the user pois.
	 * Returns null when the request fails.
	 */
	public static JSONObject fetchUserFavorites(Context context, DatabaseManager base){
		try {
			JSONObject paramsRequest = new JSONObject();
			paramsRequest.put("device_type", 
					AppPreferences.getInstance(context).deviceInfo);
			paramsRequest.put("udid", AppUtils.getUdid(context));

			// Index 0 of the guide info is sent as location and index 1 as guide_sku, but only
			// when the array is non-null with at least three entries; otherwise the request goes
			// without both keys.
			Object[] params = GuideCache.getGuideInfo(base);
			if (params!=null && params.length >= 3 ) {
				// guide_sku
				paramsRequest.put("guide_sku", params[1]);
				// location 
				paramsRequest.put("location", params[0]);
			}

			paramsRequest.put("authentication_token",
					AppPreferences.getInstance(context).getUserAccount(context).getShareText(context));

			byte[] encryptedParams = null;

			// The request JSON is UTF-8 encoded, encrypted with a key built from three string
			// resources, then Base64-encoded as the POST body. fetchUserItineraries and
			// uploadFavorites use the same resource set, while suggested itineraries and
			// uploadItinerary each use another.
			encryptedParams = StringUtils.encrypt(paramsRequest.toString()
					.getBytes("UTF-8"), StringUtils.buildKey(
							context.getString(R.string.LPUOKTYJRTHERGYT_sk), 
							context.getString(R.string.LPUOKTYJRTHERGYT_em), 
							context.getString(R.string.LPUOKTYJRTHERGYT_ss)));


			HttpResponse hr = HttpClient.post("https://guide-sync.example/get_user_favorites_with_user_pois", 
					(Base64Codec.encode(encryptedParams)),
					context);
			// A non-successful response, a body that is not valid JSON, or any thrown exception
			// all end in null; exceptions are reported and never rethrown.
			if (hr.isSuccessful()) {
				return new JSONObject((String)hr.body);
			}
		} catch (Exception e) {
			AppUtils.reportException(e, false);
		} 
		return null;
	}

	/**
	 * Fetches the user's itineraries together with the user pois.
	 * Returns {"result" : 203} when the server answers 203, null on failure.
	 */
	public static JSONObject fetchUserItineraries(Context context, DatabaseManager base){
		new Tracer((short) 0);
		try {
			JSONObject paramsRequest = new JSONObject();
			paramsRequest.put("device_type", 
					AppPreferences.getInstance(context).deviceInfo);
			paramsRequest.put("udid", AppUtils.getUdid(context));

			// get location and guide sku
			Object[] params = GuideCache.getGuideInfo(base);

			if (params!=null && params.length >= 3 ) {
				// guide_sku
				paramsRequest.put("guide_sku", params[1]);
				// location 
				paramsRequest.put("location", params[0]);
			}

			paramsRequest.put("authentication_token", 
					AppPreferences.getInstance(context).getUserAccount(context).getShareText(context));

			byte[] encryptedParams = null;

			encryptedParams = StringUtils.encrypt(paramsRequest.toString()
					.getBytes("UTF-8"), StringUtils.buildKey(context.getString(R.string.LPUOKTYJRTHERGYT_sk), 
							context.getString(R.string.LPUOKTYJRTHERGYT_em), 
							context.getString(R.string.LPUOKTYJRTHERGYT_ss)));

			HttpResponse hr = HttpClient.post("https://guide-sync.example/get_user_itineraries_with_user_pois", 
					(Base64Codec.encode(encryptedParams)), 
					context);
			// Status 203 becomes a small marker object {"result": 203} so callers can tell it
			// apart from a failure, 200 returns the parsed body, and any other status falls
			// through to null.
			int statusCode = hr.statusCode;

			if (statusCode == 203) {
				return new JSONObject("{\"result\" : 203}");
			} else
				if (statusCode == 200) {
					// there are some itineraries
					return new JSONObject((String)hr.body);
				}
		} catch (Exception e) {
			AppUtils.reportException(e, false);
		} 
		return null;
	}

	/**
	 * Loads the itinerary matching tp.tripId, marks it as a shared, synced, active user trip and
	 * saves it after resetting the current itinerary, then adds its visits in one transaction.
	 * Returns true when all of this completes, or false after reporting any exception.
	 */
	public static boolean importTrip(TripPayload tp, DatabaseManager base){
		try {
			Itinerary itin = Itinerary.fromServerId(tp.tripId, base);

			itin.isShared = 1;
			itin.isSynced = 1;
			itin.name = tp.name;
			// Start and end times pass through StringUtils.normalizeTime before they are stored.
			itin.setStartTime(StringUtils.normalizeTime(tp.startDate.getTime()));
			itin.setEndTime(StringUtils.normalizeTime(tp.endDate.getTime()));

			itin.isUserTrip = true;
			itin.isActive = true;
			itin.idShare = tp.tripId;
			itin.userId = tp.userId;

			// The trip url is set only for a non-empty share code; otherwise the loaded itinerary
			// keeps whatever tripUrl it already had.
			if (tp.shareCode!=null && tp.shareCode.length() > 0)
				itin.tripUrl = "https://guide-sync.example/trip/" + tp.shareCode;

			Itinerary.resetCurrent(base);

			Itinerary.save(itin, false, true, base);

			// Add the Poi Cursors in the trip.
			JSONObject poiCursor;
			int length = tp.visits.length();
			// Visits point to the trip by its local primary key, looked up in ztrip from the share
			// id, so this lookup has to come after the save above.
			int tripOrderId = base.getPrimaryKey(itin.idShare, "ztrip");

			// make it in transaction
			base.beginTransaction();
			// If any visit throws, setTransactionSuccessful is skipped and endTransaction rolls
			// back every visit of this call. The exception then reaches the outer catch and the
			// method returns false, but the itinerary save made before the transaction stays in
			// place.
			try {
			for (int i = 0; i < length; i++) {
				poiCursor = tp.visits.optJSONObject(i);
				DayCursors.addVisit(poiCursor.optInt("poi_id"),
						poiCursor.optInt("user_poi_id"), 
						poiCursor.optInt("day_number"), 
						poiCursor.optInt("period_type_id"), 
						poiCursor.optInt("order_in_period"), 
						tripOrderId,
						base);
			}

				base.setTransactionSuccessful();
			} finally {
				base.endTransaction();
			}
			return true;

		} catch (Exception e) {
			AppUtils.reportException(e, false);
		}
		return false;
	}

	/**
	 * Imports user pois and their pictures from upjArray and stops early once acyncTask is no
	 * longer ready. It then flushes the core data stack, sets a per-city force-picture-sync flag
	 * and starts a download for the current city. A null array returns at once and skips all of
	 * these closing steps.
	 */
	public static void importUserPois(SimpleDateFormat dateTimeFormatter,
			DatabaseManager base, JSONArray upjArray, Context context, SyncTask acyncTask) {

		if (upjArray == null) 
			return;

		int length = upjArray.length();
		AppPreferences prefs = AppPreferences.getInstance(context);
		new Tracer('\0');
		JSONObject poiJSONObject, poiPictureJSONObject;

		Poi p;
		FileManager up;

		// Each poi is handled in its own try, so a malformed entry is reported and the loop moves
		// on to the next index.
		for (int i = 0; i < length && acyncTask.isReady(); i++) {
			try {
				// iterate user pois
				poiJSONObject = upjArray.getJSONObject(i);

				p = Poi.fromJson(poiJSONObject);

				JSONArray pictureJSONArray = poiJSONObject.optJSONArray("pictures");

				// Pictures are saved before their poi. A failing picture ends only the remaining
				// pictures of this poi, and the poi itself is still saved afterwards.
				if (pictureJSONArray != null){
					try {
						for (int j = 0, pictureLength = pictureJSONArray.length(); j < pictureLength
								&& acyncTask.isReady(); j++) {
							up = new FileManager();
							poiPictureJSONObject = 
									pictureJSONArray.optJSONObject(j);

							up.poiId = 
									poiPictureJSONObject
									.optInt("poi_id");

							up.userPoiId = 
									poiPictureJSONObject
									.optInt("user_poi_id");

							// A date_picture that the formatter cannot parse throws
							// ParseException, which ends the picture loop for this poi through the
							// catch below.
							up.setDate(
									dateTimeFormatter.parse(
											poiPictureJSONObject.optString("date_picture"))
									);

							up.userId =
									poiPictureJSONObject.
									optInt("user_id");

							up.id = 
									poiPictureJSONObject
									.optInt("id");
							up.fileName = 
									poiPictureJSONObject
									.optString("image_file_name");
							up.setLatitude(poiPictureJSONObject
									.optDouble("latitude"));
							up.setLongitude(poiPictureJSONObject
									.optDouble("longitude"));
							// position comes from the JSON when the key is present; otherwise
							// is_main maps to 1 and anything else to 0. For example, {"is_main":
							// true} gives 1, while {"position": 3, "is_main": true} gives 3.
							up.position = 
									poiPictureJSONObject.has("position") ? 
											poiPictureJSONObject.optInt("position")
											: poiPictureJSONObject.optBoolean("is_main") ? 1 : 0;
											FileManager.save(up, false, base);
						}
					} catch (Exception e) {
						AppUtils.reportException(e, false);
					}
				}

				Poi.save(p, false, null, false, base);
			} catch (Exception e) {
				AppUtils.reportException(e, false);
			}
		}

		try {
			// The flush runs even when the loop stopped early because the task was no longer
			// ready, so pois saved before the stop are still flushed.
			CoreDataStack.getInstance(base.context).flush();
		} catch (Exception ec) {
			AppUtils.reportException(ec, false);
		}
		// write at the end
		AppSettings.init(context);
		// The flag key is the fixed prefix with the city from AppSettings appended, so each city
		// keeps its own flag.
		prefs.putBoolean("KY_FORCE_SYNC_PIC" + AppSettings.getCity(),
				true);

		AppSettings.init(context);
		// The download starts even when some pois failed, because errors inside the loop are only
		// reported.
		DownloadStarter.startDownload(context, AppSettings.getCity(),
				AppSettings.isPoiTranslated(context), AppSettings.getCategoryId(context), true, false);
	}

	/**
	 * Downloads the suggested itineraries of the given city and stores them locally,
	 * with their trip infos, visits and kml files.
	 * @return always true
	 */
	public static boolean fetchSuggestedItineraries(
			String city, final Context context, final SyncCallback syncTask){
		// Requests the suggested list and, when it is non-empty and the task is ready, deletes the
		// city's stored itineraries before rebuilding each one from the response. The delete comes
		// before any import, so a task that stops part-way leaves the city with only the
		// itineraries imported up to that point.
		try {
			new Tracer();

			DatabaseManager base = DatabaseManager.getInstance(context);

			JSONArray userItineraries = requestSuggestedItineraries(city, context, base);

			if (userItineraries != null && userItineraries.length() > 0 && syncTask.isReady()) {

				new SparseIntArray();
				// Readiness is checked again here and before each itinerary. A stop returns true
				// just as completion does, so the result cannot tell the two apart.
				if (!syncTask.isReady())
					return true;

				int itinerariesLength = userItineraries.length();
				// progress holds {current index, total}; index 0 is overwritten with i after each
				// itinerary and passed to onDataReady.
				int[] progress = new int[]{1, itinerariesLength};

				Itinerary.deleteForCity(city, base);

				SimpleDateFormat sd  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// updated_at strings are read as GMT in the yyyy-MM-dd'T'HH:mm:ss pattern. A value
				// that does not match makes parse throw, which skips the rest of that itinerary
				// after its kml files.
				sd.setTimeZone(TimeZone.getTimeZone("GMT"));

				for (int i = 0; i < itinerariesLength; i++) {

					if (!syncTask.isReady())
						return true;

					Itinerary it = new Itinerary();

					// a failing itinerary is reported and the next one is imported
					try {
						JSONObject userItineraryObject;
						userItineraryObject = userItineraries.optJSONObject(i);

						try {
							// Kml files are fetched only for itineraries with a kml_urls object
							// and a positive id. Each key of kml_urls is a map id that must parse
							// as an integer and, with the city and the itinerary id, names the
							// target file. Download failures are reported without skipping the
							// itinerary's data.
							if (userItineraryObject.has("kml_urls")) {
								if (userItineraryObject.optInt("id") > 0 ) {
									// download the kml files of the itinerary
									JSONObject kmlUrl = userItineraryObject.optJSONObject("kml_urls");
									Iterator<?> mapsIds = kmlUrl.keys();
									String currentMapID = "";
									File kml;

									while(mapsIds.hasNext() ) {
										currentMapID = mapsIds.next().toString();
										kml = AppPaths.getInstance(context).getKmlFile(city, userItineraryObject.optInt("id"), Integer.valueOf(currentMapID));
										FileDownloader.download(kmlUrl.optString(currentMapID), kml, context);
									}
								}
							}
						} catch (Exception e) {
							AppUtils.reportException(e, false);
						}

						it.guideId = userItineraryObject.optInt("guide_id");
						it.name = userItineraryObject.optString("name");
						it.userId = userItineraryObject.optInt("user_id");
						it.idShare = userItineraryObject.optInt("id");
						it.isTemplate = 
								userItineraryObject.optBoolean("is_template");
						// isUserTrip is always the opposite of is_template.
						it.isUserTrip = !it.isTemplate;
						it.isActive = 
								userItineraryObject.optBoolean("is_active");
						it.duration = StringUtils.toDuration(
								userItineraryObject.optInt(
										"nb_days"),
										userItineraryObject.optInt("nb_hours"),
										userItineraryObject.optInt("nb_minutes"));

						String updatedAt = userItineraryObject
								.optString("updated_at");
						it.updatedAt = sd.parse(updatedAt).getTime();

						// Any stored trip with the same share id is deleted first, so importing
						// the same itinerary again replaces it instead of duplicating it.
						base.delete("ztrip", "zidshare=" + it.idShare);

						Itinerary.save(it, true, true, base);

						// Trip infos link to this trip through the server id, not through a local
						// key.
						int userTripID = it.idShare;

						// add trip_infos to db
						JSONArray trip_infos = 
								userItineraryObject.optJSONArray("trip_infos");

						if (trip_infos != null) {
							JSONObject trip_info;
							int tripInfosLength = trip_infos.length();

							// Trip infos are written in one transaction. If the task stops, the
							// loop breaks but the transaction is still marked successful, so infos
							// written before the break are kept.
							base.beginTransaction();
							try {
							for (int ti = 0; ti < tripInfosLength; ti++) {

								if (!syncTask.isReady()) {
									break;
								}

								new Tracer();
								TripInfo tripInfo = new TripInfo();
								trip_info = trip_infos.getJSONObject(ti);
								tripInfo.id = 
										trip_info.optInt("id");

								// A missing or empty name falls back to the itinerary's name.
								String name = trip_info.optString("name");

								// the name is inherited from trip if it is not set on server
								if (!StringUtils.isEmpty(name)) 
									tripInfo.name = name;
								else
									tripInfo.name = it.name;

								tripInfo.languageCode = StringUtils.sanitize(trip_info
										.optString("language_code"));

								tripInfo.description = StringUtils.sanitize(trip_info
										.optString("description"));

								tripInfo.theme = StringUtils.sanitize(trip_info
										.optString("theme"));

								tripInfo.tripId = userTripID;

								TripInfo.save(tripInfo, base);
							}

								base.setTransactionSuccessful();
							} finally {
								base.endTransaction();
							}
						}

						// add pois to trips
						JSONArray tVisits = 
								userItineraryObject.optJSONArray("visits");

						// delete the visits of the trip
						DayCursors.deleteVisits(userTripID, base);

						// tripOrderID
						int tripOrderID = base.getPrimaryKey(userTripID, "ztrip");

						// Old visits were deleted before this check, so an itinerary without a
						// visits array ends up with none. New visits use the trip's local primary
						// key, looked up from its share id after the save.
						if (tVisits != null) {
							JSONObject tVisit;
							int tVisitsLength = tVisits.length();

							base.beginTransaction();
							try {
							for (int j = 0; j < tVisitsLength; j++) {
								if (!syncTask.isReady()) {
									break;
								}
								tVisit = tVisits.optJSONObject(j);
								// Each visit is inserted with -1 in the server id position, as the
								// inline comment marks, and null in the argument after the trip
								// key.
								DayCursors.insertVisit(
										-1, // serverID
										tVisit.optInt("poi_id"),
										tVisit.optInt("day_number"),
										tVisit.optInt("period_type_id"),
										tVisit.optInt("order_in_period"), 
										tripOrderID, null, base);
							}

								base.setTransactionSuccessful();
							} finally {
								base.endTransaction();
							}
						}
					} catch (Exception e) {
						AppUtils.reportException(e, false);
					}

					// progress[0] receives the zero-based index i. onDataReady is considered only
					// for lists longer than 20 and is passed an empty message and null.
					progress[0] = i;
					if (itinerariesLength > 20 && i == i/itinerariesLength) {
						syncTask.onDataReady(progress,
								"", 
								null);
					}
				}
			}

			return true;
		} catch (Exception e) {
			// failures outside a single itinerary end the import without a report
		}

		// Reached only after an exception outside the per-itinerary handling; the result is still
		// true.
		return true;
	}

	/**
	 * Posts the guide info for city sf, encrypted with its own resource key set. Returns the
	 * parsed array, or null when the response fails, when the body is exactly "[]\n", or when an
	 * exception is reported together with the url. A bare "[]" still parses to an empty array,
	 * which the caller's length check treats like null.
	 */
	private static JSONArray requestSuggestedItineraries(String sf,
			Context context, DatabaseManager base) {

		// url is declared outside the try so that the error report in the catch can include it.
		String url = null;
		try {
			url = "https://guide-sync.example/suggested_itineraries";
			JSONObject paramsRequest = new JSONObject();
			paramsRequest.put("device_type", 
					AppPreferences.getInstance(context).deviceInfo);
			paramsRequest.put("udid", AppUtils.getUdid(context));

			// get location and guide sku
			Object[] params = GuideCache.getGuideInfoForCity(sf,base);
			if (params!=null && params.length >= 3 ) {
				// guide_sku
				paramsRequest.put("guide_sku", params[1]);
				// location 
				paramsRequest.put("location", params[0]);
			}

			HttpResponse hr = HttpClient.post("https://guide-sync.example/suggested_itineraries", 
					(Base64Codec.encode(StringUtils.encrypt(paramsRequest.toString()
							.getBytes("UTF-8"), StringUtils.buildKey(context.getString(R.string.WOEPRQEGRFLGERGREG_sk), 
									context.getString(R.string.WOEPRQEGRFLGERGREG_em), 
									context.getString(R.string.WOEPRQEGRFLGERGREG_ss))))), 
									context);

			if (hr.isSuccessful()) {
				String toParse = (String)hr.body;
				if (!"[]\n".equalsIgnoreCase(toParse)) // no matching trips ?
					return new JSONArray(toParse);
			}
		} catch (Exception e) {
			AppUtils.reportError(e, true, url);
		}

		return null;
	}

	/**
	 * Uploads the user pois and the user favorites.
	 * @return 1 on success, otherwise the HTTP status, or -1 on error
	 */
	public int uploadFavorites(Context context) {
		try {
			JSONObject paramsRequest = new JSONObject();
			paramsRequest.put("device_type", 
					AppPreferences.getInstance(context).deviceInfo);
			paramsRequest.put("udid", AppUtils.getUdid(context));

			// get location and guide sku
			Object[] params = GuideCache.getGuideInfo(database);

			if (params!=null && params.length >= 3 ) {
				// guide_sku
				paramsRequest.put("guide_sku", params[1]);
				// location 
				paramsRequest.put("location", params[0]);
			}

			paramsRequest.put("authentication_token", 
					AppPreferences.getInstance(context).getUserAccount(context).getShareText(context));

			byte[] paramsBytes = StringUtils.encrypt(paramsRequest.toString()
					.getBytes("UTF-8"), StringUtils.buildKey(context.getString(R.string.LPUOKTYJRTHERGYT_sk), 
							context.getString(R.string.LPUOKTYJRTHERGYT_em), 
							context.getString(R.string.LPUOKTYJRTHERGYT_ss)));

			// params about user
			JSONObject userParamsRequest = new JSONObject();
			JSONArray modifiedPoiObjects = new JSONArray();
			Poi.putModified(modifiedPoiObjects, database);
			userParamsRequest.put("user_pois", modifiedPoiObjects);		

			putUserFavorites(userParamsRequest);
			byte[] userParamsBytes = StringUtils.encrypt(userParamsRequest.toString()
					.getBytes("UTF-8"), StringUtils.buildKey(context.getString(R.string.LPUOKTYJRTHERGYT_sk), 
							context.getString(R.string.LPUOKTYJRTHERGYT_em), 
							context.getString(R.string.LPUOKTYJRTHERGYT_ss)));

			HttpResponse hr = HttpClient.postMultipart("https://guide-sync.example/save_user_favorites", true,
					new FormDataPart(
							MultipartBody.Part.createFormData(
									"user_data[data]", 
									Base64Codec.encode(userParamsBytes))),
									new HttpHeader("X-mTrip-Dict", Base64Codec.encode(paramsBytes)),
									context);

			int statusCode = hr.statusCode;
			if (statusCode == HttpURLConnection.HTTP_OK) {
				String toParse = (String)hr.body;
				if (toParse != null) {
					JSONObject responseJSONObject = new JSONObject(toParse);
					// see what has been succesfully saved
					JSONObject user_poi_ids = responseJSONObject.optJSONObject("user_poi_ids");

					if (user_poi_ids != null) {
						// user_poi_ids maps each local id to its server id. Each ZPOI row whose
						// ZIDLOCAL matches the key gets that zidshare and a zsharedAt sync time.
						// Single quotes in the key are doubled so that the key stays a single
						// string literal in the clause.
						Iterator<?> idArrays = user_poi_ids.keys();
						ContentValues cv = new ContentValues();
						try {
							while (idArrays.hasNext()) {
								String local_id = idArrays.next().toString();

								// store the sync time too
								cv.put("zsharedAt", StringUtils.now());
								cv.put("zidshare", user_poi_ids.optInt(local_id));
								database.update("ZPOI", 
										"ZIDLOCAL" + 
										" like '" + local_id.replace("'", "''") + "'", cv); // update for server id
								// cv is cleared on each pass so that values from one key never
								// carry into the next update.
								cv.clear();
							}
						} catch (Throwable th) {
							// A failed update stops the remaining id updates, but the method still
							// returns 1 because the upload itself succeeded.
							AppUtils.reportException(th, false);
						}
					}

					return 1;
				}
			}

			return statusCode;
		} catch (Exception e) {
			AppUtils.reportException(e, false);
		}
		return -1;
	}

	/**
	 * Adds user_favorites from the favorites query. Each row is identified by its server poi id if
	 * positive, else by its share id if positive, else by its local id; a row with none of these
	 * still adds an empty object. Query errors are reported and the rows read so far are still
	 * sent, and the cursor is closed in every case.
	 */
	private void putUserFavorites(JSONObject userParamsRequest) throws JSONException {
		Cursor c = null;
		try {
			JSONArray poiIds = new JSONArray();
			try {
				c = database.queryFavorites();
				while (null != c && c.moveToNext()) {
					JSONObject poi = new JSONObject();

					int serverId = c.getInt(c.getColumnIndex(
							"ZA_ZIDMTRIP"));

					int shareId = c.getInt(c.getColumnIndex(
							"ZA_ZIDSHARE"));

					String local_id = 
							c.getString(c.getColumnIndex("ZA_ZIDLOCAL"));

					if (serverId > 0) {
						poi.put("poi_id", serverId);
					} else if (shareId > 0) {
						poi.put("user_poi_id", shareId);
					} else if (StringUtils.isEmpty(local_id)) {
					} else {
						poi.put("poi_local_id", local_id);
					}

					poiIds.put(poi);
				}
			} catch (Exception e) {
				AppUtils.reportException(e, false);
			}
			userParamsRequest.put("user_favorites", poiIds);
		} finally {
			AppUtils.closeQuietly(c);
		}
	}

	/**
	 * Uploads the current itinerary with its visits, the user pois, their pictures,
	 * the deleted objects and the user favorites.
	 * @return 1 on success, otherwise the HTTP status, or -1 on error
	 */
	public int uploadItinerary(Context context) {

		Cursor c = null;

		try {

			JSONObject paramsRequest = new JSONObject();
			paramsRequest.put("device_type", 
					AppPreferences.getInstance(context).deviceInfo);
			paramsRequest.put("udid", AppUtils.getUdid(context));

			// get location and guide sku
			Object [] params = GuideCache.getGuideInfo(database);

			if (params!=null && params.length >= 3 ) {
				// guide_sku
				paramsRequest.put("guide_sku", params[1]);
				// location 
				paramsRequest.put("location", params[0]);
			}

			paramsRequest.put("authentication_token", 
					AppPreferences.getInstance(context).getUserAccount(context).getShareText(context));

			byte[] paramsBytes = StringUtils.encrypt(paramsRequest.toString()
					.getBytes("UTF-8"), StringUtils.buildKey(context.getString(R.string.WYRJSFGHAERYHTHA_sk), 
							context.getString(R.string.WYRJSFGHAERYHTHA_em), 
							context.getString(R.string.WYRJSFGHAERYHTHA_ss)));

			JSONObject userParamsRequest = new JSONObject();
			JSONObject userItinerary = new JSONObject();

			Itinerary it = Itinerary.getCurrent(database);

			// A trip already known to the server is sent by id; otherwise it is sent by id_local,
			// and the trip_id in the reply later fills idShare.
			if (it.idShare > 0)
				userItinerary.put("id", it.idShare);
			else
				userItinerary.put("id_local", it.idLocal);

			// Times are sent as whole seconds in strings; for example, 1500000 ms becomes "1500".
			userItinerary.put("created_at", String.valueOf(
					StringUtils.normalizeTime(it.createdAt)/1000l));
			// A null name is replaced by the localised default string built around the guide name.
			userItinerary.put("name", it.name == null ?
					database.context.getString(
							R.string.My_Itinerary___STRING, 
							GuideCache.getGuideName(true, database))
					: it.name);
			userItinerary.put("start_date", 
					String.valueOf(it.getStartTime()/1000l));
			userItinerary.put("end_date", 
					String.valueOf(it.getEndTime()/1000l));
			// user_id is filled from the account's rating field.
			userItinerary.put("user_id", 
					AppPreferences.getInstance(context).getUserAccount(context).rating);
			// trip is added before its visits, which still works because userItinerary is the same
			// object that userParamsRequest references.
			userParamsRequest.put("trip", userItinerary);
			// params about the visits
			c = DayCursors.queryVisits(database);
			JSONArray visitsJSONArray = new JSONArray();
			JSONObject visitJSONObject = null;

			if (c != null) {
				// Column indexes are read once before the loop. The ZA_ columns identify the poi
				// as in putUserFavorites, but here a row without a positive server or share id
				// always falls back to poi_local_id.
				int columnIndexID = c.getColumnIndex(
						"ZVISIT_Z_PK");

				int columnIndexDayNumber = c.getColumnIndex(
						"ZVISIT_ZDAYNUMBER");

				int columnIndexPeriodType = 
						c.getColumnIndex("ZVISIT_ZPERIODTYPE");

				int columnIndexOrderInPeriod = c.getColumnIndex(
						"ZVISIT_ZORDERINPERIOD");

				int columnIndexPoiId = c.getColumnIndex(
						"ZA_ZIDMTRIP");

				int columnIndexShareId = c.getColumnIndex(
						"ZA_ZIDSHARE");

				int columnIndexLocalId = c.getColumnIndex(
						"ZA_ZIDLOCAL");

				while (c.moveToNext()){
					visitJSONObject = new JSONObject();
					visitJSONObject.put("id", 
							c.getInt(columnIndexID));
					visitJSONObject.put("day_number", 
							c.getInt(columnIndexDayNumber));

					// to get the order in period
					visitJSONObject.put("order_in_period", 
							c.getInt(columnIndexOrderInPeriod));

					if (c.getInt(columnIndexPoiId) > 0) {
						visitJSONObject.put("poi_id", 
								c.getInt(columnIndexPoiId));

					} else
						if (c.getInt(columnIndexShareId) > 0){ 
							visitJSONObject.put("user_poi_id", 
									c.getInt(columnIndexShareId));

						} else {
							visitJSONObject.put("poi_local_id", 
									c.getString(columnIndexLocalId));

						}

					visitJSONObject.put("period_type_id", 
							c.getInt(columnIndexPeriodType));

					visitsJSONArray.put(visitJSONObject);
				}
			}

			// visits is added only when at least one row exists, so an itinerary without visits
			// sends no visits key.
			if (visitsJSONArray.length() > 0)
				userItinerary.put("visits", visitsJSONArray);

			// send user pois
			JSONArray modifiedPoiObjects = new JSONArray();
			Poi.putModified(modifiedPoiObjects, database);

			// user deleted objects
			putDeletedObjects(userParamsRequest);

			userParamsRequest.put("user_pois", modifiedPoiObjects);	

			JSONArray modifiedPictures = new JSONArray();
			FileManager.putModified(database, modifiedPictures);
			userParamsRequest.put("user_poi_pictures", modifiedPictures);

			putUserFavorites(userParamsRequest);
			byte[] userParamsBytes = StringUtils.encrypt(userParamsRequest.toString()
					.getBytes("UTF-8"), StringUtils.buildKey(context.getString(R.string.WYRJSFGHAERYHTHA_sk), 
							context.getString(R.string.WYRJSFGHAERYHTHA_em), 
							context.getString(R.string.WYRJSFGHAERYHTHA_ss)));

			HttpResponse hr = HttpClient.postMultipart("https://guide-sync.example/save_user_itinerary", true,
					new FormDataPart(
							MultipartBody.Part.createFormData(
									"user_data[data]", 
									Base64Codec.encode(userParamsBytes))),
									new HttpHeader("X-mTrip-Dict", Base64Codec.encode(paramsBytes)),
									context);

			int statusCode = hr.statusCode;
			if (statusCode == HttpURLConnection.HTTP_OK) {
				String toParse = (String)hr.body;
				if (toParse != null) {
					JSONObject responseJSONObject = new JSONObject(toParse);
					// see what has been succesfully saved
					if (it.idShare <= 0) {
						it.idShare = responseJSONObject.optInt("trip_id");
						it.tripUrl = responseJSONObject.optString("trip_url");
						Itinerary.update(it, false, database);
					}


					JSONObject user_poi_ids = responseJSONObject.optJSONObject("user_poi_ids");

					if (user_poi_ids != null) {
						Iterator<?> idArrays = user_poi_ids.keys();
						ContentValues cv = new ContentValues();
						try {
							while (idArrays.hasNext()) {
								String local_id = idArrays.next().toString();
								// Unlike in uploadFavorites, only zidshare is written here, with
								// no zsharedAt time.
								cv.put("zidshare", 
										user_poi_ids.optInt(local_id));
								database.update("ZPOI", 
										"ZIDLOCAL" + 
										" like '" + local_id.replace("'", "''") + "'", cv); // update for server id
								cv.clear();
							}
						} catch (Throwable th) {
							AppUtils.reportException(th, false);
						}
					}

					return 1;
				}
			}

			return statusCode;
		} catch (Exception e) {
			AppUtils.reportException(e, false);
		} finally {
			AppUtils.closeQuietly(c);
		}
		return -1;
	}

	/**
	 * Turns each deleted-object row into an object with id and object_class. Errors during reading
	 * are reported and the rows read so far are still sent, and the cursor is closed in every
	 * case.
	 */
	private void putDeletedObjects(JSONObject userParamsRequest) 
			throws JSONException {
		Cursor c = null;
		try {
			JSONArray deletedObjects = new JSONArray();
			try {
				c = database.queryDeletedObjects();

				while (null != c && c.moveToNext()) {
					JSONObject deletedObject = new JSONObject();

					int serverId = c.getInt(c.getColumnIndex(
							"ZDELETEDOBJECTS_ZOBJECTSHAREID"));

					deletedObject.put("id", serverId);

					String deletedClassName = 
							c.getString(c.getColumnIndex(
									"ZDELETEDOBJECTS_ZOBJECTCLASS"));

					deletedObject.put(
							"object_class", deletedClassName);

					deletedObjects.put(deletedObject);
				}
			} catch (Exception e) {
				AppUtils.reportException(e, false);
			}
			// send only if there are deleted objects
			if (deletedObjects.length() > 0)
				userParamsRequest.put("user_deleted_objects", deletedObjects);
		} finally {
			AppUtils.closeQuietly(c);
		}
	}

	/**
	 * Queues an upload to the CDN for every picture that the database lists
	 * while the service is ready.
	 * @return false when reading the pictures failed
	 */
	public boolean uploadPictures(final AutoSyncManadgerIntentService service) {

		Cursor c = null;
		try {
			c = FileManager.queryPending(database);
			while (null != c && c.moveToNext() && service.isReady()) {

				// fileName is final and captured by the task, so each queued task uploads the file
				// of its own row even after the cursor is closed.
				final String fileName = c.getString(c.getColumnIndex(
						"ZPICTURE_ZIMAGEFILENAME"));

				service.enqueue(new AutoSyncManadgerIntentService.SyncTask("") {
					@Override
					public final void run() {
						uploadPicture(fileName, service.getApplicationContext());
					}
				});
			}
			return true;
		} catch (Exception e) {
			AppUtils.reportException(e, false);
		} finally {
			AppUtils.closeQuietly(c);
		}
		return false;
	}

	/**
	 * Uploads one local picture to the CDN bucket under user_pictures/<rating>/<fileName> with
	 * public read access; for example, rating 42 and a.jpg give user_pictures/42/a.jpg. Returns
	 * true when the transfer call returns non-null, and false for a null or empty name or on
	 * error.
	 */
	private static boolean uploadPicture(String fileName, Context context) {
		try {
			if (null != fileName && fileName.length() > 0) {
				return S3Transfers.uploadFile(context, "cdn.guide-sync.example", 
					"user_pictures"+"/" + 
					AppPreferences.getInstance(context).getUserAccount(context).rating + "/"
					+ fileName,  // CDN Key
					new File(PhotoStorage.getPicturePath(fileName, context)),
					CannedAccessControlList.PublicRead) != null;
			}
		} catch (Exception e) {
			AppUtils.reportException(e, false);
		}
		return false;
	}
}
