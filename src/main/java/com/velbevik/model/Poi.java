package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import android.app.Activity;
import android.content.Intent;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.common.DateUtils;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.a.a.a;

import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A point of interest (ZPOI): a place of the guide or one the user added, with its position.
 * Guide POIs are known by ZIDMTRIP, user POIs by their local id (ZIDLOCAL) and, once synced, by
 * the server id (ZIDSHARE). The static methods are the POI queries of the app.
 */
public class Poi extends a {

	/** Subject id of the favourites list. */
	public static final int SUBJECT_FAVORITES = 900001;
	/** Subject id of the places the user added. */
	public static final int SUBJECT_USER_PLACES = 900000;

	/**
	 * Joins that pick the display language: the user's language when one is set, else the
	 * default language of the POI's guide. Needs ZPOI; gives CITY, ZGUIDE and LANGUAGE.
	 */
	static final String LANGUAGE_JOINS = " LEFT JOIN ZCITY CITY ON CITY.ZIDMTRIP=ZPOI.ZCITY"
			+ " LEFT JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=CITY.ZGUIDE"
			+ " LEFT JOIN ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1"
			+ " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE"
			+ " LEFT JOIN ZLANGUAGE LANGUAGE ON CASE WHEN (SELECT ZUSERLANGUAGE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1)==1"
			+ " THEN LANGUAGE.ZUSERLANGUAGE=1 ELSE LANGUAGE.ZIDMTRIP=LANGUAGEDEFAULT.ZIDMTRIP END"
			+ " LEFT JOIN ZTRANSLATION POITRANSLATION ON POITRANSLATION.ZLANGUAGE=LANGUAGE.ZCODE AND POITRANSLATION.ZMODELTYPE='poi'"
			+ " AND (ZPOI.ZIDMTRIP=POITRANSLATION.ZMODELID OR ZPOI.ZIDSHARE=POITRANSLATION.ZMODELIDSHARE)";

	/** A POI of any guide held that is active and not hidden: the places that geofences watch and alerts list. */
	static final String ACTIVE = " ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0)!=1";

	/** A POI that is shown: active, not hidden, and the traveller's own (no city) or of a city of the guide worked with. */
	static final String SHOWN = ACTIVE
			+ " AND (ifnull(ZPOI.ZCITY,0)<=0 OR ZPOI.ZCITY IN (SELECT ZIDMTRIP FROM ZCITY WHERE ZGUIDE=(" + GuideCache.CURRENT + "))) ";

	/** Visits that stand for a POI: by guide id, by server id or by local id. */
	static final String VISIT_OF_POI = " (ZVISIT.ZPOI>0 AND ZVISIT.ZPOI=ZPOI.ZIDMTRIP"
			+ " OR ZVISIT.ZPOIIDSHARE>0 AND ZVISIT.ZPOIIDSHARE=ZPOI.ZIDSHARE"
			+ " OR ifnull(ZVISIT.ZPOIIDLOCAL,'')!='' AND ZVISIT.ZPOIIDLOCAL=ZPOI.ZIDLOCAL) ";

	private static final String NAME = "coalesce(POITRANSLATION.ZNAME, ZPOI.ZNAME)";

	private static final String FROM = " FROM ZPOI"
			+ " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY"
			+ " LEFT JOIN ZSUBJECT ON ZSUBJECT.ZIDMTRIP=ZPOI.ZSUBJECT"
			+ " LEFT JOIN ZCITY CITYAREA ON CITYAREA.ZIDMTRIP=ZPOI.ZCITYAREA"
			+ " LEFT JOIN ZPICTURE PICTURE ON ZPOI.ZPICTURE>0 AND PICTURE.ZIDMTRIP=ZPOI.ZPICTURE"
			+ " LEFT JOIN ZPOIVISIT POIVISIT ON POIVISIT.ZPOI=ZPOI.Z_PK"
			+ LANGUAGE_JOINS
			+ " LEFT JOIN ZTRANSLATION CATEGORYTRANSLATION ON CATEGORYTRANSLATION.ZLANGUAGE=LANGUAGE.ZCODE"
			+ " AND CATEGORYTRANSLATION.ZMODELTYPE='category' AND CATEGORYTRANSLATION.ZMODELID=ZPOI.ZCATEGORY"
			+ " LEFT JOIN ZTRANSLATION CITYAREATRANSLATION ON CITYAREATRANSLATION.ZLANGUAGE=LANGUAGE.ZCODE"
			+ " AND CITYAREATRANSLATION.ZMODELTYPE='city_area' AND CITYAREATRANSLATION.ZMODELID=ZPOI.ZCITYAREA";

	// Identity
	public int id;
	public int idMtrip;
	public int poiIdMtrip;
	public int idShare;
	public String idLocal;
	public int poiId;
	public int userId;
	public int cityId;
	public int guideId;

	// Description
	public String name;
	public String address;
	public String street;
	public String houseNumber;
	public String zip;
	public String city;
	public String country;
	public String municipality;
	public String phone;
	public String fax;
	public String email;
	public String userEmail;
	public String homepage;
	public String description;
	public String info;
	public int infoCount;
	public String subtitle;
	public String bookingNumber;
	public String roomType;
	public int roomCount;

	// Booking
	/** Title that the booking contact (ZBOOKINGINFO) is offered under: the place's name. */
	public String bookingInfo;
	/** Booking link of the stay booked in the main trip (ZVISIT.ZBOOKING_URL), or null. */
	public String bookingContact;
	/** Booking.com page of the hotel: its ZSOURCE link of a "booking" source type, or null. */
	public String bookingPageUrl;
	/** Booking.com hotel id (ZBOOKINGID); 0 when the place is no bookable hotel. */
	public int hotelId;

	// Classification
	public int subjectId;
	public int categoryId;
	public String categoryName;
	public String cityAreaName;
	public String symbol;
	public String type;
	public String source;

	// Pictures
	public String picture;
	public int pictureIdMtrip;
	public int pictureCount;
	public String pictureUrl;
	public String shareUrl;

	// State
	public float rating;
	public int priceRange;
	public boolean favorite;
	public boolean visited;
	public int visitTrip;
	public boolean usedInTrip;
	public int usedInTripInCurrentDayPeriod;
	public boolean inTrip;
	public boolean featured;
	public boolean showPicture;
	/** Whether the title header is laid over the picture: the subject shows pictures (ZSHOW_PICTURE). */
	public boolean headerVisible = true;
	public String hasYelp;
	public boolean isPrivate;
	public boolean synced;
	public boolean modified;

	// Lists and route planning
	public double distance;
	public String formattedDistance;
	public Date matchingDate;
	public int typeId;
	public int weight = 1;

	public Poi() {
	}

	public Poi(int id) {
		this.id = id;
	}

	/**
	 * A POI of a trip (ZTRIP row id), before it is added to one of its days.
	 */
	public Poi(int id, int visitTrip) {
		this.id = id;
		this.visitTrip = visitTrip;
	}

