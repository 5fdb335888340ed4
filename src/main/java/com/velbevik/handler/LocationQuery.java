/*
 * Builds the list cursor for points of interest from the sort field, the settings and the optional
 * location given at construction. A positive page size takes precedence and asks for a single
 * page. Distance sorting uses the location when present; otherwise it passes the distance field to
 * querySorted while connected and uses the popularity rank when offline. Date sorting goes through
 * queryByDates, which keeps only items with an available day, sorts them and copies them into an
 * in-memory MatrixCursor. Remaining fields go through queryNearby, and exceptions are logged and
 * give null.
 */
package com.velbevik.handler;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.sorting.DatedItemComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.mapsforge.a.a.a;

public final class LocationQuery implements CursorQuery
{
    /**
     * May be null; it feeds the page and date queries and, when present, the distance query.
     */
    private Location location;

    public LocationQuery(Location _location)
    {
        location = _location;
    }

    @Override
    public Cursor query(ArrayList<Integer> ids, int tp, String sortField, Date begin, Date end, DatabaseManager dbh2, int currentDispVal, String languageCode, int tId, Object currentlyDisplayedItem, int pageSize, String spotTypes, BrowseSettings opt, int num, boolean desc)
    {
        try
        {
            // Paging wins over every sort branch, so a positive pageSize ignores begin, end, ids
            // and opt.
            if (pageSize > 0)
            {
                return Poi.queryPage(dbh2, languageCode, tp, pageSize, sortField, location, desc);
            }
            else if ("distance".equalsIgnoreCase(sortField))
            {
                // Open-only filtering applies only when settings are given and ask for it; a null
                // opt means false.
                boolean openOnly = false;

                if (opt != null && opt.isOpenOnly())
                {
                    openOnly = true;
                }

                if (location == null && AppUtils.isConnected(dbh2.context))
                {
                    return Poi.querySorted(languageCode, tp, sortField, ids, openOnly, desc, dbh2);
                }
                else if (location == null)
                {
                    /* without a location, fall back to the popularity ranking */
                    return queryNearby(GuideUtils.getPopularityRankKey(), ids, tp, dbh2, languageCode, opt, desc);
                }
                else
                {
                    // The located query receives neither ids nor desc, so the order flag has no
                    // effect on this branch.
                    return Poi.queryByDistance(tp, sortField, new a(location), languageCode, openOnly, dbh2);
                }
            }
            else if ("ac_date".equalsIgnoreCase(sortField) || "trip_dates".equalsIgnoreCase(sortField))
            {
                // begin and end are not checked here; queryByDates returns an empty cursor with
                // headers when either is null.
                return queryByDates(tp, sortField, begin, end, dbh2, languageCode, desc);
            }
            else
            {
                return queryNearby(sortField, ids, tp, dbh2, languageCode, opt, desc);
            }
        }
        catch (Exception e)
        {
            AppUtils.logException(e, false);
        }

        return null;
    }

