/*
 * Stores places and the data nested in them. parseArray inserts each Poi object of an array
 * through the DAO's JSON mapping, then hands the same array to insertJsonArray for the opening
 * hours, price categories, tags and pictures inside each record. parse stores a language file's
 * place names and descriptions, parsePreview a preview file's places, and updateSubject clears
 * ZISACTIVE for a subject. The insert statement reads the existing row by ZIDMTRIP through
 * subqueries, so user columns survive a re-import.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.dao.sqlite.BatchStatement;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A place of the guide, a row of ZPOI keyed by its guide id. Storing it again keeps its row id,
 * what the user did with it (favourite, visited, in a trip, geofence state, rating, share and
 * local ids) and whether the app hides it, and fills the sine and cosine columns the distance
 * queries use.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Poi extends DbEntity {

	@JsonProperty("id")
	public int id;

	@JsonProperty("name")
	public String name;

	@JsonProperty("latitude")
	public double latitude;

	@JsonProperty("longitude")
	public double longitude;

	@JsonProperty("address")
	public String address;

	@JsonProperty("street")
	public String street;

	@JsonProperty("house_no")
	public String houseNo;

	@JsonProperty("zip")
	public String zip;

	@JsonProperty("municipality")
	public String municipality;

	@JsonProperty("phone")
	public String phone;

	@JsonProperty("fax")
	public String fax;

	@JsonProperty("email")
	public String email;

	@JsonProperty("homepage")
	public String homepage;

	@JsonProperty("booking_id")
	public String bookingId;

	@JsonProperty("category_id")
	public int category;

	@JsonProperty("city_id")
	public int city;

	@JsonProperty("city_area_id")
	public int cityArea;

	@JsonProperty("subject_id")
	public int subject;

	@JsonProperty("picture_id")
	public int picture;

	@JsonProperty("rating")
	public double rating;

	@JsonProperty("number_of_votes")
	public int numberOfVotes;

	@JsonProperty("number_of_rooms")
	public int numberOfRooms;

	@JsonProperty("price_range")
	public int priceRange;

	/**
	 * Stays -1 when the record has no popularity_rank key, and is bound as it is.
	 */
	@JsonProperty("popularity_rank")
	public int popularityRank = -1;

	/**
	 * A place whose record has no duration key gets 30.
	 */
	@JsonProperty("duration")
	public double duration = 30;

	@JsonProperty("featured")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean featured;

	/**
	 * updateSubject clears ZISACTIVE; storing the place again sets it from this flag, with
	 * fallback 1 when absent.
	 */
	@JsonProperty("is_active")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean isActive;

	/**
	 * Only reaches ZHIDDEN for a new row or one whose stored ZHIDDEN is NULL, because insertSql
	 * coalesces with the stored value first.
	 */
	@JsonProperty("hidden")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean hidden;

	@JsonProperty("reviewable")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean reviewable;

	@JsonProperty("is_cruise")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean isCruise;

	@JsonProperty("is_tracking")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean isTracking;

	/**
	 * Bound as a long into ZUPDATEDAT, unchanged.
	 */
	@JsonProperty("updated_timestamp")
	public long updatedTimestamp;

	/**
	 * Stores the places of the array, stopping once the callback (may be null) is no longer
	 * ready.
	 */
	public static void parseArray(JSONArray records, GuideDao dao, SyncCallback callback) throws Exception {
		// The callback is checked before each record, so the place in progress always finishes; a
		// null callback stores every place of the array.
		for (int i = 0; records != null && i < records.length() && (callback == null || callback.isReady()); i++) {
			final JSONObject record = records.optJSONObject(i);
			if (record != null) {
				// Entries that are not JSON objects are skipped.
				dao.insertJson(record.toString(), Poi.class);
			}
		}
		// The nested rows are inserted only after the loop, and over the whole array even when the
		// callback stopped the loop early.
		dao.insertJsonArray(records, OperationHours.class, "OperationHours", "poi_id", "id");
		dao.insertJsonArray(records, PriceCategory.PoiPriceCategory.class, "PoiPriceCategory", "poi_id", "id");
		dao.insertJsonArray(records, Tag.ModelTag.class, "ModelTag", "model_id", "id");
		dao.insertJsonArray(records, Picture.class, "Picture", "poi_id", "id");
	}

	/**
	 * Stores a language file of places: their names ("PoiTranslation") and descriptions
	 * ("Description", whose place is "Attraction").
	 */
	public static void parse(String json, GuideDao dao) throws Exception {
		final JSONObject file = toObject(json);
		insertArray(file, "PoiTranslation", PoiTranslation.class, dao);
		// Names are inserted before descriptions; a file without one of the arrays still stores
		// the other.
		insertArray(file, "Description", Description.class, dao);
	}

	/** Stores the places of the preview file ("Poi"), when a preview is wanted. */
	public static void parsePreview(String json, String sku, GuideDao dao, boolean preview) throws Exception {
		final JSONObject file = toObject(json);
		// Stores nothing when preview is false or the JSON yields no object; no callback is
		// passed, so every place of the "Poi" array is stored.
		if (preview && file != null) {
			parseArray(file.optJSONArray("Poi"), dao, null);
		}
	}

	/**
	 * Switches off the guide places of a subject (in a city, when the city id is 0 or more) that
	 * the index no longer lists; storing them again switches them back on.
	 */
	public static void updateSubject(int cityId, int subjectId, GuideDao dao) throws Exception {
		// Any negative cityId widens the update to the subject in every city, while 0 limits it to
		// places whose ZCITY is 0. ZIDMTRIP>0 leaves rows whose ZIDMTRIP is 0 or negative
		// untouched.
		if (cityId >= 0) {
			dao.insert(new GuideDao.Statement("update ZPOI set ZISACTIVE=0 where ZIDMTRIP>0 and ZCITY=? and ZSUBJECT=?", cityId, subjectId), -1);
		} else {
			dao.insert(new GuideDao.Statement("update ZPOI set ZISACTIVE=0 where ZIDMTRIP>0 and ZSUBJECT=?", subjectId), -1);
		}
		// Commits inside this method, so callers do not commit the update themselves.
		dao.commit();
	}

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		// The sine and cosine columns need radians while ZLATITUDE and ZLONGITUDE stay in degrees:
		// latitude 60 stores ZSINLAT about 0.866 and ZCOSLAT 0.5.
		final double latitudeRad = Math.toRadians(latitude);
		final double longitudeRad = Math.toRadians(longitude);
		stmt.bind(1, id);
		stmt.bind(2, name);
		// The search column gets Translation.searchName of the name, not the name itself.
		stmt.bind(3, Translation.searchName(name));
		stmt.bind(4, latitude);
		stmt.bind(5, longitude);
		stmt.bind(6, Math.sin(latitudeRad));
		stmt.bind(7, Math.cos(latitudeRad));
		stmt.bind(8, Math.sin(longitudeRad));
		stmt.bind(9, Math.cos(longitudeRad));
		stmt.bind(10, address);
		stmt.bind(11, street);
		stmt.bind(12, houseNo);
		stmt.bind(13, zip);
		stmt.bind(14, municipality);
		stmt.bind(15, phone);
		stmt.bind(16, fax);
		stmt.bind(17, email);
		stmt.bind(18, homepage);
		stmt.bind(19, bookingId);
		stmt.bind(20, category);
		stmt.bind(21, city);
		stmt.bind(22, cityArea);
		stmt.bind(23, subject);
		stmt.bind(24, picture);
		stmt.bind(25, rating);
		stmt.bind(26, numberOfVotes);
		stmt.bind(27, numberOfRooms);
		stmt.bind(28, priceRange);
		stmt.bind(29, popularityRank);
		stmt.bind(30, duration);
		// Only ZISACTIVE gets fallback 1 for an absent flag; every other flag gets 0.
		stmt.bind(31, flag(featured, 0));
		stmt.bind(32, flag(isActive, 1));
		stmt.bind(33, flag(hidden, 0));
		stmt.bind(34, flag(reviewable, 0));
		stmt.bind(35, flag(isCruise, 0));
		stmt.bind(36, flag(isTracking, 0));
		stmt.bind(37, updatedTimestamp);
	}

	@Override
	public final String insertSql() {
		// The numbered placeholders let ?1 key every subquery. SQLite evaluates the subqueries
		// before the replace removes the old row, so a re-imported place keeps Z_PK, its share and
		// local ids, favourite, visited, trip use, geofence state and user rating. A new place
		// gets NULL for these, except ZMANUALLYDELETEDFROMTRIP, which coalesces to 0. A stored
		// non-NULL ZHIDDEN wins over ?33: stored 1 with hidden false in the file stays 1.
		return "insert or replace into ZPOI ( ZIDMTRIP,ZNAME,ZNAME_NFD,ZLATITUDE,ZLONGITUDE,ZSINLAT,ZCOSLAT,ZSINLON,ZCOSLON,ZADDRESS,ZSTREET,ZHOUSENO,ZZIP,ZMUNICIPALITY,ZPHONE,ZFAX,ZEMAIL,ZHOMEPAGE,ZBOOKINGID,"
				+ "ZCATEGORY,ZCITY,ZCITYAREA,ZSUBJECT,ZPICTURE,ZRATING,ZNUMBEROFVOTES,ZNUMBEROFROOMS,ZPRICERANGE,ZPOPULARITYRANK,ZDURATION,ZFEATURED,ZISACTIVE,ZHIDDEN,ZREVIEWABLE,ZISCRUISE,ZISTRACKING,ZUPDATEDAT,"
				+ "Z_PK,ZIDSHARE,ZIDLOCAL,ZFAVORITE,ZVISITED,ZUSEDINTRIP,ZMANUALLYDELETEDFROMTRIP,ZGEOFENCE_NOTIFIED,ZGEOFENCE_POSITION,ZUSERRATING) VALUES (?1,?2,?3,?4,?5,?6,?7,?8,?9,?10,?11,?12,?13,?14,?15,?16,?17,?18,?19,"
				+ "?20,?21,?22,?23,?24,?25,?26,?27,?28,?29,?30,?31,?32,coalesce((SELECT ZHIDDEN FROM ZPOI WHERE ZIDMTRIP = ?1),?33),?34,?35,?36,?37,"
				+ "(SELECT Z_PK FROM ZPOI WHERE ZIDMTRIP = ?1),(SELECT ZIDSHARE FROM ZPOI WHERE ZIDMTRIP = ?1),(SELECT ZIDLOCAL FROM ZPOI WHERE ZIDMTRIP = ?1),"
				+ "(SELECT ZFAVORITE FROM ZPOI WHERE ZIDMTRIP = ?1),(SELECT ZVISITED FROM ZPOI WHERE ZIDMTRIP = ?1),(SELECT ZUSEDINTRIP FROM ZPOI WHERE ZIDMTRIP = ?1),"
				+ "coalesce((SELECT ZMANUALLYDELETEDFROMTRIP FROM ZPOI WHERE ZIDMTRIP = ?1),0),(SELECT ZGEOFENCE_NOTIFIED FROM ZPOI WHERE ZIDMTRIP = ?1),"
				+ "(SELECT ZGEOFENCE_POSITION FROM ZPOI WHERE ZIDMTRIP = ?1),(SELECT ZUSERRATING FROM ZPOI WHERE ZIDMTRIP = ?1))";
	}

	/**
	 * Opening hours of a place ("OperationHours" of a Poi record), a row of ZOPERATIONHOURS: a time
	 * span on the weekdays set (none set: every day), on one date or between two (epoch ms), or a
	 * "closed" state. What the record leaves out stays NULL, which the readers take as "any".
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class OperationHours extends DbEntity {

		@JsonProperty("id")
		public int id;

		@JsonProperty("poi_id")
		public int poi;

		@JsonProperty("start_time_hour")
		public Integer startHour;

		@JsonProperty("start_time_min")
		public Integer startMinute;

		@JsonProperty("end_time_hour")
		public Integer endHour;

		@JsonProperty("end_time_min")
		public Integer endMinute;

		@JsonProperty("on_date")
		public Long onDate;

		@JsonProperty("start_date")
		public Long startDate;

		@JsonProperty("end_date")
		public Long endDate;

		@JsonProperty("range_type")
		public String rangeType;

		@JsonProperty("state")
		public String state;

		@JsonProperty("text")
		public String text;

		@JsonProperty("hidden")
		@JsonDeserialize(using = NumericBooleanDeserializer.class)
		public Boolean hidden;

		@JsonProperty("sunday") @JsonDeserialize(using = NumericBooleanDeserializer.class) public Boolean sunday;
		@JsonProperty("monday") @JsonDeserialize(using = NumericBooleanDeserializer.class) public Boolean monday;
		@JsonProperty("tuesday") @JsonDeserialize(using = NumericBooleanDeserializer.class) public Boolean tuesday;
		@JsonProperty("wednesday") @JsonDeserialize(using = NumericBooleanDeserializer.class) public Boolean wednesday;
		@JsonProperty("thursday") @JsonDeserialize(using = NumericBooleanDeserializer.class) public Boolean thursday;
		@JsonProperty("friday") @JsonDeserialize(using = NumericBooleanDeserializer.class) public Boolean friday;
		@JsonProperty("saturday") @JsonDeserialize(using = NumericBooleanDeserializer.class) public Boolean saturday;

		@Override
		public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			// The array order is the column order of insertSql, so a new column must go in both at
			// the same position.
			final Object[] values = {id, poi, startHour, startMinute, endHour, endMinute, onDate, startDate, endDate, rangeType, state, text,
					hidden, sunday, monday, tuesday, wednesday, thursday, friday, saturday};
			for (int i = 0; i < values.length; i++) {
				// Booleans become 0 or 1 through flag with fallback 0, so a Boolean never reaches
				// the String branch.
				final Object value = values[i] instanceof Boolean ? Integer.valueOf(flag((Boolean) values[i], 0)) : values[i];
				// Numbers are bound as long, so hour 9 binds 9L and dates keep their epoch
				// milliseconds; a null entry is not a Number and takes the String branch as a null
				// String.
				if (value instanceof Number) {
					stmt.bind(i + 1, ((Number) value).longValue());
				} else {
					stmt.bind(i + 1, (String) value);
				}
			}
		}

		@Override
		public final String insertSql() {
			return "insert or replace into ZOPERATIONHOURS ( ZIDMTRIP,ZPOI,ZSTARTTIMEHOUR,ZSTARTTIMEMIN,ZENDTIMEHOUR,ZENDTIMEMIN,ZONDATE,ZSTARTDATE,ZENDDATE,"
					+ "ZRANGETYPE,ZSTATE,ZTEXT,ZHIDDEN,ZSUNDAY,ZMONDAY,ZTUESDAY,ZWEDNESDAY,ZTHURSDAY,ZFRIDAY,ZSATURDAY) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		}
	}

	/** A picture of a place ("Picture" of a Poi record), a row of ZPICTURE; its file comes with the guide's pictures. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class Picture extends DbEntity {

		@JsonProperty("id")
		public int id;

		@JsonProperty("poi_id")
		public int poi;

		@JsonProperty("image_file_name")
		public String imageFileName;

		@JsonProperty("position")
		public int position;

		@Override
		public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			stmt.bind(1, id);
			stmt.bind(2, poi);
			stmt.bind(3, imageFileName);
			stmt.bind(4, position);
		}

		@Override
		public final String insertSql() {
			return "insert or replace into ZPICTURE ( ZIDMTRIP,ZPOI,ZIMAGEFILENAME,ZPOSITION) VALUES (?,?,?,?)";
		}
	}

	/** The name of a place in one language. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class PoiTranslation extends Translation {

		@JsonProperty("poi_id")
		public int poi;

		@Override
		public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			// After the shared Translation columns, slot 4 holds the place id and slot 5 the model
			// type "poi".
			bindCommon(stmt);
			stmt.bind(4, poi);
			stmt.bind(5, "poi");
		}
	}
}
