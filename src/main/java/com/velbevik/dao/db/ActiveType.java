/*
 * Replaces the stored active items of one voyage with those of a JSON array. The voyage's old rows
 * are deleted, then each array object is mapped onto ActiveItem through Jackson and inserted with
 * the voyage id as its record index. ActiveItem binds its mapped fields in the column order of its
 * insert statement, followed by the raw object text.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The kinds of guide records a voyage switches on (its active items, ZACTIVEITEM), and their
 * storage.
 */
public final class ActiveType {

	public static final String ANCILLARY = "Ancillary";

	public static final String SUBJECT = "Subject";

	private ActiveType() {
	}

	/**
	 * Replaces the active items of the voyage with the given ones ("active_items" of the voyage),
	 * in the store (the app's is CoreDataStack).
	 */
	public static void saveActiveItems(com.velbevik.dao.sqlite.Database store, JSONArray items, int voyageId) throws Exception {
		// Clears every row of this voyage first, so an item missing from the new array is gone
		// afterwards; an empty or null array leaves the voyage with no items.
		store.runQuery(new GuideDao.Statement("delete from ZACTIVEITEM where ZVOYAGEID=?", voyageId), voyageId, null);
		store.commitBatch();
		// Entries that are not JSON objects are skipped instead of failing the whole save.
		for (int i = 0; items != null && i < items.length(); i++) {
			final JSONObject item = items.optJSONObject(i);
			if (item != null) {
				final ActiveItem activeItem = GuideDao.MAPPER.readValue(item.toString(), ActiveItem.class);
				// Keeps the whole received object, including keys the class does not map, for
				// ZDATA.
				activeItem.data = item.toString();
				// The voyage id passed as record index is what bind writes to ZVOYAGEID.
				store.runQuery(activeItem, voyageId, null);
			}
		}
		store.commitBatch();
	}

	/** One active item; the record index is the voyage id. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class ActiveItem extends DbEntity {

		@JsonProperty("active_item_id")
		public int id;

		@JsonProperty("active_item_name")
		public String name;

		@JsonProperty("active_item_type")
		public String type;

		@JsonProperty("affiliate_id")
		public String affiliateId;

		@JsonProperty("affiliate_sub_id")
		public String affiliateSubId;

		@JsonProperty("ancillary_type")
		public String ancillaryType;

		@JsonProperty("is_active")
		@JsonDeserialize(using = NumericBooleanDeserializer.class)
		public Boolean isActive;

		@JsonProperty("provider_name")
		public String providerName;

		/** The item as received. */
		public String data;

		@Override
		public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {
			// The item's own id goes into ZIDMTRIP; the voyage is only in the second column.
			stmt.bind(1, id);
			stmt.bind(2, recordIndex);
			stmt.bind(3, name);
			stmt.bind(4, type);
			stmt.bind(5, affiliateId);
			stmt.bind(6, affiliateSubId);
			stmt.bind(7, ancillaryType);
			stmt.bind(8, flag(isActive, 1));
			stmt.bind(9, providerName);
			stmt.bind(10, data);
		}

		@Override
		public final String insertSql() {
			return "insert or replace into ZACTIVEITEM ( ZIDMTRIP,ZVOYAGEID,ZACTIVEITEMNAME,ZACTIVEITEMTYPE,ZAFFILIATEID,ZAFFILIATESUBID,ZANCILLARYTYPE,ZISACTIVE,ZPROVIDERNAME,ZDATA) VALUES (?,?,?,?,?,?,?,?,?,?)";
		}
	}
}
