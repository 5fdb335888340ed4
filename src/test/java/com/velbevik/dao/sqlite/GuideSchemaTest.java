/*
 * Runs every statement of SqliteDatabase.TABLES on an empty in-memory database, without
 * DatabaseManager. It then checks that ZUSERRATING has the ZPOIIDSHARE column and that
 * DATA_URLS_SQL, given a guide sku, returns two routing name file URLs built from the sku of that
 * guide's city.
 */
package com.velbevik.dao.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The guide schema as a fresh install creates it: every table is made, a column that the
 * upgrade steps add to older files is there too, and the query of the routing name files runs on it.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideSchemaTest {

    @Test
    public void freshSchemaRunsTheRoutingNamesQuery() {
        // create(null) opens an in-memory database, so each run starts empty and shares nothing
        // with the app's database singleton.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        for (String table : SqliteDatabase.TABLES) {
            db.execSQL(table);
        }
        // added by the upgrade to version 9; the ratings upload reads it
        Cursor columns = db.rawQuery("pragma table_info(ZUSERRATING)", null);
        boolean found = false;
        while (columns.moveToNext()) {
            // Each row of table_info describes one column, with its name at index 1; the names are
            // compared case-insensitively.
            found |= "ZPOIIDSHARE".equalsIgnoreCase(columns.getString(1));
        }
        columns.close();
        assertTrue(found);

        // Guide 7 has sku 'erbil', and city 11 points to it through ZGUIDE with its own sku. The
        // query is keyed by the guide's sku but builds its paths from the city's, so 'erbil_city'
        // appears in both URLs.
        db.execSQL("INSERT INTO ZGUIDE (ZIDMTRIP, ZSKU) VALUES (7, 'erbil')");
        db.execSQL("INSERT INTO ZCITY (ZIDMTRIP, ZGUIDE, ZSKU) VALUES (11, 7, 'erbil_city')");
        Cursor urls = db.rawQuery(SqliteDatabase.DATA_URLS_SQL, new String[]{"erbil"});
        assertTrue(urls.moveToFirst());
        assertArrayEquals(new String[]{
                "https://s3.amazonaws.com/ios.container.data.preview/Guides_data_android/erbil_city/transportNameStreet.json.zip",
                "https://s3.amazonaws.com/ios.container.data.preview/Guides_data_android/erbil_city/transportNameStation.json.zip"},
                new String[]{urls.getString(0), urls.getString(1)});
        urls.close();
    }
}
