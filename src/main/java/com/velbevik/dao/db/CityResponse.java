package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.dao.sqlite.BatchStatement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * City translation row; the first three parameters come from bindCommon, then the city id and the
 * "city" kind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CityResponse extends Translation {

	@JsonProperty("City")
	public int city;

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		bindCommon(stmt);
		stmt.bind(4, city);
		stmt.bind(5, "city");
	}

	/**
	 * Stores the city and city area translations found in the given data.
	 *
	 * @param obj data holding the "City" array
	 * @param dao guide data access object
	 * @param callback stops the parsing once it is no longer ready; may be null
	 */
	public static void parseCities(JSONObject obj, GuideDao dao, SyncCallback callback) throws Exception {
		// A missing "City" array or a non-object entry is skipped without error.
		JSONArray citiesArray = obj.optJSONArray("City");
		for (int i = 0; citiesArray != null && i < citiesArray.length()
				&& (callback == null || callback.isReady()); i++) {
			JSONObject cityObj = citiesArray.optJSONObject(i);
			if (cityObj != null) {
				JSONObject translation = cityObj.optJSONObject("CityTranslation");
				if (translation != null) {
					// The translation carries no city id of its own, so the parent's id is copied
					// in first; optInt gives 0 when "id" is absent.
					translation.put("City", cityObj.optInt("id"));
					dao.insertJson(translation.toString(), CityResponse.class);
				}
				JSONArray cityAreasArray = cityObj.optJSONArray("CityArea");
				if (cityAreasArray != null) {
					// The callback is checked again inside the area loop, so a stop request also
					// ends a long area list.
					for (int j = 0; j < cityAreasArray.length() && (callback == null || callback.isReady()); j++) {
						JSONObject cityAreaObj = cityAreasArray.optJSONObject(j);
						if (cityAreaObj != null) {
							translation = cityAreaObj.optJSONObject("CityAreaTranslation");
							if (translation != null) {
								translation.put("CityArea", cityAreaObj.optInt("id"));
								dao.insertJson(translation.toString(), CityAreaTranslation.class);
							}
						}
					}
				}
			}
		}
	}

}
