/*
 * Queries points of interest near a location fixed at construction, through Poi.queryNearby with
 * the sdCard path and database manager; all other query arguments are ignored.
 */
package com.velbevik.handler;

import android.database.Cursor;
import android.location.Location;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import org.mapsforge.a.a.a;

public final class NearbyCursorProvider implements CursorQuery
{
  private Location location;

  public NearbyCursorProvider(Location location)
  {
    this.location = location;
  }

  @Override
  public final Cursor query(ArrayList<Integer> mainSelectedCatIndices, int searchMode, String search, Date dateFrom, Date dateTo, DatabaseManager dbHelper, int tripTypeId, String sdCardPath, int selectedTripId, Object browseObj, int dateRangeFilter, String userJourneyName, BrowseSettings browseSettings, int filters, boolean inCycleMode)
  {
    try
    {
      // A null location is passed on as null rather than wrapped in a; any exception is logged and
      // null is returned in place of a cursor.
      return Poi.queryNearby(sdCardPath, location != null ? new a(location) : null, dbHelper);
    }
    catch (Exception e)
    {
      AppUtils.logException(e, false);
      return null;
    }
  }
}