	public Poi(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * A copy of the POI, for an edit that must not touch the loaded one.
	 */
	public Poi(Poi other) {
		super(other);
		id = other.id;
		idMtrip = other.idMtrip;
		poiIdMtrip = other.poiIdMtrip;
		idShare = other.idShare;
		idLocal = other.idLocal;
		poiId = other.poiId;
		userId = other.userId;
		cityId = other.cityId;
		guideId = other.guideId;
		name = other.name;
		address = other.address;
		street = other.street;
		houseNumber = other.houseNumber;
		zip = other.zip;
		city = other.city;
		country = other.country;
		municipality = other.municipality;
		phone = other.phone;
		fax = other.fax;
		email = other.email;
		userEmail = other.userEmail;
		homepage = other.homepage;
		description = other.description;
		subjectId = other.subjectId;
		categoryId = other.categoryId;
		categoryName = other.categoryName;
		cityAreaName = other.cityAreaName;
		symbol = other.symbol;
		type = other.type;
		picture = other.picture;
		pictureIdMtrip = other.pictureIdMtrip;
		rating = other.rating;
		priceRange = other.priceRange;
		favorite = other.favorite;
		isPrivate = other.isPrivate;
		synced = other.synced;
		modified = other.modified;
	}

	/**
	 * A user POI as the sync server sends it (user_pois[]).
	 */
	public Poi(JSONObject json) {
		idShare = json.optInt("id");
		poiId = idShare;
		idLocal = json.optString("id_local", null);
		name = json.optString("name", null);
		address = json.optString("address", null);
		phone = json.optString("phone", null);
		email = json.optString("email", null);
		description = json.optString("description", null);
		cityId = json.optInt("city_id");
		categoryId = json.optInt("category_id");
		subjectId = json.optInt("subject_id", SUBJECT_USER_PLACES);
		userId = json.optInt("user_id");
		isPrivate = json.optBoolean("is_private");
		if (json.has("latitude") && json.has("longitude")) {
			setLatitude(json.optDouble("latitude"));
			setLongitude(json.optDouble("longitude"));
		}
		// A POI from the server is in step with it.
		synced = true;
	}

	/**
	 * A place found by the place search, to be saved as a user POI.
	 */
	public Poi(PlaceInfo place) {
		name = place.name;
		address = place.address;
		phone = place.phone;
		homepage = place.website;
		description = place.notes;
		subtitle = place.subtitle;
		if (place.location != null) {
			setLatitude(place.location.getLatitude());
			setLongitude(place.location.getLongitude());
		}
	}

	/**
	 * The place of a journal entry: its POI when the entry has one, else the entry's own position
	 * and picture.
	 */
	public Poi(Journal entry, DatabaseManager db) {
		if (entry == null) {
			return;
		}
		Poi stored = entry.poiId > 0 ? findByGuideId(entry.poiId, db) : null;
		if (stored != null) {
			copyFrom(stored);
		} else {
			id = entry.id;
			poiId = entry.poiId;
			name = entry.poiName;
			subjectId = entry.subjectId;
			categoryName = entry.categoryName;
			setLatitude(entry.getLatitude());
			setLongitude(entry.getLongitude());
		}
		picture = entry.imageFileName;
	}

	/**
	 * The place a picture was taken at: its POI when the picture belongs to one, else the
	 * picture's position.
	 */
	public Poi(FileManager file, DatabaseManager db) {
		if (file == null) {
			return;
		}
		Poi stored = file.poiId > 0 ? findByGuideId(file.poiId, db) : null;
		if (stored != null) {
			copyFrom(stored);
		} else {
			id = file.id;
			poiId = file.poiId;
			name = file.caption;
			setLatitude(file.getLatitude());
			setLongitude(file.getLongitude());
		}
		picture = file.fileName;
	}

	public Poi(Journal entry, Context context) {
		this(entry, DatabaseManager.getInstance(context));
	}

	public Poi(FileManager file, Context context) {
		this(file, DatabaseManager.getInstance(context));
	}

	private void copyFrom(Poi other) {
		id = other.id;
		idMtrip = other.idMtrip;
		poiIdMtrip = other.poiIdMtrip;
		idShare = other.idShare;
		idLocal = other.idLocal;
		poiId = other.poiId;
		name = other.name;
		address = other.address;
		phone = other.phone;
		email = other.email;
		description = other.description;
		subjectId = other.subjectId;
		categoryId = other.categoryId;
		categoryName = other.categoryName;
		cityId = other.cityId;
		symbol = other.symbol;
		picture = other.picture;
		rating = other.rating;
		setLatitude(other.getLatitude());
		setLongitude(other.getLongitude());
	}

	// ------------------------------------------------------------------ instance

	public final String getName() {
		return name;
	}

	public final Location getLocation() {
		return f();
	}

	public final com.google.android.gms.maps.model.LatLng getLatLng() {
		return g();
	}

	/**
	 * A POI is usable when it has a position.
	 */
	public final boolean isValid() {
		return h();
	}

	/**
	 * Only a POI with a position can be shown on the map or navigated to.
	 */
	public final boolean isDisplayed() {
		return h();
	}

	public final boolean isNavigable() {
		return h();
	}

	public final boolean isValidForDay() {
		return poiId != -8 && h();
	}

	/**
	 * Distance in meters to the other POI.
	 */
	public final double distanceTo(Poi other) {
		return b(other.getLatitude(), other.getLongitude());
	}

	public final double distanceTo(a point) {
		return b(point.getLatitude(), point.getLongitude());
	}

	public final double distanceTo(double latitude, double longitude) {
		return b(latitude, longitude);
	}

	/**
	 * Keeps the distance in meters and its text, in metric or imperial units; a negative
	 * distance leaves the text empty.
	 */
	public final void setDistance(Context context, double meters, boolean metric) {
		updateDistance(context, meters, metric);
	}

	public final void updateDistance(Context context, double meters, boolean metric) {
		distance = meters;
		formattedDistance = meters >= 0 ? formatDistance(context, meters, metric) : "";
	}

	/**
	 * Meters up to 500 m (feet up to 200 ft), then kilometres or miles.
	 */
	private static String formatDistance(Context context, double meters, boolean metric) {
		DecimalFormat whole = new DecimalFormat("0");
		DecimalFormat fraction = new DecimalFormat("0.00");
		if (metric && meters <= 500) {
			return whole.format(meters) + " " + context.getString(R.string.m);
		}
		if (!metric && meters <= 200) {
			return whole.format(meters / 0.3048) + " " + context.getString(R.string.ft);
		}
		if (!metric) {
			return (meters < 1609.344 ? fraction : whole).format(meters / 1609.344) + " " + context.getString(R.string.mi);
		}
		return (meters < 1000 ? fraction : whole).format(meters / 1000) + " " + context.getString(R.string.Km);
	}

	/**
	 * The SQL expression sin(a)sin(b) + cos(a)cos(b)cos(lonA - lonB) on the precomputed ZPOI sine
	 * and cosine columns: the cosine of the angle to the point, larger when nearer.
	 */
	static String distanceFormula(double latitude, double longitude) {
		double sinLat = Math.sin(Math.toRadians(latitude));
		double cosLat = Math.cos(Math.toRadians(latitude));
		double sinLon = Math.sin(Math.toRadians(longitude));
		double cosLon = Math.cos(Math.toRadians(longitude));
		return "(" + sinLat + "*ZPOI.ZSINLAT+" + cosLat + "*ZPOI.ZCOSLAT*(" + cosLon + "*ZPOI.ZCOSLON+" + sinLon + "*ZPOI.ZSINLON))";
	}

	/**
	 * Starts the upload of the user's favourites and POIs (sync action 12).
	 */
	static void startUserDataSync(Context context) {
		try {
			Intent intent = new Intent();
			intent.setClassName(context, "com.velbevik.dao.services.AutoSyncManadgerIntentService");
			intent.putExtra("action", 12);
			context.startService(intent);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	/**
	 * Lets go of what a detail screen loaded.
	 */
	public final void release() {
		description = null;
		info = null;
		pictureUrl = null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Poi)) {
			return false;
		}
		Poi other = (Poi) o;
		return id == other.id && poiId == other.poiId;
	}

	@Override
	public int hashCode() {
		return 31 * id + poiId;
	}

	/**
	 * The POI as a suggestion for the guide (poi_suggestion).
	 */
	public final String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("iphone_poi_id", id);
			json.put("poi_id", idMtrip);
			json.put("category_id", categoryId);
			json.put("name", name);
			json.put("description", description);
			json.put("latitude", getLatitude());
			json.put("longitude", getLongitude());
			json.put("picture", picture);
			json.put("phone", phone);
			json.put("fax", fax);
			json.put("email", email);
			json.put("street", street);
			json.put("house_number", houseNumber);
			json.put("zip", zip);
			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ detail texts

	/**
	 * The description as HTML for the detail screen, in the user's language; it is read again
	 * when this POI was built without it. Line breaks of plain text are kept. Empty when none.
	 */
	public final String buildDescription(DatabaseManager db) {
		String text = description;
		if (StringUtils.isBlank(text) && id > 0) {
			Poi stored = findById(id, db);
			text = stored != null ? stored.description : null;
		}
		return StringUtils.isBlank(text) ? "" : text.trim().replace("\n", "<br>");
	}

	/**
	 * The address block of the detail screen as HTML, one "&lt;br&gt;"-ended line each: the
	 * address (else street and house number), zip and town (else the name of the POI's city),
	 * the city area, then the e-mail and web site under their labels.
	 */
	public final String buildAddress(DatabaseManager db, Context context) {
		StringBuilder html = new StringBuilder();
		String street = !StringUtils.isBlank(address) ? address
				: (StringUtils.nullToEmpty(this.street) + " " + StringUtils.nullToEmpty(houseNumber)).trim();
		appendLine(html, street);
		String town = municipality;
		if (StringUtils.isBlank(town) && cityId > 0) {
			town = stringQuery(db, "SELECT ZNAME FROM ZCITY WHERE ZIDMTRIP=?", String.valueOf(cityId));
		}
		String place = (StringUtils.nullToEmpty(zip) + " " + StringUtils.nullToEmpty(town)).trim();
		if (street == null || !street.contains(place)) {
			appendLine(html, place);
		}
		appendLine(html, cityAreaName);
		if (!StringUtils.isBlank(email)) {
			appendLine(html, OpeningHoursFormatter.wrapWithColor(context.getString(R.string.Email), context)
					+ " " + OpeningHoursFormatter.styledLink("mailto:" + email.trim(), email.trim()));
		}
		if (!StringUtils.isBlank(homepage)) {
			String url = homepage.trim();
			appendLine(html, OpeningHoursFormatter.wrapWithColor(context.getString(R.string.Website), context)
					+ " " + OpeningHoursFormatter.styledLink(url.contains("://") ? url : "http://" + url, url));
		}
		return html.toString();
	}

	/**
	 * The prices of the POI (ZPOIPRICECATEGORY) as HTML under the "Prices" title: per price
	 * category its name, the price in the guide's currency and the price sentence. Empty when the
	 * POI has no price.
	 */
	public final String buildInfo(DatabaseManager db, Context context) {
		int key = poiKey(db);
		if (key <= 0) {
			return "";
		}
		Currency2 currency = Currency2.findForUser(db);
		String unit = currency == null ? "" : !StringUtils.isBlank(currency.symbol) ? currency.symbol : StringUtils.nullToEmpty(currency.name);
		StringBuilder html = new StringBuilder();
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT ZPRICECATEGORY.ZNAME, ZPOIPRICECATEGORY.ZPRICE, ZPOIPRICECATEGORY.ZPRICESENTENCE"
					+ " FROM ZPOIPRICECATEGORY LEFT JOIN ZPRICECATEGORY ON ZPRICECATEGORY.ZIDMTRIP=ZPOIPRICECATEGORY.ZPRICECATEGORY"
					+ " WHERE ZPOIPRICECATEGORY.ZPOI=? ORDER BY ZPOIPRICECATEGORY.ZPRICE", new String[]{String.valueOf(key)});
			DecimalFormat format = new DecimalFormat("0.##");
			while (c != null && c.moveToNext()) {
				StringBuilder line = new StringBuilder();
				if (!StringUtils.isBlank(c.getString(0))) {
					line.append(OpeningHoursFormatter.bold(c.getString(0))).append(" ");
				}
				if (!c.isNull(1) && c.getDouble(1) > 0) {
					line.append(format.format(c.getDouble(1))).append(" ").append(unit);
				}
				if (!StringUtils.isBlank(c.getString(2))) {
					line.append(line.length() > 0 ? " - " : "").append(c.getString(2).trim());
				}
				appendLine(html, line.toString().trim());
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(c);
		}
		return html.length() == 0 ? "" : OpeningHoursFormatter.wrapWithColor(context.getString(R.string.Prices), context) + "<br>" + html;
	}

	private static void appendLine(StringBuilder html, String line) {
		if (!StringUtils.isBlank(line)) {
			html.append(line.trim()).append("<br>");
		}
	}

