/*
 * Models a latitude/longitude rectangle from the ZBOUNDINGBOX table, with its zoom range, tile
 * name and the kind of row it came from, plus static lookups that find such rectangles. The static
 * finders build SQL that joins the box to the guide, language, translation and city tables, run it
 * through DatabaseManager, and turn the first row into a MapRegion with fromCursor. getSelected
 * caches its result in AppState, and releaseResources clears that cache so the next call queries
 * again. Instance methods derive a center lazily, test whether points fall inside, and convert to
 * SKBoundingBox. Failures go to AppUtils.handleException, and the method then returns null, false,
 * an empty string or a list.
 */
package com.velbevik.osm.region;

import android.database.Cursor;
import android.location.Location;

import com.velbevik.dao.AdQueries;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalColumns;
import com.velbevik.dao.query.BoundingBoxColumns;
import com.velbevik.model.CityCache;
import com.velbevik.model.GuideCache;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.EditNameDialog;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKBoundingBox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * containsCoordinate and the SQL point tests treat the south and west edges as outside and the
 * north and east edges as inside; isInside(Location) counts all four edges as inside.
 */
public class MapRegion implements Serializable
{
	/**
	 * Read from the CITY_ID column in fromCursor, and the only field that equals compares.
	 */
	public int					cityId;
	public double				minLat;
	public double				maxLat;
	public double				minLon;
	public double				maxLon;
	/**
	 * fromCursor rounds the stored minimum zoom up to a whole level.
	 */
	public int					minZoom;
	public int					maxZoom;
	/**
	 * getTile uses this when the loaded tile is blank.
	 */
	public String				fallbackTile;
	/**
	 * fromCursor sets both flags from ZBOUNDINGBOX_ZMODELTYPE. isGuide becomes true for any type
	 * other than city and city_area, so a Destination row also counts as a guide.
	 */
	public boolean				isCityArea	= false;
	public boolean				isGuide		= true;
	public int					parentRegion;

	/**
	 * Cached center. It is either taken from the row's stored center or computed once by
	 * computeCenter, and later changes to the public bounds do not refresh it.
	 */
	private org.mapsforge.a.a.a	center;

	private String				tile;

	public MapRegion()
	{
	}

	/**
	 * Stores the four edges as given, with no check that each minimum is below its maximum.
	 */
	public MapRegion(double minLat, double maxLat, double minLon, double maxLon)
	{
		this.minLat = minLat;
		this.maxLat = maxLat;
		this.minLon = minLon;
		this.maxLon = maxLon;
	}

	/**
	 * The bottom-right latitude is the south edge and the top-left latitude the north edge. A box
	 * with top-left (60.0, 10.6) and bottom-right (59.8, 10.9) gives minLat 59.8, maxLat 60.0,
	 * minLon 10.6, maxLon 10.9.
	 */
	public MapRegion(SKBoundingBox box)
	{
		this(box.getBottomRightLatitude(), box.getTopLeftLatitude(), box.getTopLeftLongitude(),
				box.getBottomRightLongitude());
	}

	/**
	 * Walks every coordinate and widens the extremes. For (10, 20) and (12, 18) this gives minLat
	 * 10, maxLat 12, minLon 18 and maxLon 20. An empty list returns the starting sentinels
	 * unchanged, which fail isValid.
	 */
	public static SKBoundingBox boundingBoxOf(List<SKCoordinate> coords)
	{
		double minLat = 10000.0;
		double minLon = 10000.0;
		double maxLat = -10000.0;
		double maxLon = -1000.0;
		for (int i = 0; i < coords.size(); i++)
		{
			SKCoordinate pt = coords.get(i);

			double lat = pt.getLatitude();
			minLat = Math.min(minLat, lat);
			maxLat = Math.max(maxLat, lat);
			double lon = pt.getLongitude();
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}
		// Arguments go top-left latitude, top-left longitude, bottom-right latitude, bottom-right
		// longitude, the same order toBoundingBox uses.
		return new SKBoundingBox(maxLat, minLon, minLat, maxLon);
	}

