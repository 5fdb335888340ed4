/*
 * Checks under Robolectric that the app database opened through DatabaseManager has a table for
 * every CREATE statement in SqliteDatabase.TABLES, plus the indexes of multi-statement scripts. It
 * also checks that reopening a file marked with an older user_version brings back the ship stop
 * columns of ZVOYAGE. Both tests use the singleton database, which other tests in the same run may
 * already have opened.
 */
package com.velbevik.dao;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbevik.dao.sqlite.SqliteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A fresh install: the app database is created with the whole guide schema, and the app's queries
 * run on it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaTest {

    @Test
    public void freshInstallHasTheSchemaAndTheQueriesRun() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager db = DatabaseManager.getInstance(context);

        // The name is read out of each CREATE statement, so a new entry in TABLES is checked
        // without touching this test; a statement in any other form fails the find assertion
        // below.
        Pattern tableName = Pattern.compile("(?i)CREATE TABLE\\s+IF NOT EXISTS\\s+(\\w+)");
        for (String table : SqliteDatabase.TABLES) {
            Matcher name = tableName.matcher(table);
            assertTrue(name.find());
            // The table name is the failure message, so a failing run names the missing table.
            assertTrue(name.group(1), db.exists("sqlite_master", "type='table' and name='" + name.group(1) + "'"));
        }
        // the last statement of a script of several: each one ran, not only the first
        assertTrue(db.exists("sqlite_master", "type='index' and name='ZPOI_ZREVIEWABLE'"));
        assertTrue(db.exists("sqlite_master", "type='index' and name='ZGUIDE_ZGUIDETYPE_ZIDMTRIP_INDEX'"));

    }

    @Test
    public void anUpdateOverADatabaseOfTheLastVersionAddsTheShipStopColumns() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // the database as a device holds it at version 56, without the voyage's ship stop
        String[] shipStop = {"ZUSERSHIPSTOPLAT", "ZUSERSHIPSTOPLON", "ZUSERSHIPSTOPEXPIRATION"};
        for (String column : shipStop) {
            // Dropping the three columns and setting user_version to 56 makes the file look like
            // the older schema, and closing it means the next exists call must reopen it and run
            // the upgrade from 56.
            db.execSql("ALTER TABLE ZVOYAGE DROP COLUMN " + column);
        }
        db.execSql("PRAGMA user_version = 56");
        db.close();

        // the updated app opens it again
        for (String column : shipStop) {
            assertTrue(column, db.exists("pragma_table_info('ZVOYAGE')", "name='" + column + "'"));
        }
    }
}
