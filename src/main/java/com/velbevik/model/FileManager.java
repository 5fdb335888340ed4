/*
 * Holds one picture record and moves it between objects and ZPICTURE rows. A picture is built from
 * a journal entry or read by find, readied by prepare (a date, and for a local picture an id taken
 * from its file name), and written by the static save, which updates the row with the same file
 * name or inserts a new one. The user's own pictures, those tied to a place by server id or local
 * id, become JSON for upload or are listed by cursor. The other static methods answer lookups by
 * file name and find the guide's graphics.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.a.a.a;

import java.io.File;
import java.util.Date;

/**
 * A picture (ZPICTURE): of a guide POI, of a place the user added, of a journal entry or a
 * postcard, with where and when it was taken. The static methods find pictures and the guide
 * graphics.
 */
public final class FileManager extends a {
	public int id;
	public int fileId;
	public int idShare;
	public int poiId;
	/**
	 * Set to the same value as poiId everywhere this class fills it.
	 */
	public int poiKey;
	public int userPoiId;
	public String poiCode;
	public int userId;
	public int guideId;
	public int cityId;
	public int position;
	public String fileName;
	public String caption;
	public String title;
	/**
	 * find sets it from ZISSUGGEST; prepare gives a file id only to local pictures.
	 */
	public boolean local;
	public boolean isPostcard;
	/**
	 * Milliseconds since the epoch; 0 or less means no date, which getDate returns as null.
	 */
	private long date;

	public FileManager() {
	}

	/**
	 * The picture of a journal entry.
	 */
	public FileManager(Journal entry) {
		if (entry == null) {
			return;
		}
		// Copies the entry's fields; a null entry leaves every field at its default.
		id = entry.id;
		idShare = entry.idShare;
		poiId = entry.poiId;
		poiKey = entry.poiId;
		fileName = entry.imageFileName;
		caption = entry.text;
		title = entry.poiName;
		date = entry.getDateMillis();
		setLatitude(entry.getLatitude());
		setLongitude(entry.getLongitude());
	}

	public Date getDate() {
		return date > 0 ? new Date(date) : null;
	}

	public void setDate(Date value) {
		date = value != null ? value.getTime() : 0;
	}

	public void setDate(long millis) {
		date = millis;
	}

	/**
	 * The picture is dated by its file when it has no date of its own.
	 */
	public void setLastModified(long millis) {
		// A date that is already set is never overwritten, so the file time only fills a gap.
		if (date <= 0) {
			date = millis;
		}
	}

	public boolean hasTitle() {
		return title != null && title.length() > 0;
	}

	/**
	 * Readies the record before its file is written: a date and, for a local picture, a file id.
	 */
	public void prepare() {
		if (date <= 0) {
			date = System.currentTimeMillis();
		}
		if (local && fileId <= 0 && fileName != null) {
			// Derived from the name's hash, so the same name always gives the same id.
			fileId = Math.abs(fileName.hashCode());
		}
	}

	/**
	 * Readies the record for its file to be stored; the picture's row is written with the place
	 * it belongs to.
	 */
	public void save() {
		// Only readies the fields; nothing is written to the database here.
		prepare();
	}

