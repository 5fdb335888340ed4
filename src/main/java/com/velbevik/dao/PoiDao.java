/*
 * Runs the place queries behind the map screens on a DatabaseManager and returns either raw
 * cursors or Google Maps MarkerOptions. The SQL is built from shared fragments: SHOWN for
 * visibility, IN_REGION with four box values from regionArgs, SYMBOL for the marker symbol and
 * MARKER_JOINS for the category and subject tables. List filters get one placeholder per value.
 * Cursors returned by getPois, getPoisExcluding and getBoundingBoxes are left open for the caller
 * to close, while the methods that read rows themselves close theirs in a finally block.
 */
package com.velbevik.dao;

import android.database.Cursor;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.dao.query.BoundingBoxColumns;
import com.velbevik.model.Poi2;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What the maps show of the places: the shown places of a region, the city and city area boxes of
 * the selected guide, one place as a map balloon shows it, and markers for the Google map.
 */
public final class PoiDao {

    /** The place is active and not hidden. */
    private static final String SHOWN = " ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0)!=1 ";

    /** The place lies in the box of the region (four parameters: latitudes, then longitudes). */
    private static final String IN_REGION = " ZPOI.ZLATITUDE BETWEEN ? AND ? AND ZPOI.ZLONGITUDE BETWEEN ? AND ? ";

    /** A place's marker symbol: its category's, else its subject's. */
    private static final String SYMBOL = " coalesce(nullif(ZCATEGORY.ZSYMBOL,''), ZSUBJECT.ZSYMBOL) ";

    /**
     * LEFT joins keep places whose category or subject row is missing. SYMBOL then falls back to
     * the other table, or is null when both are missing.
     */
    private static final String MARKER_JOINS = " FROM ZPOI LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY LEFT JOIN ZSUBJECT ON ZSUBJECT.ZIDMTRIP=ZPOI.ZSUBJECT ";

    private PoiDao() {
    }

    /** The box of the region; without one (a guide with no box of its own) the whole world. */
    private static ArrayList<String> regionArgs(MapRegion region) {
        if (region == null) {
            // Whole-world bounds as text, matching the four BETWEEN parameters of IN_REGION.
            return new ArrayList<String>(Arrays.asList("-90", "90", "-180", "180"));
        }
        final ArrayList<String> args = new ArrayList<String>();
        // min and max keep the box valid even when a region's fields are swapped: minLat 60 with
        // maxLat 59 still binds 59, then 60.
        args.add(String.valueOf(Math.min(region.minLat, region.maxLat)));
        args.add(String.valueOf(Math.max(region.minLat, region.maxLat)));
        args.add(String.valueOf(Math.min(region.minLon, region.maxLon)));
        args.add(String.valueOf(Math.max(region.minLon, region.maxLon)));
        return args;
    }

