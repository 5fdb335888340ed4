/*
 * Holds one travel-journal entry in memory: a picture or a note, with its text, picture file, date
 * and the ids of the place it belongs to. A new entry is built from a type alone or from a POI,
 * whose ids, name, subject, category and position it takes. The copy constructor passes every
 * field on, and the position goes through the superclass. The date is kept as milliseconds and is
 * only handed out as a fresh Date.
 */
package com.velbevik.model;

import android.graphics.Bitmap;

import org.mapsforge.a.a.a;

import java.util.Date;

/**
 * One entry of the travel journal (ZJOURNALENTRY): a picture (type 1) or a note (type 2), with
 * the place it was made at.
 */
public final class Journal extends a {
	public int id;
	public int type;
	public int journalId;
	public String text;
	public String imageFileName;
	public Bitmap bitmap;
	public String poiName;
	public int poiId;
	public int poiIdShare;
	public String poiIdLocal;
	public int idShare;
	public String idLocal;
	public int subjectId;
	public String subjectSymbol;
	public int subjectColor;
	public int categoryId;
	public String categoryName;
	public boolean shouldShareOnFacebook;
	public Date sharedAt;
	/**
	 * Milliseconds since the epoch. getDate wraps it in a new Date on each call, so changing a
	 * returned Date leaves the entry's date as it was.
	 */
	private long date;

	/**
	 * A new entry of the given type, dated now.
	 */
	public Journal(int type) {
		this.type = type;
		this.date = System.currentTimeMillis();
	}

	/**
	 * A new entry made at a POI: it takes the POI's ids, name, subject and position.
	 */
	public Journal(Poi poi, int type) {
		this(type);
		// The POI's poiId is used when positive, else its row id, so a POI with poiId 0 and row id
		// 42 links the entry to 42.
		poiId = poi.poiId > 0 ? poi.poiId : poi.id;
		poiIdShare = poi.idShare;
		poiIdLocal = poi.idLocal;
		poiName = poi.name;
		subjectId = poi.subjectId;
		categoryId = poi.categoryId;
		categoryName = poi.categoryName;
		setLatitude(poi.getLatitude());
		setLongitude(poi.getLongitude());
	}

	/**
	 * A copy of the entry, for a new entry of the same place.
	 */
	public Journal(Journal other) {
		super(other);
		id = other.id;
		type = other.type;
		journalId = other.journalId;
		text = other.text;
		imageFileName = other.imageFileName;
		// The Bitmap and the sharedAt Date are the same objects as in the source entry, not
		// duplicates.
		bitmap = other.bitmap;
		poiName = other.poiName;
		poiId = other.poiId;
		poiIdShare = other.poiIdShare;
		poiIdLocal = other.poiIdLocal;
		idShare = other.idShare;
		idLocal = other.idLocal;
		subjectId = other.subjectId;
		subjectSymbol = other.subjectSymbol;
		subjectColor = other.subjectColor;
		categoryId = other.categoryId;
		categoryName = other.categoryName;
		shouldShareOnFacebook = other.shouldShareOnFacebook;
		sharedAt = other.sharedAt;
		date = other.date;
	}

	public Date getDate() {
		return new Date(date);
	}

	public long getDateMillis() {
		return date;
	}

	public void setDate(long millis) {
		date = millis;
	}

	/**
	 * The local id of a new picture entry, and its picture's file named after it, as JournalDao
	 * names local pictures (local_, and thb_ for a thumbnail).
	 */
	public void setIdLocal(String id) {
		idLocal = id;
		// For the id abc the file becomes local_abc.jpg, and any earlier imageFileName is
		// overwritten.
		imageFileName = "local_" + id + ".jpg";
	}

	public boolean hasNote() {
		return text != null && text.length() > 0;
	}

	public boolean hasTitle() {
		return poiName != null && poiName.length() > 0;
	}

	public boolean hasLocation() {
		return h();
	}
}
