/*
 * Wraps one integer, given at construction, in a one-row, one-column cursor keyed by
 * BaseColumns._ID, so callers that expect a cursor can receive a fixed id.
 */
package com.velbevik.handler;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;

import java.util.ArrayList;
import java.util.Date;

public final class SingleIdCursorProvider implements CursorQuery
{
  private int rowValue;

  public SingleIdCursorProvider(int pRowValue)
  {
    this.rowValue = pRowValue;
  }

  @Override
  public final Cursor query(ArrayList<Integer> mainSelectedCatIndices, int searchMode, String search, Date dateFrom, Date dateTo, DatabaseManager dbHelper, int tripTypeId, String sdCardPath, int selectedTripId, Object browseObj, int dateRangeFilter, String userJourneyName, BrowseSettings browseSettings, int filters, boolean isBookmark)
  {
    // No database access happens and every query argument is ignored; each call builds a new
    // cursor holding the same single value.
    final MatrixCursor mc = new MatrixCursor(new String[]{BaseColumns._ID}, 1);
    mc.addRow(new Object[]{rowValue});
    return mc;
  }
}
