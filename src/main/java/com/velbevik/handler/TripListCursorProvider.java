/*
 * Turns a date-range search into a cursor of POIs, each tagged with the first day in the range on
 * which it is available. The date branch reads every row of Poi.queryByDates into Poi objects. It
 * walks the range day by day asking isAvailableOn, sorts the list with DatedItemComparator and
 * copies it into a MatrixCursor with fixed columns. The source cursor is closed only after all
 * rows are read, and any exception is logged and yields null.
 */
package com.velbevik.handler;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.provider.BaseColumns;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.sorting.DatedItemComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Builds a cursor of POIs for the trip list. A search of "ac_date" or "trip_dates" (any case)
 * takes the date path; any other search goes straight to Poi.querySorted.
 */
public final class TripListCursorProvider implements CursorQuery
{
  @Override
  public final Cursor query(ArrayList<Integer> mainSelectedCatIndices, int searchMode, String search, Date dateFrom, Date dateTo, DatabaseManager dbHelper, int tripTypeId, String sdCardPath, int selectedTripId, Object browseObj, int dateRangeFilter, String userJourneyName, BrowseSettings browseSettings, int filters, boolean isBookmark)
  {
    try
    {
      if (!("ac_date".equalsIgnoreCase(search) || "trip_dates".equalsIgnoreCase(search)))
      {
        return Poi.querySorted(sdCardPath, searchMode, search, null, false, true, dbHelper);
      }
      // Only a Location in browseObj is passed on as the reference point; anything else, including
      // null, becomes null.
      Location myLoc = browseObj == null || !(browseObj instanceof Location) ? null : (Location) browseObj;

      Cursor tripCursor = null;

      ArrayList<Poi> modelsD = new ArrayList<Poi>();

      // If either date is missing no query runs and modelsD stays empty, so the result is a cursor
      // with the columns below and no rows.
      if (dateFrom != null && dateTo != null)
      {
        tripCursor = Poi.queryByDates(sdCardPath, searchMode, search, dateFrom, dateTo, myLoc, dbHelper);

        Calendar calendar1 = Calendar.getInstance();
        // daysPeriod is a double from StringUtils.daysBetween, and the loop below tries day
        // indexes while day < daysPeriod. A value of 3.0 checks dateFrom and the next two days,
        // and 2.5 checks three days too.
        final double daysPeriod = StringUtils.daysBetween(dateFrom.getTime(), dateTo.getTime());
        while (tripCursor != null && tripCursor.moveToNext())
        {
          final int idx = tripCursor.getInt(tripCursor.getColumnIndex(BaseColumns._ID));
          // Picture and price range are the only optional columns: when absent they default to
          // null and 0, while the others are looked up without that check.
          final int idxPic = tripCursor.getColumnIndex("ZA_ZPICTURE");
          final String imgPath = idxPic < 0 ? null : tripCursor.getString(idxPic);
          final int idxPrice = tripCursor.getColumnIndex("ZA_ZPRICERANGE");
          final int priceRange = idxPrice < 0 ? 0 : tripCursor.getInt(idxPrice);
          final Poi m = new Poi(idx);
          m.name = tripCursor.getString(tripCursor.getColumnIndex("ZA_ZNAME"));
          m.rating = tripCursor.getFloat(tripCursor.getColumnIndex("ZA_ZRATING"));
          m.picture = imgPath;
          m.priceRange = priceRange;
          m.categoryName = tripCursor.getString(tripCursor.getColumnIndex("ZCATEGORY_ZNAME"));
          m.cityAreaName = tripCursor.getString(tripCursor.getColumnIndex("ZCITYAREA_ZNAME"));
          m.idMtrip = tripCursor.getInt(tripCursor.getColumnIndex("ZIDMTRIP"));
          m.symbol = tripCursor.getString(tripCursor.getColumnIndex("ZSYMBOL"));
          m.poiIdMtrip = tripCursor.getInt(tripCursor.getColumnIndex("ZA_ZIDMTRIP"));
          // Integer flags equal to 1 become true; any other value, including 2, becomes false.
          m.usedInTrip = tripCursor.getInt(tripCursor.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
          m.favorite = tripCursor.getInt(tripCursor.getColumnIndex("ZA_ZFAVORITE")) == 1;
          m.visited = tripCursor.getInt(tripCursor.getColumnIndex("ZPOIVISIT_ZVISITED")) == 1;
          m.visitTrip = tripCursor.getInt(tripCursor.getColumnIndex("ZPOIVISIT_ZTRIP"));
          m.showPicture = tripCursor.getInt(tripCursor.getColumnIndex("ZSHOW_PICTURE")) == 1;
          m.featured = tripCursor.getInt(tripCursor.getColumnIndex("ZA_ZFEATURED")) == 1;
          m.distance = tripCursor.getDouble(tripCursor.getColumnIndex("ZA_ZDISTANCE"));
          m.hasYelp = tripCursor.getString(tripCursor.getColumnIndex("ZA_HAS_YELP"));

          // find the first day of the period on which the poi is available
          calendar1.setTime(dateFrom);
          // Stops at the first available day; if none matches, matchingDate keeps whatever the
          // Poi constructor set.
          for (int day = 0; day < daysPeriod; day++)
          {
            final Date date = calendar1.getTime();
            if (m.isAvailableOn(date, dateTo, dbHelper))
            {
              m.matchingDate = date;
              break;
            }
            // Advancing by DAY_OF_MONTH rolls over month and year ends, e.g. from 31 January to 1
            // February.
            calendar1.add(Calendar.DAY_OF_MONTH, 1);
          }
          modelsD.add(m);
        }

        // Sorting happens before the MatrixCursor is built, so the output rows follow
        // DatedItemComparator's order rather than the query's order.
        Collections.sort(modelsD, new DatedItemComparator());
        AppUtils.closeCursor(tripCursor);
      }

      // Boolean fields go back as 1 or 0, so readers of this cursor see the same integer flags as
      // in the query cursor.
      MatrixCursor mc = new MatrixCursor(new String[]{BaseColumns._ID, "ZA_ZNAME", "ZA_ZRATING", "ZA_ZPICTURE", "ZA_ZPRICERANGE", "ZCATEGORY_ZNAME", "ZA_ZDISTANCE", "ZA_ZUSEDINTRIP", "ZIDMTRIP", "ZA_ZIDMTRIP", "ZA_ZFAVORITE", "ZPOIVISIT_ZVISITED", "ZPOIVISIT_ZTRIP", "ZCITYAREA_ZNAME", "ZA_ZMUNICIPALITY", "ZA_ZFEATURED", "ZSYMBOL", "ZSHOW_PICTURE", "ZA_HAS_YELP"});
      for (final Poi m : modelsD)
      {
        mc.addRow(new Object[]{m.id, m.name, m.rating, m.picture, m.priceRange, m.categoryName, m.distance, m.usedInTrip ? 1 : 0, m.idMtrip, m.poiIdMtrip, m.favorite ? 1 : 0, m.visited ? 1 : 0, m.visitTrip, m.cityAreaName, m.municipality, m.featured ? 1 : 0, m.symbol, m.showPicture ? 1 : 0, m.hasYelp});
      }
      return mc;
    }
    catch (Exception e)
    {
      AppUtils.logException(e, false);
      return null;
    }

  }
}
