/*
 * Stores the current user's trip journals and their entries in a private SQLite file, keeps entry
 * pictures as JPEG files beside it, and answers the journal list, calendar, map and sharing
 * queries. Type 1 entries carry a picture and type 2 entries are notes, some tied to a place id.
 * The constructor opens or creates the file, lets DatabaseHelper upgrade older schemas, and then
 * runs one-time data migrations steered by preference flags, chaining migratePlaces,
 * moveLocalImages, fixOrphanEntries and insertSubjects. Writes share one ContentValues field, and
 * most reads keep to the main journal (ZISMAIN=1) of this user and package through getUserFilter.
 * Most methods catch their own errors, log them and return a fallback such as null, false, -1 or
 * the unchanged entry.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.media.ExifInterface;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.CityInfo;
import com.velbevik.model.Journal;
import com.velbevik.model.FileManager;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.TripJournal;
import com.velbevik.osm.region.MapPoi;
import com.velbevik.osm.views.map.MarkerUtils;
import com.velbevik.handler.AppPaths;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.JournalEntryListener;
import com.velbevik.view.fragment.journal.JournalFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Serves pictures by file name to AlbumDataSource callers through getJournal, getShareContent and
 * loadImage. One instance holds one open database handle until close.
 */
public final class JournalDao implements AlbumDataSource {
    /**
     * Shared by the write methods, which clear it before filling it and again in finally. A method
     * that calls another write step, as writeEntry calls insertOrUpdateJournal, must let that call
     * finish before putting its own columns, because the callee empties the map. Concurrent calls
     * on one instance would mix their columns.
     */
    private final ContentValues values = new ContentValues();
    private Context context;
    /**
     * Set from the account's rating field in the constructor and stays 0 when construction fails.
     * getUserFilter, renameMainJournal and new journal rows use it.
     */
    private int userId = 0;
    /**
     * DatabaseHelper opens this same absolute path, so both ways of opening reach one file.
     */
    private String databasePath;
    private SQLiteDatabase database;

