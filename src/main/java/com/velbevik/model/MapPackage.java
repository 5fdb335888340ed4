/*
 * Checks the offline map files of the guides: both methods take the distinct, non-empty package
 * names from ZBOUNDINGBOX through GuideCache.strings and test whether the file at the path
 * AppPaths gives for each name exists.
 */
package com.velbevik.model;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;

import java.io.File;
import java.util.ArrayList;

/**
 * The offline map packages of the guides (ZBOUNDINGBOX.ZMAPPACKAGE).
 */
public final class MapPackage {

	private MapPackage() {
	}

	/**
	 * The map file of some package of the guides is on the device.
	 */
	public static boolean isInstalled(DatabaseManager db) {
		AppPaths paths = AppPaths.getInstance(db.context);
		// Stops at the first file found; when no package is named at all the answer is false.
		for (String name : GuideCache.strings(db, "SELECT DISTINCT ZMAPPACKAGE FROM ZBOUNDINGBOX WHERE ifnull(ZMAPPACKAGE,'')!=''")) {
			if (new File(paths.getMapFilePath(name)).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The packages of the guides whose map file is not on the device.
	 */
	public static ArrayList<String> getMissing(DatabaseManager db) {
		AppPaths paths = AppPaths.getInstance(db.context);
		ArrayList<String> missing = new ArrayList<String>();
		// Keeps the query's order; an empty list means every named file exists or no package is
		// named.
		for (String name : GuideCache.strings(db, "SELECT DISTINCT ZMAPPACKAGE FROM ZBOUNDINGBOX WHERE ifnull(ZMAPPACKAGE,'')!=''")) {
			if (!new File(paths.getMapFilePath(name)).exists()) {
				missing.add(name);
			}
		}
		return missing;
	}
}
