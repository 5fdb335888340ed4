/*
 * Opens its own SQLite file through an SQLiteOpenHelper at version 1 and keeps the writable
 * connection for the object's life, until close. One table holds notifications by notification id
 * and bundle; the other holds route directions as a JSON array under a unique key. Route files on
 * disk are handled apart from the table: clearCache deletes the files, and clearRoutes deletes the
 * rows.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velbevik.handler.AppPaths;
import com.velbevik.navigation.route.DirectionItem;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
        // The database is opened in the constructor, so building a DirectionsDao does disk work on
        // the calling thread. The tables are made only when the file is first created.
        this.database = new SQLiteOpenHelper(this.context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS ZNOTIFICATION (Z_PK INTEGER PRIMARY KEY, ZNOTIFICATION_ID INTEGER, ZBROADCAST_MODE INTEGER, ZTITLE VARCHAR, ZBUNDLE VARCHAR)");
                // UNIQUE ON CONFLICT REPLACE makes an insert with an existing key replace the old
                // row, which is how saveRoute overwrites a route.
                db.execSQL("CREATE TABLE IF NOT EXISTS ZROUTE (Z_PK INTEGER PRIMARY KEY, ZKEY VARCHAR UNIQUE ON CONFLICT REPLACE, ZDATA VARCHAR)");
            }

            // There are no upgrade steps; the version stays 1.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /** Every stored notification, oldest first. */
    public Cursor queryAll() {
        // Z_PK is exposed as _id, the column CursorAdapter needs. The caller owns the cursor and
        // must close it.
        return database.rawQuery("SELECT Z_PK AS _id, ZNOTIFICATION_ID, ZBROADCAST_MODE, ZTITLE, ZBUNDLE FROM ZNOTIFICATION ORDER BY Z_PK", null);
    }

    /** Keeps a notification with its broadcast mode, title and bundle (its action). */
    public long insertNotification(int notificationId, int broadcastMode, String title, String bundle) {
        final ContentValues values = new ContentValues();
        values.put("ZNOTIFICATION_ID", notificationId);
        values.put("ZBROADCAST_MODE", broadcastMode);
        values.put("ZTITLE", title);
        values.put("ZBUNDLE", bundle);
        // Returns the new row id, or -1 when the insert fails.
        return database.insert("ZNOTIFICATION", null, values);
    }

    public int deleteNotification(int notificationId) {
        // Removes every row with that notification id and returns how many rows went.
        return database.delete("ZNOTIFICATION", "ZNOTIFICATION_ID=?", new String[]{String.valueOf(notificationId)});
    }

    /** Deletes the notification with the id that carries the bundle (none, for a voyage alert). */
    public int deleteNotification(String bundle, int notificationId) {
        // A row is deleted only when both its bundle and its notification id match.
        return database.delete("ZNOTIFICATION", "ZBUNDLE IS ? AND ZNOTIFICATION_ID=?", new String[]{bundle, String.valueOf(notificationId)});
    }

    /** Forgets the computed routes. */
    public int clearRoutes() {
        // Only the table rows are removed; the route files stay until clearCache runs.
        return database.delete("ZROUTE", null, null);
    }

    /** Deletes the route files. */
    public int clearCache() {
        // The route directory is found as the parent of the path that routeFileNamed gives for an
        // empty name. With no parent directory or no listing, the count is 0.
        final File dir = new File(AppPaths.getInstance(context).routeFileNamed("")).getParentFile();
        final File[] files = dir == null ? null : dir.listFiles();
        int deleted = 0;
        for (int i = 0; files != null && i < files.length; i++) {
            // Only plain files whose names start with route_ are deleted, and a file counts only
            // if its delete succeeded. The ZROUTE rows are left as they are.
            if (files[i].isFile() && files[i].getName().startsWith("route_") && files[i].delete()) {
                deleted++;
            }
        }
        return deleted;
    }

    /** Keeps the directions of a computed route under its key, replacing those kept before. */
    public long saveRoute(String key, List<DirectionItem> directions) {
        final JSONArray array = new JSONArray();
        try {
            for (DirectionItem item : directions) {
                array.put(item.toJson());
            }
        } catch (JSONException e) {
            // If any item fails to become JSON, nothing is stored and -1 is returned.
            return -1;
        }
        final ContentValues values = new ContentValues();
        values.put("ZKEY", key);
        values.put("ZDATA", array.toString());
        // Through the unique key, an existing route with this key is replaced. The result is the
        // new row id, or -1 on failure.
        return database.insert("ZROUTE", null, values);
    }

    /** The directions of the route kept under the key; null when none is kept. */
    public ArrayList<DirectionItem> loadDirections(String key) {
        final Cursor cursor = database.rawQuery("SELECT ZDATA FROM ZROUTE WHERE ZKEY=?", new String[]{key});
        try {
            // No row for the key gives null, while an empty stored array gives an empty list
            // rather than null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            final JSONArray array = new JSONArray(cursor.getString(0));
            final ArrayList<DirectionItem> directions = new ArrayList<DirectionItem>(array.length());
            for (int i = 0; i < array.length(); i++) {
                directions.add(DirectionItem.fromJson(array.getJSONObject(i)));
            }
            return directions;
        } catch (JSONException e) {
            // Stored JSON that cannot be read also gives null, the same as a missing route.
            return null;
        } finally {
            // The cursor is closed on every path, including the early returns.
            cursor.close();
        }
    }

    public List<DirectionItem> loadRoute(String key) {
        // Same result as loadDirections.
        return loadDirections(key);
    }

    public void close() {
        database.close();
    }
}
