/*
 * Returns points inside the area given by the stored map value, with mode 0 passing -1 and mode 1
 * passing the stored zoom to Poi.queryInArea.
 */
package com.velbevik.handler;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;

import java.util.ArrayList;
import java.util.Date;

import org.mapsforge.a.a.a;

public final class ModeQuery implements CursorQuery
{
    private int mode;
    private a map;
    private int zoom;

    public ModeQuery(a lc, int lastCenterZoomLevelInsteadOfCenter, int _mode)
    {
        map = lc;
        zoom = lastCenterZoomLevelInsteadOfCenter;
        mode = _mode;
    }

    @Override
    public Cursor query(ArrayList<Integer> ids, int tp, String sortField, Date begin, Date end, DatabaseManager dbh2, int currentDispVal, String languageCode, int tId, Object currentlyDisplayedItem, int pageSize, String spotTypes, BrowseSettings opt, int num, boolean desc)
    {
        // A null map value, or any mode other than 0 or 1, gives null; exceptions from the lookup
        // are not caught here and reach the caller.
        if (map == null)
        {
            return null;
        }

        switch (mode)
        {
            case 0:
                return Poi.queryInArea(dbh2, tp, map, -1);
            case 1:
                return Poi.queryInArea(dbh2, tp, map, zoom);
        }

        return null;
    }
}
