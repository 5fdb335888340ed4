/*
 * Builds the cursor behind a list of points of interest, choosing the database query from the sort
 * field and the optional location given at construction. Distance sorting uses the location when
 * present; without one it sorts plainly, switching to the popularity ranking when the device is
 * offline. Date sorting with both bounds set reads rows from Poi.queryByDates, finds each item's
 * first available day in the range, sorts by DatedItemComparator and copies the result into an
 * in-memory MatrixCursor. Every other sort field goes to queryPlain, and exceptions are logged and
 * yield null.
 */
package com.velbevik.handler;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.sorting.DatedItemComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.mapsforge.a.a.a;

public final class DateRangeQuery implements CursorQuery
{
    /**
     * May be null; a null location sends distance sorting to the connectivity-based fallbacks.
     */
    private Location location;

    public DateRangeQuery(Location _location)
    {
        location = _location;
    }

    @Override
    public Cursor query(ArrayList<Integer> ids, int tp, String sortField, Date begin, Date end, DatabaseManager dbh2, int currentDispVal, String languageCode, int tId, Object currentlyDisplayedItem, int pageSize, String spotTypes, BrowseSettings opt, int num, boolean desc)
    {
        try
        {
            if ("distance".equalsIgnoreCase(sortField))
            {
                boolean connected = AppUtils.isConnected(dbh2.context);

                // Without a location, connectivity picks the order: online keeps the distance sort
                // field, offline swaps in the popularity rank key.
                if (location == null && connected)
                {
                    return queryPlain(languageCode, tp, sortField, dbh2, desc);
                }
                else if (location == null && !connected)
                {
                    return queryPlain(languageCode, tp, GuideUtils.getPopularityRankKey(), dbh2, desc);
                }
                else
                {
                    // A known location is passed along with the true flag, whereas queryPlain
                    // passes false and no location.
                    return Poi.queryWithLocation(dbh2, languageCode, tp, sortField, true, new a(location), desc);
                }
            }
            else if (("ac_date".equalsIgnoreCase(sortField) || "trip_dates".equalsIgnoreCase(sortField)) && begin != null && end != null)
            {
                // Date sorting needs both begin and end; with either missing, the sort field falls
                // through to queryPlain at the end.
                MatrixCursor cursor = null;
                ArrayList<Poi> items = new ArrayList<Poi>();

                if (begin != null && end != null)
                {
                    // Rows come from the database first, and each is turned into a Poi so its
                    // availability can be tested day by day.
                    Cursor co = Poi.queryByDates(languageCode, tp, sortField, begin, end, location, dbh2);
                    // One Calendar is reused across all rows, which is why it is reset to begin
                    // for every item below.
                    Calendar cal = Calendar.getInstance();

                    // Number of days to scan: the loop tries begin plus 0, 1, ... while the index
                    // stays below this value, so 3 tries begin and the next two days, and 0 or
                    // less tries none.
                    double daysBetween = StringUtils.daysBetween(begin.getTime(), end.getTime());
                    while (co != null && co.moveToNext())
                    {
                        int id = co.getInt(co.getColumnIndex("_id"));
                        String pictureName = null;
                        int priceRange = 0;
                        // Picture and price range are read only when their columns exist;
                        // otherwise they stay null and 0.
                        int columnIndex = co.getColumnIndex("ZA_ZPICTURE");

                        if (columnIndex >= 0)
                        {
                            pictureName = co.getString(columnIndex);
                        }
                        columnIndex = co.getColumnIndex("ZA_ZPRICERANGE");
                        if (columnIndex >= 0)
                        {
                            priceRange = co.getInt(columnIndex);
                        }

                        Poi item = new Poi(id);

                        item.name = co.getString(co.getColumnIndex("ZA_ZNAME"));
                        item.rating = co.getFloat(co.getColumnIndex("ZA_ZRATING"));
                        item.picture = pictureName;
                        item.priceRange = priceRange;
                        item.categoryName = co.getString(co.getColumnIndex("ZCATEGORY_ZNAME"));
                        item.hasYelp = co.getString(co.getColumnIndex("ZA_HAS_YELP"));
                        item.cityAreaName = co.getString(co.getColumnIndex("ZCITYAREA_ZNAME"));
                        item.idMtrip = co.getInt(co.getColumnIndex("ZIDMTRIP"));
                        item.symbol = co.getString(co.getColumnIndex("ZSYMBOL"));
                        item.poiIdMtrip = co.getInt(co.getColumnIndex("ZA_ZIDMTRIP"));
                        item.usedInTrip = co.getInt(co.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
                        item.favorite = co.getInt(co.getColumnIndex("ZA_ZFAVORITE")) == 1;
                        item.visited = co.getInt(co.getColumnIndex("ZPOIVISIT_ZVISITED")) == 1;
                        item.visitTrip = co.getInt(co.getColumnIndex("ZPOIVISIT_ZTRIP"));
                        item.showPicture = co.getInt(co.getColumnIndex("ZSHOW_PICTURE")) == 1;
                        item.featured = co.getInt(co.getColumnIndex("ZA_ZFEATURED")) == 1;
                        item.distance = co.getDouble(co.getColumnIndex("ZA_ZDISTANCE"));

                        // Reset for each item because the previous item's scan advanced the shared
                        // calendar.
                        cal.setTime(begin);

                        /* pick the first day of the range on which the item is available */
                        for (int i = 0; i < daysBetween; i++)
                        {
                            Date dt = cal.getTime();
                            // The first day that passes becomes matchingDate and ends the scan; if
                            // no day passes, matchingDate is not set here, yet the item is still
                            // added.
                            if (item.isAvailableOn(dt, end, dbh2))
                            {
                                item.matchingDate = dt;
                                break;
                            }
                            cal.add(Calendar.DAY_OF_MONTH, 1);
                        }

                        items.add(item);
                    }

                    // Sorted before the cursor is built, since MatrixCursor keeps rows in
                    // insertion order.
                    Collections.sort(items, new DatedItemComparator());
                    // The source cursor is closed only after every row has been copied into Poi
                    // objects.
                    AppUtils.closeCursor(co);
                }

                Object[] row;
                // Column names follow the same order as the row fill below; addRow needs exactly
                // one value per column, 19 here.
                cursor = new MatrixCursor(new String[]{
                        "_id",
                        "ZA_ZNAME",
                        "ZA_ZRATING",
                        "ZA_ZPICTURE",
                        "ZA_ZPRICERANGE",
                        "ZCATEGORY_ZNAME",
                        "ZA_ZDISTANCE",
                        "ZA_ZUSEDINTRIP",
                        "ZIDMTRIP",
                        "ZA_ZIDMTRIP",
                        "ZA_ZFAVORITE",
                        "ZPOIVISIT_ZVISITED",
                        "ZPOIVISIT_ZTRIP",
                        "ZCITYAREA_ZNAME",
                        "ZA_ZMUNICIPALITY",
                        "ZA_ZFEATURED",
                        "ZSYMBOL",
                        "ZSHOW_PICTURE",
                        "ZA_HAS_YELP",
                });

                for (Poi item : items)
                {
                    // Sized to the 19 columns; k walks them in declaration order, and the last
                    // slot, index 18, is written without incrementing.
                    row = new Object[19];
                    int k = 0;

                    row[k++] = item.id;
                    row[k++] = item.name;
                    row[k++] = item.rating;
                    row[k++] = item.picture;
                    row[k++] = item.priceRange;
                    row[k++] = item.categoryName;
                    row[k++] = item.distance;
                    // Booleans are stored as 1 or 0 so readers can treat these columns as
                    // integers, the way the source columns were read.
                    row[k++] = item.usedInTrip ? 1 : 0;
                    row[k++] = item.idMtrip;
                    row[k++] = item.poiIdMtrip;
                    row[k++] = item.favorite ? 1 : 0;
                    row[k++] = item.visited ? 1 : 0;
                    row[k++] = item.visitTrip;
                    row[k++] = item.cityAreaName;
                    row[k++] = item.municipality;
                    row[k++] = item.featured ? 1 : 0;
                    row[k++] = item.symbol;
                    row[k++] = item.showPicture ? 1 : 0;
                    row[k] = item.hasYelp;

                    cursor.addRow(row);
                }

                // With no matching rows this is an empty cursor that still carries the columns,
                // not null.
                return cursor;
            }

            // Any other sort field, or a date sort missing a bound, uses the plain query with the
            // given sort field.
            return queryPlain(languageCode, tp, sortField, dbh2, desc);
        }
        catch (Exception e)
        {
            // Failures are logged and reach the caller as a null cursor.
            AppUtils.logException(e, false);
        }

        return null;
    }

    /**
     * Runs the sort without a location, passing false and null in place of the location arguments.
     */
    private static Cursor queryPlain(String languageCode, int tp, String sortField, DatabaseManager dbh2, boolean desc)
    {
        return Poi.queryWithLocation(dbh2, languageCode, tp, sortField, false, null, desc);
    }
}
