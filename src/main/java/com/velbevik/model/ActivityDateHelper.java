/*
 * Builds subject queries for the guide screens from one shared SQL head, SUBJECT_COLUMNS, and
 * tail, SUBJECT_ORDER, adding only the WHERE conditions each list needs; the cursors returned
 * belong to the caller, who must close them. A subject's name is its translation in the language
 * given by AboutContent.LANGUAGE, with the plain name as fallback. Single values go through
 * Poi.intQuery and Poi.stringQuery, and BrowseSettings supplies settings and colour parsing. The
 * trip planner part reads categories linked to subjects and stores the user's choice in
 * ZCATEGORY.ZISSELECTED, which loadListItems reads back.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.list.ListItem;

import org.mapsforge.a.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * The subjects of the guide (ZSUBJECT): their settings, lists of them for the screens, their
 * geofencing and the categories the trip planner may use.
 */
public final class ActivityDateHelper {
	/** The subject's name in the display language. */
	public String label;

	private ActivityDateHelper(String label) {
		this.label = label;
	}

	/** The subject's name in the display language. */
	private static final String SUBJECT_NAME = "coalesce((SELECT T.ZNAME FROM ZTRANSLATION T WHERE T.ZMODELTYPE='subject'"
			+ " AND T.ZMODELID=ZSUBJECT.ZIDMTRIP AND T.ZLANGUAGE=" + AboutContent.LANGUAGE + "), ZSUBJECT.ZNAME)";

	/**
	 * The _id alias is the key column Android cursor adapters expect. A subject with no config
	 * item counts as shown on the map because ZSHOW_ON_MAP falls back to 1, and ZSUBJECT_POI_COUNT
	 * counts only POIs that pass Poi.SHOWN. getSubject reads these columns by index, so their
	 * order matters.
	 */
	private static final String SUBJECT_COLUMNS = "SELECT ZSUBJECT.ZIDMTRIP AS _id, ZSUBJECT.ZIDMTRIP AS ZIDMTRIP, "
			+ SUBJECT_NAME + " AS ZSUBJECT_TRANSLATION, ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR, ZSUBJECT.ZSYMBOL AS ZSYMBOL,"
			+ " ZSUBJECT.ZTYPE AS ZTYPE, ZSUBJECT.ZAGEOFENCEACTIVE AS ZAGEOFENCEACTIVE,"
			+ " ifnull(ZSUBJECTCONFITEM.ZSHOW_ON_MAP,1) AS ZSHOW_ON_MAP, ZSUBJECTCONFITEM.ZSHOW_PICTURE AS ZSHOW_PICTURE,"
			+ " (SELECT count(*) FROM ZPOI WHERE ZPOI.ZSUBJECT=ZSUBJECT.ZIDMTRIP AND" + Poi.SHOWN + ") AS ZSUBJECT_POI_COUNT"
			+ " FROM ZSUBJECT LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECT=ZSUBJECT.ZIDMTRIP";

	/**
	 * The LEFT JOIN can give a subject several config rows, so GROUP BY keeps one per subject.
	 * Subjects without a position sort last through 9999, and ties sort by name regardless of
	 * case.
	 */
	private static final String SUBJECT_ORDER = " GROUP BY ZSUBJECT.ZIDMTRIP ORDER BY ifnull(ZSUBJECTCONFITEM.ZPOSITION,9999), ZSUBJECT_TRANSLATION COLLATE NOCASE";

	// ------------------------------------------------------------------ settings

	/**
	 * The settings of the subject; a blank one for an unknown subject, so it is never null.
	 */
	public static BrowseSettings getBrowseSettings(DatabaseManager db, int subjectId) {
		BrowseSettings settings = BrowseSettings.load(db, subjectId);
		// An unknown subject gets blank, enabled settings that carry its id.
		if (settings == null) {
			settings = new BrowseSettings();
			settings.id = subjectId;
			settings.enabled = true;
		}
		return settings;
	}

	public static BrowseSettings getSettings(DatabaseManager db, int subjectId) {
		return getBrowseSettings(db, subjectId);
	}

