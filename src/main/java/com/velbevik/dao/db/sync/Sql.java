/*
 * Static helpers that build one bolts chain per content file. The steps are a load, onSuccessTask
 * with the caller's parser, saveChanges, then afterEntry. The records map is shared state: loads
 * read it and afterEntry adds the new record, so a later load with the same key in the same sync
 * is skipped. The load and the after step of one file must get the same id, file, language, city,
 * subject, isMain and sku, or their GuideInfo keys differ.
 */
package com.velbevik.dao.db.sync;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.CacheEntry;
import com.velbevik.dao.db.model.Category;
import com.velbevik.dao.db.model.GuideInfo;

import java.util.HashMap;

/**
 * The steps of syncing one content file of the guide index into the database: load it (only when
 * its timestamp is newer than the ZDATADOWNLOAD record), parse it (the caller's step), save the
 * batch, and record the new timestamp. A file that needs no load gives a cancelled task, so the
 * parse step is skipped and nothing is recorded; a failed load or parse gives a faulted one,
 * which is recorded nowhere, so the file is tried again on the next sync.
 */
public final class Sql {

	private Sql() {
	}

	/**
	 * Loads the text of the entry when the record keyed by the given fields is missing or older.
	 * The task is cancelled when there is nothing to load.
	 */
	public static Task loadEntry(CacheEntry entry, String lang, HashMap records, int id, String file, String language, int cityId, int subject, boolean isMain, String sku, GuideDao dao) {
		return loadMainEntry(entry, lang, records, GuideInfo.create(id, file, language, cityId, subject, isMain, sku), dao);
	}

	/** Like loadEntry, with the record key given as a GuideInfo. */
	public static Task loadMainEntry(CacheEntry entry, String lang, HashMap records, GuideInfo info, GuideDao dao) {
		// A null or invalid entry has nothing to fetch, so the chain is cancelled rather than
		// faulted.
		if (entry == null || !entry.isValid()) {
			return Task.cancelled();
		}
		final GuideInfo stored = records == null ? null : (GuideInfo) records.get(info.key());
		// Equal timestamps count as up to date: a stored 100 against an entry of 100 is cancelled,
		// against 120 it is fetched.
		if (stored != null && stored.timestamp >= entry.timestamp) {
			return Task.cancelled();
		}
		try {
			// The fetch runs here on the calling thread, and its exception becomes a faulted task
			// instead of escaping.
			return Task.forResult(dao.fetch(entry.url));
		} catch (Exception e) {
			return Task.forError(e);
		}
	}

	/** Loads the main file of a category, keyed without language, city or subject. */
	public static Task loadCategory(Category category, String lang, HashMap<String, GuideInfo> records, int id, String file, boolean isMain, String sku, GuideDao dao) {
		// A null category gives a null entry and so a cancelled task. The key has no language,
		// city -1 and subject -1, which matches what syncCategory passes to afterCategory.
		return loadMainEntry(category != null ? category.urlMain : null, lang, records,
				GuideInfo.create(id, file, null, -1, -1, isMain, sku), dao);
	}

	/** Writes the rows the parse step queued, and hands on the state of that step. */
	public static Continuation saveChanges(final GuideDao dao) {
		return new Continuation<Object, Task<Object>>() {
			@Override
			public Task<Object> then(Task<Object> task) throws Exception {
				// This runs whatever the task's state, so it also commits after cancelled and
				// faulted steps. Returning the same task lets afterEntry see that state.
				dao.commit();
				return task;
			}
		};
	}

	/**
	 * Records the entry with its timestamp once it was loaded and parsed; a failed step is
	 * counted on the dao instead.
	 */
	public static Continuation afterEntry(final CacheEntry entry, final Integer id, final String file, final String language, final int cityId, final int subject, final boolean isMain, final String sku, final GuideDao dao, final HashMap records) {
		return new Continuation<Object, Task<Object>>() {
			@Override
			public Task<Object> then(Task<Object> task) throws Exception {
				if (task.isFaulted()) {
					dao.onSyncError(task.getError());
				} else if (!task.isCancelled() && entry != null && entry.timestamp > 0) {
					final GuideInfo info = GuideInfo.create(id != null ? id.intValue() : -1, file, language, cityId, subject, isMain, sku);
					info.timestamp = entry.timestamp;
					dao.saveGuideInfo(info);
					// This separate commit writes the record, because saveChanges already ran
					// before this step.
					dao.commit();
					if (records != null) {
						// Adding the record to the shared map lets later loads of the same key in
						// this sync see the new timestamp.
						records.put(info.key(), info);
					}
				}
				return task;
			}
		};
	}

	/** afterEntry for the main file of a category. */
	public static Continuation afterCategory(Category category, Integer id, String file, int cityId, int subject, boolean isMain, String sku, GuideDao dao, HashMap records) {
		return afterEntry(category != null ? category.urlMain : null, id, file, null, cityId, subject, isMain, sku, dao, records);
	}

	/**
	 * Syncs the main file of the category through confParser, then its file of each language
	 * through itemsParser.
	 */
	public static void syncCategory(HashMap records, Category category, String file, String sku, String[] langs, Continuation confParser, Continuation itemsParser, String lang, GuideDao dao) {
		final int id = category != null ? category.id : -1;
		// The language chains below do not depend on this one, so a failed or cancelled main file
		// still lets each language file load.
		loadCategory(category, lang, records, id, file, false, sku, dao)
				.onSuccessTask(confParser)
				.continueWithTask(saveChanges(dao))
				.continueWithTask(afterCategory(category, Integer.valueOf(id), file, -1, -1, false, sku, dao, records));
		for (int i = 0; langs != null && i < langs.length; i++) {
			final CacheEntry entry = category != null ? category.forLanguage(langs[i]) : null;
			loadEntry(entry, lang, records, id, file, langs[i], -1, -1, false, sku, dao)
					.onSuccessTask(itemsParser)
					.continueWithTask(saveChanges(dao))
					.continueWithTask(afterEntry(entry, Integer.valueOf(id), file, langs[i], -1, -1, false, sku, dao, records));
		}
	}
}
