package com.velbevik.dao;

import android.content.Context;

/**
 * The app database as the journal code names it; see Database.
 */
public class GuideDatabase extends Database {

    protected GuideDatabase(Context context) {
        super(context);
    }

    protected GuideDatabase(Context context, String dbName) {
        super(context, dbName);
    }
}
