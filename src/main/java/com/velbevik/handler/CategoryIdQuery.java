/*
 * Returns the points of interest for one category id fixed at construction, ignoring every query
 * argument except dbh2; any exception from the lookup is logged and turned into a null cursor.
 */
package com.velbevik.handler;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class CategoryIdQuery implements CursorQuery
{
    /**
     * Category id bound once per instance; every query call uses this same id.
     */
    private final int id;

    public CategoryIdQuery(int _id)
    {
        id = _id;
    }

    @Override
    public Cursor query(ArrayList<Integer> ids, int tp, String sortField, Date begin, Date end, DatabaseManager dbh2, int currentDispVal, String languageCode, int tId, Object currentlyDisplayedItem, int pageSize, String spotTypes, BrowseSettings opt, int num, boolean desc)
    {
        try
        {
            return Poi.queryByCategoryId(dbh2, id);
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
        }

        return null;
    }
}
