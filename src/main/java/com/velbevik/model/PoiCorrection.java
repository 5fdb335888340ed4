/*
 * Carries a user's correction of one POI and turns it into a JSON object string keyed by poi_id
 * and the five edited fields.
 */
package com.velbevik.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A correction of a POI the user sent: name, address, phone, web site and notes.
 */
public final class PoiCorrection {
	public String name;
	public String address;
	public String phone;
	public String website;
	public String notes;
	public int poiId;

	/**
	 * The correction as the suggestion server takes it (poi_correction).
	 */
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("poi_id", poiId);
			json.put("name", name);
			json.put("address", address);
			json.put("phone", phone);
			json.put("website", website);
			json.put("notes", notes);
			return json.toString();
		} catch (JSONException e) {
			// Callers get null instead of an exception when building the JSON fails, so they must
			// check for null before sending.
			return null;
		}
	}
}
