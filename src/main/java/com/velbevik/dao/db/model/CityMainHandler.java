/*
 * Runs as a continuation on the task that yields the text of a subject's main file. An empty text
 * changes nothing. Otherwise the subject's places are switched off, the file's Poi array is parsed
 * into the dao, and the queued rows are committed. It always completes with a null result, so the
 * chain built on it carries on.
 */
package com.velbevik.dao.db.model;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.Poi;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.tools.ConstructorOverloads;

import org.json.JSONObject;

/**
 * Stores the main file of one subject of one city: its places ("Poi"). The places of the subject
 * in the city that the file no longer lists are switched off first.
 */
public final class CityMainHandler implements Continuation<Object, Task<Object>> {

	private final String cityKey;

	private final Integer cityId;

	private final Integer subjectId;

	private final GuideDao dao;

	private final SyncCallback callback;

	public CityMainHandler(ConstructorOverloads marker, String cityKey, Integer cityId, Integer subjectId, GuideDao dao, SyncCallback callback) {
		this.cityKey = cityKey;
		this.cityId = cityId;
		this.subjectId = subjectId;
		this.dao = dao;
		this.callback = callback;
	}

	@Override
	public Task<Object> then(Task<Object> task) throws Exception {
		final JSONObject file = DbEntity.toObject((String) task.getResult());
		if (file != null) {
			// The city id is passed only when cityKey is non-empty, else -1. This must run before
			// parseArray, so that the places the file lists are stored after the switch-off and
			// not switched off with the rest.
			Poi.updateSubject(cityKey != null && cityKey.length() > 0 ? cityId.intValue() : -1, subjectId.intValue(), dao);
			Poi.parseArray(file.optJSONArray("Poi"), dao, callback);
			dao.commit();
		}
		return Task.forResult(null);
	}
}