	// ------------------------------------------------------------------ opening hours

	/**
	 * Opens on the day at any hour.
	 */
	public final boolean isOpen(Date day, DatabaseManager db) {
		return OpeningHours.load(poiKey(db), db).isOpen(day, 0, 24 * 60);
	}

	/**
	 * Opens on the day during the hours of the period.
	 */
	public final boolean isOpen(Date day, DatabaseManager db, DateUtils period) {
		return OpeningHours.load(poiKey(db), db).isOpen(day, period.startHour * 60, period.endHour * 60);
	}

	public final boolean isOpenOnDate(Date day, DatabaseManager db) {
		return isOpen(day, db);
	}

	public final boolean isOpenOnDay(Date day, DatabaseManager db) {
		return isOpen(day, db);
	}

	/**
	 * Whether the POI (an event, when it has dated hours) takes place on the day; a POI without
	 * hours is always available. The end bounds the day it is asked for.
	 */
	public final boolean isAvailableOn(Date day, Date end, DatabaseManager db) {
		if (end != null && day.after(end)) {
			return false;
		}
		return OpeningHours.load(poiKey(db), db).isOpen(day, 0, 24 * 60);
	}

	/**
	 * The guide id that the opening hours hang on, read once from the row when not known yet.
	 */
	private int poiKey(DatabaseManager db) {
		int key = idMtrip > 0 ? idMtrip : poiIdMtrip;
		if (key <= 0 && id > 0) {
			key = intQuery(db, "SELECT ZIDMTRIP FROM ZPOI WHERE Z_PK=?", String.valueOf(id));
			idMtrip = key;
		}
		return key;
	}

	/**
	 * Opening hours (ZOPERATIONHOURS) of one POI. A row applies to a day when its date (or date
	 * range) holds the day and its weekday flag is set; a POI without rows is taken as open.
	 */
	static final class OpeningHours {
		private final List<int[]> times = new ArrayList<>();
		private final List<long[]> dates = new ArrayList<>();
		private final List<boolean[]> days = new ArrayList<>();
		private final List<Boolean> closed = new ArrayList<>();

		static OpeningHours load(int poiGuideId, DatabaseManager db) {
			OpeningHours hours = new OpeningHours();
			if (poiGuideId <= 0) {
				return hours;
			}
			Cursor c = null;
			try {
				c = db.rawQuery("SELECT ZSTARTTIMEHOUR, ZSTARTTIMEMIN, ZENDTIMEHOUR, ZENDTIMEMIN,"
						+ " ZONDATE, ZSTARTDATE, ZENDDATE, ZSTATE,"
						+ " ZSUNDAY, ZMONDAY, ZTUESDAY, ZWEDNESDAY, ZTHURSDAY, ZFRIDAY, ZSATURDAY"
						+ " FROM ZOPERATIONHOURS WHERE ZPOI=?", new String[]{String.valueOf(poiGuideId)});
				while (c != null && c.moveToNext()) {
					int start = c.isNull(0) ? 0 : c.getInt(0) * 60 + c.getInt(1);
					int end = c.isNull(2) ? 24 * 60 : c.getInt(2) * 60 + c.getInt(3);
					hours.times.add(new int[]{start, end});
					hours.dates.add(new long[]{c.isNull(4) ? -1 : c.getLong(4), c.isNull(5) ? -1 : c.getLong(5),
							c.isNull(6) ? -1 : c.getLong(6)});
					boolean[] week = new boolean[7];
					boolean any = false;
					for (int i = 0; i < 7; i++) {
						week[i] = !c.isNull(8 + i) && c.getInt(8 + i) == 1;
						any |= week[i];
					}
					if (!any) {
						// No weekday set means every day.
						java.util.Arrays.fill(week, true);
					}
					hours.days.add(week);
					hours.closed.add("closed".equalsIgnoreCase(c.getString(7)));
				}
			} catch (Exception e) {
				AppUtils.logError(e, false);
			} finally {
				AppUtils.closeCursor(c);
			}
			return hours;
		}

		/**
		 * Open at some minute of [fromMinute, toMinute) of the day, and not closed then.
		 */
		boolean isOpen(Date day, int fromMinute, int toMinute) {
			if (times.isEmpty()) {
				return true;
			}
			boolean open = false;
			for (int i = 0; i < times.size(); i++) {
				if (!appliesTo(i, day)) {
					continue;
				}
				int start = times.get(i)[0];
				int end = times.get(i)[1];
				// An end at or before the start runs past midnight.
				if (end <= start) {
					end = 24 * 60;
				}
				boolean overlaps = start < toMinute && fromMinute < end;
				if (closed.get(i)) {
					if (overlaps && start <= fromMinute && toMinute <= end) {
						return false;
					}
				} else if (overlaps) {
					open = true;
				}
			}
			return open;
		}

		private boolean appliesTo(int index, Date day) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(day);
			if (!days.get(index)[cal.get(Calendar.DAY_OF_WEEK) - 1]) {
				return false;
			}
			long[] d = dates.get(index);
			long dayStart = startOfDay(cal);
			long dayEnd = dayStart + 24L * 60 * 60 * 1000;
			if (d[0] > 0) {
				return d[0] >= dayStart && d[0] < dayEnd;
			}
			if (d[1] > 0 && dayEnd <= d[1]) {
				return false;
			}
			return !(d[2] > 0 && dayStart > d[2]);
		}

