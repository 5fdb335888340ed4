package com.velbevik.dao;

import android.content.Context;

/**
 * The app database as the model and query code names it; the implementation is DatabaseManager
 * and the shared instance is a DatabaseHelper2 (DatabaseManager.getInstance).
 */
public class Database extends DatabaseManager {

    protected Database(Context context) {
        super(context);
    }

    protected Database(Context context, String dbName) {
        super(context, dbName);
    }
}
