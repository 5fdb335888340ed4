/*
 * Builds the user's main journal as JSON, sends it to a sharing service, and writes the ids the
 * server returns back into the local tables. putJournal reads the main journal row and its entries
 * from the journal database, stores any missing local ids on those rows, and adds user POIs and
 * pictures taken from the POI database. publishJournal encrypts that JSON and posts it; on success
 * applyShareResponse stamps share ids and times onto journal, entry, POI and picture rows.
 * uploadJournalPictures and uploadPoiPictures queue upload tasks on a sync service instead of
 * uploading inline. Both database handles are shared fields that release() clears, so it must come
 * after every other call, including queued tasks.
 */
package com.velbevik.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.Kurdistan_tourism.guide.R;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalColumns;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.handler.AppPaths;
import com.velbevik.handler.http.FormDataPart;
import com.velbevik.handler.http.HttpClient;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.handler.http.RequestHeaders;
import com.velbevik.model.FileManager;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Codec;
import com.velbevik.tools.S3Transfers;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JournalSync
{
    /**
     * POI database: the source of user POIs and pictures, the target of POI and picture share-id
     * writes, and the holder of the context that POI picture upload tasks use.
     */
    private DatabaseManager poiDb;

    /**
     * Journal database: the source of journal and entry rows, and the target of local-id and
     * share-id writes.
     */
    private JournalDao journalDb;

    public JournalSync(DatabaseManager poiDb, JournalDao journalDb) {
        this.journalDb = journalDb;
        this.poiDb = poiDb;
    }

    /**
     * Adds "journal" to obj when a main journal row exists, and in that case also "user_pois" and
     * "user_poi_pictures". Most failures are logged and leave obj partly filled instead of
     * throwing. The journal cursor is read by position, so it depends on the projection of
     * queryMainJournal: 0 primary key, 1 share id, 2 created, 3 shared, 4 updated, 5 name, 6 main
     * flag, 7 privacy, 8 local id.
     */
    public final void putJournal(JSONObject obj) throws JSONException {
        Cursor records = null;
        JSONObject jObjJournal = new JSONObject();
        try {
            records = this.journalDb.queryMainJournal();
            // Only the first row of the cursor is used.
            if (records != null && records.moveToNext()) {
                jObjJournal.put("name", records.getString(5));
                String localId = records.getString(8);
                // A blank local id is generated and saved so later runs send the same id. A failed
                // save is only logged, so the id sent this time may not be stored.
                if (StringUtils.isBlank(localId)) {
                    localId = StringUtils.newLocalId();
                    ContentValues cv = new ContentValues();
                    cv.put("ZIDLOCAL", localId);
                    try {
                        this.journalDb.updateRows("ZJOURNAL", "z_pk=" + records.getInt(0), cv);
                    } catch (Throwable t) {
                        AppUtils.logException(t, false);
                    }
                }
                jObjJournal.put("id_local", localId);
                jObjJournal.put("id", records.getInt(1));
                jObjJournal.put("isMain", records.getInt(6));
                jObjJournal.put("journal_privacy", records.getInt(7));
                // Stored times are in milliseconds and are sent as whole seconds by integer
                // division, e.g. 1700000000999 becomes 1700000000.
                jObjJournal.put("created_at", records.getLong(2) / 1000);
                jObjJournal.put("updated_at", records.getLong(4) / 1000);
                jObjJournal.put("shared_at", records.getLong(3) / 1000);
                JSONArray jarrEntries = new JSONArray();
                Cursor journalEntries = null;
                try {
                    // Entries are fetched by the journal's primary key from column 0.
                    journalEntries = this.journalDb.queryJournalEntries(records.getInt(0));
                    while (journalEntries != null && journalEntries.moveToNext()) {
                        JSONObject jObjEntry = new JSONObject();
                        // Entry columns are looked up by name, unlike the positional reads of the
                        // journal cursor.
                        int type = journalEntries.getInt(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZTYPE"));
                        String fileName = journalEntries.getString(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
                        // Type 2 becomes a note. Type 1 becomes a picture only if the file name
                        // has at least 3 characters; a shorter or null name falls through to
                        // default and the entry is skipped, e.g. type 1 with "ab". Every other
                        // type is skipped.
                        switch (type) {
                            case 2:
                                jObjEntry.put("type", "note");
                                break;
                            case 1:
                                jObjEntry.put("type", "picture");
                                if (fileName != null && fileName.length() >= 3) {
                                    break;
                                }
                            default:
                                continue;
                        }
                        String poiLocalId = journalEntries.getString(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDLOCAL"));
                        // A missing POI local id is generated and saved on the entry row, which is
                        // found by its "_id" column, so the entry and the POI list refer to the
                        // same id.
                        if (StringUtils.isBlank(poiLocalId) || poiLocalId.length() <= 0) {
                            poiLocalId = StringUtils.newPoiId();
                            ContentValues poiCv = new ContentValues();
                            poiCv.put("ZPOIIDLOCAL", poiLocalId);
                            try {
                                this.journalDb.updateRows("zjournalentry", "z_pk=" + journalEntries.getInt(journalEntries.getColumnIndex("_id")), poiCv);
                            } catch (Throwable t) {
                                AppUtils.logException(t, true);
                            }
                        }
                        String idLocal = journalEntries.getString(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZIDLOCAL"));
                        // The entry's own local id is filled in the same way, using a different
                        // generator.
                        if (idLocal == null || idLocal.length() <= 0) {
                            idLocal = StringUtils.newId();
                            ContentValues cvLocal = new ContentValues();
                            cvLocal.put("ZIDLOCAL", idLocal);
                            try {
                                this.journalDb.updateRows("zjournalentry", "z_pk=" + journalEntries.getInt(journalEntries.getColumnIndex("_id")), cvLocal);
                            } catch (Throwable t) {
                                AppUtils.logException(t, true);
                            }
                        }
                        jObjEntry.put("id_local", idLocal);
                        jObjEntry.put("id", journalEntries.getInt(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZIDSHARE")));
                        // "date" and "day_date" carry the same seconds value, and "caption" and
                        // "text" both carry ZTEXT.
                        jObjEntry.put("date", journalEntries.getLong(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZDATE")) / 1000);
                        jObjEntry.put("day_date", journalEntries.getLong(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZDATE")) / 1000);
                        jObjEntry.put("caption", journalEntries.getString(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT")));
                        jObjEntry.put("text", journalEntries.getString(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT")));
                        jObjEntry.put("image_file_name", fileName);
                        // Both coordinates are sent only when neither holds the marker, so one
                        // missing value drops both keys.
                        double lng = journalEntries.getDouble(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZLONGITUDE"));
                        double lat = journalEntries.getDouble(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZLATITUDE"));
                        // -500 marks a missing coordinate
                        if (lat != -500.0 && lng != -500.0) {
                            jObjEntry.put("longitude", lng);
                            jObjEntry.put("latitude", lat);
                        }
                        jObjEntry.put("poi_id", journalEntries.getInt(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDMTRIP")));
                        jObjEntry.put("user_poi_id", journalEntries.getInt(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDSHARE")));
                        jObjEntry.put("poi_local_id", poiLocalId);
                        jObjEntry.put("subject_id", journalEntries.getInt(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP")));
                        // Sent as a boolean that is true only when the column is exactly 1.
                        jObjEntry.put("should_share_on_facebook", journalEntries.getInt(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK")) == 1);
                        jarrEntries.put(jObjEntry);
                    }

                    // These arrays go on obj, not on the journal object, and are built inside the
                    // entry try block, so an exception in the entry loop skips them.
                    JSONArray jarrPois = new JSONArray();
                    Poi.fillJson(jarrPois, this.poiDb);
                    obj.put("user_pois", jarrPois);

                    JSONArray jarrPics = new JSONArray();
                    FileManager.fillJson(this.poiDb, jarrPics);
                    obj.put("user_poi_pictures", jarrPics);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                } finally {
                    AppUtils.closeCursor(journalEntries);
                }
                // Whatever entries were gathered before any failure are still attached.
                jObjJournal.put("entries", jarrEntries);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(records);
        }
        // "journal" is added only after a main journal row has put fields into it.
        if (jObjJournal.length() > 0) {
            obj.put("journal", jObjJournal);
        }
    }

    /**
     * Queues uploads for picture entries of the current user's main journal that were never shared
     * (share id null or below 1) or were updated after their last share. Returns true once the
     * cursor has been walked and false if the query or loop throws. Uploads run later in the
     * queued tasks, so the result says nothing about them.
     */
    public final boolean uploadJournalPictures(final AutoSyncManadgerIntentService task) {
        Cursor journalEntries = null;
        try {
            journalEntries = journalDb.queryWithJoin("ZJOURNALENTRY",
                    "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk " +
                            "left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
                    JournalColumns.ENTRY_PROJECTION,
                    "ZJOURNAL.ZISMAIN=1 and ZJOURNALENTRY.ZTYPE=1 and " +
                            "((ZJOURNALENTRY.ZIDSHARE is null or ZJOURNALENTRY.ZIDSHARE<1) OR " +
                            "(ZJOURNALENTRY.ZIDSHARE is not null AND ZJOURNALENTRY.ZUPDATEDAT is not null AND ZJOURNALENTRY.ZUPDATEDAT > ZJOURNALENTRY.ZSHAREDAT))" +
                            journalDb.getUserFilter(),
                    null);
            while (journalEntries != null && journalEntries.moveToNext()) {
                // The file name is copied into a final local because the cursor is closed in
                // finally before any queued task runs.
                final String fileName = journalEntries.getString(journalEntries.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
                if (!StringUtils.isBlank(fileName)) {
                    // The application context is captured here so the task does not hold the
                    // service itself.
                    final Context appContext = task.getApplicationContext();
                    task.enqueue(new AutoSyncManadgerIntentService.SyncTask("") {
                        @Override
                        public final void run() {
                            String bucket = ("user_pictures/" + AppPreferences.getInstance(appContext).getUserAccount(appContext).rating + "/journal/" + fileName).toLowerCase(Locale.getDefault());
                            File file = new File(AppPaths.getInstance(appContext).getJournalPicPath(fileName));
                            succeeded = S3Transfers.uploadFile(appContext, "cdn.travelapp.example", bucket, file, CannedAccessControlList.PublicRead) != null;
                            succeeded = true;
                        }
                    });
                }
            }
            return true;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        } finally {
            AppUtils.closeCursor(journalEntries);
        }
    }

    /**
     * Walks every picture row of the POI database and queues one upload per row until the service
     * stops reporting isReady(). Return values follow the same rule as uploadJournalPictures.
     */
    public final boolean uploadPoiPictures(final AutoSyncManadgerIntentService task) {
        Cursor pictures = null;
        try {
            pictures = FileManager.queryPictures(this.poiDb);
            while (pictures != null && pictures.moveToNext() && task.isReady()) {
                final String fileName = pictures.getString(pictures.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));
                task.enqueue(new AutoSyncManadgerIntentService.SyncTask("") {
                    @Override
                    public final void run() {
                        // poiDb is read when the task runs, not when it is queued, so release()
                        // must not run before queued tasks finish.
                        succeeded = uploadPicture(fileName, poiDb.context);
                        succeeded = true;
                    }
                });
            }
            return true;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        } finally {
            AppUtils.closeCursor(pictures);
        }
    }

    private static boolean uploadPicture(String fileName, Context context) {
        try {
            if (fileName != null && fileName.length() > 0) {
                S3Transfers.uploadFile(context, "cdn.travelapp.example", ("user_pictures/" + AppPreferences.getInstance(context).getUserAccount(context).rating + "/" + fileName).toLowerCase(Locale.getDefault()), new File(AppPaths.getInstance(context).getJournalPicPath(fileName)), CannedAccessControlList.PublicRead);
                return true;
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return false;
    }

    /**
     * Returns true only when jObj is non-empty, the post succeeds, and the response body parses as
     * a JSON object. Every exception is swallowed and yields false.
     */
    public final boolean publishJournal(JSONObject jObj, Context context) {
        boolean flag = false;
        try {
            if (jObj.length() > 0) {
                // One key, built from three string resources, encrypts both the journal payload
                // and the authentication dictionary.
                String secret = StringUtils.buildKey(context.getString(R.string.share_m_publish_journal_key_sk), context.getString(R.string.share_m_publish_journal_key_em), context.getString(R.string.share_m_publish_journal_key_ss));
                byte[] bytes = StringUtils.encrypt(jObj.toString().getBytes("UTF-8"), secret);
                JSONObject authDict = new JSONObject();
                // The token comes from the user account's getShareText.
                authDict.put("authentication_token", AppPreferences.getInstance(context).getUserAccount(context).getShareText(context));
                byte[] userDataEncrypted = StringUtils.encrypt(authDict.toString().getBytes("UTF-8"), secret);
                RequestHeaders headers = new RequestHeaders();
                // Encrypted bytes are Base64-encoded so they fit in a header and a form field: the
                // auth data goes in the header, the journal in the "user_data[data]" part.
                headers.add("X-mTrip-Dict", Base64Codec.encode(userDataEncrypted));
                FormDataPart form = new FormDataPart(MultipartBody.Part.createFormData("user_data[data]", Base64Codec.encode(bytes)));
                HttpResponse responseJson = HttpClient.post("https://travelapp.example/publish_user_journal", true, form, headers, context);
                if (responseJson.isSuccessful()) {
                    // A body that is not a JSON object throws here and leaves the result false.
                    // Failures inside applyShareResponse are logged there and do not change the
                    // result.
                    applyShareResponse(new JSONObject((String) responseJson.body));
                    flag = true;
                }
            }
        } catch (Exception ignored) {

        }
        return flag;
    }

    /**
     * Writes the server's ids back to the local rows and always returns null. A missing or
     * non-numeric "journal_id" throws at the first put, is caught by the outer handler, and
     * nothing else is applied. After that, each id map is handled in its own try, so a failure in
     * one map does not stop the others.
     */
    private String applyShareResponse(JSONObject obj) throws JSONException {
        try {
            ContentValues values = new ContentValues();
            values.put("zidshare", obj.getInt("journal_id"));
            values.put("zsharedat", StringUtils.now());
            values.put("zuserid", this.journalDb.getUserId());
            // Every main journal row that matches the user filter gets the share id, the time and
            // the user id. The filter string is appended straight after the condition.
            this.journalDb.updateRows("zjournal", "zismain=1" + this.journalDb.getUserFilter(), values);
            values.clear();
            int userPoiId;
            Iterator<String> keys;
            try {
                // "user_poi_ids" maps a local POI id to a server id. For {"abc": 42}, entries
                // whose ZPOIIDLOCAL contains "abc" get zpoiidshare 42, and POIs whose ZIDLOCAL
                // contains "abc" get zidshare 42. optInt turns a non-numeric value into 0.
                if (obj.has("user_poi_ids")) {
                    JSONObject poiIds = obj.optJSONObject("user_poi_ids");
                    if (poiIds != null) {
                        keys = poiIds.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            userPoiId = poiIds.optInt(k);
                            // values is cleared before each update so columns meant for one table
                            // are not written to the other.
                            values.clear();
                            values.put("zsharedat", StringUtils.now());
                            values.put("zpoiidshare", userPoiId);
                            try {
                                // Single quotes in the key are doubled so it stays inside the SQL
                                // string literal. The pattern matches any ZPOIIDLOCAL containing the
                                // key.
                                this.journalDb.updateRows("zjournalentry", "ZPOIIDLOCAL like '%" + k.replace("'", "''") + "%'", values);
                            } catch (Throwable t) {
                                AppUtils.logException(t, false);
                            }

                            values.clear();
                            values.put("zsharedat", StringUtils.now());
                            values.put("zidshare", userPoiId);
                            try {
                                this.poiDb.updateRows("zpoi", " ZIDLOCAL like '%" + k.replace("'", "''") + "%'", values);
                            } catch (Throwable t) {
                                AppUtils.logException(t, false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }

            try {
                // "user_poi_picture_ids" is keyed by image file name, matched as a substring of
                // ZIMAGEFILENAME.
                if (obj.has("user_poi_picture_ids")) {
                    JSONObject picIds = obj.optJSONObject("user_poi_picture_ids");
                    if (picIds != null) {
                        keys = picIds.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            int id = picIds.optInt(k);
                            values.clear();
                            values.put("zsharedat", StringUtils.now());
                            values.put("zidshare", id);
                            try {
                                this.poiDb.updateRows("zpicture", " ZIMAGEFILENAME like '%" + k.replace("'", "''") + "%'", values);
                            } catch (Throwable t) {
                                AppUtils.logException(t, false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
            try {
                if (obj.has("journal_entry_ids")) {
                    JSONObject entIds = obj.optJSONObject("journal_entry_ids");
                    // A "journal_entry_ids" value that is not an object ends the method. This is
                    // the last step, so nothing else is skipped.
                    if (entIds == null) {
                        return null;
                    }
                    values.clear();
                    Iterator keys2 = entIds.keys();
                    while (keys2.hasNext()) {
                        try {
                            values.clear();
                            values.put("zsharedat", StringUtils.now());
                            String uuid = keys2.next().toString();
                            // getInt throws on a non-numeric value, but the catch sits inside the
                            // loop, so the remaining keys are still applied.
                            values.put("zidshare", entIds.getInt(uuid));
                            // The pattern has a leading wildcard only, so it matches local ids
                            // that end with the key, e.g. "u1" matches "u1" and "xu1" but not
                            // "u1x".
                            this.journalDb.updateRows("zjournalentry", "zidlocal like '%" + uuid.replace("'", "''") + "'", values);
                        } catch (Throwable t) {
                            AppUtils.logException(t, false);
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        } catch (Throwable t) {
            AppUtils.logException(t, false);
        }
        return null;
    }

    /**
     * Drops both database references. Any later call on this object, or any queued POI upload
     * task, would then read a null field.
     */
    public final void release() {
        this.poiDb = null;
        this.journalDb = null;
    }
}
