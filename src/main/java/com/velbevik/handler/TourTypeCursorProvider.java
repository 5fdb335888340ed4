/*
 * Returns a one-row cursor for a tour: its _ID is the tour type id the database manager maps from
 * the constructor's row value, and ZTYPE is always "tour".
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

public final class TourTypeCursorProvider implements CursorQuery
{
  private int rowValue;

  public TourTypeCursorProvider(int pRowValue)
  {
    this.rowValue = pRowValue;
  }

  @Override
  public final Cursor query(ArrayList<Integer> mainSelectedCatIndices, int searchMode, String search, Date dateFrom, Date dateTo, DatabaseManager dbHelper, int tripTypeId, String sdCardPath, int selectedTripId, Object browseObj, int dateRangeFilter, String userJourneyName, BrowseSettings browseSettings, int filters, boolean isBookmark)
  {
    try
    {
      final MatrixCursor mc = new MatrixCursor(new String[]{BaseColumns._ID, "ZTYPE"}, 1);
      // The lookup runs on every call, so the id reflects the database at query time; a null
      // dbHelper or a failing lookup is logged and yields null.
      mc.addRow(new Object[]{dbHelper.tourTypeIdOf(rowValue), "tour"});
      return mc;
    }
    catch (Exception e)
    {
      AppUtils.logException(e, false);
    }
    return null;
  }
}