    /**
     * Date-sorted variant with 21 columns: it adds ZTYPE, ZA_ZPICTURE_IDMTRIP and
     * ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD, stores a formatted distance, and drops items with no
     * available day.
     */
    private Cursor queryByDates(int tp, String sortField, Date begin, Date end, DatabaseManager dbh2, String languageCode, boolean desc)
    {
        // Built before the query so every exit, including a null bound or a failure, returns a
        // cursor with these headers.
        MatrixCursor cursor = new MatrixCursor(new String[]{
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
                "ZTYPE",
                "ZA_ZPICTURE_IDMTRIP",
                "ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
        });

        ArrayList<Poi> items = new ArrayList<Poi>();
        boolean hasNetworkAccess;
        Cursor co = null;

        if (begin != null && end != null)
        {
            try
            {
                co = Poi.queryByDates(languageCode, tp, sortField, begin, end, location, dbh2);
                // Network state is read once per query and handed to setDistance for each item.
                hasNetworkAccess = AppState.getInstance(dbh2.context).hasNetwork;
                boolean usedInCurrentDay;

                Calendar cal = Calendar.getInstance();
                // The scan tries begin plus 0, 1, ... days while the index is below this value, so
                // a value of 2 tries begin and the next day.
                double daysBetween = StringUtils.daysBetween(begin.getTime(), end.getTime());

                while (co != null && co.moveToNext())
                {
                    int id = co.getInt(co.getColumnIndex("_id"));
                    String pictureName = null;
                    int priceRange = 0;
                    // Picture and price range default to null and 0 when their columns are absent.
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
                    item.cityAreaName = co.getString(co.getColumnIndex("ZCITYAREA_ZNAME"));
                    item.idMtrip = co.getInt(co.getColumnIndex("ZIDMTRIP"));
                    item.symbol = co.getString(co.getColumnIndex("ZSYMBOL"));
                    item.municipality = co.getString(co.getColumnIndex("ZA_ZMUNICIPALITY"));
                    item.poiIdMtrip = co.getInt(co.getColumnIndex("ZA_ZIDMTRIP"));
                    item.usedInTrip = co.getInt(co.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
                    item.favorite = co.getInt(co.getColumnIndex("ZA_ZFAVORITE")) == 1;
                    item.visited = co.getInt(co.getColumnIndex("ZPOIVISIT_ZVISITED")) == 1;
                    item.visitTrip = co.getInt(co.getColumnIndex("ZPOIVISIT_ZTRIP"));
                    item.type = co.getString(co.getColumnIndex("ZTYPE"));
                    item.showPicture = co.getInt(co.getColumnIndex("ZSHOW_PICTURE")) == 1;
                    item.pictureIdMtrip = co.getInt(co.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
                    item.featured = co.getInt(co.getColumnIndex("ZA_ZFEATURED")) == 1;

                    // A missing distance column gives -1; otherwise the stored value is converted
                    // with MapUtils.angleToMeters before setDistance sees it.
                    columnIndex = co.getColumnIndex("ZA_ZDISTANCE");
                    item.setDistance(
                            dbh2.context,
                            columnIndex != -1 ? MapUtils.angleToMeters(co.getDouble(columnIndex)) : -1,
                            hasNetworkAccess);

                    // Reset because the previous item's scan moved the shared calendar forward.
                    cal.setTime(begin);

                    // Kept on the item as 1 or 0 so the row below can copy it as an integer.
                    usedInCurrentDay = co.getInt(
                            co.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD")) == 1;
                    item.usedInTripInCurrentDayPeriod = usedInCurrentDay ? 1 : 0;

                    /* pick the first day of the range on which the item is available */
                    for (int i = 0; i < daysBetween; i++)
                    {
                        Date dt = cal.getTime();
                        // The first available day becomes matchingDate and ends the scan.
                        if (item.isAvailableOn(dt, end, dbh2))
                        {
                            item.matchingDate = dt;
                            break;
                        }
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    // Items still without a matching date are left out, so a range where nothing
                    // is available yields an empty cursor.
                    if (item.matchingDate != null)
                    {
                        items.add(item);
                    }
                }

                // Sorting happens before the rows are copied, as MatrixCursor keeps insertion
                // order.
                Collections.sort(items, new DatedItemComparator());
                AppUtils.closeCursor(co);
            }
            catch (Exception e)
            {
                // A failure is logged; items gathered before it are still emitted below, unsorted
                // if the failure came before the sort.
                AppUtils.logException(e, false);
            }
            finally
            {
                // Closes the source cursor on both the normal and the failing path.
                AppUtils.closeCursor(co);
            }
        }

        Object[] row;

        for (Poi item : items)
        {
            // Sized to the 21 columns; k fills them in declaration order, ending at index 20.
            row = new Object[21];
            int k = 0;

            row[k++] = item.id;
            row[k++] = item.name;
            row[k++] = item.rating;
            row[k++] = item.picture;
            row[k++] = item.priceRange;
            row[k++] = item.categoryName;
            // The row carries formattedDistance rather than a raw number.
            row[k++] = item.formattedDistance;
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
            row[k++] = item.type;
            row[k++] = item.pictureIdMtrip;
            row[k] = item.usedInTripInCurrentDayPeriod;

            cursor.addRow(row);
        }

        return cursor;
    }

    /**
     * Unfiltered settings skip the ids and open-only filtering; otherwise both are applied through
     * querySorted. opt has its methods called directly, so it must be non-null on this path.
     */
    private static Cursor queryNearby(String sortField, ArrayList<Integer> ids, int tp, DatabaseManager dbh2, String languageCode, BrowseSettings opt, boolean desc)
    {
        if (opt.isUnfiltered())
        {
            return Poi.queryUnfiltered(languageCode, tp, sortField, desc, dbh2);
        }
        else
        {
            return Poi.querySorted(languageCode, tp, sortField, ids, opt.isOpenOnly(), desc, dbh2);
        }
    }
}
