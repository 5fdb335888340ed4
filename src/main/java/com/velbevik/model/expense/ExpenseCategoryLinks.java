/*
 * Stores one expense-category link for a voyage in the shared ZPMCRELATION table, marked active or
 * inactive from the JSON flag.
 */
package com.velbevik.model.expense;

import android.content.ContentValues;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;

import org.json.JSONObject;

public final class ExpenseCategoryLinks {

    public static boolean insertCategoryLink(DatabaseManager db, JSONObject j, int voyageId) {
        try {
            ContentValues relValues = new ContentValues();
            relValues.put("ZEXPENSECATEGORY", j.optInt("id"));
            relValues.put("ZVOYAGEID", voyageId);
            relValues.put("ZACTIVE", j.optBoolean("active") ? 1 : 0);

            // Returns true only when the insert yields a row id above zero; any exception is
            // logged and gives false.
            return db.insert("ZPMCRELATION", relValues) > 0l;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return false;
    }
}
