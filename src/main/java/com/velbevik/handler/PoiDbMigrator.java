/*
 * Moves the user's own places, reviews, trips, visits, ratings and descriptions from an older
 * per-guide SQLite database into the shared target database, then carries favorite, visited and
 * in-trip flags across and moves the picture folder. The only entry point is migrate, which opens
 * the old database, cleans out template trips, and runs the copy steps in a fixed order. Later
 * steps rely on earlier ones: ratings read the copied ZPOI rows, and visits need the copied trips.
 * Copy steps share one ContentValues buffer and one failure flag. Pictures and the old file are
 * removed only when no copy step failed.
 */
package com.velbevik.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.listeners.ProgressListener;
import com.velbevik.model.UserRating;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.io.File;

public final class PoiDbMigrator {
    /**
     * Source connection to the old database file; set to null once closed so a second close does
     * nothing.
     */
    private DatabaseManager database;

    /**
     * Target database, taken from the shared DatabaseManager instance; every insert and update in
     * this class goes here.
     */
    private final DatabaseManager poiDao;
    /**
     * Row buffer reused by every step. It is cleared before each row is built and again when a
     * copy method ends, so no column from one table can carry into the next.
     */
    final ContentValues values = new ContentValues();
    /** Set when a copy step lost rows: its query or an insert failed. */
    private boolean failed;

    /**
     * Opens the old database by its file name and takes the shared target instance.
     */
    private PoiDbMigrator(Context context, String oldDbName) {
        this.database = new DatabaseManager(context, oldDbName);
        this.poiDao = DatabaseManager.getInstance(context);
    }

