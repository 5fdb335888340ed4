/*
 * Looks up a single point of interest by id: browseObj must hold an Integer, which is cast and
 * handed to Poi.queryById.
 */
package com.velbevik.handler;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;

import java.util.ArrayList;
import java.util.Date;

public final class PoiCursorProvider implements CursorQuery
{

  @Override
  public final Cursor query(final ArrayList<Integer> cityIndicesA, int searchMode, final String catName, Date dateFrom, Date dateTo, DatabaseManager dbHelper, int tripId, final String userJourneyName, final int selectedCategIndex, Object browseObj, final int tripRouteMode, final String middleBrowse, BrowseSettings browseSettings, final int day, boolean isBookmark)
  {
    // Without a database manager no query is attempted and null is returned; a browseObj that is
    // not an Integer throws ClassCastException at the cast.
    if (dbHelper != null)
    {
      return Poi.queryById(dbHelper, (Integer) browseObj);
    }
    return null;
  }

}
