/*
 * Fetches the POIs of one trip through Poi.queryByTripId, taking the trip id from browseObj's
 * string form, so an Integer or a numeric String both work.
 */
package com.velbevik.handler;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class TripByIdCursorProvider implements CursorQuery
{
  @Override
  public final Cursor query(ArrayList<Integer> mainSelectedCatIndices,int searchMode, String search, Date dateFrom, Date dateTo, DatabaseManager dbHelper, int tripTypeId, String sdCardPath, int selectedTripId, Object browseObj, int dateRangeFilter, String userJourneyName, BrowseSettings browseSettings, int filters, boolean isBookmark)
  {
    if (browseObj != null)
    {
      try
      {
        // A non-numeric browseObj throws NumberFormatException, which is logged; null is then
        // returned, as it is when browseObj is null.
        return Poi.queryByTripId(dbHelper, Integer.valueOf(browseObj.toString()));
      }
      catch (Exception e)
      {
        AppUtils.logException(e, false);
      }
    }
    return null;
  }
}
