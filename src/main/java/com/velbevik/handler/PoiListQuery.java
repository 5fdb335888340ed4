/*
 * Picks a point query from the mode and the stored map value: an area query for mode 0 with a map,
 * a name sort for mode 2, and otherwise a distance sort from the map, or a name sort when there is
 * none. Exceptions are logged and give null.
 */
package com.velbevik.handler;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import org.mapsforge.a.a.a;

public final class PoiListQuery implements CursorQuery
{
    private a map;
    private int mode;

    public PoiListQuery(a lc, int _mode)
    {
        map = lc;
        mode = _mode;
    }

    @Override
    public Cursor query(ArrayList<Integer> ids, int tp, String sortField, Date begin, Date end, DatabaseManager dbh2, int currentDispVal, String languageCode, int tId, Object currentlyDisplayedItem, int pageSize, String spotTypes, BrowseSettings opt, int num, boolean desc)
    {
        Cursor co = null;

        try
        {
            // Mode 0 without a map value does not return here and falls through to the map-based
            // choice below.
            if (mode == 0)
            {
                if (map != null)
                {
                    co = Poi.queryInArea(dbh2, tp, map, -1);
                    return co;
                }
            }
            else if (mode == 2)
            {
                // Mode 2 sorts by name with the ids even when a map value is set; openOnly is
                // false in every query this class makes.
                co = Poi.querySorted(languageCode, tp, "name", ids, false, desc, dbh2);
                return co;
            }

            if (map == null && AppUtils.isConnected(dbh2.context))
            {
                co = Poi.querySorted(languageCode, tp, "name", ids, false, desc, dbh2);
            }
            else if (map == null)
            {
                co = Poi.querySorted(languageCode, tp, "name", ids, false, desc, dbh2);
            }
            else
            {
                co = Poi.queryByDistance(tp, "distance", map, languageCode, false, dbh2);
            }

            return co;
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
        }

        return null;
    }
}