    /** One "?" per value, separated by commas. */
    private static String placeholders(int count) {
        final StringBuilder list = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // placeholders(3) gives ?,?,? and placeholders(0) gives an empty string.
            list.append(i == 0 ? "?" : ",?");
        }
        return list.toString();
    }

    /**
     * The shown places of the subjects inside the region: row id, latitude, longitude, subject,
     * name, category, symbol.
     */
    public static Cursor getPois(MapRegion region, ArrayList<Integer> subjectIds, DatabaseManager db) {
        // With no subjects the method returns null, not an empty cursor, because an empty IN list
        // would be invalid SQL; callers must check for null.
        if (subjectIds == null || subjectIds.isEmpty()) {
            return null;
        }
        final ArrayList<String> args = regionArgs(region);
        // Subject ids follow the four box values, in the same order as their placeholders appear
        // in the SQL.
        for (Integer subjectId : subjectIds) {
            args.add(String.valueOf(subjectId));
        }
        return db.rawQuery("SELECT ZPOI.Z_PK, ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE, ZPOI.ZSUBJECT, ZPOI.ZNAME, ZPOI.ZCATEGORY, " + SYMBOL
                + MARKER_JOINS + " WHERE " + SHOWN + " AND " + IN_REGION + " AND ZPOI.ZSUBJECT IN (" + placeholders(subjectIds.size()) + ")",
                args.toArray(new String[args.size()]));
    }

    /**
     * The shown favourite places inside the region but those of the given row ids (separated by
     * commas): row id, latitude, longitude, subject, name, favourite, category, symbol.
     */
    public static Cursor getPoisExcluding(String ids, MapRegion region, DatabaseManager db) {
        final ArrayList<String> args = regionArgs(region);
        // A null or blank id list excludes nothing. Each id is trimmed and parsed as an integer,
        // so a non-numeric entry throws NumberFormatException.
        final String[] excluded = ids == null || ids.trim().length() == 0 ? new String[0] : ids.split(",");
        for (String id : excluded) {
            args.add(String.valueOf(Integer.parseInt(id.trim())));
        }
        // The NOT IN clause is added only when there are ids, since an empty list would leave
        // invalid SQL.
        return db.rawQuery("SELECT ZPOI.Z_PK, ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE, ZPOI.ZSUBJECT, ZPOI.ZNAME, ZPOI.ZFAVORITE, ZPOI.ZCATEGORY, " + SYMBOL
                + MARKER_JOINS + " WHERE " + SHOWN + " AND ZPOI.ZFAVORITE=1 AND " + IN_REGION
                + (excluded.length > 0 ? " AND ZPOI.Z_PK NOT IN (" + placeholders(excluded.length) + ")" : ""),
                args.toArray(new String[args.size()]));
    }

    /**
     * The boxes of the cities and city areas of the selected guide, with the BoundingBoxColumns
     * aliases (ZBOUNDINGBOX_ZMODELID, ZBOUNDINGBOX_TILE...), names in the user's language.
     */
    public static Cursor getBoundingBoxes(DatabaseManager db) {
        // Names come in the user's language through the LANGUAGE join on ZUSERLANGUAGE=1. A city
        // box counts when its CITY belongs to the selected guide, and a city-area box when the
        // area's parent city (CITYPARENT) does. CITY and CITYAREA are not joined in this text
        // itself; they come from the AdQueries joins.
        return db.rawQuery(" SELECT " + JournalColumns.join(BoundingBoxColumns.getColumns(db.context))
                + " FROM ZBOUNDINGBOX LEFT JOIN ZGUIDE ON ZGUIDE.ZISSELECTED=1 LEFT JOIN ZLANGUAGE LANGUAGE ON LANGUAGE.ZUSERLANGUAGE=1 "
                + AdQueries.joinCity("ZBOUNDINGBOX.ZMODELID") + AdQueries.joinCityArea("ZBOUNDINGBOX.ZMODELID")
                + " LEFT JOIN ZTRANSLATION GUIDETRANSLATION ON GUIDETRANSLATION.ZMODELTYPE='guide' AND GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE AND ZGUIDE.ZIDMTRIP=GUIDETRANSLATION.ZMODELID "
                + " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.ZPARENTREGION=CITYPARENT.ZIDMTRIP "
                + " WHERE ZBOUNDINGBOX.ZMODELID>0 AND ((ZBOUNDINGBOX.ZMODELTYPE='city' AND CITY.ZGUIDE=ZGUIDE.ZIDMTRIP)"
                + " OR (ZBOUNDINGBOX.ZMODELTYPE='city_area' AND CITYPARENT.ZGUIDE=ZGUIDE.ZIDMTRIP))", null);
    }

    /** The place with the row id as a map balloon shows it, or null. */
    public static Poi2 getPoiById(int id, DatabaseManager db) {
        Cursor cursor = null;
        try {
            // Three ZPICTURE joins match a picture by the place's picture id, local id or share
            // id. Column 10, from DatabaseManager.pictureColumn, is read as imageUrl, and LIMIT 1
            // keeps a single row when several pictures match.
            cursor = db.rawQuery("SELECT ZPOI.Z_PK, ZPOI.ZNAME, ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE, ZPOI.ZCATEGORY, ZCATEGORY.ZNAME, ZPOI.ZSUBJECT, " + SYMBOL
                    + ", ZPOI.ZRATING, ifnull(ZPOI.ZUSERRATING,0), " + DatabaseManager.pictureColumn()
                    + MARKER_JOINS + " LEFT JOIN ZPICTURE PICTUREMTRIP ON ZPOI.ZPICTURE=PICTUREMTRIP.ZIDMTRIP"
                    + " LEFT JOIN ZPICTURE PICTURELOCAL ON ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL"
                    + " LEFT JOIN ZPICTURE PICTURESHARE ON ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE"
                    + " WHERE ZPOI.Z_PK=? LIMIT 1", new String[]{String.valueOf(id)});
            // A null cursor or an id with no row gives null; the finally block still closes any
            // cursor that was opened.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            final Poi2 poi = new Poi2();
            poi.id = cursor.getInt(0);
            poi.title = cursor.getString(1);
            poi.setLatitude(cursor.getDouble(2));
            poi.setLongitude(cursor.getDouble(3));
            poi.category = cursor.getInt(4);
            poi.categoryName = cursor.getString(5);
            poi.source = cursor.getInt(6);
            // Column 7 is the SYMBOL expression, stored as the tile.
            poi.tile = cursor.getString(7);
            poi.rating = cursor.getFloat(8);
            // ifnull in the query turns a missing user rating into 0, so rated is false unless the
            // user gave a positive rating.
            poi.rated = cursor.getInt(9) > 0;
            poi.imageUrl = cursor.getString(10);
            return poi;
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    /**
     * Adds a marker with the icon for each shown place of the subject (only the favourites when
     * asked) to the list. Returns the first marker of a place of the given category (of any
     * place when the category is below 0), or null.
     */
    public static MarkerOptions createMarker(int subjectId, ArrayList<MarkerOptions> markers, boolean favoritesOnly, BitmapDescriptor icon, int categoryId, DatabaseManager db) {
        MarkerOptions first = null;
        Cursor cursor = null;
        try {
            // Unlike getPois, there is no region box and no category join: every shown place of
            // the subject gets a marker.
            cursor = db.rawQuery("SELECT ZPOI.Z_PK, ZPOI.ZNAME, ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE, ZPOI.ZCATEGORY FROM ZPOI WHERE " + SHOWN
                    + " AND ZPOI.ZSUBJECT=?" + (favoritesOnly ? " AND ZPOI.ZFAVORITE=1" : ""), new String[]{String.valueOf(subjectId)});
            while (cursor != null && cursor.moveToNext()) {
                // The row id goes into the snippet text, which is how a marker carries its place's
                // id.
                final MarkerOptions marker = new MarkerOptions()
                        .position(new LatLng(cursor.getDouble(2), cursor.getDouble(3)))
                        .title(cursor.getString(1))
                        .snippet(String.valueOf(cursor.getInt(0)))
                        .icon(icon);
                markers.add(marker);
                // Only the first match is remembered, but every place is still added to the list.
                // A categoryId of -1 takes the very first place.
                if (first == null && (categoryId < 0 || cursor.getInt(4) == categoryId)) {
                    first = marker;
                }
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return first;
    }

    /**
     * Adds a marker with the icon for each picture of the user's (suggested, of a user, or a
     * "local" file) that has a location.
     */
    public static void addPictureMarkers(ArrayList<MarkerOptions> markers, BitmapDescriptor icon, DatabaseManager db) {
        Cursor cursor = null;
        try {
            // A picture gets a marker when it is suggested, has a user id above 0 or has a name
            // starting with local, and only when both coordinates are non-zero. A missing
            // coordinate counts as 0, so a picture exactly on the equator or the prime meridian is
            // left out as well.
            cursor = db.rawQuery("SELECT ZPICTURE.Z_PK, ZPICTURE.ZIMAGEFILENAME, ZPICTURE.ZLATITUDE, ZPICTURE.ZLONGITUDE FROM ZPICTURE"
                    + " WHERE (ifnull(ZPICTURE.ZISSUGGEST,0)=1 OR ifnull(ZPICTURE.ZUSERID,0)>0 OR ZPICTURE.ZIMAGEFILENAME LIKE 'local%')"
                    + " AND ifnull(ZPICTURE.ZLATITUDE,0)!=0 AND ifnull(ZPICTURE.ZLONGITUDE,0)!=0", null);
            while (cursor != null && cursor.moveToNext()) {
                markers.add(new MarkerOptions()
                        .position(new LatLng(cursor.getDouble(2), cursor.getDouble(3)))
                        .title(cursor.getString(1))
                        .snippet(String.valueOf(cursor.getInt(0)))
                        .icon(icon));
            }
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }
}
