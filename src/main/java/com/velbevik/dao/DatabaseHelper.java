package com.velbevik.dao;

import android.content.Context;

/**
 * The app database as the services name it; see Database. new DatabaseHelper(context, name)
 * opens another database file (an older guide database) as it stands.
 */
public class DatabaseHelper extends GuideDatabase {

    protected DatabaseHelper(Context context) {
        super(context);
    }

    public DatabaseHelper(Context context, String dbName) {
        super(context, dbName);
    }
}