	/**
	 * The subject's name in the display language.
	 */
	public static ActivityDateHelper find(DatabaseManager db, int subjectId) {
		return new ActivityDateHelper(Poi.stringQuery(db, "SELECT " + SUBJECT_NAME + " FROM ZSUBJECT WHERE ZIDMTRIP=?",
				String.valueOf(subjectId)));
	}

	/**
	 * The marker of a subject given by its id or its type.
	 */
	public static SubjectItem getSubject(String source, DatabaseManager db) {
		if (source == null) {
			return null;
		}
		Cursor c = null;
		try {
			// Matches either the type or the id cast to text, since both bound values are text.
			// Source "12" finds subject 12 or one whose type is "12", and LIMIT 1 keeps whichever
			// row comes first.
			c = db.rawQuery(SUBJECT_COLUMNS + " WHERE ZSUBJECT.ZTYPE=? OR CAST(ZSUBJECT.ZIDMTRIP AS TEXT)=? LIMIT 1",
					new String[]{source, source});
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			SubjectItem item = new SubjectItem();
			item.id = c.getInt(1);
			item.subjectId = item.id;
			item.name = c.getString(2);
			// Indexes follow SUBJECT_COLUMNS: 1 is the id, 2 the name, 3 the colour and 4 the
			// symbol.
			item.markerColor = BrowseSettings.parseColor(c.getString(3));
			item.color = item.markerColor;
			item.markerIcon = c.getString(4);
			item.symbol = item.markerIcon;
			return item;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	/**
	 * The overview of a subject for the top of its list: whether it has a description, and the
	 * picture (name and id) of its first POI.
	 */
	public static Object[] buildDates(DatabaseManager db, int subjectId) {
		// Read before the picture query, so the flag is still returned when that query fails.
		boolean described = AboutContent.getContentText(subjectId, db) != null;
		Cursor c = null;
		try {
			// Featured POIs come first, then ascending popularity rank. The inner join skips POIs
			// without a picture row.
			c = db.rawQuery("SELECT PICTURE.ZIMAGEFILENAME, PICTURE.ZIDMTRIP FROM ZPOI JOIN ZPICTURE PICTURE ON PICTURE.ZIDMTRIP=ZPOI.ZPICTURE"
					+ " WHERE ZPOI.ZSUBJECT=? AND" + Poi.SHOWN + " ORDER BY ZPOI.ZFEATURED DESC, ZPOI.ZPOPULARITYRANK LIMIT 1",
					new String[]{String.valueOf(subjectId)});
			if (c != null && c.moveToFirst()) {
				// The array slots are a Boolean description flag, the picture file name or null,
				// and the picture id or -1.
				return new Object[]{described, c.getString(0), c.getInt(1)};
			}
			return new Object[]{described, null, -1};
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return new Object[]{described, null, -1};
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	// ------------------------------------------------------------------ lists of subjects

	/**
	 * The active subjects of the guide, matching the search, in the guide's order.
	 */
	public static Cursor query(String search, DatabaseManager db) {
		if (search == null || search.length() == 0) {
			return db.rawQuery(SUBJECT_COLUMNS + " WHERE ZSUBJECT.ZISACTIVE=1" + SUBJECT_ORDER, null);
		}
		return db.rawQuery(SUBJECT_COLUMNS + " WHERE ZSUBJECT.ZISACTIVE=1 AND " + SUBJECT_NAME + " LIKE ?" + SUBJECT_ORDER,
				new String[]{"%" + search + "%"});
	}

	/**
	 * The active subjects with at least the given number of POIs.
	 */
	public static Cursor queryByType(DatabaseManager db, int minimumPois) {
		// Turns the tail into " GROUP BY ZSUBJECT.ZIDMTRIP HAVING ZSUBJECT_POI_COUNT>=? ORDER BY
		// ...", since HAVING must sit between GROUP BY and ORDER BY.
		return db.rawQuery(SUBJECT_COLUMNS + " WHERE ZSUBJECT.ZISACTIVE=1" + SUBJECT_ORDER.replace(" ORDER BY",
				" HAVING ZSUBJECT_POI_COUNT>=? ORDER BY"), new String[]{String.valueOf(minimumPois)});
	}

	/**
	 * The active subjects shown on the map.
	 */
	public static Cursor queryMapPois(DatabaseManager db) {
		return db.rawQuery(SUBJECT_COLUMNS + " WHERE ZSUBJECT.ZISACTIVE=1 AND ifnull(ZSUBJECTCONFITEM.ZSHOW_ON_MAP,1)=1" + SUBJECT_ORDER, null);
	}

	/**
	 * The ids of the subjects whose POIs the map shows: active, shown on the map and chosen.
	 */
	public static Cursor getMtripIds(DatabaseManager db) {
		// A null ZISSELECTEDBYUSER counts as chosen, just as a missing ZSHOW_ON_MAP counts as
		// shown.
		return db.rawQuery("SELECT ZSUBJECT.ZIDMTRIP AS ZIDMTRIP FROM ZSUBJECT LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECT=ZSUBJECT.ZIDMTRIP"
				+ " WHERE ZSUBJECT.ZISACTIVE=1 AND ifnull(ZSUBJECTCONFITEM.ZSHOW_ON_MAP,1)=1 AND ifnull(ZSUBJECT.ZISSELECTEDBYUSER,1)=1"
				+ " GROUP BY ZSUBJECT.ZIDMTRIP", null);
	}

	/**
	 * The active subjects with POIs within 2 km of the point.
	 */
	public static Cursor queryNearby(DatabaseManager db, a point) {
		// The threshold is cos(2000/6378137), about 0.99999995; a POI qualifies when its
		// Poi.distanceFormula value is at least this.
		double minimum = Math.cos(2000.0 / 6378137.0);
		// Query parameters are bound as text, so the CAST is what makes this a numeric comparison.
		return db.rawQuery(SUBJECT_COLUMNS + " WHERE ZSUBJECT.ZISACTIVE=1 AND EXISTS (SELECT 1 FROM ZPOI WHERE ZPOI.ZSUBJECT=ZSUBJECT.ZIDMTRIP AND"
				+ Poi.SHOWN + " AND " + Poi.distanceFormula(point.getLatitude(), point.getLongitude()) + ">=CAST(? AS REAL))" + SUBJECT_ORDER,
				new String[]{String.valueOf(minimum)});
	}

	/**
	 * The subjects that geofencing can watch, with their state.
	 */
	public static Cursor getGeofenceSubjects(DatabaseManager db) {
		// Keeps only subjects with at least one shown POI that has a latitude.
		return db.rawQuery(SUBJECT_COLUMNS + " WHERE ZSUBJECT.ZISACTIVE=1 AND EXISTS (SELECT 1 FROM ZPOI WHERE ZPOI.ZSUBJECT=ZSUBJECT.ZIDMTRIP"
				+ " AND ZPOI.ZLATITUDE IS NOT NULL AND" + Poi.SHOWN + ")" + SUBJECT_ORDER, null);
	}

	public static boolean hasActiveGeofences(DatabaseManager db) {
		return Poi.intQuery(db, "SELECT count(*) FROM ZSUBJECT WHERE ZAGEOFENCEACTIVE=1 AND ZISACTIVE=1") > 0;
	}

	/**
	 * Some POI of a geofenced subject can be watched.
	 */
	public static boolean isDataAvailable(DatabaseManager db) {
		return Poi.intQuery(db, "SELECT count(*) FROM ZPOI JOIN ZSUBJECT ON ZSUBJECT.ZIDMTRIP=ZPOI.ZSUBJECT"
				+ " WHERE ZSUBJECT.ZAGEOFENCEACTIVE=1 AND" + Poi.ACTIVE) > 0;
	}

	/**
	 * The id of the active subject of the type that has POIs, or -1.
	 */
	public static int countByType(DatabaseManager db, String type) {
		return Poi.intQuery(db, "SELECT ZSUBJECT.ZIDMTRIP FROM ZSUBJECT WHERE ZSUBJECT.ZTYPE=? AND ZSUBJECT.ZISACTIVE=1"
				+ " AND EXISTS (SELECT 1 FROM ZPOI WHERE ZPOI.ZSUBJECT=ZSUBJECT.ZIDMTRIP AND" + Poi.SHOWN + ") LIMIT 1", type);
	}

	/**
	 * The subject a link to a guide item leads to: the subject of the POI of the id, or the
	 * subject of the id; -1 when there is neither.
	 */
	public static int resolveGuideId(int id, DatabaseManager db) {
		// The POI lookup runs first, so an id used by both a POI and a subject resolves to the
		// POI's subject. A result of 0 or below counts as none.
		int subject = Poi.intQuery(db, "SELECT ZSUBJECT FROM ZPOI WHERE ZIDMTRIP=?", String.valueOf(id));
		if (subject > 0) {
			return subject;
		}
		subject = Poi.intQuery(db, "SELECT ZIDMTRIP FROM ZSUBJECT WHERE ZIDMTRIP=?", String.valueOf(id));
		return subject > 0 ? subject : -1;
	}

	/**
	 * The data of the guide was downloaded.
	 */
	public static boolean hasGuideData(DatabaseManager db, int guideId) {
		return Poi.intQuery(db, "SELECT count(*) FROM ZGUIDE JOIN ZDATADOWNLOAD ON ZDATADOWNLOAD.ZSKU=ZGUIDE.ZSKU WHERE ZGUIDE.ZIDMTRIP=?",
				String.valueOf(guideId)) > 0;
	}

	/**
	 * The events take place on more than one day.
	 */
	public static boolean hasSeveralOpenDays(DatabaseManager db) {
		// ZONDATE is in milliseconds; dividing by 1000 gives Unix seconds, and each distinct local
		// calendar day counts once, so events at 23:30 and 00:30 local time count as two days.
		return Poi.intQuery(db, "SELECT count(DISTINCT date(ZONDATE/1000,'unixepoch','localtime')) FROM ZOPERATIONHOURS WHERE ZONDATE>0") > 1;
	}

	// ------------------------------------------------------------------ trip planner categories

	/**
	 * The categories the trip planner may fill a trip with, with their choice.
	 */
	public static List<ListItem> getListItems(DatabaseManager db) {
		return loadListItems(db);
	}

	public static ArrayList<ListItem> loadListItems(DatabaseManager db) {
		ArrayList<ListItem> items = new ArrayList<>();
		Cursor c = null;
		try {
			// Names use the user language only, with no fallback to the guide default. The symbol
			// falls back to the subject's, a null ZISSELECTED counts as chosen, and GROUP BY keeps
			// one row per category.
			c = db.rawQuery("SELECT ZCATEGORY.ZIDMTRIP, coalesce((SELECT T.ZNAME FROM ZTRANSLATION T WHERE T.ZMODELTYPE='category'"
					+ " AND T.ZMODELID=ZCATEGORY.ZIDMTRIP AND T.ZLANGUAGE=(SELECT ZCODE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1)), ZCATEGORY.ZNAME),"
					+ " coalesce(ZCATEGORY.ZSYMBOL, ZSUBJECT.ZSYMBOL), ZSUBJECT.ZCOLOR, ifnull(ZCATEGORY.ZISSELECTED,1)"
					+ " FROM ZSUBJECTCONFCATEGORYITEM JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZSUBJECTCONFCATEGORYITEM.ZCATEGORY"
					+ " LEFT JOIN ZSUBJECT ON ZSUBJECT.ZIDMTRIP=ZCATEGORY.ZSUBJECT"
					+ " WHERE ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 GROUP BY ZCATEGORY.ZIDMTRIP ORDER BY ZSUBJECTCONFCATEGORYITEM.ZPOSITION", null);
			while (c != null && c.moveToNext()) {
				ListItem item = new ListItem(c.getString(2), c.getString(1), c.getInt(0));
				item.color = BrowseSettings.parseColor(c.getString(3));
				// Every item gets white as its icon colour, while its colour comes from the
				// category's subject.
				item.iconColor = android.graphics.Color.WHITE;
				item.selected = c.getInt(4) == 1;
				items.add(item);
			}
		} catch (Exception e) {
			// On error, the items read so far are returned.
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(c);
		}
		return items;
	}

	/**
	 * Chooses or leaves out a category.
	 */
	public static void setSelected(DatabaseManager db, int categoryId, boolean selected) {
		// Stores "1" or "0", which loadListItems reads back as the selected flag.
		db.execSql("UPDATE ZCATEGORY SET ZISSELECTED=? WHERE ZIDMTRIP=?", new String[]{selected ? "1" : "0", String.valueOf(categoryId)});
	}
}
