/*
 * Sends locally stored user contributions about points of interest (new place suggestions,
 * corrections, correction photos, ratings and reviews) as multipart form posts to one suggestion
 * endpoint, then marks or clears what the server accepted. Each upload method reads rows through
 * the shared DatabaseManager field. Most uploads build a form with a data-type part and a JSON
 * data part, while the picture upload sends file parts instead. Every request carries two headers:
 * the city code with the app version, and an encrypted, Base64-encoded request description from
 * buildRequestInfo. The constructor derives the secret key and device fields every request uses.
 * stop() and setRunning() flip the running flag that the suggestion and picture loops check before
 * each row.
 */
package com.velbevik.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.PhotoStorage;
import com.velbevik.handler.http.HttpClient;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.handler.http.MultipartForm;
import com.velbevik.handler.http.RequestHeaders;
import com.velbevik.model.CityCache;
import com.velbevik.model.GuideCache;
import com.velbevik.model.FileManager;
import com.velbevik.model.Poi;
import com.velbevik.model.PoiCorrection;
import com.velbevik.model.Review;
import com.velbevik.model.ShareSettings;
import com.velbevik.model.UserRating;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Codec;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SuggestionUploader {

    /**
     * Sent as schema_version inside every encrypted request description.
     */
    private static final int SUGGESTION_SCHEMA_VERSION = 4;
    private static final MediaType PNG_MEDIA_TYPE = MediaType.parse("image/png");
    private final Context context;
    private DatabaseManager database;
    /**
     * Key for encrypting the request-description header; it stays null if building it from the
     * three string resources throws, because the constructor only logs that failure.
     */
    private String secretKey;
    private final MediaType textMediaType = null;
    private final MediaType bodyMediaType = null;
    private String appVersion;
    private String deviceInfo;
    private String udid;
    private String region;
    private String language;
    /**
     * Cleared on every releaseResources call.
     */
    private final ContentValues contentValues = new ContentValues();
    /**
     * Non-null only between beginTransaction in uploadPoiSuggestions and the matching
     * releaseResources, which reads and nulls it so the transaction is ended once.
     */
    private DatabaseManager transactionDatabase;
    /**
     * Checked before each row in the suggestion and picture loops; setting it false makes them
     * stop at the next row, leaving the remaining rows for a later run.
     */
    private boolean running = true;

    public SuggestionUploader(Context context, DatabaseManager database) {
        this.context = context;
        this.database = database;
        this.running = true;

        // A failure here is logged, not thrown, so the uploader is still built; later headers are
        // then encrypted with whatever secretKey holds, possibly null.
        try {
            secretKey = StringUtils.buildSecret(context.getString(R.string.sek_sk),
                    context.getString(R.string.sek_em),
                    context.getString(R.string.sek_ss));
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        appVersion = context.getString(R.string.andVersion);
        // Builds one text description of the device from the kernel version, build, API level,
        // device and model/product, sent as device_type.
        deviceInfo = " OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        deviceInfo += " OS API Level: " + Build.VERSION.SDK_INT;
        deviceInfo += " Device: " + Build.DEVICE;
        deviceInfo += " Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        udid = AppUtils.getUdid(context);
        // Region code lowercased with the default locale, sent as location.
        region = GuideCache.getRegionCode(true, this.database).toLowerCase(Locale.getDefault());
        language = AppPreferences.getLocale(context).getLanguage();
        // The raw locale language is replaced by its normalized form, sent as language.
        language = AppPreferences.normalizeLanguage(language);
    }

    /**
     * Uploads each pending new-place suggestion for cityCode as its own request inside one
     * database transaction, marking each accepted one as sent. Returns the outcome of the last
     * request, false on any exception, and true when there are no rows.
     */
    public final boolean uploadPoiSuggestions(String cityCode) {
        Cursor cursor = null;
        boolean result = true;
        try {
            DatabaseManager transactionDb = database;
            transactionDb.beginTransaction();
            // Stored only after beginTransaction returns, so releaseResources ends a transaction
            // only if one was actually begun.
            transactionDatabase = transactionDb;
            cursor = database.queryPoiSuggestions(cityCode);
            // One root object is reused for every row; each put below replaces the previous
            // poi_suggestion, so each request carries only the current place.
            JSONObject rootObject = new JSONObject();

            while (cursor != null && cursor.moveToNext() && running) {
                int poiId = cursor.getInt(cursor.getColumnIndex("_id"));
                Poi poi = new Poi(poiId);
                poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                poi.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                poi.idMtrip = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
                poi.categoryId = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZIDMTRIP"));
                poi.description = cursor.getString(cursor.getColumnIndex("ZDESCRIPTION_ZTEXTHTML"));
                poi.phone = cursor.getString(cursor.getColumnIndex("ZA_ZPHONE"));
                poi.zip = cursor.getString(cursor.getColumnIndex("ZA_ZZIP"));
                poi.street = cursor.getString(cursor.getColumnIndex("ZA_ZSTREET"));
                poi.email = cursor.getString(cursor.getColumnIndex("ZA_ZEMAIL"));
                poi.houseNumber = cursor.getString(cursor.getColumnIndex("ZA_ZHOUSE_NUMBER"));
                poi.fax = cursor.getString(cursor.getColumnIndex("ZA_ZFAX"));

                String poiJson = poi.toJson();
                rootObject.put("poi_suggestion", new JSONObject(poiJson));

                MultipartForm multipartForm = new MultipartForm();
                multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create(textMediaType, "poi_suggestion")));
                // The Java literal "\\n" is the two characters backslash and n, which
                // JSONObject.toString writes for a newline; e.g. a description a<newline>b
                // serialized as a\nb is sent as "a b".
                multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[data]", null, RequestBody.create(bodyMediaType, rootObject.toString().replace("\\n", " "))));

                // A photo part is added only when the row names a picture and PhotoStorage finds
                // it; otherwise the suggestion goes without a file.
                if (poi.picture != null && PhotoStorage.exists(poi.picture, context)) {
                    String fileName = poi.picture;
                    MediaType mediaType = PNG_MEDIA_TYPE;
                    String photoPath = PhotoStorage.getPath(poi.picture, context);
                    multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][][image]", fileName, RequestBody.create(mediaType, new File(photoPath))));
                }

                RequestHeaders headers = new RequestHeaders();
                headers.add("X-mTrip-Prod", cityCode + "|" + appVersion);
                // The request-description JSON is UTF-8 encoded, encrypted with secretKey and
                // Base64-encoded; it is rebuilt per request, so data_timestamp is read again each
                // time.
                headers.add("X-mTrip-Dict", Base64Codec.encode(StringUtils.encrypt(buildRequestInfo().getBytes("UTF-8"), secretKey)));

                HttpResponse<String> response = HttpClient.send("https://suggest.tourguide.example/suggestions", false, multipartForm, headers, context);

                // The result reflects the outcome of the last processed suggestion
                if (response.isSuccess()) {
                    // Records the place and its picture as sent; rows whose request fails are left
                    // unmarked.
                    Poi.markSent(database, poi.id, poi.picture);
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (Exception e) {
            // Any Exception ends the loop and reports false; the cleanup below still closes the
            // cursor and ends the transaction.
            result = false;
        } catch (Throwable th) {
            // Throwables that are not Exceptions get the same cleanup and are then rethrown.
            AppUtils.closeQuietly(cursor);
            releaseResources();
            throw th;
        }

        AppUtils.closeQuietly(cursor);
        // Marks the transaction successful before ending it, so markSent writes from accepted rows
        // are kept even when a later request failed.
        releaseResources();
        return result;
    }

    /**
     * Builds the plain JSON request description that each upload encrypts into a header. A
     * JSONException is swallowed, so the result holds whatever keys were put before it.
     */
    private String buildRequestInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("schema_version", SUGGESTION_SCHEMA_VERSION);
            // Integer division by 1000 drops the remainder, e.g. 5500 becomes 5.
            jsonObject.put("data_timestamp", GuideCache.getDataTimestamp(database) / 1000);
            jsonObject.put("device_type", deviceInfo);
            jsonObject.put("language", language);
            jsonObject.put("udid", udid);
            jsonObject.put("location", region);

        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * Must run exactly once per beginTransaction. The transaction is ended on the database it was
     * begun on, even if stop() has since nulled the field.
     */
    private void releaseResources() {
        DatabaseManager transactionDb = transactionDatabase;
        transactionDatabase = null;
        // Null when no transaction was begun or it was already released, so a second call leaves
        // the database alone.
        if (transactionDb != null) {
            transactionDb.setTransactionSuccessful();
            transactionDb.endTransaction();
        }

        if (contentValues != null) {
            contentValues.clear();
        }
    }

    /**
     * Sends all pending corrections in one request as a poi_correction array and clears them on
     * success. No rows means no request and true; a rejected response gives false; an Exception is
     * logged and reported as true. The running flag is not checked.
     */
    public final boolean uploadPoiCorrections() {
        boolean result = true;
        Cursor cursor = null;
        try {
            PoiCorrection poiCorrection;

            try {
                cursor = database.queryPoiCorrections();
                JSONArray jsonArray = new JSONArray();

                while (cursor != null && cursor.moveToNext()) {
                    poiCorrection = new PoiCorrection();
                    // Null text columns become empty strings; columns are read by position 0 to 5,
                    // so the query's column order must match this order.
                    poiCorrection.name = StringUtils.orEmpty(cursor.getString(0));
                    poiCorrection.address = StringUtils.orEmpty(cursor.getString(1));
                    poiCorrection.phone = StringUtils.orEmpty(cursor.getString(2));
                    poiCorrection.website = StringUtils.orEmpty(cursor.getString(3));
                    poiCorrection.notes = StringUtils.orEmpty(cursor.getString(4));
                    poiCorrection.poiId = cursor.getInt(5);
                    String correctionJson = poiCorrection.toJson();
                    jsonArray.put(new JSONObject(correctionJson));
                }

                // Skips the network call entirely when there is nothing to send.
                if (jsonArray.length() <= 0) {
                    result = true;
                } else {
                    JSONObject rootObject = new JSONObject();
                    rootObject.put("poi_correction", jsonArray);

                    MultipartForm multipartForm = new MultipartForm();
                    multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create(textMediaType, "poi_correction")));
                    multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[data]", null, RequestBody.create(bodyMediaType, rootObject.toString().replace("\\n", " "))));

                    RequestHeaders headers = new RequestHeaders();
                    // City code comes from CityCache here, since this method takes no cityCode
                    // argument.
                    headers.add("X-mTrip-Prod", CityCache.getCityCode(database) + "|" + appVersion);
                    headers.add("X-mTrip-Dict", Base64Codec.encode(StringUtils.encrypt(buildRequestInfo().getBytes("UTF-8"), secretKey)));

                    HttpResponse<String> response = HttpClient.send("https://suggest.tourguide.example/suggestions", false, multipartForm, headers, context);

                    if (response.isSuccess()) {
                        // Corrections are cleared only after the server accepts the batch; on a
                        // rejected response they stay stored.
                        database.clearPoiCorrections();
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } catch (Exception e) {
                // Exceptions from querying, JSON building or sending are logged and still return
                // true.
                result = true;
                AppUtils.logError(e, false);
            }
        } catch (Throwable th) {
            AppUtils.closeQuietly(cursor);
            throw th;
        }

        AppUtils.closeQuietly(cursor);
        return result;
    }

    /**
     * Uploads each correction photo as its own request and clears that picture record once
     * handled. It returns true whenever it returns, because per-row failures are logged and
     * skipped and outer exceptions are logged too.
     */
    public final boolean uploadPoiPictures() {
        boolean result = true;
        Cursor cursor = null;
        try {
            cursor = database.queryCorrectionPictures();
            int imageIndex = 0;

            while (cursor != null && cursor.moveToNext() && running) {
                int poiId = cursor.getInt(0);
                String imagePath = cursor.getString(1);
                int correctionId = cursor.getInt(2);

                // Rows without a path are skipped and keep their record.
                if (imagePath != null) {
                    try {
                        if (PhotoStorage.exists(imagePath, context)) {
                            MultipartForm multipartForm = new MultipartForm();
                            multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create(textMediaType, "poi_correction")));

                            // imageIndex counts sent photos across the whole loop, so the third
                            // photo goes out as pictures_attributes[2] even though each request
                            // carries a single photo.
                            multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][" + imageIndex + "][image]", imagePath, RequestBody.create(PNG_MEDIA_TYPE, new File(PhotoStorage.getPath(imagePath, context)))));
                            multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][" + imageIndex + "][poi_id]", null, RequestBody.create(textMediaType, String.valueOf(poiId))));
                            // The device udid is sent in the iphone_poi_id part.
                            multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][" + imageIndex + "][iphone_poi_id]", null, RequestBody.create(textMediaType, udid)));
                            imageIndex++;

                            RequestHeaders headers = new RequestHeaders();
                            headers.add("X-mTrip-Prod", CityCache.getCityCode(database) + "|" + appVersion);
                            headers.add("X-mTrip-Dict", Base64Codec.encode(StringUtils.encrypt(buildRequestInfo().getBytes("UTF-8"), secretKey)));

                            HttpResponse<String> response = HttpClient.send("https://suggest.tourguide.example/suggestions", false, multipartForm, headers, context);

                            if (response.isSuccess()) {
                                // Cleared only on success; a rejected send leaves the record in
                                // place.
                                FileManager.clearPicture(database, correctionId);
                            }
                        } else {
                            // A path whose file no longer exists is cleared without sending.
                            FileManager.clearPicture(database, correctionId);
                        }
                    } catch (Exception e) {
                        // One photo's failure does not stop the remaining rows.
                        AppUtils.logError(e, false);
                    }
                }
            }
        } catch (Exception e) {
            result = true;
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Sends all unsent ratings for cityCode in one poi_rating request and marks them suggested on
     * success; false only on a rejected response, true otherwise.
     */
    public final boolean uploadPoiRatings(String cityCode) {
        Cursor cursor = null;
        boolean result = true;

        try {
            // When this setting is on, ratings are marked suggested and the method returns true
            // without sending anything.
            if (AppSettings.isPoiTranslated(context)) {
                UserRating.markAsSuggested(database, cityCode);
                return true;
            }

            cursor = UserRating.findUnsuggestedRatings(database, cityCode);
            JSONArray jsonArray = new JSONArray();
            // Identifier passed to each rating's JSON, e.g. guide key "g7" and udid "u1" give
            // "g7_u1".
            String ratingIdentifier = GuideCache.getGuideKey(database) + "_" + udid;

            // There is no empty check here, so the request is sent even when the array is empty.
            while (cursor != null && cursor.moveToNext()) {
                try {
                    UserRating userRating = new UserRating();
                    userRating.rating = cursor.getFloat(0);
                    userRating.poiId = cursor.getInt(1);

                    String ratingJson = userRating.toJson(ratingIdentifier);
                    jsonArray.put(new JSONObject(ratingJson));
                } catch (JSONException e) {
                    AppUtils.logError(e, false);
                }
            }

            JSONObject rootObject = new JSONObject();
            rootObject.put("poi_rating", jsonArray);

            MultipartForm multipartForm = new MultipartForm();
            multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create(textMediaType, "poi_rating")));
            multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[data]", null, RequestBody.create(bodyMediaType, rootObject.toString().replace("\\n", " "))));

            RequestHeaders headers = new RequestHeaders();
            headers.add("X-mTrip-Prod", cityCode + "|" + appVersion);
            headers.add("X-mTrip-Dict", Base64Codec.encode(StringUtils.encrypt(buildRequestInfo().getBytes("UTF-8"), secretKey)));

            HttpResponse<String> response = HttpClient.send("https://suggest.tourguide.example/suggestions", false, multipartForm, headers, context);

            if (response.isSuccess()) {
                UserRating.markAsSuggested(database, cityCode);
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
            // Exceptions are logged and still yield true.
            result = true;
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Sends all unsent reviews for cityCode in one poi_review request; false only when the server
     * rejects it, true on success or when an exception is logged.
     */
    public final boolean uploadPoiReviews(String cityCode) {
        boolean result = true;
        Cursor cursor = null;

        try {
            cursor = Review.findUnsuggestedReviews(database, cityCode);
            // Read once; its imageUrl is attached to every review.
            ShareSettings shareSettings = AppPreferences.getInstance(context).getUserAccount(context);
            JSONArray jsonArray = new JSONArray();
            // Reviews use the city code rather than the guide key in their identifier, e.g. city
            // "xyz" and udid "u1" give "xyz_u1".
            String reviewIdentifier = cityCode + "_" + udid;

            while (cursor != null && cursor.moveToNext()) {
                try {
                    Review review = new Review();
                    review.text = cursor.getString(0);
                    review.imageUrl = shareSettings.imageUrl;
                    // Text comes from column 0 and the rating from column 2; column 1 is not read.
                    review.rating = cursor.getInt(2);

                    String reviewJson = review.toJson(reviewIdentifier);
                    jsonArray.put(new JSONObject(reviewJson));
                } catch (JSONException e) {
                    AppUtils.logError(e, false);
                }
            }

            JSONObject rootObject = new JSONObject();
            rootObject.put("poi_review", jsonArray);

            MultipartForm multipartForm = new MultipartForm();
            multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create(textMediaType, "poi_review")));
            multipartForm.addPart(MultipartBody.Part.createFormData("suggestion[data]", null, RequestBody.create(bodyMediaType, rootObject.toString().replace("\\n", " "))));

            RequestHeaders headers = new RequestHeaders();
            headers.add("X-mTrip-Prod", cityCode + "|" + appVersion);
            headers.add("X-mTrip-Dict", Base64Codec.encode(StringUtils.encrypt(buildRequestInfo().getBytes("UTF-8"), secretKey)));

            HttpResponse<String> response = HttpClient.send("https://suggest.tourguide.example/suggestions", false, multipartForm, headers, context);

            if (response.isSuccess()) {
                // On success the city's reviews are marked suggested and result stays true.
                Review.markAsSuggested(database, cityCode);
            } else {
                result = false;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Makes the running loops stop at their next row check and drops the database reference; an
     * open transaction is still ended through transactionDatabase.
     */
    public final void stop() {
        running = false;
        database = null;
    }

    /**
     * Resets only the flag; a database reference cleared by stop() is not restored.
     */
    public final void setRunning(boolean running) {
        this.running = running;
    }

}