	/**
	 * Clears the cached city, the selected guide and the selected route inside one transaction.
	 * Past the null check, db is closed on every path, including after an exception, so callers
	 * must not use it afterwards.
	 */
	public static void clearSelection(DatabaseManager db)
	{
		if (db == null)
			return;
		try
		{
			db.beginTransaction();
			CityCache.clear(db);
			GuideCache.setSelected(null, db);
			AppState.getInstance(db.context).setSelectedRoute(null);
		}
		catch (Throwable t)
		{
			AppUtils.handleException(t, false);
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Returns the box that represents the guide with this sku, chosen by that guide's filter
	 * flags. With a city-area filter it is the main city area whose parent city belongs to the
	 * guide. With a city filter it is the main city. Otherwise it is the guide's own box. Only the
	 * first row is used, and null comes back when there is no row or the query fails.
	 */
	public static MapRegion findForGuide(String sku, DatabaseManager db)
	{
		Cursor cursor = null;
		try
		{
			// The LANGUAGE join takes the user's language when that language is among the guide's
			// configured languages, and the guide's default language otherwise. The same join
			// block is repeated in the other guide queries below.
			cursor = db.rawQuery(" SELECT " + JournalColumns.join(BoundingBoxColumns.getColumns(db.context))
					+ " FROM ZBOUNDINGBOX  LEFT JOIN zguide ON zguide.zsku='" + escapeSql(sku)
					+ "' left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ AdQueries.joinCity("ZBOUNDINGBOX.ZMODELID") + AdQueries.joinCityArea("ZBOUNDINGBOX.ZMODELID")
					+ " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide'  and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE  and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID  LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip  WHERE  ZBOUNDINGBOX.ZMODELID>0  AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN CITYAREA.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city_area' AND CITYPARENT.zguide=zguide.zidmtrip  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN CITY.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city' AND CITYPARENT.zguide=zguide.zidmtrip  ELSE zguide.zidmtrip=ZBOUNDINGBOX.zmodelid AND ZBOUNDINGBOX.zmodeltype='guide' END  end) ",
					(String[]) null);
			if (null != cursor && cursor.moveToFirst())
				return fromCursor(cursor);
		}
		catch (Exception t)
		{
			AppUtils.handleException(t, false);
		}
		finally
		{
			AppUtils.closeQuietly(cursor);
		}
		return null;
	}

	/**
	 * Marks one city area of the given category as main (zismain=1), but only when the guide has
	 * no main area of that category yet. The area must be a child of the guide's city and is the
	 * one whose zname sorts first. Given areas named Centre and Harbour and no main one, Centre is
	 * marked. If one is already main, no row changes.
	 */
	public static void updateMainCity(String sku, String categorySku, DatabaseManager db)
	{
		String qry = " update zcity set zismain=1 WHERE  (SELECT cityarea.zidmtrip FROM zguide LEFT JOIN zregiontype ON zregiontype.zsku='"
				+ escapeSql(categorySku)
				+ "'  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  LEFT JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip  AND zregiontype.zidmtrip=cityarea.zregiontype  WHERE  cityarea.zismain=1  AND zguide.zsku = ?  limit 1 ) is null  AND zparentregion =( SELECT zcity.zidmtrip FROM zguide LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip WHERE zguide.zsku = ?  limit 1  )  AND zidmtrip = (SELECT cityarea.zidmtrip FROM zguide  LEFT JOIN zregiontype ON zregiontype.zsku='"
				+ escapeSql(categorySku)
				+ "'  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  LEFT JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip AND zregiontype.zidmtrip=cityarea.zregiontype  WHERE  zguide.zsku = ?  order by cityarea.zname  limit 1) ";
		// The three placeholders all take the guide sku, in the order the three subqueries use it.
		db.execSql(
				qry,
				new String[]
				{ sku, sku, sku });
	}

	/**
	 * Looks for a box containing the point only when geoPoint is non-null and its h() returns
	 * true. A null point, a false h(), no match or an error all fall back to getSelected.
	 */
	public static MapRegion findAt(org.mapsforge.a.a.a geoPoint, DatabaseManager db)
	{
		try
		{
			if (null != geoPoint && geoPoint.h())
			{
				double srcLng = geoPoint.getLongitude();
				double srcLat = geoPoint.getLatitude();

				// Coordinates are written into the SQL as Java double text. The minimum bound is
				// exclusive and the maximum inclusive, as in containsCoordinate.
				String selection = " ZBOUNDINGBOX.ZMODELID>0  AND " + srcLat + " > ZBOUNDINGBOX.ZMINLATITUDE AND " + srcLat
						+ " <= ZBOUNDINGBOX.ZMAXLATITUDE AND " + srcLng + " > ZBOUNDINGBOX.ZMINLONGITUDE AND "
						+ srcLng
						+ " <= ZBOUNDINGBOX.ZMAXLONGITUDE AND  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city_area' ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ZBOUNDINGBOX.zmodeltype='city' else ZBOUNDINGBOX.zmodeltype='guide' END  END) ";
				// When several boxes contain the point, the one with the lowest city-area position
				// (with an area filter) or city position (otherwise) wins.
				String sort = "    ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN cityarea.zposition ELSE city.zposition END )  asc ";
				MapRegion region = queryFirst(selection, sort, db);
				if (null != region)
					return region;
			}
		}
		catch (Exception t)
		{
			AppUtils.handleException(t, false);
		}
		finally
		{
			AppUtils.closeQuietly((Cursor) null);
		}
		return getSelected(db);
	}

	/**
	 * Runs a selection against ZBOUNDINGBOX with joins anchored on the guide whose zisselected is
	 * 1, and returns the first row. A fresh cursor sits before its first row, so moveToNext reads
	 * that first row.
	 */
	private static MapRegion queryFirst(String sql, String order, DatabaseManager db)
	{
		Cursor cursor = null;
		try
		{
			String join = " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
			join += AdQueries.joinCityArea("ZBOUNDINGBOX.ZMODELID");
			join += "left join zregiontype CITYregiontype on CITYregiontype.zsku='guide' ";
			// For city and area boxes, CITY is the city with that id whose region type has sku
			// 'guide'. For guide boxes, CITY is any city of that guide.
			join += " left join ZCITY CITY on (ZBOUNDINGBOX.ZMODELID=CITY.zidmtrip and CITY.ZREGIONTYPE = CITYregiontype.ZIDMTRIP and ZBOUNDINGBOX.zmodeltype!='guide') or (ZBOUNDINGBOX.ZMODELID=CITY.zguide and ZBOUNDINGBOX.zmodeltype='guide'   ) ";
			join += " left join ZTRANSLATION CITYTRANSLATION on CITYTRANSLATION.ZMODELTYPE='city' ";
			join += " and CITYTRANSLATION.zlanguage=LANGUAGE.ZCODE ";
			join += " and CITY.zidmtrip=CITYTRANSLATION.ZMODELID ";
			join += " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' ";
			join += " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE ";
			join += " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID ";
			join += " left join ZCITY CITYPARENT on CITYAREA.zparentregion=CITYPARENT.zidmtrip ";

			cursor = db.query(
					"ZBOUNDINGBOX", join, BoundingBoxColumns.getColumns(db.context), sql, null, order);
			if (null != cursor && cursor.moveToNext())
				return fromCursor(cursor);
		}
		catch (Exception e)
		{
			AppUtils.handleException(e, false);
		}
		finally
		{
			AppUtils.closeQuietly(cursor);
		}
		return null;
	}

	/**
	 * Drops the region kept in AppState, so that the next getSelected reads it again.
	 */
	public static void releaseResources(DatabaseManager db)
	{
		AppState.getInstance(db.context).setBounds(null);
	}

	/**
	 * Returns the AppState copy when one is cached. Otherwise, when the city setting is blank or
	 * "ghost_city", it loads the Destination box for the current category id, and in every other
	 * case the selected guide's own box. Whatever was found, including null, is then stored in
	 * AppState.
	 */
	public static MapRegion getSelected(DatabaseManager db)
	{
		MapRegion region = AppState.getInstance(db.context).getBounds();
		if (null != region)
			return region;
		// The returned instance is discarded; the call runs before the static getCity read.
		AppSettings.getInstance(db.context);
		String city = AppSettings.getCity();
		if ("ghost_city".equalsIgnoreCase(city) || StringUtils.isBlank(city))
		{
			// LIMIT 1 rides inside the selection text, and the order argument is null, so the
			// database decides which row comes first.
			String selection = " ZBOUNDINGBOX.ZMODELID =" + AppSettings.getCategoryId(db.context)
					+ " AND ZBOUNDINGBOX.ZMODELTYPE='Destination' LIMIT 1 ";
			region = MapRegion.queryFirst(selection
					, null, db);
		}
		else
			region = loadSelectedGuide(db);
		AppState.getInstance(db.context).setBounds(region);
		return region;
	}

	/**
	 * Unlike loadSelectedArea, this ignores the guide's city and city-area filters and always
	 * returns the selected guide's own box, or null.
	 */
	public static MapRegion loadSelectedGuide(DatabaseManager db)
	{
		Cursor cursor = null;
		try
		{
			String rawQuery = " SELECT " + JournalColumns.join(BoundingBoxColumns.getColumns(db.context))
					+ " FROM ZBOUNDINGBOX  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ AdQueries.joinCity("ZBOUNDINGBOX.ZMODELID") + AdQueries.joinCityArea("ZBOUNDINGBOX.ZMODELID")
					+ " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide'  and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE  and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID  LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip  WHERE  ZBOUNDINGBOX.ZMODELID>0  and  zguide.zidmtrip=ZBOUNDINGBOX.zmodelid  AND ZBOUNDINGBOX.zmodeltype='guide'";
			cursor = db.rawQuery(rawQuery, (String[]) null);
			if (null != cursor && cursor.moveToFirst())
				return fromCursor(cursor);
		}
		catch (Exception e)
		{
			AppUtils.handleException(e, false);
		}
		finally
		{
			AppUtils.closeQuietly(cursor);
		}
		return null;
	}

	/**
	 * Reads the area from the database each time instead of the AppState cache. It returns null
	 * when there is no area, or when the row has no usable center and its bounds fail isValid.
	 */
	public static org.mapsforge.a.a.a getSelectedCenter(DatabaseManager db)
	{
		MapRegion bbox = loadSelectedArea(db);
		return null != bbox ? bbox.computeCenter() : null;
	}

	/**
	 * Same filter choice as findForGuide, but for the guide with zisselected 1. In the city-filter
	 * branch, the main city is not required to have a parent belonging to the guide.
	 */
	public static MapRegion loadSelectedArea(DatabaseManager db)
	{
		Cursor cursor = null;
		try
		{
			String rawQuery = " SELECT " + JournalColumns.join(BoundingBoxColumns.getColumns(db.context))
					+ " FROM ZBOUNDINGBOX  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ AdQueries.joinCity("ZBOUNDINGBOX.ZMODELID") + AdQueries.joinCityArea("ZBOUNDINGBOX.ZMODELID")
					+ " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide'  and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE  and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID  LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip  WHERE  ZBOUNDINGBOX.ZMODELID>0  AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN CITYAREA.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city_area' AND CITYPARENT.zguide=zguide.zidmtrip  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN CITY.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city'  ELSE zguide.zidmtrip=ZBOUNDINGBOX.zmodelid AND ZBOUNDINGBOX.zmodeltype='guide' END  end) ";
			cursor = db.rawQuery(rawQuery, (String[]) null);
			if (null != cursor && cursor.moveToFirst())
				return fromCursor(cursor);
		}
		catch (Exception e)
		{
			AppUtils.handleException(e, false);
		}
		finally
		{
			AppUtils.closeQuietly(cursor);
		}
		return null;
	}

	/**
	 * Reads a row using the column aliases from BoundingBoxColumns. The model type decides which
	 * of isCityArea and isGuide is set.
	 */
	private static MapRegion fromCursor(Cursor cursor)
	{
		MapRegion bounds = new MapRegion();
		boolean isCity = "city".equalsIgnoreCase(cursor
				.getString(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")));
		bounds.isCityArea = "city_area".equalsIgnoreCase(cursor
				.getString(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")));
		bounds.isGuide = false == isCity && false == bounds.isCityArea;
		bounds.cityId = cursor.getInt(cursor.getColumnIndex("CITY_ID"));
		// Rounds up to a whole level, so a stored 11.2 becomes 12 and 11.0 stays 11.
		bounds.minZoom = new BigDecimal(
				cursor
						.getDouble(cursor
								.getColumnIndex("ZBOUNDINGBOX_ZMINZOOM")))
				.setScale(0, BigDecimal.ROUND_CEILING).intValue();
		// Rounds up at one decimal and then intValue drops the fraction, so a stored 14.23 becomes
		// 14.3 and then 14.
		bounds.maxZoom = new BigDecimal(
				cursor
						.getDouble(cursor
								.getColumnIndex("ZBOUNDINGBOX_ZMAXZOOM")))
				.setScale(1, BigDecimal.ROUND_CEILING).intValue();

		// -500 marks a missing center. center is set only when both values differ from it;
		// otherwise computeCenter derives it from the bounds later.
		Double lat = cursor.getDouble(cursor
				.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
		if (null == lat)
			lat = -500d;
		Double lon = cursor.getDouble(cursor
				.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));
		if (null == lon)
			lon = -500d;
		if (lat != -500 && lon != -500)
			bounds.center = new org.mapsforge.a.a.a(lat, lon);
		bounds.maxLat = cursor.getDouble(cursor
				.getColumnIndex("ZBOUNDINGBOX_ZMAXLATITUDE"));
		bounds.maxLon = cursor.getDouble(cursor
				.getColumnIndex("ZBOUNDINGBOX_ZMAXLONGITUDE"));
		bounds.minLat = cursor.getDouble(cursor
				.getColumnIndex("ZBOUNDINGBOX_ZMINLATITUDE"));
		bounds.minLon = cursor.getDouble(cursor
				.getColumnIndex("ZBOUNDINGBOX_ZMINLONGITUDE"));
		// Can be blank; getTile substitutes fallbackTile in that case.
		bounds.tile = cursor.getString(cursor
				.getColumnIndex("ZBOUNDINGBOX_TILE"));
		bounds.parentRegion = cursor.getInt(cursor
				.getColumnIndex("CITYAREA_zparentregion"));
		return bounds;
	}

	/**
	 * Midpoint of the bounds, computed once and kept. For latitudes 59.8 to 60.0 and longitudes
	 * 10.6 to 10.9 it gives (59.9, 10.75). It stays null while there is no stored center and the
	 * bounds fail isValid.
	 */
	public final org.mapsforge.a.a.a computeCenter()
	{
		if (center == null && isValid())
			center = new org.mapsforge.a.a.a(minLat + (maxLat - minLat) / 2,
					minLon + (maxLon - minLon) / 2);
		return center;
	}

	/**
	 * Both ranges must be strictly positive, so a box with zero width or zero height is invalid.
	 */
	private boolean isValid()
	{
		return (minLat < maxLat && minLon < maxLon);
	}

	/**
	 * True when any box in the table contains the location, whatever its guide or model type.
	 * Invalid coordinates return false without querying.
	 */
	public static boolean isInside(DatabaseManager db, Location location)
	{
		if (!MapUtils.isValidCoordinate(location.getLatitude(), location.getLongitude()))
			return false;
		Cursor cursor = null;
		try
		{
			double srcLng = location.getLongitude();
			double srcLat = location.getLatitude();

			String sql = " SELECT count(z_pk) FROM ZBOUNDINGBOX WHERE "
					+ srcLat + " > ZMINLATITUDE AND " + srcLat + " <= ZMAXLATITUDE  AND "
					+ srcLng + " > ZMINLONGITUDE AND " + srcLng + " <= ZMAXLONGITUDE";
			cursor = db.rawQuery(sql, (String[]) null);
			if (null != cursor && cursor.moveToFirst())
				return cursor.getInt(0) > 0;
		}
		catch (Throwable t)
		{
			AppUtils.handleException(t, false);
		}
		finally
		{
			AppUtils.closeQuietly(cursor);
		}
		return false;
	}

	/**
	 * True when at least one Destination row has this model id and map package; false on no row or
	 * an error.
	 */
	public static boolean existsDestination(String mapPackage, int destId, DatabaseManager db)
	{
		Cursor cursor = null;
		try
		{
			String sql = " SELECT ZBOUNDINGBOX.ZIDMTRIP FROM ZBOUNDINGBOX WHERE ZMODELTYPE='Destination' AND ZMODELID = "
					+ destId + " AND ZMAPPACKAGE = '" + escapeSql(mapPackage) + "'";
			cursor = db.rawQuery(sql, (String[]) null);
			return null != cursor && cursor.moveToFirst();
		}
		catch (Throwable t)
		{
			AppUtils.handleException(t, false);
		}
		finally
		{
			AppUtils.closeQuietly(cursor);
		}
		return false;
	}

	/**
	 * Returns the sku of the first box containing the point, in no set order. Because the guide
	 * join is a LEFT JOIN, a matching box that is not a guide box yields a null sku. No match or
	 * an error gives an empty string.
	 */
	public static String findSkuAt(double src_Lat, double src_Lng, DatabaseManager db)
	{
		Cursor cursor = null;
		try
		{
			String sql = " SELECT zguide.zsku FROM ZBOUNDINGBOX LEFT JOIN zguide ON zguide.zidmtrip=ZBOUNDINGBOX.ZMODELID AND ZBOUNDINGBOX.zmodeltype='guide' WHERE "
					+ src_Lat + " > ZBOUNDINGBOX.ZMINLATITUDE AND " + src_Lat
					+ " <= ZBOUNDINGBOX.ZMAXLATITUDE AND " + src_Lng
					+ " > ZBOUNDINGBOX.ZMINLONGITUDE AND " + src_Lng
					+ " <= ZBOUNDINGBOX.ZMAXLONGITUDE LIMIT 1 ";
			cursor = db.rawQuery(sql, (String[]) null);
			if (null != cursor && cursor.moveToFirst())
				return cursor.getString(0);
		}
		catch (Exception ex)
		{
			AppUtils.handleException(ex, false);
		}
		finally
		{
			AppUtils.closeQuietly(cursor);
		}
		return "";
	}

	/**
	 * Builds the region list for the selected guide. When canShowSearchResults is true, the
	 * guide's own box is added beside the boxes its filters select. Rows are ordered with the
	 * guide row first when there is an area filter, then top-ten rows first, then by position,
	 * then by tile.
	 */
	public static ArrayList<EditNameDialog.RegionItem> listItems(boolean canShowSearchResults, DatabaseManager db)
	{
		Cursor cursor = null;
		ArrayList<EditNameDialog.RegionItem> items = new ArrayList<EditNameDialog.RegionItem>();

		try
		{
			StringBuilder sql = new StringBuilder(" SELECT ");
			sql.append(JournalColumns.join(BoundingBoxColumns.getColumns(db.context)));
			sql
					.append(" FROM ZBOUNDINGBOX  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
					.append(AdQueries.joinCityArea("ZBOUNDINGBOX.ZMODELID"))
					.append(AdQueries.joinCity("ZBOUNDINGBOX.ZMODELID"))
					.append(" left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide'  and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE  and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID  WHERE  zguide.zidmtrip>0  AND ZBOUNDINGBOX.ZMAXLATITUDE NOT NULL  AND ZBOUNDINGBOX.ZMAXLONGITUDE NOT NULL  AND ( ")
					.append(canShowSearchResults
							? " ZBOUNDINGBOX.zmodeltype = 'guide'  and ZBOUNDINGBOX.zmodelid=zguide.zidmtrip OR "
							: "")
					.append("  CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN  ZBOUNDINGBOX.zmodeltype ='city_area'  and CITYAREA.zparentregion=(select zidmtrip from zcity where zcity.zguide=zguide.zidmtrip)  ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  ZBOUNDINGBOX.zmodeltype ='city")
					.append("'  and CITY.zguide=zguide.zidmtrip  ELSE ZBOUNDINGBOX.zmodeltype ='guide'  END  END )  ORDER BY  CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 and ZBOUNDINGBOX.zmodeltype =='")
					.append("guide'  then 1 else 2 end asc , ZBOUNDINGBOX.zistopten DESC  ,(CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1  THEN cityarea.zposition  ELSE city.zposition  END) ASC ")
					.append(" , ZBOUNDINGBOX_TILE  ASC ");
			cursor = db.rawQuery(sql.toString(), (String[]) null);
			// When a free guide is offered, the main-city selection below is skipped and guide
			// rows are selected instead.
			boolean freeGuideOffered = AppPreferences.isFreeGuideV4(db.context) && canShowSearchResults;
			// becomes true once the main city row has been marked as selected
			boolean appHasAreaFilter = false;
			// Moves the cursor before its first row so the loop starts from the first row.
			if (null != cursor)
				cursor.moveToPosition(-1);
			while (null != cursor && cursor.moveToNext())
			{
				int cityId =
						cursor.getInt(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELID"));
				String zModelType = cursor
						.getString(cursor.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE"));
				boolean isTopTen = cursor
						.getInt(cursor.getColumnIndex("ZBOUNDINGBOX_ZISTOPTEN")) == 1;
				String tile = cursor.getString(cursor
						.getColumnIndex("ZBOUNDINGBOX_TILE"));
				// Only the first row with ZISMAIN_ZCITY equal to 1 is selected. If two rows are
				// main, the first is selected and the second is not.
				boolean isSelected = (freeGuideOffered == false
						&& appHasAreaFilter == false
						&& cursor.getInt(cursor.getColumnIndex("ZISMAIN_ZCITY")) == 1);
				appHasAreaFilter = isSelected || appHasAreaFilter;
				// With freeGuideOffered set, every guide-type row is marked selected, not just the
				// first.
				if (isSelected == false && freeGuideOffered && "guide"
						.equalsIgnoreCase(zModelType))
					isSelected = true;
				boolean isCity = "city".equalsIgnoreCase(zModelType);
				boolean isGuide = "guide".equalsIgnoreCase(zModelType);

				double lat = cursor.getDouble(
						cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
				double lng = cursor.getDouble(
						cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));
				org.mapsforge.a.a.a center = new org.mapsforge.a.a.a(lat, lng);
				double zoomD = cursor.getDouble(cursor
						.getColumnIndex("ZBOUNDINGBOX_ZMINZOOM"));

				// Rounded up the same way as minZoom in fromCursor.
				int zoom = new BigDecimal(zoomD).setScale(0, BigDecimal.ROUND_CEILING).intValue();
				// cityId fills both id arguments.
				EditNameDialog.RegionItem item = new EditNameDialog.RegionItem(isTopTen,
						tile, cityId, cityId, isSelected, isCity, isGuide, center, zoom);
				items.add(item);
			}
		}
		catch (Exception t)
		{
			AppUtils.handleException(t, false);
		}
		finally
		{
			AppUtils.closeQuietly(cursor);
		}
		// An error part-way through leaves the items already added in the returned list.
		return items;
	}

	public final org.mapsforge.a.a.a getCenter()
	{
		return computeCenter();
	}

	public final boolean contains(org.mapsforge.a.a.a geoPoint)
	{
		if (null == geoPoint)
			return false;
		return containsCoordinate(geoPoint.getLatitude(), geoPoint.getLongitude());
	}

	/**
	 * Invalid coordinates are outside. With latitudes 59.8 to 60.0, a latitude of 59.8 is outside
	 * and 60.0 is inside.
	 */
	public final boolean containsCoordinate(double lat, double lng)
	{
		if (false == MapUtils.isValidCoordinate(lat, lng))
			return false;
		return lat > minLat && lat <= maxLat
				&& lng > minLon && lng <= maxLon;
	}

	@Override
	public boolean equals(Object o)
	{
		// Compares cityId only, so two regions with different bounds but the same cityId are
		// equal.
		return (o instanceof MapRegion) && (((MapRegion) o).cityId == cityId);
	}

	@Override
	public String toString()
	{
		// The first value, minLat, carries no label.
		return minLat + " latmax " + maxLat + " lonmin " + minLon + " lonmax " + maxLon;
	}

	/**
	 * Copies fallbackTile into tile when tile is blank. Once a non-blank fallback has been copied,
	 * later changes to fallbackTile are not seen.
	 */
	public final String getTile()
	{
		if (StringUtils.isBlank(tile))
			this.tile = fallbackTile;
		return tile;
	}

	/**
	 * All four edges count as inside, and unlike containsCoordinate there is no coordinate
	 * validity check.
	 */
	public final boolean isInside(Location location)
	{
		if (null == location)
			return false;
		return minLat <= location.getLatitude()
				&& maxLat >= location.getLatitude()
				&& minLon <= location.getLongitude()
				&& maxLon >= location.getLongitude();
	}

	/**
	 * Inverse of the SKBoundingBox constructor: top-left is (maxLat, minLon) and bottom-right is
	 * (minLat, maxLon).
	 */
	public final SKBoundingBox toBoundingBox()
	{
		return new SKBoundingBox(
				maxLat, minLon, minLat, maxLon);
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value)
	{
		// A null value comes back as null, which string concatenation in the queries writes as the
		// text null.
		return value == null ? null : value.replace("'", "''");
	}
}
