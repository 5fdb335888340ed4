package com.velbevik.dao;

import android.content.Context;

/**
 * The shared app database (DatabaseManager.getInstance), under the name most of the app uses; it
 * is also a DatabaseHelper, GuideDatabase and Database.
 */
public final class DatabaseHelper2 extends DatabaseHelper {

    DatabaseHelper2(Context context) {
        super(context);
    }
}
