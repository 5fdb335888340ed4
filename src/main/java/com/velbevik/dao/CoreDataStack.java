/*
 * Implements the Database interface over the app's SQLite database. Reads return rows through
 * DatabaseManager at once, while runQuery only queues bound rows per query key, and commitBatch
 * writes them all in one transaction. importContent drives a whole sync: it reads the guide index,
 * lets the bundle queue its rows through a GuideDao bound to this store, flushes, and records the
 * index only on full success. The queue and its counter are shared by every caller of the
 * singleton, which is why the methods that touch them are synchronized.
 */
package com.velbevik.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.velbevik.dao.db.Query;
import com.velbevik.dao.db.model.GuideBundle;
import com.velbevik.dao.db.model.GuideInfo;
import com.velbevik.dao.db.model.LocalItem;
import com.velbevik.dao.db.sql.Sql;
import com.velbevik.dao.services.SyncCallback;
import com.velbevik.dao.sqlite.BatchStatement;
import com.velbevik.dao.sqlite.SqliteDatabase;
import com.velbevik.handler.AppPaths;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The guide content store of the app: the batch store (com.velbevik.dao.sqlite.Database) over
 * the app database, and the import of a guide's content from its index. Queued rows are kept per
 * statement, in the order the statements were first used, and written in one transaction by
 * commitBatch.
 */
public final class CoreDataStack implements com.velbevik.dao.sqlite.Database {

	/** Where the content index of a guide is published; the sku fills the %s. */
	static final String INDEX_URL = "https://guide-data.example/Guides_data_android/%s/index.json";

	/**
	 * One store per process, holding the application context.
	 */
	private static CoreDataStack instance;

	private final Context context;

	/**
	 * Keyed by query.key(). Insertion order is the order commitBatch writes statements in, so a
	 * statement first used earlier is always written before later ones.
	 */
	private final LinkedHashMap<String, RowBatch> statements = new LinkedHashMap<String, RowBatch>();

	/**
	 * Rows queued since the last commit, counted across all statements; runQuery flushes once it
	 * passes 1000.
	 */
	private int pendingCount = 0;

