package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velbevik.handler.AppPaths;

import java.io.File;

/**
 * A small database of its own ("directions" by default): the notifications that no screen took
 * yet, to be replayed (ZNOTIFICATION), and the routes computed for the trip (ZROUTE), whose
 * files ("route_" and their key) are the route cache.
 */
public final class DirectionsDao {

    private final Context context;

    private final SQLiteDatabase database;

    public DirectionsDao(Context context) {
        this(context, "directions");
    }

    public DirectionsDao(Context context, String name) {
        this.context = context.getApplicationContext();
        this.database = new SQLiteOpenHelper(this.context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS ZNOTIFICATION (Z_PK INTEGER PRIMARY KEY, ZNOTIFICATION_ID INTEGER, ZBROADCAST_MODE INTEGER, ZTITLE VARCHAR, ZBUNDLE VARCHAR)");
                db.execSQL("CREATE TABLE IF NOT EXISTS ZROUTE (Z_PK INTEGER PRIMARY KEY, ZKEY VARCHAR UNIQUE ON CONFLICT REPLACE, ZDATA VARCHAR)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /** Every stored notification, oldest first. */
    public Cursor queryAll() {
        return database.rawQuery("SELECT Z_PK AS _id, ZNOTIFICATION_ID, ZBROADCAST_MODE, ZTITLE, ZBUNDLE FROM ZNOTIFICATION ORDER BY Z_PK", null);
    }

    /** Keeps a notification with its broadcast mode, title and bundle (its action). */
    public long insertNotification(int notificationId, int broadcastMode, String title, String bundle) {
        final ContentValues values = new ContentValues();
        values.put("ZNOTIFICATION_ID", notificationId);
        values.put("ZBROADCAST_MODE", broadcastMode);
        values.put("ZTITLE", title);
        values.put("ZBUNDLE", bundle);
        return database.insert("ZNOTIFICATION", null, values);
    }

    public int deleteNotification(int notificationId) {
        return database.delete("ZNOTIFICATION", "ZNOTIFICATION_ID=?", new String[]{String.valueOf(notificationId)});
    }

    /** Deletes the notification with the id that carries the bundle. */
    public int deleteNotification(String bundle, int notificationId) {
        return database.delete("ZNOTIFICATION", "ZBUNDLE=? AND ZNOTIFICATION_ID=?", new String[]{bundle, String.valueOf(notificationId)});
    }

    /** Forgets the computed routes. */
    public int clearRoutes() {
        return database.delete("ZROUTE", null, null);
    }

    /** Deletes the route files. */
    public int clearCache() {
        final File dir = new File(AppPaths.getInstance(context).routeFileNamed("")).getParentFile();
        final File[] files = dir == null ? null : dir.listFiles();
        int deleted = 0;
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().startsWith("route_") && files[i].delete()) {
                deleted++;
            }
        }
        return deleted;
    }

    public void close() {
        database.close();
    }
}