		private static long startOfDay(Calendar cal) {
			Calendar c = (Calendar) cal.clone();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return c.getTimeInMillis();
		}
	}

	// ------------------------------------------------------------------ list queries

	/**
	 * The columns of a POI list row; the distance column holds the cosine of the angle to the
	 * point (1 at the point), or 0 without a point.
	 */
	private static String columns(a point) {
		String distance = point != null && point.h()
				? distanceFormula(point.getLatitude(), point.getLongitude()) : "0";
		return "SELECT ZPOI.Z_PK AS _id, " + NAME + " AS ZA_ZNAME,"
				+ " ZPOI.ZRATING AS ZA_ZRATING, PICTURE.ZIMAGEFILENAME AS ZA_ZPICTURE,"
				+ " ZPOI.ZPICTURE AS ZA_ZPICTURE_IDMTRIP, ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE,"
				+ " coalesce(CATEGORYTRANSLATION.ZNAME, ZCATEGORY.ZNAME) AS ZCATEGORY_ZNAME,"
				+ " ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP, " + distance + " AS ZA_ZDISTANCE,"
				+ " ZPOI.ZUSEDINTRIP AS ZA_ZUSEDINTRIP, ZPOI.ZIDMTRIP AS ZIDMTRIP, ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP,"
				+ " ZPOI.ZIDSHARE AS ZA_ZIDSHARE, ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL, ZPOI.ZFAVORITE AS ZA_ZFAVORITE,"
				+ " POIVISIT.ZVISITED AS ZPOIVISIT_ZVISITED, POIVISIT.ZTRIP AS ZPOIVISIT_ZTRIP,"
				+ " coalesce(CITYAREATRANSLATION.ZNAME, CITYAREA.ZNAME) AS ZCITYAREA_ZNAME,"
				+ " ZPOI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY, ZPOI.ZFEATURED AS ZA_ZFEATURED,"
				+ " coalesce(ZCATEGORY.ZSYMBOL, ZSUBJECT.ZSYMBOL) AS ZSYMBOL, ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR,"
				+ " ZSUBJECT.ZTYPE AS ZTYPE, ZPOI.ZSUBJECT AS ZA_ZSUBJECT,"
				+ " (SELECT ZSHOW_PICTURE FROM ZSUBJECTCONFITEM WHERE ZSUBJECTCONFITEM.ZSUBJECT=ZPOI.ZSUBJECT LIMIT 1) AS ZSHOW_PICTURE,"
				+ " ZPOI.ZLATITUDE AS ZA_ZLATITUDE, ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE,"
				+ " ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES, ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID,"
				+ " (SELECT min(ZPRICE) FROM ZPOIPRICECATEGORY WHERE ZPOIPRICECATEGORY.ZPOI=ZPOI.ZIDMTRIP) AS ZA_ZPRICECAT,"
				+ " (SELECT count(*)>0 FROM ZSOURCE LEFT JOIN ZSOURCETYPE ON ZSOURCETYPE.ZIDMTRIP=ZSOURCE.ZSOURCETYPE"
				+ " WHERE ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.ZIDMTRIP AND lower(ZSOURCETYPE.ZNAME) LIKE '%yelp%') AS ZA_HAS_YELP,"
				+ " EXISTS (SELECT 1 FROM ZVISIT LEFT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP WHERE ZTRIP.ZISMAIN=1"
				+ " AND ZVISIT.ZDAYNUMBER=ZTRIP.ZCURRENTDAYNUMBER AND ZVISIT.ZPERIODTYPE=ZTRIP.ZCURRENTPERIOD AND"
				+ VISIT_OF_POI + ") AS ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD" + FROM;
	}

	/**
	 * The condition for a subject: the favourites, the user's places, one subject or, for 0 or
	 * less, every subject.
	 */
	private static String subjectFilter(int subject, List<String> args) {
		if (subject == SUBJECT_FAVORITES) {
			return " ZPOI.ZFAVORITE=1 ";
		}
		if (subject == SUBJECT_USER_PLACES) {
			return " ifnull(ZPOI.ZIDLOCAL,'')!='' AND ifnull(ZPOI.ZIDMTRIP,0)<=0 ";
		}
		if (subject > 0) {
			args.add(String.valueOf(subject));
			return " ZPOI.ZSUBJECT=? ";
		}
		return " 1 ";
	}

	/**
	 * Matches the name in the display language or the stored one, accents ignored.
	 */
	private static String searchFilter(String search, List<String> args) {
		if (search == null || search.trim().length() == 0) {
			return "";
		}
		String plain = "%" + stripAccents(search.trim()) + "%";
		String raw = "%" + search.trim() + "%";
		args.add(raw);
		args.add(raw);
		args.add(plain);
		args.add(plain);
		return " AND (ZPOI.ZNAME LIKE ? OR POITRANSLATION.ZNAME LIKE ? OR ZPOI.ZNAME_NFD LIKE ? OR POITRANSLATION.ZNAME_NFD LIKE ?) ";
	}

	static String stripAccents(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/**
	 * Open now by the opening hours, or without any hours.
	 */
	private static String openNowFilter(List<String> args) {
		Calendar now = Calendar.getInstance();
		String[] dayColumns = {"ZSUNDAY", "ZMONDAY", "ZTUESDAY", "ZWEDNESDAY", "ZTHURSDAY", "ZFRIDAY", "ZSATURDAY"};
		String day = dayColumns[now.get(Calendar.DAY_OF_WEEK) - 1];
		String minute = String.valueOf(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
		args.add(minute);
		args.add(minute);
		return " AND (NOT EXISTS (SELECT 1 FROM ZOPERATIONHOURS OH WHERE OH.ZPOI=ZPOI.ZIDMTRIP)"
				+ " OR EXISTS (SELECT 1 FROM ZOPERATIONHOURS OH WHERE OH.ZPOI=ZPOI.ZIDMTRIP"
				+ " AND lower(ifnull(OH.ZSTATE,'open'))!='closed' AND ifnull(OH." + day + ",1)=1"
				+ " AND ifnull(OH.ZSTARTTIMEHOUR,0)*60+ifnull(OH.ZSTARTTIMEMIN,0)<=?"
				+ " AND ?<CASE WHEN ifnull(OH.ZENDTIMEHOUR,24)*60+ifnull(OH.ZENDTIMEMIN,0)<=ifnull(OH.ZSTARTTIMEHOUR,0)*60+ifnull(OH.ZSTARTTIMEMIN,0)"
				+ " THEN 1440 ELSE ifnull(OH.ZENDTIMEHOUR,24)*60+ifnull(OH.ZENDTIMEMIN,0) END)) ";
	}

	/**
	 * The ORDER BY of a sort key; "ascending" keeps the key's natural order (nearest first for
	 * the distance).
	 */
	private static String orderBy(String sortField, boolean ascending) {
		String dir = ascending ? " ASC" : " DESC";
		String key = sortField == null ? "" : sortField;
		if ("distance".equalsIgnoreCase(key)) {
			return " ORDER BY ZA_ZDISTANCE" + (ascending ? " DESC" : " ASC") + ", ZA_ZNAME COLLATE NOCASE";
		}
		if ("name".equalsIgnoreCase(key)) {
			return " ORDER BY ZA_ZNAME COLLATE NOCASE" + dir;
		}
		if ("rating".equalsIgnoreCase(key)) {
			return " ORDER BY ZA_ZRATING" + dir + ", ZA_ZNAME COLLATE NOCASE";
		}
		if ("cityArea.name".equalsIgnoreCase(key)) {
			return " ORDER BY ZCITYAREA_ZNAME COLLATE NOCASE" + dir + ", ZA_ZNAME COLLATE NOCASE";
		}
		if ("municipality".equalsIgnoreCase(key)) {
			return " ORDER BY ZA_ZMUNICIPALITY COLLATE NOCASE" + dir + ", ZA_ZNAME COLLATE NOCASE";
		}
		if ("price".equalsIgnoreCase(key)) {
			return " ORDER BY ZA_ZPRICECAT" + dir + ", ZA_ZNAME COLLATE NOCASE";
		}
		if ("geofence".equalsIgnoreCase(key)) {
			return " ORDER BY ZPOI.ZGEOFENCE_POSITION";
		}
		// popularityRank and any other key: ranked POIs first, by rank; unranked ones (-1) last.
		return " ORDER BY ZA_ZFEATURED DESC, CASE WHEN ZPOI.ZPOPULARITYRANK<0 THEN 1 ELSE 0 END,"
				+ " ZPOI.ZPOPULARITYRANK" + dir + ", ZA_ZNAME COLLATE NOCASE";
	}

	/**
	 * Runs a list query. A sort key ending in "_header" gives the section rows instead: one row
	 * per city area or municipality, in list order, with its item count.
	 */
	private static Cursor list(DatabaseManager db, a point, String where, List<String> args, String sortField,
			boolean ascending) {
		String rows = columns(point) + " WHERE " + where + " GROUP BY ZPOI.Z_PK";
		String[] params = args.toArray(new String[0]);
		if (sortField != null && sortField.endsWith("_header")) {
			String group = sortField.startsWith("cityArea") ? "ZCITYAREA_ZNAME" : "ZA_ZMUNICIPALITY";
			return db.rawQuery("SELECT " + group + ", count(*) AS ITEM_NUMBER_OF_SECTION FROM (" + rows + ")"
					+ " GROUP BY " + group + " ORDER BY " + group + " COLLATE NOCASE" + (ascending ? " ASC" : " DESC"), params);
		}
		return db.rawQuery(rows + orderBy(sortField, ascending), params);
	}

	/** A POI without tags, or with a tag the user chose. */
	private static final String CHOSEN_TAGS = " AND (NOT EXISTS (SELECT 1 FROM ZMODELTAG WHERE ZMODELTAG.ZMODELTYPE='poi'"
			+ " AND (ZMODELTAG.ZMODELID=ZPOI.ZIDMTRIP OR ZMODELTAG.ZMODELIDSHARE>0 AND ZMODELTAG.ZMODELIDSHARE=ZPOI.ZIDSHARE))"
			+ " OR EXISTS (SELECT 1 FROM ZMODELTAG JOIN ZTAG ON ZTAG.ZIDMTRIP=ZMODELTAG.ZTAG WHERE ZMODELTAG.ZMODELTYPE='poi'"
			+ " AND (ZMODELTAG.ZMODELID=ZPOI.ZIDMTRIP OR ZMODELTAG.ZMODELIDSHARE>0 AND ZMODELTAG.ZMODELIDSHARE=ZPOI.ZIDSHARE)"
			+ " AND ifnull(ZTAG.ZISSELECTED,1)=1)) ";

	private static String shownIn(int subject, List<String> args, boolean selectedCategoriesOnly) {
		return SHOWN + " AND " + subjectFilter(subject, args)
				+ (selectedCategoriesOnly ? " AND ifnull(ZCATEGORY.ZISSELECTED,1)=1" + CHOSEN_TAGS : "");
	}

	/**
	 * The POIs of a subject in the chosen categories, matching the search, optionally open now.
	 * The ids argument is not used.
	 */
	public static Cursor querySorted(String search, int subject, String sortField, ArrayList<Integer> ids,
			boolean openOnly, boolean ascending, DatabaseManager db) {
		List<String> args = new ArrayList<>();
		String where = shownIn(subject, args, true) + searchFilter(search, args) + (openOnly ? openNowFilter(args) : "");
		return list(db, null, where, args, sortField, ascending);
	}

	/**
	 * Like querySorted, without the category choice.
	 */
	public static Cursor queryUnfiltered(String search, int subject, String sortField, boolean ascending,
			DatabaseManager db) {
		List<String> args = new ArrayList<>();
		String where = shownIn(subject, args, false) + searchFilter(search, args);
		return list(db, null, where, args, sortField, ascending);
	}

	/**
	 * The POIs of a subject, nearest to the point first.
	 */
	public static Cursor queryByDistance(int subject, String sortField, a point, String search, boolean openOnly,
			DatabaseManager db) {
		List<String> args = new ArrayList<>();
		String where = shownIn(subject, args, true) + searchFilter(search, args) + (openOnly ? openNowFilter(args) : "");
		return list(db, point, where, args, "distance", true);
	}

	/**
	 * The POIs of a subject sorted by the field; with a point the distance column is filled.
	 */
	public static Cursor queryWithLocation(DatabaseManager db, String search, int subject, String sortField,
			boolean withDistance, a point, boolean ascending) {
		List<String> args = new ArrayList<>();
		String where = shownIn(subject, args, true) + searchFilter(search, args);
		return list(db, withDistance ? point : null, where, args, sortField, ascending);
	}

	/**
	 * The POIs of a subject that have a tag.
	 */
	public static Cursor queryPage(DatabaseManager db, String search, int subject, int tagId, String sortField,
			Location location, boolean ascending) {
		List<String> args = new ArrayList<>();
		String where = shownIn(subject, args, false) + searchFilter(search, args)
				+ " AND EXISTS (SELECT 1 FROM ZMODELTAG WHERE ZMODELTAG.ZMODELTYPE='poi' AND ZMODELTAG.ZTAG=?"
				+ " AND (ZMODELTAG.ZMODELID=ZPOI.ZIDMTRIP OR ZMODELTAG.ZMODELIDSHARE>0 AND ZMODELTAG.ZMODELIDSHARE=ZPOI.ZIDSHARE)) ";
		args.add(String.valueOf(tagId));
		return list(db, location != null ? new a(location) : null, where, args, sortField, ascending);
	}

	/**
	 * The POIs of a subject with hours in the date range (events), for the caller to find each
	 * one's first day.
	 */
	public static Cursor queryByDates(String search, int subject, String sortField, Date begin, Date end,
			Location location, DatabaseManager db) {
		List<String> args = new ArrayList<>();
		String where = shownIn(subject, args, true) + searchFilter(search, args)
				+ " AND EXISTS (SELECT 1 FROM ZOPERATIONHOURS OH WHERE OH.ZPOI=ZPOI.ZIDMTRIP"
				+ " AND (OH.ZONDATE>0 AND OH.ZONDATE BETWEEN ? AND ?"
				+ " OR ifnull(OH.ZONDATE,0)<=0 AND ifnull(OH.ZSTARTDATE,0)<=? AND (ifnull(OH.ZENDDATE,0)<=0 OR OH.ZENDDATE>=?))) ";
		String from = String.valueOf(begin.getTime());
		String to = String.valueOf(end.getTime());
		args.add(from);
		args.add(to);
		args.add(to);
		args.add(from);
		return list(db, location != null ? new a(location) : null, where, args, "name", true);
	}

	/**
	 * The POIs of a subject by visited state, in the main trip.
	 */
	public static Cursor queryVisited(String search, int subject, String sortField, boolean visited, DatabaseManager db) {
		List<String> args = new ArrayList<>();
		String where = shownIn(subject, args, true) + searchFilter(search, args)
				+ (visited ? " AND POIVISIT.ZVISITED=1 " : " AND ifnull(POIVISIT.ZVISITED,0)!=1 ");
		return list(db, null, where, args, sortField, true);
	}

	/**
	 * The POIs of a subject in the chosen categories and tags, matching the search, sorted by the
	 * field in the given direction.
	 */
	public static Cursor querySearch(DatabaseManager db, String search, int subject, ArrayList<Integer> ids,
			String sortField, boolean ascending) {
		List<String> args = new ArrayList<>();
		String where = shownIn(subject, args, true) + searchFilter(search, args);
		return list(db, null, where, args, sortField, ascending);
	}

	/**
	 * The POIs entered in the last geofence event, in the order GeofenceReceiver ranked them
	 * (ZGEOFENCE_POSITION); with a point the distance column is filled.
	 */
	public static Cursor queryGeofenced(DatabaseManager db, String search, a point) {
		List<String> args = new ArrayList<>();
		String where = ACTIVE + " AND ZPOI.ZGEOFENCE_POSITION NOT NULL" + searchFilter(search, args);
		return list(db, point, where, args, "geofence", true);
	}

	/**
	 * Every shown POI near the point, nearest first, matching the search.
	 */
	public static Cursor queryNearby(String search, a point, DatabaseManager db) {
		List<String> args = new ArrayList<>();
		String where = SHOWN + searchFilter(search, args);
		return list(db, point, where, args, point != null ? "distance" : "name", true);
	}

	/**
	 * POIs to watch with geofences: those of subjects with geofencing on that were not notified
	 * yet, nearest first, at most 100 (the platform's limit).
	 */
	public static Cursor queryNearby(a point, DatabaseManager db) {
		String distance = point != null && point.h()
				? distanceFormula(point.getLatitude(), point.getLongitude()) : "0";
		return db.rawQuery("SELECT ZPOI.Z_PK AS _id, ZPOI.ZLATITUDE AS ZA_ZLATITUDE, ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE, "
				+ distance + " AS ZA_ZDISTANCE FROM ZPOI LEFT JOIN ZSUBJECT ON ZSUBJECT.ZIDMTRIP=ZPOI.ZSUBJECT"
				+ " WHERE" + ACTIVE + " AND ZSUBJECT.ZAGEOFENCEACTIVE=1 AND ifnull(ZPOI.ZGEOFENCE_NOTIFIED,0)!=1"
				+ " ORDER BY ZA_ZDISTANCE DESC LIMIT 100", null);
	}

	/**
	 * The POIs of a subject around the center: inside the span of the zoom level, or for a zoom
	 * of -1 all of them, nearest first.
	 */
	public static Cursor queryInArea(DatabaseManager db, int subject, a center, int zoom) {
		List<String> args = new ArrayList<>();
		String where = shownIn(subject, args, true);
		if (zoom >= 0 && center != null) {
			double half = 180.0 / Math.pow(2, zoom);
			where += " AND ZPOI.ZLATITUDE BETWEEN ? AND ? AND ZPOI.ZLONGITUDE BETWEEN ? AND ? ";
			args.add(String.valueOf(center.getLatitude() - half));
			args.add(String.valueOf(center.getLatitude() + half));
			args.add(String.valueOf(center.getLongitude() - half));
			args.add(String.valueOf(center.getLongitude() + half));
		}
		return list(db, center, where, args, "distance", true);
	}

	public static Cursor queryById(DatabaseManager db, int id) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(id));
		return list(db, null, " ZPOI.Z_PK=? ", args, "name", true);
	}

	public static Cursor queryByCategoryId(DatabaseManager db, int categoryId) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(categoryId));
		return list(db, null, SHOWN + " AND ZPOI.ZCATEGORY=? ", args, "name", true);
	}

	/**
	 * The POIs visited in a trip (ZTRIP.Z_PK), in day and visit order.
	 */
	public static Cursor queryByTripId(DatabaseManager db, int tripId) {
		return visits(db, tripId, -1);
	}

	/**
	 * The POIs visited on one day of a trip, in visit order.
	 */
	static Cursor queryVisitsOfDay(DatabaseManager db, int tripId, int day) {
		return visits(db, tripId, day);
	}

	private static Cursor visits(DatabaseManager db, int tripId, int day) {
		String sql = columns(null).replace(FROM, ", ZVISIT.ZDAYNUMBER AS ZVISIT_ZDAYNUMBER,"
				+ " ZVISIT.ZPERIODTYPE AS ZVISIT_ZPERIODTYPE, ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD" + FROM)
				+ " JOIN ZVISIT ON" + VISIT_OF_POI + " WHERE ZVISIT.ZTRIP=?";
		String[] args = day >= 0 ? new String[]{String.valueOf(tripId), String.valueOf(day)} : new String[]{String.valueOf(tripId)};
		return db.rawQuery(sql + (day >= 0 ? " AND ZVISIT.ZDAYNUMBER=?" : "")
				+ " GROUP BY ZVISIT.Z_PK ORDER BY ZVISIT.ZDAYNUMBER, ZVISIT.ZPERIODTYPE, ZVISIT.ZORDERINPERIOD", args);
	}

	/**
	 * Places of the city to check in at, nearest first, matching the search.
	 */
	public static Cursor queryCheckIns(DatabaseManager db, int cityId, a location, String search) {
		List<String> args = new ArrayList<>();
		String where = SHOWN + searchFilter(search, args);
		if (cityId > 0) {
			where += " AND ZPOI.ZCITY=? ";
			args.add(String.valueOf(cityId));
		}
		return list(db, location, where, args, location != null ? "distance" : "name", true);
	}

	/**
	 * The tours and activities of the guide (subjects of type tour), most popular first.
	 */
	public static Cursor queryGuideActivities(DatabaseManager db) {
		return list(db, null, SHOWN + " AND ZSUBJECT.ZTYPE='tour' AND ZSUBJECT.ZISACTIVE=1 ",
				new ArrayList<String>(), "popularityRank", true);
	}

	// ------------------------------------------------------------------ single POIs

	private static final String DETAIL = "SELECT ZPOI.Z_PK, ZPOI.ZIDMTRIP, ZPOI.ZIDSHARE, ZPOI.ZIDLOCAL, "
			+ NAME + ", ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE, ZPOI.ZADDRESS, ZPOI.ZSTREET, ZPOI.ZHOUSENO, ZPOI.ZZIP,"
			+ " ZPOI.ZMUNICIPALITY, ZPOI.ZPHONE, ZPOI.ZFAX, ZPOI.ZEMAIL, ZPOI.ZHOMEPAGE, ZPOI.ZSUBJECT, ZPOI.ZCATEGORY,"
			+ " ZPOI.ZCITY, coalesce(CATEGORYTRANSLATION.ZNAME, ZCATEGORY.ZNAME), coalesce(CITYAREATRANSLATION.ZNAME, CITYAREA.ZNAME),"
			+ " coalesce(ZCATEGORY.ZSYMBOL, ZSUBJECT.ZSYMBOL), ZSUBJECT.ZTYPE, PICTURE.ZIMAGEFILENAME, ZPOI.ZPICTURE,"
			+ " ZPOI.ZRATING, ZPOI.ZPRICERANGE, ZPOI.ZFAVORITE, POIVISIT.ZVISITED, ZPOI.ZUSEDINTRIP, ZPOI.ZFEATURED,"
			+ " ZPOI.ZISPRIVATE, ZPOI.ZUSERID, ZPOI.ZNUMBEROFROOMS, ZPOI.ZBOOKINGID, ZPOI.ZSHAREDAT, ZPOI.ZUPDATEDAT,"
			+ " (SELECT ZTEXTHTML FROM ZDESCRIPTION WHERE ZDESCRIPTION.ZLANGUAGE=LANGUAGE.ZCODE AND (ZDESCRIPTION.ZPOI>0 AND ZDESCRIPTION.ZPOI=ZPOI.ZIDMTRIP"
			+ " OR ZDESCRIPTION.ZPOIIDSHARE>0 AND ZDESCRIPTION.ZPOIIDSHARE=ZPOI.ZIDSHARE OR ZDESCRIPTION.ZPOIIDLOCAL=ZPOI.ZIDLOCAL) LIMIT 1),"
			+ " (SELECT ZTEXTHTML FROM ZDESCRIPTION WHERE ZDESCRIPTION.ZPOIIDLOCAL=ZPOI.ZIDLOCAL OR ZDESCRIPTION.ZPOIIDSHARE>0 AND ZDESCRIPTION.ZPOIIDSHARE=ZPOI.ZIDSHARE LIMIT 1),"
			+ " (SELECT count(*) FROM ZPICTURE P WHERE P.ZPOI>0 AND P.ZPOI=ZPOI.ZIDMTRIP OR P.ZPOIIDSHARE>0 AND P.ZPOIIDSHARE=ZPOI.ZIDSHARE"
			+ " OR ifnull(P.ZPOIIDLOCAL,'')!='' AND P.ZPOIIDLOCAL=ZPOI.ZIDLOCAL),"
			+ " PICTURE.ZURI,"
			+ " (SELECT count(*) FROM ZPOIPRICECATEGORY WHERE ZPOIPRICECATEGORY.ZPOI>0 AND ZPOIPRICECATEGORY.ZPOI=ZPOI.ZIDMTRIP),"
			+ " ifnull((SELECT ZSHOW_PICTURE FROM ZSUBJECTCONFITEM WHERE ZSUBJECTCONFITEM.ZSUBJECT=ZPOI.ZSUBJECT LIMIT 1),1),"
			+ " (SELECT ZVISIT.ZBOOKING_URL FROM ZVISIT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP WHERE ZTRIP.ZISMAIN=1 AND" + VISIT_OF_POI
			+ " AND ifnull(ZVISIT.ZBOOKING_URL,'')!='' LIMIT 1),"
			+ " (SELECT ZSOURCE.ZURL FROM ZSOURCE JOIN ZSOURCETYPE ON ZSOURCETYPE.ZIDMTRIP=ZSOURCE.ZSOURCETYPE WHERE ZSOURCE.ZMODELTYPE='poi'"
			+ " AND ZSOURCE.ZMODELID=ZPOI.ZIDMTRIP AND lower(ZSOURCETYPE.ZNAME) LIKE '%booking%' LIMIT 1)"
			+ FROM;

	private static Poi detail(Cursor c) {
		Poi poi = new Poi(c.getInt(0));
		poi.idMtrip = c.getInt(1);
		poi.poiIdMtrip = poi.idMtrip;
		poi.idShare = c.getInt(2);
		poi.idLocal = c.getString(3);
		poi.poiId = poi.idMtrip > 0 ? poi.idMtrip : poi.idShare;
		poi.name = c.getString(4);
		poi.setLatitude(c.getDouble(5));
		poi.setLongitude(c.getDouble(6));
		poi.address = c.getString(7);
		poi.street = c.getString(8);
		poi.houseNumber = c.getString(9);
		poi.zip = c.getString(10);
		poi.municipality = c.getString(11);
		poi.phone = c.getString(12);
		poi.fax = c.getString(13);
		poi.email = c.getString(14);
		poi.homepage = c.getString(15);
		poi.subjectId = c.getInt(16);
		poi.categoryId = c.getInt(17);
		poi.cityId = c.getInt(18);
		poi.categoryName = c.getString(19);
		poi.cityAreaName = c.getString(20);
		poi.subtitle = poi.cityAreaName;
		poi.symbol = c.getString(21);
		poi.type = c.getString(22);
		poi.source = poi.type;
		poi.picture = c.getString(23);
		poi.pictureIdMtrip = c.getInt(24);
		poi.rating = c.getFloat(25);
		poi.priceRange = c.getInt(26);
		poi.favorite = c.getInt(27) == 1;
		poi.visited = c.getInt(28) == 1;
		poi.usedInTrip = c.getInt(29) == 1;
		poi.inTrip = poi.usedInTrip;
		poi.featured = c.getInt(30) == 1;
		poi.isPrivate = c.getInt(31) == 1;
		poi.userId = c.getInt(32);
		poi.roomCount = c.getInt(33);
		poi.bookingNumber = c.getString(34);
		long sharedAt = c.getLong(35);
		long updatedAt = c.getLong(36);
		poi.synced = sharedAt > 0 && updatedAt <= sharedAt;
		poi.modified = !poi.synced;
		poi.description = !c.isNull(37) ? c.getString(37) : c.getString(38);
		poi.pictureCount = c.getInt(39);
		poi.pictureUrl = c.getString(40);
		poi.infoCount = c.getInt(41);
		poi.headerVisible = c.getInt(42) == 1;
		poi.showPicture = poi.headerVisible;
		poi.bookingContact = c.getString(43);
		poi.bookingPageUrl = c.getString(44);
		poi.bookingInfo = poi.name;
		try {
			poi.hotelId = poi.bookingNumber != null ? Integer.parseInt(poi.bookingNumber.trim()) : 0;
		} catch (NumberFormatException e) {
			// a booking reference that is no number is no Booking.com hotel
			poi.hotelId = 0;
		}
		return poi;
	}

	private static Poi findOne(DatabaseManager db, String where, String... args) {
		Cursor c = null;
		try {
			c = db.rawQuery(DETAIL + " WHERE " + where + " LIMIT 1", args);
			return c != null && c.moveToFirst() ? detail(c) : null;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	/**
	 * The POI of the row id, or null.
	 */
	public static Poi findById(int id, DatabaseManager db) {
		return findOne(db, "ZPOI.Z_PK=?", String.valueOf(id));
	}

	/**
	 * The POI of the guide id, or null.
	 */
	public static Poi findByGuideId(int idMtrip, DatabaseManager db) {
		return findOne(db, "ZPOI.ZIDMTRIP=?", String.valueOf(idMtrip));
	}

	public static Poi findById(int id, Context context) {
		return findById(id, DatabaseManager.getInstance(context));
	}

	public static Poi getById(int id, DatabaseManager db) {
		return findById(id, db);
	}

	public static Poi getPoi(int id, DatabaseManager db) {
		Poi poi = findById(id, db);
		return poi != null ? poi : new Poi(id);
	}

	public static Poi loadById(int id, DatabaseManager db) {
		return findById(id, db);
	}

	public static Poi load(int id, DatabaseManager db) {
		return findById(id, db);
	}

	public static Poi fromId(int id, DatabaseManager db) {
		return findById(id, db);
	}

	/**
	 * The POI with its visit details (booking code, room type, comments) in the main trip.
	 */
	public static Poi load(int id, boolean firstDayOnly, DatabaseManager db) {
		Poi poi = findById(id, db);
		if (poi == null) {
			return null;
		}
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT ZVISIT.ZRESERVATION_CODE, ZVISIT.ZTYPE_OF_ROOM, ZVISIT.ZCOMMENTS FROM ZVISIT"
					+ " JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP JOIN ZPOI ON" + VISIT_OF_POI
					+ " WHERE ZTRIP.ZISMAIN=1 AND ZPOI.Z_PK=?"
					+ (firstDayOnly ? " AND ZVISIT.ZDAYNUMBER=ZTRIP.ZCURRENTDAYNUMBER" : "")
					+ " ORDER BY ZVISIT.ZDAYNUMBER LIMIT 1", new String[]{String.valueOf(id)});
			if (c != null && c.moveToFirst()) {
				poi.bookingNumber = c.getString(0);
				poi.roomType = c.getString(1);
				poi.info = c.getString(2);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(c);
		}
		return poi;
	}

	/**
	 * Loads the details of a POI for its screen and marks it seen.
	 */
	public static Poi loadDetails(DatabaseManager db, int id, Activity activity) {
		Poi poi = findById(id, db);
		if (poi != null) {
			markViewed(db, id, activity);
		}
		return poi;
	}

	public static String getPoiName(int id, DatabaseManager db) {
		Poi poi = findById(id, db);
		return poi != null ? poi.name : null;
	}

	/**
	 * The key a POI's share is recorded under: its guide id, else its server id.
	 */
	public static int getPoiKey(int id, DatabaseManager db) {
		Poi poi = findById(id, db);
		return poi == null ? -1 : poi.idMtrip > 0 ? poi.idMtrip : poi.idShare;
	}

	public static a getLocation(int id, DatabaseManager db) {
		Poi poi = findById(id, db);
		return poi != null && poi.h() ? new a(poi) : null;
	}

	public static a getCoordinates(int id, DatabaseManager db) {
		Poi poi = findById(id, db);
		return poi != null ? new a(poi) : new a();
	}

	/**
	 * The address of the POI's main picture on the content server, or null.
	 */
	public static String getPoiImageUrl(DatabaseManager db, int id) {
		Poi poi = findById(id, db);
		return poi != null ? poi.pictureUrl : null;
	}

	/**
	 * The text shared for a POI: its name, category and address.
	 */
	public static String getShareText(DatabaseManager db, int id) {
		Poi poi = findById(id, db);
		if (poi == null) {
			return "";
		}
		StringBuilder text = new StringBuilder(poi.name != null ? poi.name : "");
		if (poi.categoryName != null && poi.categoryName.length() > 0) {
			text.append(" - ").append(poi.categoryName);
		}
		if (poi.address != null && poi.address.length() > 0) {
			text.append("\n").append(poi.address);
		}
		return text.toString();
	}

	/**
	 * The POI the trip screen shows: the first visit of the main trip's current day and period.
	 */
	public static Poi loadCurrent(DatabaseManager db) {
		int id = intQuery(db, "SELECT ZPOI.Z_PK FROM ZVISIT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP JOIN ZPOI ON" + VISIT_OF_POI
				+ " WHERE ZTRIP.ZISMAIN=1 AND ZVISIT.ZDAYNUMBER=ZTRIP.ZCURRENTDAYNUMBER"
				+ " ORDER BY ZVISIT.ZPERIODTYPE, ZVISIT.ZORDERINPERIOD LIMIT 1");
		return id > 0 ? findById(id, db) : null;
	}

	/**
	 * Where the POI of a visit falls among the visits of its day: 0 for the first one.
	 */
	public static int computeIndex(int visitId, DatabaseManager db) {
		return intQuery(db, "SELECT count(*) FROM ZVISIT V JOIN ZVISIT CUR ON CUR.ZTRIP=V.ZTRIP AND CUR.ZDAYNUMBER=V.ZDAYNUMBER"
				+ " WHERE CUR.Z_PK=? AND (V.ZPERIODTYPE<CUR.ZPERIODTYPE OR V.ZPERIODTYPE=CUR.ZPERIODTYPE AND V.ZORDERINPERIOD<CUR.ZORDERINPERIOD)",
				String.valueOf(visitId));
	}

	/**
	 * The POIs related to a guide POI (ZPOIRELATION), by name.
	 */
	public static ArrayList<Poi> findRelated(DatabaseManager db, int idMtrip) {
		return findAll(db, "ZPOI.ZIDMTRIP IN (SELECT ZTOPOI FROM ZPOIRELATION WHERE ZFROMPOI=?) AND" + SHOWN,
				String.valueOf(idMtrip));
	}

	/**
	 * The POIs near a guide POI as the guide lists them (ZNEARBYPOI).
	 */
	public static ArrayList<Poi> findLinked(DatabaseManager db, int idMtrip) {
		return findAll(db, "ZPOI.ZIDMTRIP IN (SELECT ZNEARBYZPOI FROM ZNEARBYPOI WHERE ZPOI=?) AND" + SHOWN,
				String.valueOf(idMtrip));
	}

	private static ArrayList<Poi> findAll(DatabaseManager db, String where, String... args) {
		ArrayList<Poi> pois = new ArrayList<>();
		Cursor c = null;
		try {
			c = db.rawQuery(DETAIL + " WHERE " + where + " GROUP BY ZPOI.Z_PK ORDER BY 5 COLLATE NOCASE", args);
			while (c != null && c.moveToNext()) {
				pois.add(detail(c));
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(c);
		}
		return pois;
	}

	public static int findIdByLocalId(DatabaseManager db, String localId) {
		return intQuery(db, "SELECT Z_PK FROM ZPOI WHERE ZIDLOCAL=?", localId);
	}

	public static int findIdByCode(DatabaseManager db, String code) {
		return findIdByLocalId(db, code);
	}

	/**
	 * The newest user POI of that name.
	 */
	public static int findIdByName(DatabaseManager db, String name) {
		return intQuery(db, "SELECT Z_PK FROM ZPOI WHERE ZNAME=? AND ifnull(ZIDLOCAL,'')!='' ORDER BY Z_PK DESC LIMIT 1", name);
	}

	/**
	 * The main voyage a POI is visited in, or 0 when there is none.
	 */
	public static int getVoyageId(int id, DatabaseManager db) {
		int voyage = intQuery(db, "SELECT ZVOYAGE.ZIDMTRIP FROM ZPOI JOIN ZVISIT ON" + VISIT_OF_POI
				+ " JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP JOIN ZVOYAGE ON ZVOYAGE.ZMAINTRIP=ZTRIP.ZIDSHARE"
				+ " WHERE ZPOI.Z_PK=? LIMIT 1", String.valueOf(id));
		if (voyage <= 0) {
			voyage = intQuery(db, "SELECT ZIDMTRIP FROM ZVOYAGE WHERE ZISMAIN=1 LIMIT 1");
		}
		return Math.max(voyage, 0);
	}

	// ------------------------------------------------------------------ accommodation

	private static final String ACCO_PERIOD = "(SELECT ZIDMTRIP FROM ZPERIODTYPE WHERE ZISACCOMMODATION=1 LIMIT 1)";

	/**
	 * The accommodation of the main trip: the POI of its accommodation visit, the current day's
	 * first.
	 */
	public static Poi findAccommodation(DatabaseManager db) {
		int id = intQuery(db, "SELECT ZPOI.Z_PK FROM ZVISIT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP JOIN ZPOI ON" + VISIT_OF_POI
				+ " WHERE ZTRIP.ZISMAIN=1 AND ZVISIT.ZPERIODTYPE=" + ACCO_PERIOD
				+ " ORDER BY CASE WHEN ZVISIT.ZDAYNUMBER=ZTRIP.ZCURRENTDAYNUMBER THEN 0 ELSE 1 END, ZVISIT.ZDAYNUMBER LIMIT 1");
		return id > 0 ? findById(id, db) : null;
	}

	public static Poi getAccommodation(DatabaseManager db) {
		return findAccommodation(db);
	}

	/**
	 * Every accommodation of the main trip, one per POI.
	 */
	public static ArrayList<Poi> loadAccommodations(DatabaseManager db) {
		return findAll(db, "EXISTS (SELECT 1 FROM ZVISIT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP WHERE ZTRIP.ZISMAIN=1"
				+ " AND ZVISIT.ZPERIODTYPE=" + ACCO_PERIOD + " AND" + VISIT_OF_POI + ")");
	}

	public static boolean accommodationExists(DatabaseManager db) {
		return findAccommodation(db) != null;
	}

	/**
	 * Makes the POI the accommodation of the main trip, in place of any other one.
	 */
	public static boolean setAsAccommodation(int id, Activity activity, DatabaseManager db) {
		Poi poi = findById(id, db);
		int tripPk = intQuery(db, "SELECT Z_PK FROM ZTRIP WHERE ZISMAIN=1 LIMIT 1");
		int period = intQuery(db, "SELECT ZIDMTRIP FROM ZPERIODTYPE WHERE ZISACCOMMODATION=1 LIMIT 1");
		if (poi == null || tripPk <= 0 || period <= 0) {
			return false;
		}
		db.execSql("DELETE FROM ZVISIT WHERE ZTRIP=? AND ZPERIODTYPE=?",
				new String[]{String.valueOf(tripPk), String.valueOf(period)});
		ContentValues values = visitValues(poi, tripPk, 0, period, 0);
		boolean saved = db.insert("ZVISIT", values) > 0;
		if (saved) {
			markUsedInTrip(db);
		}
		return saved;
	}

	// ------------------------------------------------------------------ trip

	private static ContentValues visitValues(Poi poi, int tripPk, int day, int period, int order) {
		ContentValues values = new ContentValues();
		values.put("ZTRIP", tripPk);
		values.put("ZDAYNUMBER", day);
		values.put("ZPERIODTYPE", period);
		values.put("ZORDERINPERIOD", order);
		if (poi.idMtrip > 0) {
			values.put("ZPOI", poi.idMtrip);
		}
		if (poi.idShare > 0) {
			values.put("ZPOIIDSHARE", poi.idShare);
		}
		if (poi.idLocal != null && poi.idLocal.length() > 0) {
			values.put("ZPOIIDLOCAL", poi.idLocal);
		}
		long now = System.currentTimeMillis();
		values.put("ZCREATEDAT", now);
		values.put("ZUPDATEDAT", now);
		return values;
	}

	/**
	 * Sets ZUSEDINTRIP from the visits of the main trip.
	 */
	static void markUsedInTrip(DatabaseManager db) {
		db.execSql("UPDATE ZPOI SET ZUSEDINTRIP=EXISTS (SELECT 1 FROM ZVISIT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP"
				+ " WHERE ZTRIP.ZISMAIN=1 AND" + VISIT_OF_POI + ")", null);
	}

	/**
	 * Adds the POI to the main trip, at the end of the current day and period.
	 */
	public static boolean addToTrip(int id, Activity activity, DatabaseManager db) {
		Poi poi = findById(id, db);
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT Z_PK, ifnull(ZCURRENTDAYNUMBER,1), ifnull(ZCURRENTPERIOD,?) FROM ZTRIP WHERE ZISMAIN=1 LIMIT 1",
					new String[]{String.valueOf(DateUtils.MORNING.value)});
			if (poi == null || c == null || !c.moveToFirst()) {
				return false;
			}
			int tripPk = c.getInt(0);
			int day = c.getInt(1);
			int period = c.getInt(2);
			int order = intQuery(db, "SELECT ifnull(max(ZORDERINPERIOD),0)+1 FROM ZVISIT WHERE ZTRIP=? AND ZDAYNUMBER=? AND ZPERIODTYPE=?",
					String.valueOf(tripPk), String.valueOf(day), String.valueOf(period));
			boolean saved = db.insert("ZVISIT", visitValues(poi, tripPk, day, period, order)) > 0;
			if (saved) {
				markUsedInTrip(db);
			}
			return saved;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	public static boolean setInTrip(int id, Activity activity, DatabaseManager db) {
		return addToTrip(id, activity, db);
	}

	/**
	 * Removes from the main trip the visits of the days after the given number of days.
	 */
	public static void deleteByItinerary(int dayCount, Activity activity, DatabaseManager db) {
		db.execSql("DELETE FROM ZVISIT WHERE ZTRIP IN (SELECT Z_PK FROM ZTRIP WHERE ZISMAIN=1) AND ZDAYNUMBER>?",
				new String[]{String.valueOf(dayCount)});
		markUsedInTrip(db);
	}

	// ------------------------------------------------------------------ favourites and state

	public static void toggleFavorite(DatabaseManager db, int idMtrip) {
		db.execSql("UPDATE ZPOI SET ZFAVORITE=CASE WHEN ifnull(ZFAVORITE,0)=1 THEN 0 ELSE 1 END, ZUPDATEDAT=? WHERE ZIDMTRIP=?",
				new String[]{String.valueOf(System.currentTimeMillis()), String.valueOf(idMtrip)});
	}

	public static boolean hasFavorites(DatabaseManager db) {
		return intQuery(db, "SELECT count(*) FROM ZPOI WHERE ZFAVORITE=1 AND" + SHOWN) > 0;
	}

	/**
	 * A favourite the server no longer has: the guide POI stops being a favourite.
	 */
	public static void removeFavorite(DatabaseManager db, int idMtrip) {
		db.execSql("UPDATE ZPOI SET ZFAVORITE=0 WHERE ZIDMTRIP=?", new String[]{String.valueOf(idMtrip)});
	}

	/**
	 * A user POI the server no longer has as a favourite.
	 */
	public static void removeUserPoi(DatabaseManager db, int idShare) {
		db.execSql("UPDATE ZPOI SET ZFAVORITE=0 WHERE ZIDSHARE=?", new String[]{String.valueOf(idShare)});
	}

	/**
	 * Marks the POI visited in the main trip (ZPOIVISIT).
	 */
	public static void markViewed(DatabaseManager db, int id, Context context) {
		int tripPk = intQuery(db, "SELECT Z_PK FROM ZTRIP WHERE ZISMAIN=1 LIMIT 1");
		if (intQuery(db, "SELECT count(*) FROM ZPOIVISIT WHERE ZPOI=?", String.valueOf(id)) > 0) {
			db.execSql("UPDATE ZPOIVISIT SET ZDATE=?, ZUPDATEDAT=? WHERE ZPOI=?", new String[]{
					String.valueOf(System.currentTimeMillis()), String.valueOf(System.currentTimeMillis()), String.valueOf(id)});
			return;
		}
		ContentValues values = new ContentValues();
		values.put("ZPOI", id);
		values.put("ZVISITED", 0);
		values.put("ZTRIP", tripPk);
		values.put("ZDATE", System.currentTimeMillis());
		values.put("ZCREATEDAT", System.currentTimeMillis());
		values.put("ZIDLOCAL", UUID.randomUUID().toString());
		db.insert("ZPOIVISIT", values);
	}

	/**
	 * Moves the POIs of a city and subject to the subject again after a content update, making
	 * those that came back in the update active.
	 */
	public static void updateSubject(int cityId, int subjectId, DatabaseManager db) {
		if (cityId > 0) {
			db.execSql("UPDATE ZPOI SET ZISACTIVE=1 WHERE ZSUBJECT=? AND ZCITY=?",
					new String[]{String.valueOf(subjectId), String.valueOf(cityId)});
		} else {
			db.execSql("UPDATE ZPOI SET ZISACTIVE=1 WHERE ZSUBJECT=?", new String[]{String.valueOf(subjectId)});
		}
	}

	// ------------------------------------------------------------------ user POIs

	/**
	 * Inserts or updates a user POI, keyed by its local id (given one when it has none) or its
	 * server id. A modified POI gets a new update time, so the next sync sends it; its
	 * description goes to ZDESCRIPTION. With sync set the upload starts right away.
	 */
	public static boolean save(Poi poi, boolean isNew, Activity activity, boolean sync, DatabaseManager db) {
		try {
			if (poi.idLocal == null || poi.idLocal.length() == 0) {
				poi.idLocal = UUID.randomUUID().toString();
			}
			long now = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			values.put("ZNAME", poi.name);
			values.put("ZNAME_NFD", poi.name != null ? stripAccents(poi.name) : null);
			values.put("ZIDLOCAL", poi.idLocal);
			if (poi.idShare > 0) {
				values.put("ZIDSHARE", poi.idShare);
			}
			values.put("ZADDRESS", poi.address);
			values.put("ZPHONE", poi.phone);
			values.put("ZEMAIL", poi.email);
			values.put("ZHOMEPAGE", poi.homepage);
			values.put("ZZIP", poi.zip);
			values.put("ZSUBJECT", poi.subjectId > 0 ? poi.subjectId : SUBJECT_USER_PLACES);
			values.put("ZCATEGORY", poi.categoryId);
			if (poi.cityId > 0) {
				values.put("ZCITY", poi.cityId);
			}
			values.put("ZLATITUDE", poi.getLatitude());
			values.put("ZLONGITUDE", poi.getLongitude());
			values.put("ZSINLAT", Math.sin(Math.toRadians(poi.getLatitude())));
			values.put("ZCOSLAT", Math.cos(Math.toRadians(poi.getLatitude())));
			values.put("ZSINLON", Math.sin(Math.toRadians(poi.getLongitude())));
			values.put("ZCOSLON", Math.cos(Math.toRadians(poi.getLongitude())));
			values.put("ZISPRIVATE", poi.isPrivate ? 1 : 0);
			values.put("ZISACTIVE", 1);
			if (poi.userId > 0) {
				values.put("ZUSERID", poi.userId);
			}
			if (poi.picture != null && poi.picture.length() > 0) {
				int pictureId = intQuery(db, "SELECT ZIDMTRIP FROM ZPICTURE WHERE ZIMAGEFILENAME=?", poi.picture);
				if (pictureId <= 0) {
					// A picture the user took for the place: its row waits for the upload.
					FileManager file = new FileManager();
					file.fileName = poi.picture;
					file.poiCode = poi.idLocal;
					file.userPoiId = poi.idShare;
					file.local = true;
					file.fileId = FileManager.nextFileId(db, poi.picture);
					file.setLatitude(poi.getLatitude());
					file.setLongitude(poi.getLongitude());
					file.prepare();
					if (FileManager.save(file, true, db)) {
						pictureId = file.fileId;
					}
				}
				if (pictureId > 0) {
					values.put("ZPICTURE", pictureId);
				}
			}
			values.put("ZUPDATEDAT", now);
			if (poi.synced && !poi.modified) {
				// As the server has it: synced at the same time.
				values.put("ZSHAREDAT", now);
			}
			int updated = db.update("ZPOI", "ZIDLOCAL=" + android.database.DatabaseUtils.sqlEscapeString(poi.idLocal)
					+ (poi.idShare > 0 ? " OR ZIDSHARE=" + poi.idShare : ""), values);
			if (updated <= 0) {
				values.put("ZCREATEDAT", now);
				values.put("ZFAVORITE", 0);
				if (db.insert("ZPOI", values) <= 0) {
					return false;
				}
			}
			if (poi.description != null) {
				ContentValues description = new ContentValues();
				description.put("ZTEXTHTML", poi.description);
				description.put("ZUPDATEDAT", now);
				if (db.update("ZDESCRIPTION", "ZPOIIDLOCAL=" + android.database.DatabaseUtils.sqlEscapeString(poi.idLocal), description) <= 0) {
					description.put("ZPOIIDLOCAL", poi.idLocal);
					if (poi.idShare > 0) {
						description.put("ZPOIIDSHARE", poi.idShare);
					}
					description.put("ZLANGUAGE", languageOf(db));
					description.put("ZCREATEDAT", now);
					db.insert("ZDESCRIPTION", description);
				}
			}
			if (sync && activity != null) {
				startUserDataSync(activity.getApplicationContext());
			}
			return true;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
	}

	public static boolean savePoi(Poi poi, boolean isNew, Activity activity, boolean sync, DatabaseManager db) {
		return save(poi, isNew, activity, sync, db);
	}

	/**
	 * Stores a user POI that came from the server, as it is there.
	 */
	public static boolean saveToDb(Poi poi, boolean isNew, boolean sync, Context context) {
		if (poi.idShare <= 0) {
			poi.idShare = poi.poiId;
		}
		if (poi.idLocal == null || poi.idLocal.length() == 0) {
			String known = stringQuery(DatabaseManager.getInstance(context), "SELECT ZIDLOCAL FROM ZPOI WHERE ZIDSHARE=?",
					String.valueOf(poi.idShare));
			poi.idLocal = known;
		}
		poi.synced = true;
		poi.modified = false;
		return save(poi, isNew, null, sync, DatabaseManager.getInstance(context));
	}

	/**
	 * Sends a newly added user POI to the server.
	 */
	public static void syncPoi(int id, Activity activity, DatabaseManager db) {
		if (activity != null && findById(id, db) != null) {
			startUserDataSync(activity.getApplicationContext());
		}
	}

	/**
	 * A user POI of the sync server's JSON.
	 */
	public static Poi fromJson(JSONObject json) {
		return new Poi(json);
	}

	private static String languageOf(DatabaseManager db) {
		String code = stringQuery(db, "SELECT ZCODE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1");
		return code != null ? code : java.util.Locale.getDefault().getLanguage();
	}

	/**
	 * The user POI of a cursor row of userPoiColumns as the sync server takes it.
	 */
	private static JSONObject userPoiJson(Cursor c) throws JSONException {
		JSONObject json = new JSONObject();
		if (c.getInt(0) > 0) {
			json.put("id", c.getInt(0));
		}
		json.put("id_local", c.getString(1));
		json.put("name", c.getString(2));
		json.put("latitude", c.getDouble(3));
		json.put("longitude", c.getDouble(4));
		json.put("address", c.getString(5));
		json.put("phone", c.getString(6));
		json.put("email", c.getString(7));
		json.put("city_id", c.getInt(8));
		json.put("category_id", c.getInt(9));
		json.put("subject_id", c.getInt(10));
		json.put("is_private", c.getInt(11) == 1);
		json.put("description", c.getString(12));
		json.put("image_file_name", c.getString(13));
		return json;
	}

	private static final String USER_POI_COLUMNS = "SELECT ZPOI.ZIDSHARE, ZPOI.ZIDLOCAL, ZPOI.ZNAME, ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE,"
			+ " ZPOI.ZADDRESS, ZPOI.ZPHONE, ZPOI.ZEMAIL, ZPOI.ZCITY, ZPOI.ZCATEGORY, ZPOI.ZSUBJECT, ZPOI.ZISPRIVATE,"
			+ " (SELECT ZTEXTHTML FROM ZDESCRIPTION WHERE ZDESCRIPTION.ZPOIIDLOCAL=ZPOI.ZIDLOCAL LIMIT 1),"
			+ " (SELECT ZIMAGEFILENAME FROM ZPICTURE WHERE ZPICTURE.ZIDMTRIP=ZPOI.ZPICTURE)"
			+ " FROM ZPOI WHERE ifnull(ZPOI.ZIDLOCAL,'')!='' AND ifnull(ZPOI.ZIDMTRIP,0)<=0";

	/**
	 * Adds every user POI changed since its last sync to the array.
	 */
	public static void putModified(JSONArray array, DatabaseManager db) {
		Cursor c = null;
		try {
			c = db.rawQuery(USER_POI_COLUMNS + " AND (ZPOI.ZSHAREDAT IS NULL OR ZPOI.ZUPDATEDAT>ZPOI.ZSHAREDAT)", null);
			while (c != null && c.moveToNext()) {
				array.put(userPoiJson(c));
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	/**
	 * Adds every user POI to the array, for the entries of a published journal to point at.
	 */
	public static void fillJson(JSONArray array, DatabaseManager db) {
		Cursor c = null;
		try {
			c = db.rawQuery(USER_POI_COLUMNS, null);
			while (c != null && c.moveToNext()) {
				array.put(userPoiJson(c));
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	/**
	 * Marks a suggested POI as sent, and its picture as uploaded.
	 */
	public static void markSent(DatabaseManager db, int id, String picture) {
		db.execSql("UPDATE ZPOI SET ZALREADYSUGGESTED=1 WHERE Z_PK=?", new String[]{String.valueOf(id)});
		if (picture != null) {
			db.execSql("UPDATE ZPICTURE SET ZALREADYUPLOADED=1 WHERE ZIMAGEFILENAME=?", new String[]{picture});
		}
	}

	// ------------------------------------------------------------------ helpers

	static int intQuery(DatabaseManager db, String sql, String... args) {
		Cursor c = null;
		try {
			c = db.rawQuery(sql, args);
			return c != null && c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : -1;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return -1;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	public static String stringQuery(DatabaseManager db, String sql, String... args) {
		Cursor c = null;
		try {
			c = db.rawQuery(sql, args);
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}
}
