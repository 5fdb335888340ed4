/*
 * Looks up a visited state for the type and sort field, then queries points using that state as a
 * flag; exceptions are logged and give null.
 */
package com.velbevik.handler;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;
import com.velbevik.model.VisitChecker;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class VisitedQuery implements CursorQuery
{
    @Override
    public Cursor query(ArrayList<Integer> ids, int tp, String sortField, Date begin, Date end, DatabaseManager dbh2, int currentDispVal, String languageCode, int tId, Object currentlyDisplayedItem, int pageSize, String spotTypes, BrowseSettings opt, int num, boolean desc)
    {
        Cursor cursor;

        try
        {
            // Only a state of exactly 1 passes true to queryVisited; 0, a negative number or any
            // other value passes false.
            int visited = VisitChecker.getVisitedState(tp, sortField, dbh2);
            cursor = Poi.queryVisited(
                    languageCode,
                    tp,
                    sortField,
                    visited == 1,
                    dbh2);

            return cursor;
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
        }

        return null;
    }
}