	/**
	 * Inserts or updates the row of the file name. A suggested picture (a local one) waits for
	 * its upload.
	 */
	public static boolean save(FileManager picture, boolean suggest, DatabaseManager db) {
		if (db == null || picture.fileName == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("ZIMAGEFILENAME", picture.fileName);
		// A suggested picture is written without ZIDSHARE even when it has an id.
		if (picture.id > 0 && !suggest) {
			values.put("ZIDSHARE", picture.id);
		}
		if (picture.fileId > 0) {
			values.put("ZIDMTRIP", picture.fileId);
		}
		if (picture.poiId > 0) {
			values.put("ZPOI", picture.poiId);
		}
		if (picture.userPoiId > 0) {
			values.put("ZPOIIDSHARE", picture.userPoiId);
		}
		if (picture.poiCode != null) {
			values.put("ZPOIIDLOCAL", picture.poiCode);
		}
		if (picture.userId > 0) {
			values.put("ZUSERID", picture.userId);
		}
		if (picture.guideId > 0) {
			values.put("ZGUIDE", picture.guideId);
		}
		// Position, caption, date and place are always written, so an update overwrites them with
		// this record's values, nulls and zeros included.
		values.put("ZPOSITION", picture.position);
		values.put("ZCAPTION", picture.caption);
		values.put("ZDATE", picture.date);
		values.put("ZLATITUDE", picture.getLatitude());
		values.put("ZLONGITUDE", picture.getLongitude());
		values.put("ZUPDATEDAT", System.currentTimeMillis());
		if (suggest) {
			values.put("ZISSUGGEST", 1);
			values.put("ZALREADYSUGGESTED", 0);
			// A suggestion starts unsent and not uploaded; clearPicture later sets
			// ZALREADYSUGGESTED.
			values.put("ZALREADYUPLOADED", 0);
		} else {
			// A picture from the server is already there.
			values.put("ZALREADYUPLOADED", 1);
		}
		// The row is found by file name, escaped as an SQL string, and a new row is inserted only
		// when none matches, so each file name keeps one row.
		if (db.update("ZPICTURE", "ZIMAGEFILENAME=" + android.database.DatabaseUtils.sqlEscapeString(picture.fileName), values) > 0) {
			return true;
		}
		return db.insert("ZPICTURE", values) > 0;
	}

	/**
	 * The next free picture id, far above the guide's own ids; the same name gives the same id.
	 */
	public static int nextFileId(DatabaseManager db, String fileName) {
		// A name that is already stored gets its existing id back.
		int known = Poi.intQuery(db, "SELECT ZIDMTRIP FROM ZPICTURE WHERE ZIMAGEFILENAME=?", fileName);
		if (known > 0) {
			return known;
		}
		int max = Poi.intQuery(db, "SELECT max(ZIDMTRIP) FROM ZPICTURE");
		// New ids start above 900000000: when the largest id is 12 the next is 900000001, and when
		// it is 900000005 the next is 900000006.
		return Math.max(max, 900000000) + 1;
	}

	/**
	 * Marks a suggested picture as sent.
	 */
	public static void clearPicture(DatabaseManager db, int pictureId) {
		db.execSql("UPDATE ZPICTURE SET ZALREADYSUGGESTED=1 WHERE Z_PK=?", new String[]{String.valueOf(pictureId)});
	}

	/**
	 * After a content update: drops the rows of guide pictures whose POI is gone.
	 */
	public static void cleanUp(DatabaseManager db) {
		// Drops only guide pictures: those that are not suggestions and carry a guide POI id whose
		// POI no longer exists.
		db.execSql("DELETE FROM ZPICTURE WHERE ZPOI>0 AND ifnull(ZISSUGGEST,0)=0"
				+ " AND NOT EXISTS (SELECT 1 FROM ZPOI WHERE ZPOI.ZIDMTRIP=ZPICTURE.ZPOI)", null);
	}

	/**
	 * A user picture is one tied to a place by server id or local id; callers append further
	 * conditions after this clause.
	 */
	private static final String USER_PICTURES = " FROM ZPICTURE WHERE (ZPOIIDSHARE>0 OR ifnull(ZPOIIDLOCAL,'')!='') ";

	private static final String USER_PICTURE_COLUMNS = "SELECT Z_PK AS _id, ZIMAGEFILENAME AS ZPICTURE_ZIMAGEFILENAME,"
			+ " ZPOI, ZPOIIDSHARE, ZPOIIDLOCAL, ZDATE, ZUSERID, ZIDSHARE, ZLATITUDE, ZLONGITUDE, ZPOSITION";

	/**
	 * Reads columns by their position in USER_PICTURE_COLUMNS, so the two must keep the same
	 * order. Ids of 0 are left out of the JSON, and ZDATE is formatted in the device's time zone
	 * with no offset written.
	 */
	private static JSONObject json(Cursor c) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("image_file_name", c.getString(1));
		if (c.getInt(2) > 0) {
			json.put("poi_id", c.getInt(2));
		}
		if (c.getInt(3) > 0) {
			json.put("user_poi_id", c.getInt(3));
		}
		json.put("poi_local_id", c.getString(4));
		json.put("date_picture", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
				.format(new Date(c.getLong(5))));
		json.put("user_id", c.getInt(6));
		if (c.getInt(7) > 0) {
			json.put("id", c.getInt(7));
		}
		json.put("latitude", c.getDouble(8));
		json.put("longitude", c.getDouble(9));
		json.put("position", c.getInt(10));
		return json;
	}

