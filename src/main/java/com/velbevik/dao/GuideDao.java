/*
 * Turns content JSON into DbEntity and Statement objects and queues them on the store. Nothing is
 * written until commit runs, and updateGuide and deleteByType call commit themselves. fetch
 * downloads a file into the import directory, reads its text and deletes it, and the parse methods
 * then hand each object to insert, which passes this dao on so that an entity's bind can reach it.
 * The only state is the first Guide handed over through setGuide and a running count of failed
 * content files.
 */
package com.velbevik.dao;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velbevik.dao.db.Guide;
import com.velbevik.dao.db.Query;
import com.velbevik.dao.db.RegionType;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.db.model.GuideInfo;
import com.velbevik.dao.sqlite.BatchStatement;
import com.velbevik.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

/**
 * Writes guide content into a batch store (com.velbevik.dao.sqlite.Database): the DbEntity rows
 * that Jackson reads from the content JSON are queued with insert and written with commit. It also
 * fetches the content files, into the import directory.
 */
public class GuideDao {

	/** Reads the content JSON; a field the entities do not name is skipped. */
	public static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * All reads and writes go through this store; the dao opens no connection of its own.
	 */
	private final com.velbevik.dao.sqlite.Database store;

	/**
	 * fetch creates its temporary download file here, making the directory first when needed.
	 */
	private final String importDir;

	/**
	 * Stays null until setGuide is called, which is exactly what wantsGuide reports.
	 */
	private Guide guide;

	/**
	 * Only ever grows: onSyncError increments it and nothing resets it.
	 */
	private int syncErrors;

	public GuideDao(com.velbevik.dao.sqlite.Database store, String importDir) {
		this.store = store;
		this.importDir = importDir;
	}

	/** Runs one statement at once; false when it failed. */
	public final boolean execSql(String sql) {
		return store.runUpdate(sql);
	}

	/** Queues the entity; id is the record index its bind receives (the id of its parent). */
	public final void insert(Query entity, int id) throws Exception {
		// A null entity is skipped, so insertJson of the JSON text null queues nothing.
		if (entity != null) {
			store.runQuery(entity, id, this);
		}
	}

	/** Queues every entity of the array, each with the same parent id. */
	public final void insertAll(DbEntity[] entities, int id) throws Exception {
		if (entities != null) {
			store.runQueries(entities, id, this);
		}
	}

	/** Reads one entity of the type from the JSON text and queues it. */
	public final <T extends DbEntity> void insertJson(String json, Class<T> type) throws Exception {
		// Record index -1 is what every top-level insert in this class passes, as opposed to a
		// parent's id.
		insert(MAPPER.readValue(json, type), -1);
	}

	/**
	 * Queues the children stored under childKey of every object of the array (an object or an
	 * array of them), each given the parent's idKey value under parentKey first.
	 */
	public final <T extends DbEntity> void insertJsonArray(JSONArray parents, Class<T> type, String childKey, String parentKey, String idKey) throws Exception {
		for (int i = 0; parents != null && i < parents.length(); i++) {
			final JSONObject parent = parents.optJSONObject(i);
			if (parent == null) {
				continue;
			}
			final Object children = parent.opt(childKey);
			// An array is used as it is, a single object is wrapped into a new one-element array,
			// and anything else (missing, text, a number) leaves the list empty, so that parent
			// adds nothing.
			final JSONArray list = children instanceof JSONArray ? (JSONArray) children : new JSONArray();
			if (children instanceof JSONObject) {
				list.put(children);
			}
			for (int j = 0; j < list.length(); j++) {
				final JSONObject child = list.optJSONObject(j);
				if (child != null) {
					// Writes the parent id into the child JSON itself, so the caller's array
					// changes too. For example, parent {id:7, pois:{name:A}} with childKey pois,
					// parentKey city and idKey id queues {name:A, city:7}. When the parent has no
					// idKey, opt gives null and org.json's put removes parentKey from the child.
					child.put(parentKey, parent.opt(idKey));
					insertJson(child.toString(), type);
				}
			}
		}
	}

	/**
	 * Queues the entities of a whole file: the value under the type's simple name when the file
	 * has one (an object or an array of them), else the file itself.
	 */
	public final <T extends DbEntity> void importJson(String json, Class<T> type) throws Exception {
		final JsonNode root = MAPPER.readTree(json);
		// Looks for a wrapper key equal to the class's simple name. For a type named Guide,
		// {Guide:[{..},{..}]} queues two entities, while a file without a Guide key is read whole:
		// as one entity, or as a list when it is a top-level array.
		final JsonNode node = root.has(type.getSimpleName()) ? root.get(type.getSimpleName()) : root;
		if (node.isArray()) {
			for (JsonNode item : node) {
				insert(MAPPER.treeToValue(item, type), -1);
			}
		} else {
			insert(MAPPER.treeToValue(node, type), -1);
		}
	}

	/** Writes everything queued. */
	public final void commit() throws Exception {
		store.commitBatch();
	}

	/** A Guide that is bound hands itself over here, while no guide was received yet. */
	public final boolean wantsGuide() {
		return guide == null;
	}

	public final void setGuide(Guide guide) {
		this.guide = guide;
	}

	/** The download records of the sku and the shared ones, by key. */
	public final HashMap<String, GuideInfo> getGuideInfos(String sku) {
		return store.loadDownloads(sku);
	}

	/** True when the guide is stored (see dao.db.sql.Sql.build for what is checked). */
	public final boolean hasGuide(String sku, boolean emphasizeRights, boolean hasCityFilter) {
		return store.allFlagsSet(sku, emphasizeRights, hasCityFilter);
	}

	/** The languages to sync for the sku, from the wanted ones. */
	public final String[] getLanguages(String[] languages, String sku) throws Exception {
		return store.resolveUrls(languages, sku);
	}

