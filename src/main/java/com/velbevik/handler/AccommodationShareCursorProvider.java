/*
 * Serves a one-row cursor describing a shared accommodation. The row holds the row id and share id
 * given to the constructor plus the fixed type "accommodation". Every query argument is ignored,
 * so each call returns the same row.
 */
package com.velbevik.handler;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class AccommodationShareCursorProvider implements CursorQuery
{
  private int rowId, shareId;

  public AccommodationShareCursorProvider(int rowId, int shareId)
  {
    this.rowId = rowId;
    this.shareId = shareId;
  }

  @Override
  public final Cursor query(ArrayList<Integer> mainSelectedCatIndices, int searchMode, String search, Date dateFrom, Date dateTo, DatabaseManager dbHelper, int travelTypeId, String dataBaseDir, int tripType, Object browseObj, int dateRangeFilter, String trip_name, BrowseSettings browseSettings, int activeModels, boolean inRevisitTripList)
  {
    try
    {
      // The capacity of one matches the single row added next; any exception is logged without
      // rethrowing and null is returned instead of a cursor.
      final MatrixCursor mc = new MatrixCursor(new String[]{BaseColumns._ID, "ZA_ZIDSHARE", "ZTYPE"}, 1);
      mc.addRow(new Object[]{rowId, shareId, "accommodation"});
      return mc;
    }
    catch (Exception e)
    {
      AppUtils.logException(e, false);
    }
    return null;
  }
}