	private static void addAll(DatabaseManager db, String sql, JSONArray array) {
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			// A query error is logged, and whatever was added before it stays in the array.
			while (c != null && c.moveToNext()) {
				array.put(json(c));
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	/**
	 * Every picture of the user's places, for the entries of a published journal.
	 */
	public static void fillJson(DatabaseManager db, JSONArray array) {
		addAll(db, USER_PICTURE_COLUMNS + USER_PICTURES, array);
	}

	/**
	 * The pictures of the user's places the server does not have yet.
	 */
	public static void putModified(DatabaseManager db, JSONArray array) {
		// Adds the not-uploaded condition to the same user-picture selection; a NULL flag counts
		// as not uploaded.
		addAll(db, USER_PICTURE_COLUMNS + USER_PICTURES + " AND ifnull(ZALREADYUPLOADED,0)=0", array);
	}

	/**
	 * The pictures of the user's places, for their files to be uploaded.
	 */
	public static Cursor queryPictures(DatabaseManager db) {
		return db.rawQuery(USER_PICTURE_COLUMNS + USER_PICTURES, null);
	}

	/**
	 * The pictures of the user's places whose files were not uploaded yet.
	 */
	public static Cursor queryPending(DatabaseManager db) {
		return db.rawQuery(USER_PICTURE_COLUMNS + USER_PICTURES + " AND ifnull(ZALREADYUPLOADED,0)=0", null);
	}

	/**
	 * The where clause is placed into the SQL and must hold exactly one placeholder for arg; a
	 * missing row or a failing query gives null.
	 */
	private static FileManager find(DatabaseManager db, String where, String arg) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT Z_PK, ZIDMTRIP, ZIDSHARE, ZPOI, ZPOIIDSHARE, ZPOIIDLOCAL, ZUSERID, ZGUIDE, ZPOSITION,"
					+ " ZIMAGEFILENAME, ZCAPTION, ZDATE, ZLATITUDE, ZLONGITUDE, ZISSUGGEST FROM ZPICTURE WHERE " + where + " LIMIT 1",
					new String[]{arg});
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			FileManager picture = new FileManager();
			picture.id = c.getInt(0);
			picture.fileId = c.getInt(1);
			picture.idShare = c.getInt(2);
			picture.poiId = c.getInt(3);
			picture.poiKey = picture.poiId;
			picture.userPoiId = c.getInt(4);
			picture.poiCode = c.getString(5);
			picture.userId = c.getInt(6);
			picture.guideId = c.getInt(7);
			picture.position = c.getInt(8);
			picture.fileName = c.getString(9);
			picture.caption = c.getString(10);
			picture.date = c.getLong(11);
			picture.setLatitude(c.getDouble(12));
			picture.setLongitude(c.getDouble(13));
			picture.local = c.getInt(14) == 1;
			return picture;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	/**
	 * The picture of the row id.
	 */
	public static FileManager getPicture(DatabaseManager db, int id) {
		return find(db, "Z_PK=?", String.valueOf(id));
	}

	/**
	 * The picture of the file name (or address).
	 */
	public static FileManager findByPicture(DatabaseManager db, String fileName) {
		// Only the last part of the path is matched, so "/a/b/c.jpg" looks for "c.jpg".
		return find(db, "ZIMAGEFILENAME=?", new File(fileName).getName());
	}

	public static boolean hasImage(DatabaseManager db, String fileName) {
		return fileName != null && findByPicture(db, fileName) != null;
	}

	/**
	 * A picture the content server has (it has an address).
	 */
	public static boolean isRemote(DatabaseManager db, String fileName) {
		return fileName != null && Poi.intQuery(db, "SELECT count(*) FROM ZPICTURE WHERE ZIMAGEFILENAME=? AND ifnull(ZURI,'')!=''",
				fileName) > 0;
	}

	/**
	 * A picture that came with the guide data, without an address of its own.
	 */
	public static boolean isEmbedded(DatabaseManager db, String fileName) {
		// The opposite of isRemote: ZURI is NULL or empty. A name with no row gives false in both
		// methods.
		return fileName != null && Poi.intQuery(db, "SELECT count(*) FROM ZPICTURE WHERE ZIMAGEFILENAME=? AND ifnull(ZURI,'')=''",
				fileName) > 0;
	}

	/**
	 * The licence the picture is under (its copyright), or null.
	 */
	public static String getLicence(DatabaseManager db, String fileName) {
		return fileName == null ? null : Poi.stringQuery(db, "SELECT ZCOPYRIGHT FROM ZPICTURE WHERE ZIMAGEFILENAME=?", fileName);
	}

	/**
	 * The pictures of a POI (its row id), main picture first.
	 */
	public static Cursor getPoiCursor(int poiId, DatabaseManager db) {
		// A picture belongs to the POI when any of its three ids matches the POI's; rows come
		// highest ZPOSITION first, then by row id.
		return db.rawQuery("SELECT ZPICTURE.Z_PK AS _id, ZPICTURE.ZIMAGEFILENAME, ZPICTURE.ZCAPTION, ZPICTURE.ZCOPYRIGHTOWNER,"
				+ " ZPICTURE.ZLATITUDE, ZPICTURE.ZLONGITUDE FROM ZPICTURE JOIN ZPOI ON ZPOI.Z_PK=?"
				+ " AND (ZPICTURE.ZPOI>0 AND ZPICTURE.ZPOI=ZPOI.ZIDMTRIP OR ZPICTURE.ZPOIIDSHARE>0 AND ZPICTURE.ZPOIIDSHARE=ZPOI.ZIDSHARE"
				+ " OR ifnull(ZPICTURE.ZPOIIDLOCAL,'')!='' AND ZPICTURE.ZPOIIDLOCAL=ZPOI.ZIDLOCAL)"
				+ " ORDER BY ZPICTURE.ZPOSITION DESC, ZPICTURE.Z_PK", new String[]{String.valueOf(poiId)});
	}

	/**
	 * The row of the cursor whose picture has the file name, or 0.
	 */
	public static int findPosition(String fileName, Cursor cursor) {
		// 0 is also returned when the name is not found, the same value as for the first row.
		if (cursor == null || fileName == null) {
			return 0;
		}
		// Accepts either column name, so it works on getPoiCursor and on the user-picture cursors.
		int column = cursor.getColumnIndex("ZIMAGEFILENAME");
		if (column < 0) {
			column = cursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME");
		}
		if (column < 0 || !cursor.moveToFirst()) {
			return 0;
		}
		// Leaves the cursor on the matching row, or past the last row when nothing matches.
		do {
			if (fileName.equals(cursor.getString(column))) {
				return cursor.getPosition();
			}
		} while (cursor.moveToNext());
		return 0;
	}

	/**
	 * Whether the picture file is on the device.
	 */
	public static boolean loadFile(String fileName, DatabaseManager db) {
		if (fileName == null || fileName.length() == 0) {
			return false;
		}
		return new File(AppPaths.getInstance(db.context).getPicturesDir(), fileName).exists();
	}

	/**
	 * The file names of the user's own pictures, as a JSON array.
	 */
	public static String getMyImages(DatabaseManager db) {
		JSONArray names = new JSONArray();
		Cursor c = null;
		try {
			// Lists pictures that are suggestions or carry a user id, newest first. A query error
			// propagates, and the cursor is still closed.
			c = db.rawQuery("SELECT ZIMAGEFILENAME FROM ZPICTURE WHERE ZISSUGGEST=1 OR ZUSERID>0 ORDER BY ZDATE DESC", null);
			while (c != null && c.moveToNext()) {
				names.put(c.getString(0));
			}
		} finally {
			AppUtils.closeCursor(c);
		}
		return names.toString();
	}

	/**
	 * The address pages of the guide find their pictures under: the graphics folder.
	 */
	public static String getBasePath(DatabaseManager db) {
		return "file://" + AppPaths.getInstance(db.context).getGraphicsPath();
	}

	private static String graphic(DatabaseManager db, String kind) {
		// Matches the kind anywhere in the permalink or file name, ignoring case, and takes the
		// newest; "metro" finds "metro_map.png".
		return Poi.stringQuery(db, "SELECT ZIMAGEFILENAME FROM ZGRAPHIC WHERE lower(ifnull(ZPERMALINK,'')) LIKE ?"
				+ " OR lower(ifnull(ZIMAGEFILENAME,'')) LIKE ? ORDER BY ZTIMESTAMP DESC LIMIT 1", "%" + kind + "%", "%" + kind + "%");
	}

	/**
	 * The file name of the guide's product picture among its graphics.
	 */
	public static String getProductFileName(DatabaseManager db) {
		return graphic(db, "product");
	}

	/**
	 * The file name of the metro map among the guide's graphics.
	 */
	public static String getMetroMapPath(DatabaseManager db) {
		return graphic(db, "metro");
	}

	/**
	 * Whether the guide data of the city (its sku) were downloaded.
	 */
	public static boolean isCityDownloaded(DatabaseManager db, String city) {
		// A null city gives false without a query.
		return city != null && Poi.intQuery(db, "SELECT count(*) FROM ZDATADOWNLOAD WHERE ZSKU=?", city) > 0;
	}
}