    /**
     * Runs the whole migration on the caller's thread and reports 17 progress units. Every failure
     * is logged and swallowed, and the old connection is closed on every path once it has been
     * opened.
     */
    public static void migrate(Context context, ProgressListener progressListener, String oldDbName) {
        PoiDbMigrator migrator = null;
        try {
            // Only names of the form poi_db_…_5 without "main" go on; for example poi_db_x_5 is
            // migrated, while poi_db_main_5 or poi_db_x_4 return at once. A null name throws here,
            // is logged by the outer catch, and nothing is opened.
            if (!oldDbName.startsWith("poi_db_")) {
                return;
            }
            if (!oldDbName.endsWith("_5")) {
                return;
            }
            if (oldDbName.contains("main")) {
                return;
            }
            migrator = new PoiDbMigrator(context, oldDbName);
            if (progressListener != null) {
                progressListener.onStart(17, null);
            }

            try {
                // Clean-up of the old data runs first so the copy queries below no longer see
                // template trips or their visits. Errors here are only logged and do not set the
                // failure flag.
                migrator.values.clear();

                // удаляем шаблоны
                migrator.database.delete("ZVISIT", "ztrip in (select z_pk from ztrip where ZISTEMPLATE=1)", (String[]) null);
                migrator.database.delete("ztrip", "ZISTEMPLATE=1", (String[]) null);
                migrator.database.delete("ZTRIPINFO", (String) null, (String[]) null);
                // After the deletes, attractions still flagged ZUSEDINTRIP but with no remaining
                // visit are reset to 0 in the old database.
                migrator.values.put("ZUSEDINTRIP", Integer.valueOf(0));
                // помечаем все места не в поездке
                migrator.database.update("ZATTRACTION", "ZUSEDINTRIP=1 and z_pk not in (select zattraction from ZVISIT)", migrator.values);
            } catch (Throwable th) {
                AppUtils.logError(th, false);
            }

            // Progress counter; it only advances when a listener exists, since it is only read
            // then.
            int i = 1;
            // Copies the user's own attractions into ZPOI: no catalogue id (zidmtrip=0), no share
            // id, and not named City Center. The subject's zidmtrip is stored as ZSUBJECT. ZNAME
            // is selected twice, so the same name fills both ZNAME and ZNAME_NFD.
            migrator.copyRows("ZATTRACTION", "ZPOI",
                    "left join zsubject on zsubject.z_pk=zattraction.zsubject"
                    , new String[]{
                            "zattraction.ZALREADYSUGGESTED",
                            "zattraction.ZFAVORITE",
                            "zattraction.ZFEATURED",
                            "zattraction.ZIDMTRIP",
                            "zattraction.ZIDSHARE",
                            "zattraction.ZISPRIVATE",
                            "zattraction.ZMANUALLYDELETEDFROMTRIP",
                            "zattraction.ZUSEDINTRIP",
                            "zattraction.ZUSERID",
                            "zattraction.ZCATEGORY",
                            "zattraction.ZCITY",
                            "zattraction.ZCITYAREA",
                            "ZSUBJECT.ZIDMTRIP",
                            "zattraction.ZVISITED",
                            "zattraction.ZCREATEDAT",
                            "zattraction.ZUSERRATING",
                            "zattraction.ZLATITUDE",
                            "zattraction.ZLONGITUDE",
                            "zattraction.ZSHAREDAT",
                            "zattraction.ZUPDATEDAT",
                            "zattraction.ZADDRESS",
                            "zattraction.ZEMAIL",
                            "zattraction.ZFAX",
                            "zattraction.ZHOMEPAGE",
                            "zattraction.ZHOUSENO",
                            "zattraction.ZIDLOCAL",
                            "zattraction.ZMUNICIPALITY",
                            "zattraction.ZNAME",
                            "zattraction.ZPHONE",
                            "zattraction.ZPICTURE",
                            "zattraction.ZSTREET",
                            "zattraction.ZZIP",
                            "zattraction.ZSINLAT",
                            "zattraction.ZSINLON",
                            "zattraction.ZCOSLAT",
                            "zattraction.ZCOSLON",
                            "zattraction.ZNAME",
                    }, new String[]{
                    "ZALREADYSUGGESTED",
                    "ZFAVORITE",
                    "ZFEATURED",
                    "ZIDMTRIP",
                    "ZIDSHARE",
                    "ZISPRIVATE",
                    "ZMANUALLYDELETEDFROMTRIP",
                    "ZUSEDINTRIP",
                    "ZUSERID",
                    "ZCATEGORY",
                    "ZCITY",
                    "ZCITYAREA",
                    "ZSUBJECT",
                    "ZVISITED",
                    "ZCREATEDAT",
                    "ZUSERRATING",
                    "ZLATITUDE",
                    "ZLONGITUDE",
                    "ZSHAREDAT",
                    "ZUPDATEDAT",
                    "ZADDRESS",
                    "ZEMAIL",
                    "ZFAX",
                    "ZHOMEPAGE",
                    "ZHOUSENO",
                    "ZIDLOCAL",
                    "ZMUNICIPALITY",
                    "ZNAME",
                    "ZPHONE",
                    "ZPICTURE",
                    "ZSTREET",
                    "ZZIP",
                    "ZSINLAT",
                    "ZSINLON",
                    "ZCOSLAT",
                    "ZCOSLON",
                    "ZNAME_NFD",
            },
                    "ZATTRACTION.zidmtrip=0 and ZATTRACTION.zidshare is null AND ZATTRACTION.zname not like 'City Center'");

            if (progressListener != null) {
                progressListener.onProgress(i, 17, null);
                i = i + 1;
            }
            // Reads back from the target ZPOI, so the filter covers every matching ZPOI row, not
            // just the ones copied above. The boolean result is not used.
            migrator.applyRatings("zidmtrip=0 AND zname not like 'City Center'");
            if (progressListener != null) {
                progressListener.onProgress(i, 17, null);
                i = i + 1;
            }

            // Reviews with no catalogue id are copied. The attraction's zidmtrip and zidshare are
            // stored as ZPOI and ZPOIIDSHARE, so a review points at the place by those ids, not by
            // a new primary key.
            migrator.copyRows("ZREVIEW", "ZREVIEW", "left join zattraction on zattraction.z_pk=zreview.ZATTRACTION", new String[]{"ZREVIEW.ZALREADYSUGGESTED", "ZREVIEW.ZIDSHARE", "ZREVIEW.ZUSERID", "ZATTRACTION.ZIDMTRIP", "ZATTRACTION.ZIDSHARE", "ZREVIEW.ZCREATEDAT", "ZREVIEW.ZRATING", "ZREVIEW.ZSHAREDAT", "ZREVIEW.ZUPDATEDAT", "ZREVIEW.ZIDLOCAL", "ZREVIEW.ZLANGUAGE", "ZREVIEW.ZNAME", "ZREVIEW.ZTEXT"}, new String[]{"ZALREADYSUGGESTED", "ZIDSHARE", "ZUSERID", "ZPOI", "ZPOIIDSHARE", "ZCREATEDAT", "ZRATING", "ZSHAREDAT", "ZUPDATEDAT", "ZIDLOCAL", "ZLANGUAGE", "ZNAME", "ZTEXT"}, "ZREVIEW.zidmtrip=0 or ZREVIEW.zidmtrip is null");
            if (progressListener != null) {
                progressListener.onProgress(i, 17, null);
                i = i + 1;
            }

            // The join has no key relation, so each trip is paired with every zguide row whose
            // zidmtrip is set, and that guide id fills ZGUIDE. With no such guide the left join
            // still yields the trip once, with ZGUIDE left out. Only unshared, non-template trips
            // are taken.
            migrator.copyRows("ztrip", "ztrip", "left join zguide on zguide.zidmtrip not null ", new String[]{"ztrip.ZCURRENTDAYNUMBER", "ztrip.ZCURRENTPERIOD", "ztrip.ZDURATION", "ztrip.ZENDONAFTERNOON", "ztrip.ZIDSHARE", "ztrip.ZISACTIVE", "ztrip.ZISMAIN", "ztrip.ZSHAREINCLUDENOTES", "ztrip.ZSHAREINCLUDEPICTURES", "ztrip.ZSHOULDPUBLISH", "ztrip.ZSHOULDSHARE", "ztrip.ZSTARTONMORNING", "ztrip.ZUSERID", "ztrip.ZCREATEDAT", "ztrip.ZENDDATE", "ztrip.ZSHAREDAT", "ztrip.ZSTARTDATE", "ztrip.ZUPDATEDAT", "ztrip.ZIDLOCAL", "ztrip.ZNAME", "ztrip.ZWEBPAGE", "ZGUIDE.ZIDMTRIP"}, new String[]{"ZCURRENTDAYNUMBER", "ZCURRENTPERIOD", "ZDURATION", "ZENDONAFTERNOON", "ZIDSHARE", "ZISACTIVE", "ZISMAIN", "ZSHAREINCLUDENOTES", "ZSHAREINCLUDEPICTURES", "ZSHOULDPUBLISH", "ZSHOULDSHARE", "ZSTARTONMORNING", "ZUSERID", "ZCREATEDAT", "ZENDDATE", "ZSHAREDAT", "ZSTARTDATE", "ZUPDATEDAT", "ZIDLOCAL", "ZNAME", "ZWEBPAGE", "ZGUIDE"}, "(ztrip.zidshare<1 or ztrip.zidshare is null ) and (ztrip.ZISTEMPLATE=0 or ztrip.ZISTEMPLATE is null)");
            if (progressListener != null) {
                progressListener.onProgress(i, 17, null);
                i = i + 1;
            }

            // Must run after the trip copy, because each visit looks its trip up in the target by
            // share id or local id. There is no where clause, so every remaining old visit is
            // tried.
            migrator.copyVisits("zvisit", "zvisit", "left join zattraction on zattraction.z_pk=zvisit.ZATTRACTION " + "left join ztrip on ztrip.z_pk=zvisit.ztrip ", new String[]{"zvisit.ZDAYNUMBER", "zvisit.ZORDERINPERIOD", "zvisit.ZVISIT_DURATION", "ZATTRACTION.zidmtrip", "ZATTRACTION.zidlocal", "ZATTRACTION.zidshare", "zvisit.ZPERIODTYPE", "zvisit.ZCREATEDAT", "zvisit.ZUPDATEDAT", "zvisit.ZCOMMENTS", "zvisit.ZRESERVATION_CODE", "zvisit.ZSTART_TIME", "zvisit.ZTYPE_OF_ROOM", "ztrip.zidshare as ztrip_zidshare", "ztrip.zidlocal  as ztrip_zidlocal"}, new String[]{"ZDAYNUMBER", "ZORDERINPERIOD", "ZVISIT_DURATION", "ZPOI", "ZPOIIDLOCAL", "ZPOIIDSHARE", "ZPERIODTYPE", "ZCREATEDAT", "ZUPDATEDAT", "ZCOMMENTS", "ZRESERVATION_CODE", "ZSTART_TIME", "ZTYPE_OF_ROOM", "ztrip.zidshare as ztrip_zidshare", "ztrip.zidlocal  as ztrip_zidlocal"});
            if (progressListener != null) {
                progressListener.onProgress(i, 17, null);
                i = i + 1;
            }
            // copyRows returns -1 on error, so the re-linking below only runs when at least one
            // ZPOIVISIT row was actually inserted.
            if (migrator.copyRows("ZPOIVISIT", "ZPOIVISIT", "left join zattraction on zattraction.z_pk=ZPOIVISIT.ZATTRACTION ", new String[]{"ZPOIVISIT.ZIDSHARE", "ZPOIVISIT.ZUSERID", "ZPOIVISIT.ZVISITED", "ZATTRACTION.ZIDMTRIP", "ZPOIVISIT.ZTRIP", "ZPOIVISIT.ZCREATEDAT", "ZPOIVISIT.ZDATE", "ZPOIVISIT.ZSHAREDAT", "ZPOIVISIT.ZUPDATEDAT", "ZPOIVISIT.ZIDLOCAL"}, new String[]{"ZIDSHARE", "ZUSERID", "ZVISITED", "ZPOI", "ZTRIP", "ZCREATEDAT", "ZDATE", "ZSHAREDAT", "ZUPDATEDAT", "ZIDLOCAL"}, "ZPOIVISIT.ZIDSHARE=0 or ZPOIVISIT.ZIDSHARE is null") > 0) {
                Cursor cursor = null;
                try {
                    // Queries the old database again with the same filter as the copy, to get the
                    // catalogue ids that were just written into ZPOIVISIT.zpoi.
                    cursor = migrator.database.query("ZPOIVISIT", "left join zattraction on zattraction.z_pk=zpoivisit.zattraction", new String[]{"zattraction.zidmtrip"}, "ZPOIVISIT.ZIDSHARE=0 or ZPOIVISIT.ZIDSHARE is null", null, null);
                    while (cursor != null && cursor.moveToNext()) {
                        // For example poiId 42: rows with zpoi=42 are set to the z_pk of the ZPOI
                        // row whose zidmtrip is 42.
                        int poiId = cursor.getInt(0);
                        // For each old attraction id this statement updates only the ZPOIVISIT
                        // rows that hold that id.
                        migrator.poiDao.execSQL("update ZPOIVISIT set zpoi=(select z_pk from zpoi where zidmtrip=" + poiId + ") where zpoi=" + poiId);
                    }
                } catch (Throwable th) {
                    AppUtils.logError(th, false);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            if (progressListener != null) {
                progressListener.onProgress(i, 17, null);
                i = i + 1;
            }
            // Ratings without a share id are copied, and the attraction's zidmtrip is stored as
            // ZPOI.
            migrator.copyRows("ZUSERRATING", "ZUSERRATING", "left join zattraction on zattraction.z_pk=ZUSERRATING.ZATTRACTION ", new String[]{"ZUSERRATING.ZALREADYSUGGESTED", "ZUSERRATING.ZIDSHARE", "ZUSERRATING.ZRATING", "ZUSERRATING.ZUSERID", "zattraction.zidmtrip", "ZUSERRATING.ZCREATEDAT", "ZUSERRATING.ZSHAREDAT", "ZUSERRATING.ZUPDATEDAT", "ZUSERRATING.ZIDLOCAL"}, new String[]{"ZALREADYSUGGESTED", "ZIDSHARE", "ZRATING", "ZUSERID", "ZPOI", "ZCREATEDAT", "ZSHAREDAT", "ZUPDATEDAT", "ZIDLOCAL"}, "ZUSERRATING.ZIDSHARE=0 " + " or ZUSERRATING.ZIDSHARE is null");
            if (progressListener != null) {
                progressListener.onProgress(i, 17, null);
                i = i + 1;
            }

            // This last copy step does not report progress; the counter is next reported after the
            // flag updates below.
            migrator.copyRows("ZDESCRIPTION", "ZDESCRIPTION", "left join zattraction on zattraction.z_pk=ZDESCRIPTION.ZATTRACTION ", new String[]{"ZDESCRIPTION.ZIDSHARE", "ZATTRACTION.ZIDMTRIP", "ZATTRACTION.ZIDSHARE", "ZATTRACTION.ZIDLOCAL", "ZDESCRIPTION.ZCREATEDAT", "ZDESCRIPTION.ZUPDATEDAT", "ZDESCRIPTION.ZEXTERNALLINK", "ZDESCRIPTION.ZLANGUAGE", "ZDESCRIPTION.ZSUBJECT", "ZDESCRIPTION.ZTEXTHTML"}, new String[]{"ZIDSHARE", "ZPOI", "ZPOIIDSHARE", "ZPOIIDLOCAL", "ZCREATEDAT", "ZUPDATEDAT", "ZEXTERNALLINK", "ZLANGUAGE", "ZSUBJECT", "ZTEXTHTML"}, "ZDESCRIPTION.zidmtrip=0 or ZDESCRIPTION.zidmtrip is null");

            Cursor cursor = null;
            try {
                // One aggregate row: comma lists of the favorite attractions' catalogue ids, share
                // ids, and quoted local ids such as 'a','b'. SQLite's group_concat skips NULLs,
                // and a NULL local id stays NULL after quoting, so only set ids appear. With no
                // matches the row still exists, so moveToFirst succeeds.
                cursor = migrator.database.rawQuery("select group_concat(zidmtrip,\",\") ,group_concat(zidshare,\",\")," + "group_concat(\"'\"||  zidlocal||\"'\",\",\")  " + "from zattraction where zfavorite=1 and (zidmtrip>0 or zidshare>0 or ifnull(zidlocal,'')!='' )  ", (String[]) null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Each non-empty list adds one condition; for example "12,40" in the first
                    // column gives "zidmtrip>0 and zidmtrip in (12,40)".
                    String str = "update zpoi set zfavorite=1 where ";
                    boolean hasCondition = false;
                    if (!StringUtils.isEmpty(cursor.getString(0))) {
                        str = "update zpoi set zfavorite=1 where " + " zidmtrip>0 and zidmtrip in (" + cursor.getString(0) + ") ";
                        hasCondition = true;
                    }
                    if (!StringUtils.isEmpty(cursor.getString(1))) {
                        // The " or " is only added when an earlier list was filled in.
                        str = str + (hasCondition ? " or " : "") + " zidshare>0 and zidshare in (" + cursor.getString(1) + ") ";
                        hasCondition = true;
                    }
                    if (!StringUtils.isEmpty(cursor.getString(2))) {
                        str = str + " or " + " ifnull(zidlocal,'')!='' and zidlocal in (" + cursor.getString(2) + ") ";
                    }
                    // The update is sent only when at least one condition was added, so an empty
                    // result changes nothing.
                    if (hasCondition) {
                        migrator.poiDao.execSQL(str);
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            } finally {
                AppUtils.closeCursor(cursor);
            }
            cursor = null;
            try {
                // Same scheme as the favorites block, for visited places. Here each of the three
                // lists joins with " or " only after an earlier condition.
                cursor = migrator.database.rawQuery("select group_concat(zidmtrip,\",\") ,group_concat(zidshare,\",\")," + "group_concat(\"'\"||  zidlocal||\"'\",\",\")  " + "from zattraction where zvisited=1 and (zidmtrip>0 or zidshare>0 or ifnull(zidlocal,'')!='' )  ", (String[]) null);
                if (cursor != null && cursor.moveToFirst()) {
                    String str = "update zpoi set zvisited=1 where ";
                    boolean hasCondition = false;
                    if (!StringUtils.isEmpty(cursor.getString(0))) {
                        str = "update zpoi set zvisited=1 where " + " zidmtrip>0 and zidmtrip in (" + cursor.getString(0) + ") ";
                        hasCondition = true;
                    }
                    if (!StringUtils.isEmpty(cursor.getString(1))) {
                        str = str + (hasCondition ? " or " : "") + " zidshare>0 and zidshare in (" + cursor.getString(1) + ") ";
                        hasCondition = true;
                    }
                    if (!StringUtils.isEmpty(cursor.getString(2))) {
                        str = str + (hasCondition ? " or " : "") + " ifnull(zidlocal,'')!='' and zidlocal in (" + cursor.getString(2) + ") ";
                        hasCondition = true;
                    }
                    if (hasCondition) {
                        migrator.poiDao.execSQL(str);
                    }
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            } finally {
                AppUtils.closeCursor(cursor);
            }

            // Marks places used in a trip by matching the copied visits' ZPOI, ZPOIIDSHARE and
            // ZPOIIDLOCAL against the place's ids. AND binds tighter than OR, so each line is one
            // id check.
            migrator.poiDao.execSQL("update zpoi set ZUSEDINTRIP=1 " +
                    "where zidmtrip>0 and zidmtrip in (select zpoi from zvisit) " +
                    "or zidshare>0 and zidshare in (select zpoiidshare from zvisit) " +
                    "or ifnull(zidlocal,'')!='' and zidlocal in (select zpoiidlocal from zvisit) ");
            // Reports step 8 (the value of i here when a listener is set), then jumps to 17 of 17
            // below.
            if (progressListener != null) {
                progressListener.onProgress(i, 17, null);
            }
            if (progressListener != null) {
                progressListener.onProgress(17, 17, null);
            }
            // Pictures and the old database file are only handled once every earlier step has
            // finished without throwing and every copy kept its rows, so a failure leaves the old
            // data in place.
            if (migrator.failed) {
                return;
            }
            // readSku must run here, before the finally block closes the old database it reads
            // from.
            File oldPicturesDir = new File(AppPaths.getInstance(context).getNamedPicturesDir(migrator.readSku()));
            File newPicturesDir = new File(AppPaths.getInstance(context).getPicturesDir());

            // The old picture folder is copied into the shared one before it is deleted.
            StringUtils.copy(oldPicturesDir, newPicturesDir);
            StringUtils.delete(oldPicturesDir);
            // The old database file sits under the database directory under the same name that
            // passed the checks above.
            new File(AppPaths.getInstance(context).getDbDir() + "/" + oldDbName).delete();
        } catch (Exception e) {
            // Anything thrown outside the per-step catches ends the migration here, and the old
            // file is then left in place.
            AppUtils.logError(e, false);
        } finally {
            if (migrator != null) {
                migrator.closeOldDatabase();
            }
        }
    }

    /**
     * Returns zsku from the first zguide row of the old database. It returns null when there is no
     * row or the query throws.
     */
    private String readSku() {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select zsku from zguide limit 1", (String[]) null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Safe to call twice: the second call sees null and does nothing.
     */
    private void closeOldDatabase() {
        if (this.database != null) {
            this.database.close();
        }
        this.database = null;
    }

    /**
     * Copies every row matched by the join and where clause from the old database into the target,
     * mapping sourceColumns[k] to targetColumns[k]. It returns the number of inserted rows, or -1
     * when the arrays differ in length or the query throws. Only a throw sets the failure flag; a
     * length mismatch does not.
     */
    private int copyRows(String sourceTableName, String targetTableName, String joinTable, String[] sourceColumns, String[] targetColumns, String where) {
        Cursor mCursor = null;
        try {
            // A length mismatch returns -1 before any query is made.
            if (sourceColumns.length != targetColumns.length) {
                return -1;
            }
            mCursor = this.database.query(sourceTableName, joinTable, sourceColumns, where, null, null);
            int i = 0;
            while (mCursor != null && mCursor.moveToNext()) {
                try {
                    // Each row starts from an empty buffer, so columns that were left out (null or
                    // blob) take the target's defaults.
                    this.values.clear();
                    for (int column = 0; column < sourceColumns.length; column++) {
                        // keep only the column name after the table prefix
                        if (sourceColumns[column].lastIndexOf(46) != -1) {
                            // 46 is the code of '.', so "zattraction.ZNAME" becomes "ZNAME". This
                            // rewrites the caller's array in place, and after the first row
                            // nothing is left to strip.
                            sourceColumns[column] = sourceColumns[column].substring(sourceColumns[column].lastIndexOf(46) + 1);
                        }
                        // Cursor columns follow the order of sourceColumns, so a value is read by
                        // its position. Type codes follow Cursor: 1 integer,
                        // 2 float, 3 string; null and blob values are left out of the row, so the
                        // target column gets its default.
                        switch (mCursor.getType(column)) {
                            case 1:
                                this.values.put(targetColumns[column], Long.valueOf(mCursor.getLong(column)));
                                break;
                            case 2:
                                this.values.put(targetColumns[column], Double.valueOf(mCursor.getDouble(column)));
                                break;
                            case 3:
                                this.values.put(targetColumns[column], mCursor.getString(column));
                                break;
                            default:
                                break;
                        }
                    }
                    // An insert that throws is logged, sets the failure flag and the loop moves on
                    // to the next row, so the count covers only rows that went in.
                    this.poiDao.insert(targetTableName, this.values);
                    i++;
                } catch (Throwable th) {
                    AppUtils.logError(th, false);
                    failed = true;
                }
            }
            return i;
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            // Reached when the query itself throws, so no rows were copied.
            failed = true;
            return -1;
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            this.values.clear();
        }
    }


    /**
     * For each ZPOI row in the target matching where, a positive ZUSERRATING is passed to
     * UserRating.saveRating with the row's z_pk. It returns true after the whole loop and false
     * when anything threw.
     */
    private boolean applyRatings(String where) {
        Cursor cursor = null;
        try {
            cursor = this.poiDao.query("ZPOI", new String[]{"ZUSERRATING", "z_pk"}, where, null, null);
            while (cursor != null) {
                if (!cursor.moveToNext()) {
                    break;
                }
                int rating = cursor.getInt(0);
                // Zero or negative ratings, including a NULL read as 0, are skipped.
                if (rating > 0) {
                    UserRating.saveRating(this.poiDao, cursor.getInt(1), rating);
                }
            }
            return true;
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


    /**
     * Copies old visits into the target, one row per visit, linking each to the migrated trip. It
     * returns the inserted count or -1. Unlike copyRows, there is no per-row catch, so one failing
     * row stops the whole loop and sets the failure flag.
     */
    private int copyVisits(String sourceTableName, String targetTableName, String joinTable, String[] sourceColumns, String[] targetColumns) {
        Cursor mCursor = null;
        try {
            mCursor = this.database.query(sourceTableName, joinTable, sourceColumns, null, null, null);
            int i = 0;
            while (mCursor != null && mCursor.moveToNext()) {
                // find the migrated trip by its share id, else by its local id; visits without a trip are skipped
                int tripId = this.poiDao.findIdByIdShare(mCursor.getInt(mCursor.getColumnIndex("ztrip_zidshare")), "ztrip");
                // An id of zero or below counts as no match, and the lookup then falls back to the
                // trip's local id.
                if (tripId <= 0) {
                    tripId = this.poiDao.findId("ZIDLOCAL='" + mCursor.getString(mCursor.getColumnIndex("ztrip_zidlocal")) + "'", "ztrip");
                    if (tripId <= 0) {
                        // A visit whose trip was not migrated is skipped without setting the
                        // failure flag.
                        continue;
                    }
                }
                this.values.clear();
                // 15 is the length of both column arrays passed in by migrate.
                for (int column = 0; column < 15; column++) {
                    // "ztrip.zidshare as ztrip_zidshare" becomes "zidshare as ztrip_zidshare"; it
                    // still contains " as ", so the check below skips it.
                    if (sourceColumns[column].lastIndexOf(46) != -1) {
                        sourceColumns[column] = sourceColumns[column].substring(sourceColumns[column].lastIndexOf(46) + 1);
                    }
                    // aliased trip columns are only used for the lookup above
                    if (sourceColumns[column].lastIndexOf(" as ") == -1) {
                        // Unlike copyRows, values are found by upper-cased name, for example
                        // "zidmtrip" becomes "ZIDMTRIP", so these names must match the cursor's
                        // column names.
                        switch (mCursor.getType(mCursor.getColumnIndex(sourceColumns[column].toUpperCase()))) {
                            case 1:
                                this.values.put(targetColumns[column], Long.valueOf(mCursor.getLong(mCursor.getColumnIndex(sourceColumns[column].toUpperCase()))));
                                break;
                            case 2:
                                this.values.put(targetColumns[column], Double.valueOf(mCursor.getDouble(mCursor.getColumnIndex(sourceColumns[column].toUpperCase()))));
                                break;
                            case 3:
                                this.values.put(targetColumns[column], mCursor.getString(mCursor.getColumnIndex(sourceColumns[column].toUpperCase())));
                                break;
                            default:
                                break;
                        }
                    }
                }

                // The trip key is the target's id found above, not the old ztrip value.
                this.values.put("ztrip", tripId);
                this.poiDao.insertRow(targetTableName, this.values);
                i++;
            }
            return i;
        } catch (Throwable th) {
            AppUtils.logError(th, false);
            failed = true;
            return -1;
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            this.values.clear();
        }
    }
}