	/** Makes the guide of the sku the selected one when no guide is selected yet. */
	public final void updateGuide(String sku) throws Exception {
		// The subquery makes this update do nothing while any guide already has ZISSELECTED=1, so
		// an earlier selection is never overwritten here.
		store.runQuery(new Statement("update ZGUIDE set ZISSELECTED=1 where ZSKU=? and (select count(*) from ZGUIDE where ZISSELECTED=1)=0", sku), -1, this);
		// commit writes everything queued, so inserts queued before this call are written now as
		// well.
		commit();
	}

	/**
	 * Deletes the regions (ZCITY rows) of the type; with a parent id of 0 or more, only the ones
	 * of that parent region.
	 */
	public final void deleteByType(RegionType type, int parentId) throws Exception {
		if (parentId >= 0) {
			// parentId 0 counts as a real parent; only a negative value widens the delete to every
			// region of the type.
			store.runQuery(new Statement("delete from ZCITY where ZREGIONTYPE=? and ZPARENTREGION=?", type.id, parentId), -1, this);
		} else {
			store.runQuery(new Statement("delete from ZCITY where ZREGIONTYPE=?", type.id), -1, this);
		}
		commit();
	}

	public final ArrayList<Integer> getSubjectIds(String sku, boolean withCities) {
		return store.loadSubjectIds(sku, withCities);
	}

	/** Queues the download record; a language or sku of null is stored empty. */
	public final void saveGuideInfo(GuideInfo info) throws Exception {
		// isMain becomes 1 or 0 here because Statement.bind binds only Integer, Long and Double as
		// numbers and sends every other value as text. A null language or sku becomes an empty
		// string, while other null fields are bound as null.
		insert(new Statement("insert or replace into ZDATADOWNLOAD ( ZTIMESTAMP,ZIDMTRIP,ZLANGUAGE,ZISMAIN,ZCITYID,ZSUBJECT,ZFILE,ZSKU) VALUES (?,?,?,?,?,?,?,?)",
				info.timestamp, info.idMtrip, info.language == null ? "" : info.language, info.isMain ? 1 : 0, info.cityId, info.subject, info.file, info.sku == null ? "" : info.sku), -1);
	}

	/** The street name and station name file URLs of the sku. */
	public final String[] getNameFileUrls(String sku, boolean isPro) throws Exception {
		return store.loadDataUrls(sku, isPro);
	}

	/**
	 * The text of a content file: it is downloaded into the import directory, read (the first
	 * entry of a .zip), and removed.
	 */
	public final String fetch(String url) throws Exception {
		final File dir = new File(importDir);
		dir.mkdirs();
		final File file = File.createTempFile("content", ".tmp", dir);
		try {
			final URLConnection connection = new URL(url).openConnection();
			// Connect timeout 30 s and read timeout 60 s, so a stalled server makes the call throw
			// instead of hanging.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			InputStream in = connection.getInputStream();
			try {
				// copy closes the file stream, so the whole download is on disk before the file is
				// reopened for reading below.
				copy(in, new FileOutputStream(file));
			} finally {
				in.close();
			}
			in = new FileInputStream(file);
			try {
				// Only a URL whose text ends in .zip, in any letter case, is unpacked. The
				// variable is swapped to the zip stream so that the finally below closes it
				// together with the file stream it wraps.
				if (url.toLowerCase().endsWith(".zip")) {
					final ZipInputStream zip = new ZipInputStream(in);
					in = zip;
					// Positions the stream on the first entry. Reads then stop at that entry's
					// end, so further entries are ignored, and an archive with no entries yields
					// an empty string.
					if (zip.getNextEntry() == null) {
						return "";
					}
				}
				final ByteArrayOutputStream text = new ByteArrayOutputStream();
				copy(in, text);
				return text.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// Runs on every path, failures included, so each call tries to remove its temporary
			// file.
			file.delete();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		final byte[] buffer = new byte[16384];
		int read;
		// InputStream.read blocks until it has at least one byte or reaches the end (-1), so with
		// a non-empty buffer a test for > 0 reads everything.
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		// A file stream is closed so its bytes reach the disk; the in-memory buffer stays open
		// because fetch reads it after copy returns.
		if (!(out instanceof ByteArrayOutputStream)) {
			out.close();
		}
	}

	/** Counts a content file that failed to load or parse; it is not recorded as synced. */
	public final void onSyncError(Exception error) {
		// Counts and logs the failure but does not rethrow it.
		syncErrors++;
		AppUtils.logException(error, false);
	}

	/** The number of content files that failed since this dao was made. */
	public final int getSyncErrors() {
		return syncErrors;
	}

	/** A statement with its values, run through the store like the entities. */
	public static final class Statement extends Query {

		private final String sql;

		private final Object[] values;

		public Statement(String sql, Object... values) {
			this.sql = sql;
			this.values = values;
		}

		@Override
		public String sql() {
			return sql;
		}

		@Override
		public String key() {
			// The SQL text doubles as the key, so Statements with identical text share one key
			// whatever their values.
			return sql;
		}

		@Override
		public void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			// Parameters are 1-based, so values[0] binds to index 1.
			for (int i = 0; i < values.length; i++) {
				final Object value = values[i];
				if (value instanceof Integer) {
					stmt.bind(i + 1, ((Integer) value).intValue());
				} else if (value instanceof Long) {
					stmt.bind(i + 1, ((Long) value).longValue());
				} else if (value instanceof Double) {
					stmt.bind(i + 1, ((Double) value).doubleValue());
				} else {
					// Every other type, Boolean and Float included, is bound as its toString text,
					// and null is bound as null.
					stmt.bind(i + 1, value == null ? null : value.toString());
				}
			}
		}
	}
}
