/*
 * Continuation that hands the loaded text of one language file to Poi.parse, commits the rows the
 * parse queued, and completes with a null result.
 */
package com.velbevik.dao.db.model;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.Poi;
import com.velbevik.tools.ConstructorOverloads;

/**
 * Stores the file of one language of one subject of one city: the names and descriptions of its
 * places (see dao.db.Poi.parse).
 */
public final class CityPoisHandler implements Continuation<Object, Task<Object>> {

	private final GuideDao dao;

	public CityPoisHandler(ConstructorOverloads marker, String cityKey, Integer cityId, Integer subjectId, String language, GuideDao dao) {
		this.dao = dao;
	}

	@Override
	public Task<Object> then(Task<Object> task) throws Exception {
		Poi.parse((String) task.getResult(), dao);
		// This commit writes this file's rows before the chain moves on to its next step.
		dao.commit();
		return Task.forResult(null);
	}
}
