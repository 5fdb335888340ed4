/*
 * Returns the points of interest tied to one trip id fixed at construction; all query arguments
 * other than dbh2 are ignored, and a failed lookup is logged and returns null.
 */
package com.velbevik.handler;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class TripIdQuery implements CursorQuery
{
    /**
     * Trip id bound once and reused by every query call.
     */
    private final int id;

    public TripIdQuery(int _id)
    {
        id = _id;
    }

    @Override
    public Cursor query(ArrayList<Integer> ids, int tp, String sortField, Date begin, Date end, DatabaseManager dbh2, int currentDispVal, String languageCode, int tId, Object currentlyDisplayedItem, int pageSize, String spotTypes, BrowseSettings opt, int num, boolean desc)
    {
        try
        {
            return Poi.queryByTripId(dbh2, id);
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
        }

        return null;
    }
}
