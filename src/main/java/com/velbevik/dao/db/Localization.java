/*
 * Stores the translated names of a language file. parse first handles the cities and city areas
 * through CityResponse.parseCities, then maps each "Translation" object onto this class, whose
 * bind adds the model id and model type to the shared Translation columns.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.dao.sqlite.BatchStatement;

import org.json.JSONObject;

/**
 * A translation of any guide record, named by its model type and id ("Translation" records of a
 * language file).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Localization extends Translation {

	@JsonProperty("model_type")
	public String modelType;

	@JsonProperty("model_id")
	public int modelId;

	@Override
	public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
		bindCommon(stmt);
		stmt.bind(4, modelId);
		stmt.bind(5, modelType);
	}

	/**
	 * Stores the names of a language file: the city and city area translations, then the other
	 * translations. The callback stops the cities once it is no longer ready.
	 */
	public static void parse(JSONObject file, GuideDao dao, SyncCallback callback) throws Exception {
		// A null file stores nothing, not even the city names.
		if (file == null) {
			return;
		}
		CityResponse.parseCities(file, dao, callback);
		insertArray(file, "Translation", Localization.class, dao);
	}
}
