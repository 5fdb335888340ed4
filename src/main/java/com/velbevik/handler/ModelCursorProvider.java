/*
 * Provides the day cursor for a trip by passing the selected trip id, trip type id, filters and
 * database manager to DayCursors.queryDays; every other query argument is ignored.
 */
package com.velbevik.handler;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.DayCursors;

import java.util.ArrayList;
import java.util.Date;

public final class ModelCursorProvider implements CursorQuery
{
  @Override
  public final Cursor query(ArrayList<Integer> mainSelectedCatIndices, int searchMode, String search, Date dateFrom, Date dateTo, DatabaseManager dbHelper, int tripTypeId, String sdCardPath, int selectedTripId, Object browseObj, int dateRangeFilter, String userJourneyName, BrowseSettings browseSettings, int filters, boolean inCycleMode)
  {
    return DayCursors.queryDays(selectedTripId, tripTypeId, filters, dbHelper);
  }
}
