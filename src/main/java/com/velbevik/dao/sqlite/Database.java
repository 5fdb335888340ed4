/*
 * Storage interface that the dao drives. Content rows are bound through runQuery or runQueries and
 * stay queued until commitBatch writes them. The load methods answer the sync's questions. For
 * example, loadDownloads gives the map of GuideInfo records by key, which the sync helpers read
 * from and add to.
 */
package com.velbevik.dao.sqlite;

import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.Query;
import com.velbevik.dao.db.model.GuideInfo;
import com.velbevik.dao.db.model.LocalItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A store that guide content is written into in batches: SqliteDatabase on a desktop JDBC file,
 * CoreDataStack in the app. GuideDao works through this interface only.
 */
public interface Database {

	boolean supports( String feature );

	void begin() throws Exception;

	void end() throws Exception;

	/** Runs one statement at once; false when it failed. */
	boolean runUpdate( String sql );

	/** The ZDATADOWNLOAD records of the sku and the shared ones, by GuideInfo.key(). */
	HashMap<String, GuideInfo> loadDownloads( String sku );

	/** The street name and station name file URLs of the sku, or an empty array. */
	String[] loadDataUrls( String sku, boolean isPro ) throws Exception;

	ArrayList<LocalItem> loadLocalItems( String sku ) throws Exception;

	void endTransaction() throws Exception;

	ArrayList<Integer> loadSubjectIds( String sku, boolean withCities );

	/** The languages (or file templates) to load for the sku. */
	String[] resolveUrls( String[] templates, String sku ) throws Exception;

	boolean allFlagsSet( String sku, boolean emphasizeRights, boolean hasCityFilter );

	void updateVisibility( String sku, String ids, boolean defaultIsVisible );

	boolean createIndexes() throws Exception;

	/** Binds the query into the statement of its key and queues it for commitBatch. */
	boolean runQuery( Query query, int tripId, GuideDao dao ) throws Exception;

	boolean runQueries( Query[] queries, int tripId, GuideDao dao ) throws Exception;

	/** Writes every queued row. */
	boolean commitBatch() throws Exception;
}