	private CoreDataStack(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized CoreDataStack getInstance(Context context) {
		if (instance == null) {
			instance = new CoreDataStack(context);
		}
		return instance;
	}

	/** A dao over the store that fetches into the import directory. */
	public static GuideDao getGuideDao(Context context) {
		// A new dao on each call, over the shared store.
		return new GuideDao(getInstance(context), AppPaths.getInstance(context).getImportDir());
	}

	private DatabaseManager db() {
		return DatabaseManager.getInstance(context);
	}

	/** The first download of a guide's content; see importContent. */
	public final boolean downloadTrip(String[] languages, String sku, String dir, SyncCallback callback, boolean preview, boolean forced, boolean update) throws Exception {
		return importContent(languages, sku, dir, callback, preview, forced, update);
	}

	/**
	 * Syncs the content of the guide with the sku from its index: every file newer than its
	 * record is fetched into dir and stored. A forced or wanted update goes through every file of
	 * the index; otherwise a stored guide whose index did not change is left as it is. True when
	 * every file was synced and the callback did not stop; only then is the index recorded.
	 */
	public final synchronized boolean importContent(String[] languages, String sku, String dir, SyncCallback callback, boolean preview, boolean forced, boolean update) throws Exception {
		final GuideDao dao = new GuideDao(this, dir);
		// The index address is filled with the sku under Locale.US, so the formatting does not
		// depend on the device locale, and the fetched text is parsed into a GuideBundle.
		final GuideBundle bundle = GuideDao.MAPPER.readValue(dao.fetch(String.format(Locale.US, INDEX_URL, sku)), GuideBundle.class);
		// The first language is passed as the main one, so languages must hold at least one entry.
		// forced and update merge into one flag for syncGuide.
		bundle.syncGuide(languages, sku, languages[0], dao, callback, preview, false, forced || update);
		// Rows queued by the sync are written even when it went wrong, so the part that did sync
		// is kept.
		commitBatch();
		// Any sync error, or a callback that reports not ready, returns false before the index
		// record is saved, so no index is recorded for this run.
		if (dao.getSyncErrors() > 0 || (callback != null && !callback.isReady())) {
			return false;
		}
		// The index is recorded as a GuideInfo called index carrying the bundle's timestamp. It is
		// then committed through the dao, and the guide is updated for the sku.
		final GuideInfo index = GuideInfo.create(-1, "index", "", -1, -1, false, sku);
		index.timestamp = bundle.timestamp;
		dao.saveGuideInfo(index);
		dao.commit();
		dao.updateGuide(sku);
		return true;
	}

	/** Writes every queued row. */
	public final void flush() throws Exception {
		commitBatch();
	}

	@Override
	public final boolean supports(String feature) {
		// Every feature asked about is reported as supported.
		return true;
	}

	/** Opens a transaction that end closes, for statements run in between. */
	@Override
	public final void begin() throws Exception {
		db().beginTransaction();
	}

	@Override
	public final void end() throws Exception {
		// end always marks the transaction successful before closing it, so everything run since
		// begin is kept.
		db().setTransactionSuccessful();
		db().endTransaction();
	}

	@Override
	public final boolean runUpdate(String sql) {
		// Failures are logged and reported as false instead of thrown.
		try {
			db().execSql(sql, null);
			return true;
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		return false;
	}

	@Override
	public final HashMap<String, GuideInfo> loadDownloads(String sku) {
		final HashMap<String, GuideInfo> downloads = new HashMap<String, GuideInfo>();
		Cursor cursor = null;
		try {
			// Columns are read by position in the order DOWNLOADS_SQL selects them, and a row with
			// the same key() overwrites an earlier one in the map.
			cursor = db().rawQuery(SqliteDatabase.DOWNLOADS_SQL, new String[]{StringUtils.nullToEmpty(sku)});
			while (cursor != null && cursor.moveToNext()) {
				final GuideInfo download = new GuideInfo();
				download.timestamp = cursor.getLong(0);
				download.idMtrip = cursor.getInt(1);
				download.language = cursor.getString(2);
				download.isMain = cursor.getInt(3) == 1;
				download.cityId = cursor.getInt(4);
				download.subject = cursor.getInt(5);
				download.file = cursor.getString(6);
				download.sku = cursor.getString(7);
				downloads.put(download.key(), download);
			}
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return downloads;
	}

	@Override
	public final String[] loadDataUrls(String sku, boolean isPro) throws Exception {
		Cursor cursor = null;
		try {
			cursor = db().rawQuery(SqliteDatabase.DATA_URLS_SQL, new String[]{StringUtils.nullToEmpty(sku)});
			if (cursor != null && cursor.moveToFirst()) {
				// When the sku has a row the result has two entries: the first is null for a pro
				// guide, and the second is the second column. With no row the array is empty, so
				// callers must check its length before indexing.
				return new String[]{isPro ? null : cursor.getString(0), cursor.getString(1)};
			}
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return new String[]{};
	}

	/** The app keeps no list of a guide's items; only a remote store has one. */
	@Override
	public final ArrayList<LocalItem> loadLocalItems(String sku) throws Exception {
		throw new Exception("No need to call that in local");
	}

	/** Drops the rows queued since the last commit. */
	@Override
	public final synchronized void endTransaction() throws Exception {
		// Only the in-memory queue and bound values are cleared; no database transaction is
		// touched here.
		for (RowBatch batch : statements.values()) {
			batch.rows.clear();
			batch.clearParameters();
		}
		pendingCount = 0;
	}

	@Override
	public final ArrayList<Integer> loadSubjectIds(String sku, boolean withCities) {
		final ArrayList<Integer> subjects = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			cursor = db().rawQuery(SqliteDatabase.SUBJECT_IDS_SQL, new String[]{StringUtils.nullToEmpty(sku)});
			while (cursor != null && cursor.moveToNext()) {
				subjects.add(cursor.getInt(0));
			}
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return subjects;
	}

	/** The wanted languages are the ones synced. */
	@Override
	public final String[] resolveUrls(String[] templates, String sku) throws Exception {
		return templates;
	}

	@Override
	public final boolean allFlagsSet(String sku, boolean emphasizeRights, boolean hasCityFilter) {
		Cursor cursor = null;
		try {
			cursor = db().rawQuery(Sql.build(sku, emphasizeRights, hasCityFilter, true), null);
			// True only when the built query returns a row with at least one column and every
			// column of that first row is 1. A row of (1, 1, 0) gives false, and so does no row at
			// all.
			boolean allFlagsSet = cursor != null && cursor.moveToFirst() && cursor.getColumnCount() > 0;
			for (int i = 0; allFlagsSet && i < cursor.getColumnCount(); i++) {
				allFlagsSet = cursor.getInt(i) == 1;
			}
			return allFlagsSet;
		} finally {
			AppUtils.closeCursor(cursor);
		}
	}

	/**
	 * Shows only the listed POIs (ids separated by commas) of the guide's cities: with
	 * defaultIsVisible the others are hidden and the listed ones shown, else only the others are
	 * hidden.
	 */
	@Override
	public final void updateVisibility(String sku, String ids, boolean defaultIsVisible) {
		// An empty list of ids changes nothing.
		if (StringUtils.isEmpty(ids)) {
			return;
		}
		try {
			// Limits each update to POIs in the cities of the guide with this sku; its ? is the
			// first bound argument.
			final String after = " and zcity in ( select zcity.zidmtrip from zguide  left join zcity on zcity.zguide=zguide.zidmtrip  where zguide.zsku=?)";
			final String[] parts = ids.split(",");
			// The sku goes first because the city filter comes before the in-list in each
			// statement. Example: ids "12, 7" give listed = {sku, "12", "7"} and placeholders
			// "?,?".
			final String[] listed = new String[parts.length + 1];
			listed[0] = sku;
			final StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				// Each id is parsed as a long, so a non-numeric entry throws before any update
				// runs; the catch below logs it and nothing changes.
				listed[i + 1] = String.valueOf(Long.parseLong(parts[i].trim()));
				placeholders.append(i == 0 ? "?" : ",?");
			}
			if (defaultIsVisible) {
				// The first statement hides every POI with a positive id, and the second shows the
				// listed ones again; the two run as separate statements.
				db().execSql("update ZPOI set  ZHIDDEN=1  where   zidmtrip>0 and ZHIDDEN!=1 " + after, new String[]{sku});
				db().execSql("update ZPOI set  ZHIDDEN=0 where  ZHIDDEN!=0 " + after + " and zidmtrip in (" + placeholders + ") ", listed);
			} else {
				// Listed POIs keep whatever state they had; only the others are hidden.
				db().execSql("update ZPOI set  ZHIDDEN=1 where  ZHIDDEN!=1 " + after + " and zidmtrip not in (" + placeholders + ") ", listed);
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

	/** Builds every index of the guide database that is missing. */
	@Override
	public final boolean createIndexes() throws Exception {
		for (String script : SqliteDatabase.INDEXES) {
			// A script may hold several statements, so it is split on semicolons and blank pieces
			// are skipped. A failing statement throws out of the method, and later statements do
			// not run.
			for (String statement : script.split(";")) {
				if (statement.trim().length() > 0) {
					db().execSql(statement, null);
				}
			}
		}
		return true;
	}

	@Override
	public final synchronized boolean runQuery(Query query, int tripId, GuideDao dao) throws Exception {
		final String sql = query.sql();
		// An empty SQL queues nothing and returns false.
		if (StringUtils.isEmpty(sql)) {
			return false;
		}
		// The first SQL seen for a key is the one kept; later queries with the same key only add
		// rows to it.
		RowBatch statement = statements.get(query.key());
		if (statement == null) {
			statement = new RowBatch(sql);
			statements.put(query.key(), statement);
		}
		// Binding fills the statement's current values, and addBatch stores a copy of them as one
		// queued row.
		query.bind(statement, tripId, dao);
		statement.addBatch();
		// The check runs before the counter grows, so the first flush comes on the 1002nd queued
		// row and writes that row too. Afterwards the counter restarts at 1.
		if (pendingCount > 1000) {
			commitBatch();
		}
		++pendingCount;
		return true;
	}

	@Override
	public final boolean runQueries(Query[] queries, int tripId, GuideDao dao) throws Exception {
		if (queries == null) {
			return true;
		}
		for (Query query : queries) {
			// Each query gets the trip id before it runs. runQuery's result is ignored, so this
			// always returns true.
			query.setTripId(tripId);
			runQuery(query, tripId, dao);
		}
		return true;
	}

	/**
	 * Writes the queued rows in one transaction, statement by statement. A statement whose rows
	 * fail is logged and skipped; the others are still written.
	 */
	@Override
	public final synchronized boolean commitBatch() throws Exception {
		pendingCount = 0;
		final DatabaseManager db = db();
		db.beginTransaction();
		try {
			// Statements run in the order they were first used. A statement that throws is logged
			// and the loop goes on, so the transaction is still marked successful: rows it ran
			// before the failure stay written, and executeBatch drops the rest of its rows.
			for (RowBatch statement : statements.values()) {
				try {
					statement.executeBatch();
				} catch (Exception e) {
					AppUtils.logException(e, false);
				}
				// Bound values are reset after each statement, so nothing bound carries into the
				// next rows.
				statement.clearParameters();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/** The rows queued for one statement: each addBatch keeps a copy of the values bound. */
	private final class RowBatch implements BatchStatement {

		private final String sql;

		/**
		 * Each entry holds one row's values, with index 0 holding parameter 1.
		 */
		private final ArrayList<Object[]> rows = new ArrayList<Object[]>();

		/**
		 * The values being bound for the next row; the array grows to the highest index bound and
		 * keeps that length.
		 */
		private Object[] values = new Object[0];

		private RowBatch(String sql) {
			this.sql = sql;
		}

		private void set(int index, Object value) {
			// Indexes are 1-based, as in SQLite. bindString(3, "x") on an empty array grows it to
			// length 3, puts "x" in slot 2, and leaves parameters 1 and 2 null, which executeBatch
			// binds as NULL.
			if (index > values.length) {
				values = Arrays.copyOf(values, index);
			}
			values[index - 1] = value;
		}

		/**
		 * Ints are kept as Long, so they bind through bindLong just like longs.
		 */
		@Override
		public final void bindInt(int index, int value) {
			set(index, Long.valueOf(value));
		}

		@Override
		public final void bindDouble(int index, double value) {
			set(index, Double.valueOf(value));
		}

		@Override
		public final void bindString(int index, String value) {
			set(index, value);
		}

		@Override
		public final void bindLong(int index, long value) {
			set(index, Long.valueOf(value));
		}

		@Override
		public final void addBatch() {
			// The copy keeps this row fixed while the next row's values are bound into the same
			// array.
			rows.add(values.clone());
		}

		/** Runs the queued rows; they are dropped whether they were written or not. */
		@Override
		public final void executeBatch() throws Exception {
			if (rows.isEmpty()) {
				return;
			}
			// The statement is compiled once per commit and reused for every row, with bindings
			// cleared between rows.
			final SQLiteStatement statement = db().compileStatement2(sql);
			try {
				for (Object[] row : rows) {
					statement.clearBindings();
					for (int i = 0; i < row.length; i++) {
						// Types map to SQLite binds: null to NULL, Long to integer, Double to
						// real, and anything else to its text.
						if (row[i] == null) {
							statement.bindNull(i + 1);
						} else if (row[i] instanceof Long) {
							statement.bindLong(i + 1, ((Long) row[i]).longValue());
						} else if (row[i] instanceof Double) {
							statement.bindDouble(i + 1, ((Double) row[i]).doubleValue());
						} else {
							statement.bindString(i + 1, row[i].toString());
						}
					}
					statement.execute();
				}
			} finally {
				// Rows are dropped even when a row fails, so a failed batch is never retried.
				rows.clear();
				statement.close();
			}
		}

		@Override
		public final void clearParameters() {
			// Values become null but the array keeps its length, so a parameter that the next row
			// does not bind is written as NULL rather than repeating the last value.
			Arrays.fill(values, null);
		}
	}
}
