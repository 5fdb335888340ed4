/*
 * Builds the column list for a SQL query over bounding boxes and caches it. Each ZBOUNDINGBOX
 * field is aliased as ZBOUNDINGBOX_<field>, and there are derived main-flag and title columns. The
 * expressions name ZGUIDE, CITY, CITYAREA and three translation tables, so any query using them
 * must join those aliases.
 */
package com.velbevik.dao.query;

import android.content.Context;

import com.Kurdistan_tourism.guide.R;

public final class BoundingBoxColumns {

    private static String[] columns;

    /**
     * The title picks the first usable name. With a city-area filter it tries the area
     * translation, then the area name, then the label for 'guide' rows. With a city filter it
     * tries the non-empty city translation, city name or guide translation, then guide names or
     * the label. Otherwise it uses guide names or ''.
     */
    public static String[] getColumns(Context context) {
        // The array is built only once, so a later call with a Context in another locale still
        // gets the label read on the first call.
        if (columns == null) {
            // Quotes in the localized label are doubled so it stays a valid SQL literal.
            columns = new String[]{
                    " (case when ZGUIDE.ZHASCITYAREAFILTER ==1 then  CITYAREA .zismain  else CITY .zismain end)  as ZISMAIN_ZCITY",
                    "ZBOUNDINGBOX.ZMODELTYPE as ZBOUNDINGBOX_ZMODELTYPE",
                    "ZBOUNDINGBOX.ZMODELID as ZBOUNDINGBOX_ZMODELID",
                    "ZBOUNDINGBOX.ZMAXLATITUDE as ZBOUNDINGBOX_ZMAXLATITUDE",
                    "ZBOUNDINGBOX.ZMAXLONGITUDE as ZBOUNDINGBOX_ZMAXLONGITUDE",
                    "ZBOUNDINGBOX.ZMINLATITUDE as ZBOUNDINGBOX_ZMINLATITUDE",
                    "ZBOUNDINGBOX.ZMINLONGITUDE as ZBOUNDINGBOX_ZMINLONGITUDE",
                    "ZBOUNDINGBOX.ZMINZOOM as ZBOUNDINGBOX_ZMINZOOM",
                    "ZBOUNDINGBOX.ZMAXZOOM as ZBOUNDINGBOX_ZMAXZOOM",
                    "ZBOUNDINGBOX.ZCENTERLATITUDE as ZBOUNDINGBOX_ZCENTERLATITUDE",
                    "ZBOUNDINGBOX.ZCENTERLONGITUDE as ZBOUNDINGBOX_ZCENTERLONGITUDE",
                    "ZBOUNDINGBOX.ZIDMTRIP as ZBOUNDINGBOX_ZIDMTRIP",
                    "ZBOUNDINGBOX.ZISTOPTEN as ZBOUNDINGBOX_ZISTOPTEN",
                    " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN coalesce(CITYAREATRANSLATION.zname, CITYAREA.zname, CASE WHEN ZBOUNDINGBOX.ZMODELTYPE = 'guide' THEN  '" + context.getString(R.string.Global_View).replace("'", "''")
                    + "'  ELSE '' END) ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN coalesce(NULLIF(CITYTRANSLATION.zname, ''), NULLIF(CITY.zname, ''), NULLIF(GUIDETRANSLATION.zname, '') , CASE WHEN ZBOUNDINGBOX.ZMODELTYPE = 'guide' THEN  coalesce(GUIDETRANSLATION.zname, ZGUIDE.zname,   '" + context.getString(R.string.Global_View).replace("'", "''") + "' )  ELSE '' END) ELSE coalesce(GUIDETRANSLATION.zname, ZGUIDE.zname, '')     END  END AS ZBOUNDINGBOX_TILE",
                    "CITYAREA.zparentregion as CITYAREA_zparentregion",
                    " CITY.zidmtrip as CITY_ID "
            };
        }
        // Callers share this one array, so changing an element changes it for every later caller.
        return columns;
    }

}
