package com.velbevik.handler;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Runs a search restricted to the given ids and type, ordered by sortField in the direction that
 * the desc flag carries (the list's sortAscending).
 */
public final class SearchQuery implements CursorQuery
{
    @Override
    public Cursor query(ArrayList<Integer> ids, int tp, String sortField, Date begin, Date end, DatabaseManager dbh2, int currentDispVal, String languageCode, int tId, Object currentlyDisplayedItem, int pageSize, String spotTypes, BrowseSettings opt, int num, boolean desc)
    {
        try
        {
            return Poi.querySearch(dbh2, languageCode, tp, ids, sortField, desc);
        }
        catch (Exception e)
        {
            // Errors are logged, and the caller gets null instead of an exception.
            AppUtils.logException(e, false);
        }

        return null;
    }
}
