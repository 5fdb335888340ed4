/*
 * Holds a map point with the fields its marker and balloon need, and can build one for an airport
 * gate from the POI tables. findGatePoi builds a city or guide code from the IATA code, picks one
 * POI by its name and copies that row into a new point.
 */
package com.velbevik.osm.region;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;

import org.mapsforge.a.a.a;

/**
 * A point a map shows: a POI or a journal entry, with the label, symbol and colour of its marker.
 */
public final class MapPoi extends a {
	public int id;
	public int poiId;
	public int type;
	public int subjectId;
	public String name;
	public String label;
	public String symbol;
	public int color;
	public String category;
	public String subtype;
	public String address;
	public String picture;
	public boolean selectable;

	public MapPoi(double latitude, double longitude) {
		super(latitude, longitude);
	}

	public android.location.Location getLocation() {
		return f();
	}

	/**
	 * The gate of the airport of the IATA code: the POI of the airport's guide named after the
	 * gate, in the terminal when one is given; null when there is none.
	 */
	public static MapPoi findGatePoi(String gate, String iata, String terminal, boolean arrival, DatabaseManager db) {
		if (gate == null || iata == null) {
			return null;
		}
		// For example, code ABC gives abc_airport, which is compared with the lowered ZSKU of both
		// the city and the guide.
		String airport = iata.toLowerCase() + "_airport";
		Cursor c = null;
		try {
			// Names that contain the gate match. When a terminal is given, names that also contain
			// it sort first, and LIMIT 1 keeps the first row. Without a terminal the empty
			// parameter gives every row rank 1, so any matching row can come back.
			c = db.rawQuery("SELECT ZPOI.Z_PK, ZPOI.ZIDMTRIP, ZPOI.ZNAME, ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE, ZPOI.ZSUBJECT, ZPOI.ZADDRESS"
					+ " FROM ZPOI JOIN ZCITY ON ZCITY.ZIDMTRIP=ZPOI.ZCITY LEFT JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=ZCITY.ZGUIDE"
					+ " WHERE (lower(ZCITY.ZSKU)=? OR lower(ZGUIDE.ZSKU)=?) AND ZPOI.ZNAME LIKE ?"
					+ " ORDER BY CASE WHEN ? != '' AND ZPOI.ZNAME LIKE ? THEN 0 ELSE 1 END LIMIT 1",
					new String[]{airport, airport, "%" + gate + "%", terminal != null ? terminal : "",
							"%" + (terminal != null ? terminal : "") + "%"});
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			// The column numbers follow the SELECT order: 0 is the row key, 1 ZIDMTRIP, 3 and 4
			// latitude and longitude, 5 the subject and 6 the address.
			MapPoi poi = new MapPoi(c.getDouble(3), c.getDouble(4));
			poi.id = c.getInt(0);
			poi.poiId = c.getInt(1);
			poi.name = c.getString(2);
			poi.label = poi.name;
			poi.subjectId = c.getInt(5);
			poi.address = c.getString(6);
			poi.subtype = arrival ? "arrival" : "departure";
			poi.selectable = true;
			return poi;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}
}
