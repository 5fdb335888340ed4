/*
 * Single strategy method that each handler implements to build a Cursor from a shared argument
 * list; implementations use only the arguments they need and may return null.
 */
package com.velbevik.handler;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;

import java.util.ArrayList;
import java.util.Date;

public interface CursorQuery
{
    Cursor query(@Deprecated ArrayList<Integer> ids, int mode, String sortField, Date begin, Date end, DatabaseManager dbh2, int currentDispVal, String languageCode, int tId, Object currentlyDisplayedItem, int pageSize, String spotTypes, BrowseSettings opt, int num, boolean desc);
}