    public JournalDao(Context context, DatabaseManager guideDatabase) {
        try {
            this.context = context;
            this.databasePath = AppPaths.getInstance(context).getDbDir() + "/users_article";
            StringUtils.ensureParentDirectory(new File(this.databasePath));
            AppPreferences pref = AppPreferences.getInstance(context);
            // A missing file gets the full schema through onCreate, and all four migration flags
            // are written false. The migration steps below therefore never run on later openings
            // of this new file.
            if (!new File(this.databasePath).exists()) {
                this.database = new DatabaseHelper(context).getWritableDatabase();
                AppPreferences.getInstance(context).putBoolean("IS_FREE_MTRIP_GUIDES", false);
                pref.putBoolean("IS_PAID_COUPON_PERIOD", false);
                pref.putBoolean("IS_FREE_MTRIP_GUIDES_V2", false);
                pref.putBoolean("IS_FREE_MTRIP_GUIDES_V22", false);
            } else {
                // An existing file is opened directly. When its stored version is not 30, it is
                // reopened through the helper so onUpgrade brings the schema up from that version,
                // and IS_PAID_COUPON_PERIOD is set so the data migration chain runs right after.
                this.database = SQLiteDatabase.openOrCreateDatabase(new File(this.databasePath), null);
                if (this.database.getVersion() != 30) {
                    this.database.close();
                    this.database = new DatabaseHelper(context).getWritableDatabase();
                    this.database.setVersion(30);
                    pref.putBoolean("IS_PAID_COUPON_PERIOD", true);
                }
                // These preference keys act as one-time migration flags
                if (pref.getBoolean("IS_PAID_COUPON_PERIOD", false)) {
                    migratePlaces(guideDatabase);
                } else if (pref.getBoolean("IS_FREE_MTRIP_GUIDES", false)) {
                    insertSubjects(guideDatabase);
                } else if (pref.getBoolean("IS_FREE_MTRIP_GUIDES_V2", false)) {
                    removeThbEntries();
                }
                // This check sits outside the chain and defaults to true, so an existing file that
                // never had the key written gets its image files renamed once. renameImageFiles
                // clears the key whatever the outcome.
                if (pref.getBoolean("IS_FREE_MTRIP_GUIDES_V22", true)) {
                    renameImageFiles();
                }
            }
            // If anything above throws, the catch leaves userId at 0 and the database handle in
            // whatever state it had reached.
            this.userId = pref.getUserAccount(this.context).rating;
            if (guideDatabase != null) {
                // createDefaultJournal reads this stored city name when it names a new main
                // journal, which can happen later without a guide database.
                pref.putString("HACK_ZCITY_ZNAME_VALUE", CityInfo.getCityName(guideDatabase));
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Copies the subject of each type-2 entry that has a place id onto every entry with that place
     * id. Example: a type-2 row with ZPOIIDMTRIP 42 and subject 7 gives all rows of place 42
     * subject 7, and when two such rows differ, the row read last wins. The method then runs
     * moveLocalImages and so the rest of the chain. Without a guide database it stops at once.
     */
    private boolean migratePlaces(DatabaseManager guideDatabase) {
        if (guideDatabase == null) {
            AppUtils.closeCursor(null);
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("SELECT ZPOIIDMTRIP,ZSUBJECTIDMTRIP  FROM ZJOURNALENTRY  where zjournalentry.ZPOIIDMTRIP>0 and zjournalentry.ztype=2", null);
            while (cursor != null && cursor.moveToNext()) {
                try {
                    this.database.execSQL("UPDATE ZJOURNALENTRY SET  ZSUBJECTIDMTRIP ='" + cursor.getInt(1) + "' WHERE ZPOIIDMTRIP =" + cursor.getInt(0));
                } catch (Exception ignored) {
                    // a row that fails is skipped
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return moveLocalImages(guideDatabase);
    }

    /**
     * Copies every subject from the guide database into ZSUBJECT, each as [id, color, symbol],
     * then clears two migration flags. A failing subject is logged and skipped. A null
     * guideDatabase throws at getSubjects; the outer catch logs it and the flags stay set. Returns
     * false on every path.
     */
    private boolean insertSubjects(DatabaseManager guideDatabase) {
        try {
            // One map serves all subjects, and each pass overwrites the same three keys, so
            // nothing carries over from the previous subject.
            ContentValues values = new ContentValues();
            for (String[] subjectDetails : guideDatabase.getSubjects()) {
                try {
                    values.put("ZIDMTRIP", subjectDetails[0]);
                    values.put("ZSBJMC", subjectDetails[1]);
                    values.put("ZSBJSMB", subjectDetails[2]);
                    // The delete comes first because the ZSUBJECT that onCreate makes has no
                    // unique constraint on ZIDMTRIP. Conflict mode 5 (CONFLICT_REPLACE) alone
                    // would therefore leave an older row with the same id in place.
                    this.database.execSQL("delete from  ZSUBJECT where ZIDMTRIP = " + subjectDetails[0]);
                    this.database.insertWithOnConflict("ZSUBJECT", null, values, 5);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }
            AppPreferences.getInstance(this.context).putBoolean("IS_FREE_MTRIP_GUIDES", false);
            AppPreferences.getInstance(this.context).putBoolean("IS_PAID_COUPON_PERIOD", false);
            return false;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(null);
        }
        return false;
    }

    /**
     * Removes every entry whose image name starts with thb; LIKE ignores ASCII case, so THB
     * matches too. The V2 flag is cleared only when the delete succeeds, so a failure is retried
     * at the next construction. Files on disk are not touched.
     */
    private boolean removeThbEntries() {
        try {
            this.database.execSQL("delete from  ZJOURNALENTRY where ZIMAGEFILENAME like 'thb%'");
            AppPreferences.getInstance(this.context).putBoolean("IS_FREE_MTRIP_GUIDES_V2", false);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(null);
        }
        return false;
    }

    /**
     * Moves each image named in ZJOURNALENTRY from its getJournalPicPath location to
     * getJournalPicDir() plus "/" plus the bare name, ignoring renames that fail. The V22 flag is
     * cleared in finally, so the step is not tried again whether or not the renames worked.
     * Returns true.
     */
    private boolean renameImageFiles() {
        try {
            ArrayList<String> imageNames = listImageFileNames();
            if (!imageNames.isEmpty()) {
                for (String imageName : imageNames) {
                    new File(AppPaths.getInstance(this.context).getJournalPicPath(imageName)).renameTo(new File(AppPaths.getInstance(this.context).getJournalPicDir() + "/" + imageName));
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(null);
            AppPreferences.getInstance(this.context).putBoolean("IS_FREE_MTRIP_GUIDES_V22", false);
        }
        return true;
    }

    /**
     * Finishes moving pictures that onUpgrade (for versions up to 11) wrote out of the ZPICTURE
     * column. Those files sit in the pictures folder under the image name without its extension.
     * Each one is copied to its journal picture path under the full name and then deleted.
     * Example: for entry image abc.jpg, the file pictures/abc goes to
     * getJournalPicPath("abc.jpg"). With no entries, no ZJOURNAL row or no pictures folder nothing
     * moves, and the chain still goes on to fixOrphanEntries.
     */
    private boolean moveLocalImages(DatabaseManager guideDatabase) {
        Cursor cursor = null;
        try {
            ArrayList<String> imageNames = listImageFileNames();
            if (!imageNames.isEmpty()) {
                // The folder work runs once for each distinct ZCITY value. A file moved in the
                // first pass no longer exists in later passes.
                cursor = this.database.rawQuery("SELECT distinct(ZCITY)  FROM ZJOURNAL", null);
                while (cursor != null && cursor.moveToNext()) {
                    try {
                        String pictureDirectory = AppPaths.getInstance(this.context).getPicturesDir();
                        if (!new File(pictureDirectory).exists()) {
                            continue;
                        }
                        for (String imageName : imageNames) {
                            File file = new File(pictureDirectory + "/" + stripExtension(imageName));
                            if (file.exists()) {
                                // copyFile takes (destination, source): the legacy file is
                                // copied to the image path, then deleted.
                                StringUtils.copyFile(new File(AppPaths.getInstance(this.context).getJournalPicPath(imageName)), pictureDirectory + "/" + stripExtension(imageName));
                                file.delete();
                            }
                        }
                    } catch (Exception ignored) {
                        // a row that fails is skipped
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return fixOrphanEntries(guideDatabase);
    }

    /**
     * Distinct ZIMAGEFILENAME values of all entries, which can include empty or null names. An
     * error returns the names read up to that point.
     */
    private ArrayList<String> listImageFileNames() {
        ArrayList<String> imageNames = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("SELECT distinct(ZIMAGEFILENAME)  FROM ZJOURNALENTRY ", null);
            while (cursor != null && cursor.moveToNext()) {
                imageNames.add(cursor.getString(0));
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return imageNames;
    }

    /**
     * Drops the last extension: abc.jpg gives abc and a.b.png gives a.b. A name without a dot, a
     * name whose only dot is first such as .jpg, and null all come back unchanged.
     */
    private static String stripExtension(String name) {
        return (name == null || name.lastIndexOf(".") <= 0) ? name : name.substring(0, name.lastIndexOf("."));
    }

    /**
     * Gives every type-1 entry without a place id (ZPOIIDMTRIP below 1) the subject 900002, the
     * same value writeEntry assigns to type-1 entries saved without a subject. It then runs
     * insertSubjects as the last step of the chain.
     */
    private boolean fixOrphanEntries(DatabaseManager guideDatabase) {
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("SELECT Z_PK  FROM ZJOURNALENTRY  where zjournalentry.ZPOIIDMTRIP<1 and zjournalentry.ztype=1", null);
            while (cursor != null && cursor.moveToNext()) {
                try {
                    int id = cursor.getInt(0);
                    this.database.execSQL("UPDATE ZJOURNALENTRY SET  ZSUBJECTIDMTRIP ='900002' WHERE z_pk =".concat(String.valueOf(id)));
                } catch (Exception ignored) {
                    // a row that fails is skipped
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return insertSubjects(guideDatabase);
    }

    /**
     * Writes img as a JPEG at quality 100, creating the file first when it is missing, and returns
     * true only after the stream closes. A null bitmap returns false before the file is touched,
     * so writeEntry can call this for entries without a bitmap. When compress throws, the outer
     * catch closes the stream and returns false.
     */
    public static boolean saveBitmap(Bitmap img, File file) {
        if (img == null) {
            return false;
        }
        FileOutputStream fileOutputStream = null;
        try {
            if (!file.exists()) {
                StringUtils.createFile(file);
            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Throwable e) {
                fileOutputStream = fos;
                throw e;
            }
            try {
                fos.close();
                return true;
            } catch (Throwable e) {
                return false;
            }
        } catch (Throwable e) {
            try {
                AppUtils.logException(e, false);
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                return false;
            } catch (Throwable closeError) {
                return false;
            }
        }
    }

    /**
     * The where clause is used as written, with no arguments, and errors propagate to the caller.
     */
    public final int updateRows(String table, String where, ContentValues values) throws Throwable {
        return this.database.update(table, values, where, null);
    }

    /**
     * Drops the context as well as the database, so nothing that builds a filter, path or query
     * works afterwards. The instance must not be used after this call.
     */
    public final void close() {
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }
        this.context = null;
        SQLiteDatabase.releaseMemory();
    }

    public final int getUserId() {
        return this.userId;
    }

    /**
     * Attaches bmpThb to the entry so that writeEntry saves it as the entry's picture file.
     */
    public final Journal saveJournalEntry(Journal entry, Bitmap bmpThb, JournalEntryListener listener, DatabaseManager guideDatabase) {
        clearValues();
        try {
            entry.bitmap = bmpThb;
            return writeEntry(entry, listener, guideDatabase);
        } catch (Throwable e) {
            return entry;
        } finally {
            clearValues();
        }
    }

    /**
     * The core write behind all three save methods. In order, it creates the main journal once
     * when PREF_IS_NEW_JOURNAL is set, defaults journalId to the main journal, saves the bitmap
     * file, fills the shared map, refreshes the ZSUBJECT row, and then updates by id or inserts.
     * The journal steps come before any put because they empty the shared map. On any error the
     * entry comes back with only the fields changed so far, and the row may be unwritten.
     */
    private Journal writeEntry(Journal entry, JournalEntryListener listener, DatabaseManager guideDatabase) {
        clearValues();
        try {
            if (AppPreferences.getInstance(this.context).isFlagSet("PREF_IS_NEW_JOURNAL")) {
                insertOrUpdateJournal(createDefaultJournal());
                AppPreferences.getInstance(this.context).putBoolean("PREF_IS_NEW_JOURNAL", false);
            }
            // getMainJournal(true) inserts a main journal when none exists, so a zero or negative
            // journalId always lands on a main journal id when the insert works.
            if (entry.journalId <= 0) {
                entry.journalId = getMainJournal(true).id;
            }
            // The path comes from guideDatabase.context, so a null guideDatabase throws here and
            // no row is written. A null bitmap writes no file.
            saveBitmap(entry.bitmap, new File(AppPaths.getInstance(guideDatabase.context).getJournalPicPath(entry.imageFileName)));
            this.values.put("ZISFULLPICTURE", Integer.valueOf(1));
            this.values.put("ZPOINAME", entry.poiName);
            this.values.put("ZTEXT", entry.text);
            // The column gets StringUtils.getFileName of the name, while the file above was saved
            // under the name exactly as given.
            this.values.put("ZIMAGEFILENAME", StringUtils.getFileName(entry.imageFileName));
            this.values.put("ZTYPE", Integer.valueOf(entry.type));
            this.values.put("ZPOIIDMTRIP", Integer.valueOf(entry.poiId));
            // Type-1 entries saved without a subject get 900002, the same value fixOrphanEntries
            // assigns.
            if (entry.subjectId <= 0 && entry.type == 1) {
                entry.subjectId = 900002;
            }
            try {
                if (entry.subjectId > 0) {
                    // Copies the subject's color and symbol into ZSUBJECT so that day, map and
                    // entry queries can join them without the guide database. The row is rewritten
                    // only when the symbol is non-empty. A failure here is logged and does not
                    // stop the save.
                    BrowseSettings mtripSubject = ActivityDateHelper.getBrowseSettings((DatabaseManager) guideDatabase, entry.subjectId);
                    String subjectSymbol = mtripSubject.symbol;
                    if (!StringUtils.isEmpty(subjectSymbol)) {
                        ContentValues values2 = new ContentValues();
                        values2.put("ZIDMTRIP", Integer.valueOf(entry.subjectId));
                        // Keeps the low 24 bits as six hex digits and drops alpha: color
                        // 0xFF3366CC gives #3366CC, and color 255 gives #0000FF.
                        values2.put("ZSBJMC", String.format("#%06X", new Object[]{Integer.valueOf(mtripSubject.color & 16777215)}));
                        values2.put("ZSBJSMB", subjectSymbol);
                        this.database.execSQL("delete from  ZSUBJECT where ZIDMTRIP = " + entry.subjectId);
                        this.database.insertWithOnConflict("ZSUBJECT", null, values2, 5);
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
            this.values.put("ZPOIIDSHARE", Integer.valueOf(entry.poiIdShare));
            this.values.put("ZSUBJECTIDMTRIP", Integer.valueOf(entry.subjectId));
            this.values.put("ZIDSHARE", Integer.valueOf(entry.idShare));
            this.values.put("ZCATEGORYNAME", entry.categoryName);
            this.values.put("ZCATEGORYIDMTRIP", Integer.valueOf(entry.categoryId));
            this.values.put("ZSHOULDSHAREONFACEBOOK", Boolean.valueOf(entry.shouldShareOnFacebook));
            this.values.put("ZJOURNAL", Integer.valueOf(entry.journalId));
            this.values.put("ZDATE", Long.valueOf(entry.getDateMillis()));
            this.values.put("ZLATITUDE", Double.valueOf(entry.getLatitude()));
            this.values.put("ZLONGITUDE", Double.valueOf(entry.getLongitude()));
            if (entry.sharedAt != null) {
                this.values.put("ZSHAREDAT", Long.valueOf(entry.sharedAt.getTime()));
            }
            long utcTimeMillis = StringUtils.currentUtcTime();
            this.values.put("ZUPDATEDAT", Long.valueOf(utcTimeMillis));
            // Missing local ids are generated for the row only. The returned entry keeps its empty
            // fields.
            this.values.put("ZPOIIDLOCAL", (entry.poiIdLocal == null || entry.poiIdLocal.length() <= 0) ? StringUtils.newPoiLocalId() : entry.poiIdLocal);
            this.values.put("ZIDLOCAL", (entry.idLocal == null || entry.idLocal.length() <= 0) ? StringUtils.newEntryLocalId() : entry.idLocal);
            // ZCREATEDAT holds the entry's own date, not the save time, so getDates, the day
            // queries and the sort orders all follow that date. ZUPDATEDAT holds the save time.
            this.values.put("ZCREATEDAT", Long.valueOf(entry.getDateMillis()));
            boolean isUpdated = false;
            // Updates only when the id is positive and that row still exists; otherwise a new row
            // is inserted. Sync asking is enabled either way, but auto sync starts only after an
            // insert, and only when a listener was given.
            if (entry.id > 0 && this.database.update("ZJOURNALENTRY", this.values, "z_pk=" + entry.id, null) > 0) {
                isUpdated = true;
            }
            AppPreferences.enableUserAskSyncJ(this.context);
            if (!isUpdated) {
                this.database.insert("ZJOURNALENTRY", null, this.values);
                if (listener != null) {
                    AutoSyncLauncher.startAutoSyncIfEnabled(this.context);
                }
            }
        } catch (Throwable e) {
            // the entry is returned unchanged
        } finally {
            clearValues();
        }
        return entry;
    }

    /**
     * Sets the position of every entry whose image name contains imageName with thb_ and local_
     * removed, so a picture row and its thumbnail row move together. Example: thb_abc.jpg becomes
     * the pattern %abc.jpg%, which matches both local_abc.jpg and thb_abc.jpg. A null name throws
     * and returns false.
     */
    public final boolean updateLocation(String imageName, double latitude, double longitude) {
        clearValues();
        boolean entryUpdated = false;
        try {
            AppPreferences.enableUserAskSyncJ(this.context);
            this.values.put("ZLATITUDE", Double.valueOf(latitude));
            this.values.put("ZLONGITUDE", Double.valueOf(longitude));
            if (this.database.update("ZJOURNALENTRY", this.values, " ZIMAGEFILENAME like ?", new String[]{"%" + imageName.replace("thb_", "").replace("local_", "") + "%"}) > 0) {
                entryUpdated = true;
            }
            return entryUpdated;
        } catch (Throwable e) {
            return false;
        } finally {
            clearValues();
        }
    }

    /**
     * The size check makes this a no-op on an already empty map.
     */
    private void clearValues() {
        if (this.values != null && this.values.size() > 0) {
            this.values.clear();
        }
    }

    /**
     * Z_PK of the user's main journal, or -1 when there is none or the query fails.
     */
    public final int getMainJournalId() {
        Cursor cursor = null;
        try {
            cursor = this.database.query(true, "ZJOURNAL", new String[]{"Z_PK"}, "ZISMAIN=1" + getUserFilter(), new String[0], null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int i = cursor.getInt(0);
                AppUtils.closeCursor(cursor);
                return i;
            }
            AppUtils.closeCursor(cursor);
            return -1;
        } catch (Throwable e) {
            AppUtils.closeCursor(cursor);
            return -1;
        }
    }

    /**
     * Appended to a condition on ZJOURNAL. A journal counts as this user's when zuserid equals
     * userId or is unset (null, 0 or -1). It counts as this app's when zpkg contains the package
     * name or is null or empty. Example for user 5: " and (ZJOURNAL.zuserid=5 or ... =-1 ) and
     * (ZJOURNAL.zpkg like '%<package>%' or ...)". The query must name ZJOURNAL for the filter to
     * apply.
     */
    public final String getUserFilter() {
        return " and (ZJOURNAL.zuserid=" + this.userId + " or ZJOURNAL.zuserid is null or ZJOURNAL.zuserid =0 or ZJOURNAL.zuserid =-1 )  " + getPackageFilter();
    }

    private String getPackageFilter() {
        return " and (ZJOURNAL.zpkg like '%" + this.context.getPackageName() + "%' or ZJOURNAL.zpkg is null or ZJOURNAL.zpkg like '' )";
    }

    /**
     * Returns one row per journal of this user that has at least one entry, newest journal first;
     * the left join combined with ZJOURNALENTRY.z_pk>0 drops empty journals. The subqueries count
     * type-2 entries with text, type-1 entries and type-2 entries with a place id, and read the
     * first and last entry dates and the image of the newest type-1 entry. The group and order
     * clauses ride inside the where string because orderBy is null. The caller closes the cursor.
     */
    public final Cursor queryJournals() {
        try {
            return queryWithJoin("ZJOURNAL", "left join ZJOURNALENTRY on ZJOURNALENTRY.zjournal=zjournal.z_pk", new String[]{"distinct(ZJOURNAL.Z_PK)  as _id", "ZJOURNAL.zname", "(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ztype=2  and zjournalentry.ztext not null and zjournalentry.ztext not like ''  ) as numberNote", "(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ztype=1) as numberNotePicture", "(select min(zjournalentry.zdate) from zjournalentry where  zjournalentry.zjournal=zjournal.z_pk ) as minDate", "(select  max(zjournalentry.zdate) from zjournalentry where  zjournalentry.zjournal=zjournal.z_pk ) as maxDate", "(select zjournalentry.ZIMAGEFILENAME from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ztype=1 order by zjournalentry.zdate desc limit 1) as picture", "(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ZPOIIDMTRIP>0 and zjournalentry.ztype=2     ) as numberNotePlace"}, "ZJOURNALENTRY.z_pk>0  " + getUserFilter() + " group by ZJOURNAL.Z_PK ORDER BY zjournal.zcreatedat desc", null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Builds "select <columns joined by commas> from <table> <join>", adds "where" and "ORDER BY"
     * parts only when given, and runs the text with no arguments. Example: table T, join J,
     * columns [a, b], where c=1 and orderBy d give "select a,b from T J where c=1 ORDER BY d".
     * Values are spliced into the text, so callers double single quotes themselves. Returns null
     * on error.
     */
    public final Cursor queryWithJoin(String table, String join, String[] columns, String where, String orderBy) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select ");
            int n = columns.length;
            for (int i = 0; i < n; i++) {
                sb.append(columns[i]);
                if (i != n - 1) {
                    sb.append(",");
                }
            }
            sb.append(" from ");
            sb.append(table);
            sb.append(" " + join);
            if (where != null) {
                sb.append(" where ");
                sb.append(where);
            }
            if (orderBy != null) {
                sb.append(" ORDER BY ");
                sb.append(orderBy);
            }
            return this.database.rawQuery(sb.toString(), null);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    /**
     * Counts the main journal's entries on the local calendar day of date, as [place notes,
     * pictures, text notes]. Place notes are type-2 entries with a place id, non-null text and a
     * non-empty place name; pictures are type 1; text notes are type-2 entries with non-empty
     * text. Rows whose ZLATITUDE or ZLONGITUDE is -500.0 are not counted. Only the first ZJOURNAL
     * row is read; no main journal, or any error, gives [0, 0, 0].
     */
    public final int[] getDayCounts(long date) {
        Cursor cursor = null;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date);
            StringUtils.clearTime(cal);
            long dayBeginTime = cal.getTimeInMillis();
            // end of the day: +23 h 59 min
            cal.add(10, 23);
            cal.add(12, 59);
            long dayEndTime = cal.getTimeInMillis();
            // Example: a date at 14:30 gives dayBeginTime at 00:00 and dayEndTime at 23:59 of the
            // same day in the device time zone, and BETWEEN includes both ends.
            String dateRange = "  and ZJOURNALENTRY.z_pk>0 and ZJOURNALENTRY.ZCREATEDAT BETWEEN " + dayBeginTime + " AND " + dayEndTime;
            cursor = queryWithJoin("ZJOURNAL", "left join ZJOURNALENTRY on ZJOURNALENTRY.zjournal=zjournal.z_pk", new String[]{"(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and zjournalentry.ZPOIIDMTRIP >0  and zjournalentry.ztype=2" + dateRange + " and  zjournalentry.ztext not null and zjournalentry.zpoiname not like '' and zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0) as numberNotePlace", "(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and  zjournalentry.ztype=1" + dateRange + " and zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0) as numberNotePicture", "(select count(*) from zjournalentry where zjournalentry.zjournal=zjournal.z_pk and  zjournalentry.ztype=2" + dateRange + " and  zjournalentry.ztext not null and zjournalentry.ztext not like '' and zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0) as numberNote"}, " ZJOURNAL.zismain=1" + getUserFilter(), "zjournal.zcreatedat");
            if (cursor != null && cursor.moveToFirst()) {
                return new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)};
            }
        } catch (Throwable e) {
            // counts fall back to zero
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return new int[]{0, 0, 0};
    }

    /**
     * Builds an unsaved main journal for this user, named by the My_Trip_Journal string resource
     * filled with the city name the constructor stored.
     */
    private TripJournal createDefaultJournal() {
        TripJournal journal = new TripJournal();
        journal.isMain = true;
        String city = AppPreferences.getInstance(this.context).getString("HACK_ZCITY_ZNAME_VALUE");
        journal.name = this.context.getString(R.string.My_Trip_Journal___STRING, new Object[]{city});
        journal.userId = this.userId;
        return journal;
    }

    /**
     * Returns the main journal with its stored id and name. When none exists and create is true,
     * it inserts the default journal and reads it back once with create false, so a call inserts
     * at most once. If the read fails or no row appears, the unsaved default journal comes back
     * without a stored id.
     */
    public final TripJournal getMainJournal(boolean create) {
        TripJournal journal = createDefaultJournal();
        Cursor cursor = null;
        try {
            cursor = this.database.query(true, "ZJOURNAL", new String[]{"Z_PK", "ZNAME"}, "zismain=1" + getUserFilter(), new String[0], null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                journal.id = cursor.getInt(0);
                journal.name = cursor.getString(1);
                return journal;
            } else if (create) {
                insertOrUpdateJournal(journal);
                return getMainJournal(false);
            } else {
                return journal;
            }
        } catch (Throwable e) {
            return journal;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Writes a journal row. Every write stamps the current user, the package, the AppSettings city
     * and a new zidlocal, even on update. It updates by id when the id is positive and the row
     * exists, otherwise it inserts, and returns true when either one wrote a row.
     */
    private boolean insertOrUpdateJournal(TripJournal journal) {
        boolean isUpdated = false;
        try {
            if (journal.isMain) {
                // clearMainJournalFlag has no user or package condition, so it clears the flag on
                // every journal in the file, and only the journal written here keeps it.
                clearMainJournalFlag();
            }
            clearValues();
            this.values.put("ZNAME", journal.name);
            this.values.put("ZIDSHARE", Integer.valueOf(journal.idShare));
            this.values.put("zuserid", Integer.valueOf(this.userId));
            this.values.put("zismain", Integer.valueOf(journal.isMain ? 1 : 0));
            if (journal.sharedAt != null) {
                this.values.put("ZSHAREDAT", Long.valueOf(journal.sharedAt.getTime()));
            }
            long utcTimeMillis = StringUtils.currentUtcTime();
            this.values.put("ZUPDATEDAT", Long.valueOf(utcTimeMillis));
            this.values.put("ZCREATEDAT", Long.valueOf(journal.getCreatedAt()));
            this.values.put("ZPKG", this.context.getPackageName());
            // AppSettings.init runs before getCity so that the city is read with this context.
            AppSettings.init(this.context);
            this.values.put("ZCITY", AppSettings.getCity());
            this.values.put("zidlocal", StringUtils.newJournalLocalId());
            if (journal.id > 0 && this.database.update("ZJOURNAL", this.values, "z_pk=" + journal.id, null) > 0) {
                isUpdated = true;
            }
            if (isUpdated || this.database.insert("ZJOURNAL", null, this.values) <= 0) {
                return isUpdated;
            }
            return true;
        } catch (Throwable e) {
            return isUpdated;
        } finally {
            clearValues();
        }
    }

    /**
     * Loads the picture behind uri, turns it upright from its EXIF orientation, decodes it at half
     * width and half height, and stores the entry through writeEntry. Example: a 4000x3000 photo
     * with orientation 6 decodes to 2000x1500 and is rotated 90 degrees to 1500x2000. A failure
     * before writeEntry, such as an unreadable path or stream, returns the entry unsaved.
     */
    public final Journal saveJournalEntryFromUri(Journal entry, Uri uri, Context ctx, JournalEntryListener listener, DatabaseManager guideDatabase) {
        try {
            ExifInterface exif = new ExifInterface(AppUtils.getPath(uri, ctx));
            int intValue = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
            // EXIF orientation codes 6, 3 and 8 stand for 90, 180 and 270 degrees
            int rotate = 0;
            if (intValue == 6) {
                rotate = 90;
            } else if (intValue == 3) {
                rotate = 180;
            } else if (intValue == 8) {
                rotate = 270;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate((float) rotate);
            if (uri != null) {
                // The first stream is read with inJustDecodeBounds and then closed, and a fresh
                // stream is opened for the pixel decode, because a consumed content stream cannot
                // be rewound.
                InputStream boundsStream = ctx.getContentResolver().openInputStream(uri);
                if (boundsStream == null) {
                    clearValues();
                    return entry;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(boundsStream, null, options);
                options.inTempStorage = new byte[16384];
                options.inSampleSize = 2;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inJustDecodeBounds = false;
                options.inDither = true;
                if (boundsStream != null) {
                    boundsStream.close();
                }
                InputStream inputStream = ctx.getContentResolver().openInputStream(uri);
                entry.bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                // Creating the bitmap with the matrix and filtering on performs the rotation. A
                // null decode throws here and ends in the catch.
                entry.bitmap = Bitmap.createBitmap(entry.bitmap, 0, 0, entry.bitmap.getWidth(), entry.bitmap.getHeight(), matrix, true);
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            Journal writeEntry = writeEntry(entry, listener, guideDatabase);
            clearValues();
            return writeEntry;
        } catch (Throwable e) {
            clearValues();
            return entry;
        }
    }

    /**
     * Stores the entry through writeEntry with whatever bitmap the entry already carries.
     */
    public final Journal saveEntry(Journal entry, JournalEntryListener listener, DatabaseManager guideDatabase) {
        clearValues();
        try {
            return writeEntry(entry, listener, guideDatabase);
        } catch (Throwable e) {
            return entry;
        } finally {
            clearValues();
        }
    }

    /**
     * True when the main journal's ZIDSHARE is positive. It is false when ZIDSHARE is not
     * positive, when there is no main journal, or on error.
     */
    public final boolean hasMainJournalShare() {
        Cursor cursor = null;
        try {
            cursor = this.database.query("ZJOURNAL", new String[]{"ZIDSHARE"}, "zjournal.zismain=1" + getUserFilter(), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                boolean shared = cursor.getInt(0) > 0;
                AppUtils.closeCursor(cursor);
                return shared;
            }
            AppUtils.closeCursor(cursor);
            return false;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            AppUtils.closeCursor(cursor);
            return false;
        }
    }

    /**
     * Name, share id and privacy of the first main journal row, or null when there is none or on
     * error.
     */
    public final JournalFragment.JournalSummary getMainJournalInfo() {
        Cursor cursor = null;
        try {
            JournalFragment.JournalSummary journalSummary = new JournalFragment.JournalSummary();
            cursor = this.database.rawQuery("select ZNAME,ZIDSHARE,ZTRIPJOURNALPRIVACY from ZJOURNAL where zjournal.zismain=1 " + getUserFilter() + " limit 1 ", null);
            if (cursor != null && cursor.moveToFirst()) {
                journalSummary.name = cursor.getString(0);
                journalSummary.idShare = cursor.getInt(1);
                journalSummary.privacy = cursor.getInt(2);
                AppUtils.closeCursor(cursor);
                return journalSummary;
            }
            AppUtils.closeCursor(cursor);
            return null;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            AppUtils.closeCursor(cursor);
            return null;
        }
    }

    public final int getMainJournalShareId() {
        Cursor cursor = null;
        try {
            // The " limit 1 " rides at the end of the selection, which query places last in the
            // SQL, so it acts as the LIMIT clause. Returns -1 when there is no main journal.
            cursor = this.database.query(true, "ZJOURNAL", new String[]{"ZIDSHARE"}, "ZISMAIN=1" + getUserFilter() + " limit 1 ", new String[0], null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int i = cursor.getInt(0);
                AppUtils.closeCursor(cursor);
                return i;
            }
            AppUtils.closeCursor(cursor);
            return -1;
        } catch (Throwable e) {
            AppUtils.closeCursor(cursor);
            return -1;
        }
    }

    /**
     * Returns 0 when there is no main journal or on error, while a stored row defaults to 2 from
     * the schema.
     */
    public final int getMainJournalPrivacy() {
        Cursor cursor = null;
        try {
            cursor = this.database.query(true, "ZJOURNAL", new String[]{"ZTRIPJOURNALPRIVACY"}, "ZISMAIN=1" + getUserFilter() + " limit 1 ", new String[0], null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int i = cursor.getInt(0);
                AppUtils.closeCursor(cursor);
                return i;
            }
            AppUtils.closeCursor(cursor);
            return 0;
        } catch (Throwable e) {
            AppUtils.closeCursor(cursor);
            return 0;
        }
    }

    /**
     * An empty string when there is no main journal or on error.
     */
    public final String getMainJournalName() {
        Cursor cursor = null;
        try {
            cursor = this.database.query("ZJOURNAL", new String[]{"ZNAME"}, "zjournal.zismain=1" + getUserFilter(), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String string = cursor.getString(0);
                AppUtils.closeCursor(cursor);
                return string;
            }
            AppUtils.closeCursor(cursor);
            return "";
        } catch (Exception e) {
            AppUtils.logException(e, false);
            AppUtils.closeCursor(cursor);
            return "";
        }
    }

    /**
     * Renames the main journal and also writes the current userId into it, so a journal matched
     * through the unset-user cases of getUserFilter becomes this user's. A null or empty name
     * returns false without any write.
     */
    public final boolean renameMainJournal(String name) {
        if (name != null && name.length() > 0) {
            try {
                clearValues();
                this.values.put("zuserid", Integer.valueOf(this.userId));
                this.values.put("zname", name);
                AppPreferences.enableUserAskSyncJ(this.context);
                return this.database.update("ZJOURNAL", this.values, "zismain=1" + getUserFilter(), null) > 0;
            } catch (Exception e) {
                AppUtils.logException(e, false);
            } finally {
                clearValues();
                AppUtils.closeCursor(null);
            }
        }
        return false;
    }

    /**
     * Stores the privacy value as given, without a range check, on the main journal. Returns true
     * when a row changed.
     */
    public final boolean setPrivacy(int privacy) {
        try {
            clearValues();
            this.values.put("ZTRIPJOURNALPRIVACY", Integer.valueOf(privacy));
            return this.database.update("ZJOURNAL", this.values, "zismain=1" + getUserFilter(), null) <= 0 ? false : true;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        } finally {
            clearValues();
            AppUtils.closeCursor(null);
        }
    }

    /**
     * Rewrites the text and ZCREATEDAT of every entry whose image name contains imageFileName with
     * thb_ and local_ removed, matched as in updateLocation. The new ZCREATEDAT can move the
     * entries to another day in getDates and the day queries. A null or empty name or text returns
     * false.
     */
    public final boolean updateEntryText(String imageFileName, String text, long createdAt) {
        if (imageFileName != null && imageFileName.length() > 0 && text != null && text.length() > 0) {
            try {
                clearValues();
                this.values.put("ZCREATEDAT", Long.valueOf(createdAt));
                this.values.put("ztext", text);
                return this.database.update("ZJOURNALENTRY", this.values, "ZIMAGEFILENAME like ?", new String[]{"%" + imageFileName.replace("thb_", "").replace("local_", "") + "%"}) <= 0 ? false : true;
            } catch (Exception e) {
                AppUtils.logException(e, false);
            } finally {
                clearValues();
                AppUtils.closeCursor(null);
            }
        }
        return false;
    }

    /**
     * Distinct local calendar days that hold main-journal entries, in ascending order. Each
     * ZCREATEDAT is cut to midnight, so entries at 09:00 and 18:00 on the same day give one Date.
     * An error returns the days read so far.
     */
    public final ArrayList<Date> getDates() {
        Cursor cursor = null;
        ArrayList<Date> dates = new ArrayList<>();
        try {
            cursor = queryWithJoin("ZJOURNALENTRY", "left join zjournal on ZJOURNALENTRY.zjournal=zjournal.z_pk ", new String[]{"ZJOURNALENTRY.Z_PK", "ZJOURNALENTRY.zcreatedat"}, "zjournal.zismain=1" + getUserFilter(), "ZJOURNALENTRY.ZCREATEDAT asc");
            // A scratch Journal converts each stored value through setDate and getDateMillis, the
            // same conversion that entries use.
            Journal entry = new Journal(0);
            Calendar c = Calendar.getInstance();
            while (cursor != null && cursor.moveToNext()) {
                entry.setDate(cursor.getLong(1));
                c.setTimeInMillis(entry.getDateMillis());
                StringUtils.clearTime(c);
                Date dateOnly = c.getTime();
                if (!dates.contains(dateOnly)) {
                    dates.add(dateOnly);
                }
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return dates;
    }

    /**
     * The same rows getDates reads, returned as a raw cursor that the caller closes.
     */
    public final Cursor queryDates() {
        try {
            return queryWithJoin("ZJOURNALENTRY", "left join zjournal on ZJOURNALENTRY.zjournal=zjournal.z_pk ", new String[]{"ZJOURNALENTRY.Z_PK", "ZJOURNALENTRY.zcreatedat"}, "zjournal.zismain=1" + getUserFilter(), "ZJOURNALENTRY.ZCREATEDAT asc");
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    /**
     * True when the main journal has at least one entry.
     */
    public final boolean hasEntries() {
        Cursor cursor = null;
        try {
            cursor = queryWithJoin("ZJOURNALENTRY", "left join zjournal on ZJOURNALENTRY.zjournal=zjournal.z_pk ", new String[]{"ZJOURNALENTRY.Z_PK"}, "zjournal.zismain=1" + getUserFilter(), "ZJOURNALENTRY.ZCREATEDAT asc");
            if (cursor == null || !cursor.moveToFirst()) {
                AppUtils.closeCursor(cursor);
                return false;
            }
            AppUtils.closeCursor(cursor);
            return true;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            AppUtils.closeCursor(cursor);
            return false;
        }
    }

    /**
     * Null when the main journal has no entry. Otherwise returns [true, whether zpkg is non-empty,
     * whether ZIDSHARE is positive], read from the row of the oldest entry.
     */
    public final Boolean[] getMainJournalSummary() {
        Cursor cursor = null;
        try {
            cursor = queryWithJoin("ZJOURNALENTRY", "left join zjournal on ZJOURNALENTRY.zjournal=zjournal.z_pk ", new String[]{"ZJOURNALENTRY.Z_PK", "ZJOURNAL.zpkg", "ZJOURNAL.ZIDSHARE"}, "zjournal.zismain=1 " + getUserFilter(), "ZJOURNALENTRY.ZCREATEDAT asc");
            if (cursor == null || !cursor.moveToFirst()) {
                AppUtils.closeCursor(cursor);
                return null;
            }
            Boolean[] boolArr = {Boolean.valueOf(true), Boolean.valueOf(!StringUtils.isEmpty(cursor.getString(1))), Boolean.valueOf(cursor.getInt(2) > 0)};
            AppUtils.closeCursor(cursor);
            return boolArr;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            AppUtils.closeCursor(cursor);
            return null;
        }
    }

    /**
     * Main journal entries for one day, with their subject color and symbol. The day bounds are
     * local time, as the entries' times are stored, and cover 00:00 to 23:59, as in getDayCounts.
     */
    public final Cursor queryDayEntries(long date) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date);
            StringUtils.clearTime(cal);
            long dayBeginTime = cal.getTimeInMillis();
            cal.add(10, 23);
            cal.add(12, 59);
            // JournalColumns.appendColumns adds the main journal's ZIDSHARE, under the alias
            // ZJOURNAL_ZIDSHARE, to the usual entry columns.
            return queryWithJoin("ZJOURNALENTRY", "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip", JournalColumns.appendColumns(JournalColumns.entryColumns, "ZJOURNAL.ZIDSHARE as ZJOURNAL_ZIDSHARE"), "ZJOURNAL.zismain=1 and ZJOURNALENTRY.ZCREATEDAT BETWEEN " + dayBeginTime + " AND " + cal.getTimeInMillis() + getUserFilter(), "ZJOURNALENTRY.ZCREATEDAT asc");
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    /**
     * Maps the current row of a cursor built on JournalColumns.entryColumns to a Journal, so every
     * alias read here must be present in the cursor. A null ZSHAREDAT reads as 0, so sharedAt is
     * never null. The caller positions the cursor and closes it.
     */
    private static Journal entryFromCursor(Cursor cursor) {
        Journal entry = new Journal(cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZTYPE")));
        entry.id = cursor.getInt(cursor.getColumnIndex("_id"));
        entry.imageFileName = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
        entry.text = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT"));
        entry.poiName = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZPOINAME"));
        entry.poiId = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDMTRIP"));
        entry.idShare = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIDSHARE"));
        entry.poiIdShare = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDSHARE"));
        entry.shouldShareOnFacebook = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK")) == 1;
        entry.journalId = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZJOURNAL"));
        entry.setDate(cursor.getLong(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZDATE")));
        entry.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZLATITUDE")));
        entry.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZLONGITUDE")));
        entry.sharedAt = new Date(cursor.getLong(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZSHAREDAT")));
        entry.poiIdLocal = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDLOCAL"));
        entry.subjectId = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP"));
        entry.subjectSymbol = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZSBJSMB"));
        entry.subjectColor = AppUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZSBJMC")));
        entry.categoryName = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZCATEGORYNAME"));
        entry.idLocal = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIDLOCAL"));
        return entry;
    }

    /**
     * Entries of the given journal whatever its user or package, newest first, leaving out rows
     * whose image name starts with thb_.
     */
    public final Cursor queryJournalEntries(int journalId) {
        try {
            return queryWithJoin("ZJOURNALENTRY", "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip", JournalColumns.entryColumns, "zjournalentry.ZIMAGEFILENAME not like 'thb_%' and zjournal.z_pk=".concat(String.valueOf(journalId)), "ZJOURNALENTRY.ZCREATEDAT desc");
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    /**
     * A raw cursor over the main journal's own columns; the caller closes it.
     */
    public final Cursor queryMainJournal() {
        try {
            return this.database.query(true, "ZJOURNAL", new String[]{"Z_PK", "ZIDSHARE", "ZCREATEDAT", "ZSHAREDAT", "ZUPDATEDAT", "ZNAME", "ZISMAIN", "ZTRIPJOURNALPRIVACY", "ZIDLOCAL"}, "zismain=1" + getUserFilter(), new String[0], null, null, null, null);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    /**
     * Main-journal entries for a place id, newest first. The column list is written out here, with
     * aliases only on the image name and the local id.
     */
    public final Cursor queryEntriesByPoi(int poiId) {
        try {
            return queryWithJoin("ZJOURNALENTRY", "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk", new String[]{"ZJOURNALENTRY.Z_PK as _id", "ZJOURNALENTRY.zcreatedat", "ZJOURNALENTRY.ZTYPE", "ZJOURNALENTRY.ZIMAGEFILENAME as ZJOURNALENTRY_ZIMAGEFILENAME", "ZJOURNALENTRY.ZTEXT", "ZJOURNALENTRY.ZPOINAME", "ZJOURNALENTRY.ZPOIIDMTRIP", "ZJOURNALENTRY.ZIDSHARE", "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK", "ZJOURNALENTRY.ZJOURNAL", "ZJOURNALENTRY.ZLATITUDE", "ZJOURNALENTRY.ZLONGITUDE", "ZJOURNALENTRY.ZSHAREDAT", "ZJOURNALENTRY.ZUPDATEDAT", "ZJOURNALENTRY.ZPOIIDLOCAL", "ZJOURNALENTRY.ZSUBJECTIDMTRIP", "ZJOURNALENTRY.ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL"}, "ZJOURNAL.zismain=1  and zjournalentry.ZPOIIDMTRIP= " + poiId + getUserFilter(), "ZJOURNALENTRY.ZCREATEDAT desc");
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    /**
     * Main-journal entries whose place name contains poiName, newest first. Single quotes are
     * doubled before splicing, so l'Arc is searched as '%l''Arc%'. A null name throws and returns
     * null.
     */
    public final Cursor queryEntriesByName(String poiName) {
        try {
            return queryWithJoin("ZJOURNALENTRY", "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk", new String[]{"ZJOURNALENTRY.Z_PK as _id", "ZJOURNALENTRY.zcreatedat", "ZJOURNALENTRY.ZTYPE", "ZJOURNALENTRY.ZIMAGEFILENAME as ZJOURNALENTRY_ZIMAGEFILENAME", "ZJOURNALENTRY.ZTEXT", "ZJOURNALENTRY.ZPOINAME", "ZJOURNALENTRY.ZPOIIDMTRIP", "ZJOURNALENTRY.ZIDSHARE", "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK", "ZJOURNALENTRY.ZJOURNAL", "ZJOURNALENTRY.ZLATITUDE", "ZJOURNALENTRY.ZLONGITUDE", "ZJOURNALENTRY.ZSHAREDAT", "ZJOURNALENTRY.ZUPDATEDAT", "ZJOURNALENTRY.ZPOIIDLOCAL", "ZJOURNALENTRY.ZSUBJECTIDMTRIP", "ZJOURNALENTRY.ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL"}, "ZJOURNAL.zismain=1  and zjournalentry.ZPOINAME like '%" + poiName.replaceAll("'", "''") + "%'" + getUserFilter(), "ZJOURNALENTRY.ZCREATEDAT desc");
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    /**
     * Adds one marker per main-journal entry of the local day of date that has a position
     * (latitude and longitude not -500.0), newest first, and returns the same list it was given.
     * Columns are read by their position in the select list: 0 id, 2 type, 3 image name, 5 place
     * name, 10 and 11 latitude and longitude, 15 subject, and 17 and 18 the subject's color and
     * symbol. An error keeps the markers added so far.
     */
    public final List<org.mapsforge.android.maps.c.f> loadMapEntries(long date, List<org.mapsforge.android.maps.c.f> mapEntries, MarkerUtils markerUtils) {
        Cursor cursor = null;
        String symbol = null;
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date);
            StringUtils.clearTime(cal);
            long dayBeginTime = cal.getTimeInMillis();
            cal.add(10, 23);
            cal.add(12, 59);
            cursor = queryWithJoin("ZJOURNALENTRY", "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip", new String[]{"ZJOURNALENTRY.Z_PK", "ZJOURNALENTRY.zcreatedat", "ZJOURNALENTRY.ZTYPE", "ZJOURNALENTRY.ZIMAGEFILENAME", "ZJOURNALENTRY.ZTEXT", "ZJOURNALENTRY.ZPOINAME", "ZJOURNALENTRY.ZPOIIDMTRIP", "ZJOURNALENTRY.ZIDSHARE", "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK", "ZJOURNALENTRY.ZJOURNAL", "ZJOURNALENTRY.ZLATITUDE", "ZJOURNALENTRY.ZLONGITUDE", "ZJOURNALENTRY.ZSHAREDAT", "ZJOURNALENTRY.ZUPDATEDAT", "ZJOURNALENTRY.ZPOIIDLOCAL", "ZJOURNALENTRY.ZSUBJECTIDMTRIP", "ZJOURNALENTRY.ZIDLOCAL as ZTRIPJOURNALENTRY_ZIDLOCAL", "zsubject.ZSBJMC", "zsubject.ZSBJSMB"}, " ZJOURNAL.ZISMAIN=1 and zjournalentry.ZLATITUDE !=-500.0 and zjournalentry.ZLONGITUDE !=-500.0 and ZJOURNALENTRY.ZCREATEDAT BETWEEN " + dayBeginTime + " AND " + cal.getTimeInMillis() + getUserFilter() + getPackageFilter(), "ZJOURNALENTRY.ZCREATEDAT desc");
            while (cursor != null && cursor.moveToNext()) {
                MapPoi mapPoi = new MapPoi(cursor.getDouble(10), cursor.getDouble(11));
                mapPoi.id = cursor.getInt(0);
                mapPoi.type = cursor.getInt(2);
                // Every type takes its color and symbol from the joined subject. The label is the
                // image name for type 1 and the place name for other types, except that subject
                // 900002 again labels by image name.
                switch (mapPoi.type) {
                    case 1:
                        mapPoi.subjectId = cursor.getInt(15);
                        mapPoi.color = AppUtils.parseColor(cursor.getString(17));
                        symbol = cursor.getString(18);
                        mapPoi.symbol = symbol;
                        mapPoi.label = cursor.getString(3);
                        break;
                    case 2:
                        mapPoi.subjectId = cursor.getInt(15);
                        mapPoi.color = AppUtils.parseColor(cursor.getString(17));
                        symbol = cursor.getString(18);
                        mapPoi.symbol = symbol;
                        mapPoi.label = cursor.getString(5);
                        if (mapPoi.subjectId == 900002) {
                            mapPoi.label = cursor.getString(3);
                            break;
                        }
                        break;
                    default:
                        mapPoi.subjectId = cursor.getInt(15);
                        mapPoi.color = AppUtils.parseColor(cursor.getString(17));
                        symbol = cursor.getString(18);
                        mapPoi.symbol = symbol;
                        mapPoi.subjectId = cursor.getInt(15);
                        if (mapPoi.subjectId == 900002) {
                            mapPoi.label = cursor.getString(3);
                            break;
                        }
                        mapPoi.label = cursor.getString(5);
                        break;
                }
                mapEntries.add(markerUtils.createMarker(mapPoi));
            }
        } catch (Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return mapEntries;
    }

    /**
     * Returns the newest entry whose image name matches fileName under LIKE with no wildcards
     * added, which means the whole name apart from ASCII case. ZTEXT is read as the caption
     * through the alias ZCAPTION. Returns null when nothing matches or on error.
     */
    public final FileManager getJournalEntryByImage(String fileName) {
        FileManager place = null;
        Cursor cursor = null;
        try {
            cursor = this.database.query("ZJOURNALENTRY", new String[]{"Z_PK", "ZLONGITUDE", "ZLATITUDE", "ZCREATEDAT", "ZIMAGEFILENAME", "ZTEXT AS ZCAPTION", "ZDATE", "ZIDSHARE"}, "ZIMAGEFILENAME like ?", new String[]{fileName}, null, null, "ZCREATEDAT desc ");
            if (cursor != null && cursor.moveToFirst()) {
                place = new FileManager();
                place.id = cursor.getInt(cursor.getColumnIndex("Z_PK"));
                place.fileName = cursor.getString(cursor.getColumnIndex("ZIMAGEFILENAME"));
                place.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZLONGITUDE")));
                place.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZLATITUDE")));
                place.setDate(cursor.getLong(cursor.getColumnIndex("ZDATE")));
                place.caption = cursor.getString(cursor.getColumnIndex("ZCAPTION"));
                place.idShare = cursor.getInt(cursor.getColumnIndex("ZIDSHARE"));
            }
            AppUtils.closeCursor(cursor);
            return place;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            AppUtils.closeCursor(cursor);
            return null;
        }
    }

    /**
     * The newest type-2 main-journal entry for a place id, or null.
     */
    public final Journal getPlaceEntry(int poiId) {
        Cursor cursor = null;
        try {
            cursor = queryWithJoin("ZJOURNALENTRY", "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip", JournalColumns.entryColumns, "ZJOURNAL.ZISMAIN=1 and ZJOURNALENTRY.ZPOIIDMTRIP = " + poiId + " and ZJOURNALENTRY.ZTYPE = 2" + getUserFilter(), "ZJOURNALENTRY.ZCREATEDAT desc");
            if (cursor == null || !cursor.moveToFirst()) {
                AppUtils.closeCursor(cursor);
                return null;
            }
            Journal entry = entryFromCursor(cursor);
            AppUtils.closeCursor(cursor);
            return entry;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            AppUtils.closeCursor(cursor);
            return null;
        }
    }

    /**
     * The newest type-2 main-journal entry whose place name contains name, with quotes doubled as
     * in queryEntriesByName, or null.
     */
    public final Journal getEntryByPlaceName(String name) {
        Cursor cursor = null;
        try {
            cursor = queryWithJoin("ZJOURNALENTRY", "left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip ", JournalColumns.entryColumns, "ZJOURNAL.ZISMAIN=1 and ZJOURNALENTRY.ZPOINAME like '%" + name.replaceAll("'", "''") + "%' and ZJOURNALENTRY.ZTYPE = 2" + getUserFilter(), "ZJOURNALENTRY.ZCREATEDAT desc");
            if (cursor == null || !cursor.moveToFirst()) {
                AppUtils.closeCursor(cursor);
                return null;
            }
            Journal entry = entryFromCursor(cursor);
            AppUtils.closeCursor(cursor);
            return entry;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            AppUtils.closeCursor(cursor);
            return null;
        }
    }

    /**
     * For an entry whose image name contains local_ or thb_, deletes both picture files and every
     * row whose image name contains the part after the first underscore, then deletes the row by
     * id. Example: local_abc.jpg gives abc.jpg, which removes the files local_abc.jpg and
     * thb_abc.jpg and the rows with either name. Other entries lose only their own row.
     */
    public final boolean deleteEntry(int id) {
        Journal entry = getEntry(id);
        if (!(entry == null || StringUtils.isEmpty(entry.imageFileName) || (!entry.imageFileName.contains("local_") && !entry.imageFileName.contains("thb_")))) {
            deleteImageFiles(entry.imageFileName);
            try {
                deleteRows("ZJOURNALENTRY", " ZIMAGEFILENAME like '%" + entry.imageFileName.substring(entry.imageFileName.indexOf("_") + 1, entry.imageFileName.length()).replace("'", "''") + "%'");
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }
        return deleteRows("ZJOURNALENTRY", " z_pk=" + id);
    }

    /**
     * The entry with this primary key, with its subject color and symbol, whatever its journal,
     * user or package; null when missing.
     */
    public final Journal getEntry(int id) {
        Cursor cursor = null;
        try {
            cursor = queryWithJoin("ZJOURNALENTRY", "left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip", JournalColumns.entryColumns, "ZJOURNALENTRY.Z_PK = " + id, "ZJOURNALENTRY.ZCREATEDAT desc");
            if (cursor == null || !cursor.moveToFirst()) {
                AppUtils.closeCursor(cursor);
                return null;
            }
            Journal entry = entryFromCursor(cursor);
            AppUtils.closeCursor(cursor);
            return entry;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            AppUtils.closeCursor(cursor);
            return null;
        }
    }

    /**
     * Deletes the named picture and its counterpart: local_x also removes thb_x, and any other
     * name has thb_ turned into local_. A name with neither prefix maps to itself, so the second
     * call finds nothing and returns true. The result reflects only the second file.
     */
    public final boolean deleteImageFiles(String imageFileName) {
        if (imageFileName != null && !imageFileName.trim().isEmpty()) {
            try {
                deleteImageFile(imageFileName);
                // the matching thumbnail or full picture goes too
                if (imageFileName.startsWith("local_")) {
                    return deleteImageFile(imageFileName.replace("local_", "thb_"));
                }
                return deleteImageFile(imageFileName.replace("thb_", "local_"));
            } catch (Throwable e) {
                AppUtils.logException(e, false);
                return false;
            }
        }
        return false;
    }

    /**
     * The where text is used as written. Returns true when at least one row was deleted, and false
     * when none was or on error.
     */
    private boolean deleteRows(String table, String where) {
        int deleted;
        try {
            deleted = this.database.delete(table, where, null);
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        }
        return deleted > 0;
    }

    /**
     * True when the file is gone afterwards, including when it never existed.
     */
    private boolean deleteImageFile(String imageFileName) {
        if (imageFileName == null) {
            return false;
        }
        try {
            File file = new File(AppPaths.getInstance(this.context).getJournalPicPath(imageFileName));
            return !file.exists() || file.delete();
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return false;
        }
    }

    /**
     * Deletes the newest entry matching the image name. Picture files are removed only for type-1
     * entries, and other rows that share the picture stay.
     */
    public final boolean deleteEntryByImage(String image) {
        Journal entry = getEntryByImage(image);
        if (entry != null) {
            if (entry.type == 1) {
                deleteImageFiles(entry.imageFileName);
            }
            return deleteRows("ZJOURNALENTRY", " z_pk=" + entry.id);
        }
        return false;
    }

    /** The entry of the picture, as getEntryByImage. */
    @Override
    public final Journal getJournal(String picture) {
        return getEntryByImage(picture);
    }

    /** The picture, with the place name and the note of its entry when it has one. */
    @Override
    public final Bundle getShareContent(String picturePath, Context context) {
        // The Bundle always carries picture_local. It carries name and description only when an
        // entry matches the path as an image name.
        final Bundle content = new Bundle();
        content.putString("picture_local", picturePath);
        final Journal entry = picturePath == null ? null : getEntryByImage(picturePath);
        if (entry != null) {
            content.putString("name", entry.poiName);
            content.putString("description", entry.text);
        }
        return content;
    }

    /**
     * The newest entry whose image name equals image apart from ASCII case, with single quotes
     * doubled. Returns null when none matches; a null image throws and returns null.
     */
    public final Journal getEntryByImage(String image) {
        Cursor cursor = null;
        try {
            cursor = queryWithJoin("ZJOURNALENTRY", "left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip", JournalColumns.entryColumns, "ZJOURNALENTRY.ZIMAGEFILENAME like '" + image.replace("'", "''") + "'", "ZJOURNALENTRY.ZCREATEDAT desc");
            if (cursor == null || !cursor.moveToFirst()) {
                AppUtils.closeCursor(cursor);
                return null;
            }
            Journal entry = entryFromCursor(cursor);
            AppUtils.closeCursor(cursor);
            return entry;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            AppUtils.closeCursor(cursor);
            return null;
        }
    }

    /**
     * Removes a journal in three steps: the picture files of each entry, then the entry rows, then
     * the journal row. The result only tells whether the journal row was deleted. Negative ids
     * return false; 0 is accepted.
     */
    public final boolean deleteJournal(int journalId) {
        if (journalId < 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = this.database.query("ZJOURNALENTRY", new String[]{"ZIMAGEFILENAME"}, "ZJOURNAL=" + journalId, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                deleteImageFiles(cursor.getString(0));
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        deleteRows("ZJOURNALENTRY", " ZJOURNAL=" + journalId);
        return deleteRows("ZJOURNAL", " z_pk=" + journalId);
    }

    /**
     * Rows for the given ids, oldest first; the caller closes the cursor. joinIds turns {3, 7, 9}
     * into "3,7,9," and passes that with "," to StringUtils.removeTrailing.
     */
    public final Cursor queryEntriesByIds(int[] ids) {
        return this.database.query("ZJOURNALENTRY", new String[]{"Z_PK as _id", "ZIMAGEFILENAME"}, "Z_PK in (" + joinIds(ids) + ")", null, null, null, "ZJOURNALENTRY.ZCREATEDAT asc");
    }

    private static String joinIds(int[] ids) {
        StringBuilder buffer = new StringBuilder();
        try {
            for (int id : ids) {
                buffer.append(id);
                buffer.append(",");
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return StringUtils.removeTrailing(",", buffer.toString());
    }

    /**
     * Clears the main flag on every journal, then sets it on journalId. An id with no row leaves
     * no main journal, and the next getMainJournal(true) then creates one.
     */
    public final boolean setMainJournal(int journalId) {
        boolean isUpdated = false;
        try {
            clearMainJournalFlag();
            clearValues();
            this.values.put("zismain", Integer.valueOf(1));
            if (this.database.update("ZJOURNAL", this.values, "z_pk=" + journalId, null) > 0) {
                isUpdated = true;
            }
            return isUpdated;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        } finally {
            clearValues();
        }
    }

    /**
     * Sets zismain to 0 on every row of any user or package. Returns true unless the update
     * throws.
     */
    private boolean clearMainJournalFlag() {
        clearValues();
        try {
            this.values.put("zismain", Integer.valueOf(0));
            this.database.update("ZJOURNAL", this.values, "zismain=1", null);
            return true;
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return false;
        } finally {
            clearValues();
        }
    }

    /**
     * Sets ZALREADYSHAREONFACEBOOK to 1 on every entry of the place id. Returns true when a row
     * changed.
     */
    public final boolean markSharedOnFacebook(int poiId) {
        boolean isUpdated = false;
        try {
            clearValues();
            this.values.put("ZALREADYSHAREONFACEBOOK", Integer.valueOf(1));
            if (this.database.update("ZJOURNALENTRY", this.values, "ZPOIIDMTRIP=" + poiId, null) > 0) {
                isUpdated = true;
            }
            return isUpdated;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return false;
        } finally {
            clearValues();
        }
    }

    /**
     * Reads the flag from one entry of the place, using " limit 1 " in the selection as
     * getMainJournalShareId does. A non-positive id returns false without a query.
     */
    public final boolean isSharedOnFacebook(int poiId) {
        if (poiId <= 0) {
            return false;
        }
        Cursor cursor = null;
        boolean isSharedOnFacebook = false;
        try {
            clearValues();
            cursor = this.database.query("ZJOURNALENTRY", new String[]{"ZALREADYSHAREONFACEBOOK"}, "ZPOIIDMTRIP=" + poiId + " limit 1 ", null, null, null, null);
            if (!(cursor == null || !cursor.moveToFirst() || cursor.getInt(0) != 1)) {
                isSharedOnFacebook = true;
            }
            AppUtils.closeCursor(cursor);
            clearValues();
            return isSharedOnFacebook;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            AppUtils.closeCursor(cursor);
            clearValues();
            return false;
        }
    }

    /**
     * The file of a journal picture: a path that exists is kept, a bare picture name is resolved
     * in the journal pictures folder.
     */
    public final String getLocalPath(String picture, Context context) {
        // Null and empty names come back as they are.
        if (picture == null || picture.length() == 0 || new File(picture).exists()) {
            return picture;
        }
        return AppPaths.getInstance(context).getJournalPicPath(picture);
    }

    /**
     * Decodes the journal picture so that its larger side is at most 200 px, reading the bounds
     * first. Example: 1000 px gives log(0.2)/log(0.5) ≈ 2.32, ceil 3, sample size 8, decoded at
     * 125 px. A 400 px side gives sample 2 and 200 px, and 200 px or less decodes at full size.
     * Null or empty names and errors give null.
     */
    public static Bitmap loadThumbnail(String imageFileName, Context context) {
        if (imageFileName == null || imageFileName.length() <= 0) {
            return null;
        }
        try {
            String imagePath = AppPaths.getInstance(context).getJournalPicPath(imageFileName);
            BitmapFactory.Options imageOption = new BitmapFactory.Options();
            imageOption.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, imageOption);
            int inSampleSize = 1;
            if (imageOption.outHeight > 200 || imageOption.outWidth > 200) {
                // smallest power of two that brings the larger side down to 200 px
                inSampleSize = (int) Math.pow(2, Math.ceil(Math.log(200.0d / ((double) Math.max(imageOption.outHeight, imageOption.outWidth))) / Math.log(0.5d)));
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            options.inTempStorage = new byte[16384];
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            options.inDither = true;
            return BitmapFactory.decodeFile(imagePath, options);
        } catch (Throwable e) {
            AppUtils.logException(e, false);
            return null;
        }
    }

    /**
     * Delegates to loadThumbnail, so callers through AlbumDataSource also get the 200 px bound.
     */
    @Override
    public final Bitmap loadImage(String imageFileName, Context context) {
        return loadThumbnail(imageFileName, context);
    }

    /**
     * Opens or creates the file at databasePath at version 30. The constructor uses it for a
     * missing file and for a stored version other than 30.
     */
    private final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, JournalDao.this.databasePath, null, 30);
        }

        /**
         * Creates the whole current schema at once, each table with IF NOT EXISTS, so onUpgrade
         * never runs on a new file.
         */
        @Override
        public final void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL("CREATE TABLE  IF NOT EXISTS ZJOURNALENTRY ( Z_PK INTEGER PRIMARY KEY NOT NULL,   ZIDSHARE INTEGER  , ZPOIIDMTRIP INTEGER,  ZSUBJECTIDMTRIP INTEGER,  ZSHOULDSHAREONFACEBOOK INTEGER, ZALREADYSHAREONFACEBOOK INTEGER DEFAULT 0, ZJOURNAL INTEGER, ZCREATEDAT TIMESTAMP, ZDATE TIMESTAMP, ZLATITUDE FLOAT, ZLONGITUDE FLOAT, ZSHAREDAT TIMESTAMP, ZUPDATEDAT TIMESTAMP, ZIMAGEFILENAME VARCHAR, ZPOIIDLOCAL VARCHAR, ZPOINAME VARCHAR, ZTEXT VARCHAR, ZTYPE VARCHAR , ZPICTURE BLOB, ZISFULLPICTURE INTEGER DEFAULT 0, ZCATEGORYNAME VARCHAR, ZCATEGORYIDMTRIP INTEGER ,   ZIDLOCAL VARCHAR, ZPOIIDSHARE INTEGER )");
                db.execSQL("CREATE TABLE  IF NOT EXISTS ZJOURNAL ( Z_PK INTEGER PRIMARY KEY,   ZIDSHARE INTEGER , ZCREATEDAT TIMESTAMP, ZSHAREDAT TIMESTAMP, ZUPDATEDAT TIMESTAMP, ZNAME VARCHAR,ZISMAIN INTEGER,ZTRIPJOURNALPRIVACY INTEGER DEFAULT 2,ZUSERID INTEGER ,ZIDLOCAL VARCHAR,ZPKG VARCHAR,ZCITY VARCHAR )");
                db.execSQL("CREATE TABLE  IF NOT EXISTS ZSUBJECT ( Z_PK INTEGER PRIMARY KEY NOT NULL, ZIDMTRIP INTEGER NOT NULL ,  ZSBJMC VARCHAR, ZSBJSMB VARCHAR)");
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }

        /**
         * Steps are keyed on thresholds rather than exact versions, so a file at version v runs
         * every step whose threshold is v or above, oldest first. Each step has its own try, so a
         * failing statement, such as adding a column that already exists, is logged and the later
         * steps still run. Example: a file at version 9 runs the steps for 9, 10, 11, 14, 21 and
         * 22.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion <= 1 && oldVersion < 2) {
                try {
                    db.execSQL("ALTER TABLE \"ZJOURNAL\" ADD COLUMN \"ZTRIPJOURNALPRIVACY\" INTEGER DEFAULT 2");
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }
            if (oldVersion <= 2) {
                try {
                    db.execSQL("ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN \"ZCATEGORYNAME\" VARCHAR ");
                    db.execSQL("ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN \"ZCATEGORYIDMTRIP\" INTEGER ");
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }
            if (oldVersion <= 4) {
                try {
                    db.execSQL("ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN \"ZALREADYSHAREONFACEBOOK\" INTEGER DEFAULT 0 ");
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }
            if (oldVersion <= 8) {
                try {
                    db.execSQL("ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN \"ZIDLOCAL\"  VARCHAR ");
                    db.execSQL("ALTER TABLE \"ZJOURNALENTRY\" ADD COLUMN \"ZPOIIDSHARE\"  INTEGER ");
                    db.execSQL("ALTER TABLE \"ZJOURNAL\" ADD COLUMN \"ZIDLOCAL\"  VARCHAR ");
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }
            if (oldVersion <= 9) {
                try {
                    db.execSQL("ALTER TABLE \"ZJOURNAL\" ADD COLUMN \"ZPKG\"  VARCHAR ");
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }
            if (oldVersion <= 10) {
                Cursor cursor = null;
                try {
                    try {
                        // drop duplicated share ids
                        cursor = db.rawQuery("SELECT z_pk FROM ZJOURNAL where zidshare>0 GROUP BY zidshare HAVING COUNT(*) > 1 order by z_pk asc", null);
                        // For each share id held by more than one journal, only the one z_pk
                        // SQLite returns for that group gets zidshare 0. Three journals sharing 7
                        // therefore leave two still sharing it.
                        while (cursor != null && cursor.moveToNext()) {
                            db.execSQL("update ZJOURNAL set zidshare=0 where z_pk=" + cursor.getInt(0));
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    }
                    try {
                        db.execSQL("ALTER TABLE \"ZJOURNAL\" ADD COLUMN \"ZPKG\"  VARCHAR ");
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    }
                } finally {
                    AppUtils.closeCursor(cursor);
                }
            }
            if (oldVersion <= 11) {
                Cursor cursor2 = null;
                try {
                    // move stored pictures out of the database into files
                    cursor2 = db.rawQuery("SELECT ZIMAGEFILENAME,ZPICTURE,z_pk FROM ZJOURNALENTRY where ZPICTURE is not null and ZIMAGEFILENAME is not null", null);
                    // Each blob is written to the pictures folder under the image name without its
                    // extension, then its column is set to null; moveLocalImages later moves these
                    // files to the journal picture paths. Only OutOfMemoryError is caught per row.
                    // Any other error ends the loop through the outer catch and leaves the
                    // remaining pictures in the database.
                    while (cursor2 != null && cursor2.moveToNext()) {
                        try {
                            String fileName = cursor2.getString(0);
                            if (fileName != null && fileName.lastIndexOf(".") > 0) {
                                fileName = fileName.substring(0, fileName.lastIndexOf("."));
                            }
                            StringUtils.writeBytes(cursor2.getBlob(1), AppPaths.getInstance(JournalDao.this.context).getPicturesDir() + "/" + fileName);
                            db.execSQL("UPDATE ZJOURNALENTRY SET  ZPICTURE =null WHERE z_pk =" + cursor2.getInt(2));
                        } catch (OutOfMemoryError ignored) {
                            // a picture too large to load is skipped
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                } finally {
                    AppUtils.closeCursor(cursor2);
                }
            }
            if (oldVersion <= 14) {
                try {
                    // After this no entry has a null image name. A null never satisfies LIKE or
                    // NOT LIKE, so those rows would otherwise drop out of conditions such as the
                    // thb_ exclusion in queryJournalEntries.
                    db.execSQL("UPDATE ZJOURNALENTRY SET  ZIMAGEFILENAME ='' WHERE ZIMAGEFILENAME is null ");
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                } finally {
                    AppUtils.closeCursor(null);
                }
            }
            if (oldVersion <= 21) {
                try {
                    // This fails, and is logged, when ZSUBJECT already exists. KY_NEED_MIGRATION
                    // is set only when the table was created here, and this class never reads that
                    // flag.
                    db.execSQL("CREATE TABLE ZSUBJECT ( Z_PK INTEGER PRIMARY KEY NOT NULL,     ZIDMTRIP INTEGER NOT NULL  UNIQUE , ZSBJMC VARCHAR, ZSBJSMB VARCHAR)");
                    AppPreferences.getInstance(JournalDao.this.context).putBoolean("KY_NEED_MIGRATION", true);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }
            if (oldVersion <= 22) {
                try {
                    // insertOrUpdateJournal writes AppSettings.getCity() into this column on every
                    // journal write.
                    db.execSQL("ALTER TABLE \"ZJOURNAL\" ADD COLUMN \"ZCITY\"  VARCHAR ");
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }
        }
    }
}
