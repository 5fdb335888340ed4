/*
 * Continuation that turns each PoiPopularity record of the loaded text into a queued ZPOI update
 * of that place's rank, then commits and completes with a null result. An empty text queues
 * nothing.
 */
package com.velbevik.dao.db.model;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.GuideDao;
import com.velbevik.tools.ConstructorOverloads;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the popularity file of a city subject: the rank of each place ("PoiPopularity" records
 * with "poi_id" and "rank").
 */
public final class PoiPopularityHandler implements Continuation<Object, Task<Object>> {

	private final GuideDao dao;

	public PoiPopularityHandler(ConstructorOverloads marker, GuideDao dao) {
		this.dao = dao;
	}

	@Override
	public Task<Object> then(Task<Object> task) throws Exception {
		final JSONObject file = DbEntity.toObject((String) task.getResult());
		final JSONArray records = file == null ? null : file.optJSONArray("PoiPopularity");
		for (int i = 0; records != null && i < records.length(); i++) {
			final JSONObject record = records.optJSONObject(i);
			if (record != null) {
				// A missing rank is written as -1, which TripGenerator's ordering puts after the
				// ranked places. A missing poi_id becomes 0.
				dao.insert(new GuideDao.Statement("update ZPOI set ZPOPULARITYRANK=? where ZIDMTRIP=?", record.optInt("rank", -1), record.optInt("poi_id")), -1);
			}
		}
		dao.commit();
		return Task.forResult(null);
	}
}
