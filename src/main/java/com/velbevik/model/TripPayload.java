/*
 * Parses one trip object from the sync server with opt getters, so missing keys give defaults (0
 * or empty) instead of exceptions.
 */
package com.velbevik.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * One saved itinerary as the sync server sends it: the trip with its visits.
 */
public final class TripPayload {
	public int tripId;
	public String name;
	public Date startDate;
	public Date endDate;
	public int userId;
	public String shareCode;
	public JSONArray visits;

	/**
	 * Dates the format can't read stay null.
	 */
	public TripPayload(JSONObject json, DateFormat format) {
		tripId = json.optInt("id");
		name = json.optString("name");
		userId = json.optInt("user_id");
		// The null fallback means an absent share_code stays null rather than becoming an empty
		// string.
		shareCode = json.optString("share_code", null);
		visits = json.optJSONArray("visits");
		// Missing or non-array visits become an empty array, so callers can iterate without a null
		// check.
		if (visits == null) {
			visits = new JSONArray();
		}
		startDate = parse(json.optString("start_date", null), format);
		endDate = parse(json.optString("end_date", null), format);
	}

	private static Date parse(String text, DateFormat format) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			return format.parse(text);
		} catch (Exception e) {
			return null;
		}
	}
}
