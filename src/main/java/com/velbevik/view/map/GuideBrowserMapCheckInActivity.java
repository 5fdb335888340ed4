/*
 * Check-in map: tapping a POI opens a new journal note editor for it, and back and the picker both
 * return to the check-in list. Its loader queries check-ins using cityId, the current location
 * when one is known, and the saved message text. A successful result for request 249 opens the
 * journal. When that result carries the action send_by_fbk, it first stores the POI id.
 */
package com.velbevik.view.map;

import android.content.Intent;

import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.CursorQuery;
import com.velbevik.handler.LocationQuery;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.loader.AsyncCursorLoader;

public class GuideBrowserMapCheckInActivity extends BaseGuideBrowserMapActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request and result stop here; every other result goes to the superclass.
		if (resultCode == RESULT_OK && requestCode == 249) {

			if (data != null && "send_by_fbk".equalsIgnoreCase(data.getAction())) {
				final int poiId = data.getIntExtra("ID_POI_KEY", -1);

				// A missing extra gives -1; that value and 0 are never stored.
				if (poiId > 0) {
					this.preferences.putPoiId(poiId);
				}
			}
			ActivityLauncher.openJournal(this, true);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final Class getBrowserClass() {
		return GuideBrowserCheckInListActivity.class;
	}

	@Override
	public final void onBackRequested() {
		ActivityLauncher.openCheckInList(this);
	}

	@Override
	final void openPicker() {
		ActivityLauncher.openCheckInList(this);
	}

	@Override
	protected final void onItemClicked(int position, int poiId) {
		ActivityLauncher.openJournalNoteEditor(this, false, poiId, true, -1);
	}

	@Override
	protected final void showDetails(int poiId, int poiCategoryId, String poiType) {
		// not implemented
	}

	@Override
	public final CursorQuery getFilter() {

		return new LocationQuery(this.currentLocation);
	}

	@Override
	public android.support.v4.content.Loader<android.database.Cursor> onCreateLoader(int which, android.os.Bundle bundle) {

		return new AsyncCursorLoader(this) {

			@Override
			public final Object loadInBackground() {
				return loadCursor();
			}

			private android.database.Cursor loadCursor() {

				try {

					final DatabaseManager databaseHelper = DatabaseManager.getInstance(GuideBrowserMapCheckInActivity.this.getApplicationContext());

					final int cityId = GuideBrowserMapCheckInActivity.this.cityId;
					final org.mapsforge.a.a.a location2D;

					// With no current location, the query runs with a null location.
					if (GuideBrowserMapCheckInActivity.this.currentLocation != null) {

						location2D = new org.mapsforge.a.a.a(GuideBrowserMapCheckInActivity.this.currentLocation);
					} else
						location2D = null;

					// Reads the text saved under getMessageKey, or "" when nothing is stored.
					final String msg = GuideBrowserMapCheckInActivity.this.preferences.getString(GuideBrowserMapCheckInActivity.this.getMessageKey(), "");
					final String query = GuideBrowserMapCheckInActivity.this.preferences.getString(GuideBrowserMapCheckInActivity.this.getMunicipalityKey(), "");

					return Poi.queryCheckIns(databaseHelper, cityId, location2D, msg);

				} catch (Exception e) {
					// Any failure is logged, and the loader then delivers null instead of a
					// cursor.
					AppUtils.logException(e, false);
				}
				return null;
			}
		};
	}

	@Override
	public final void handleItem(PoiItem item) {

		ActivityLauncher.openJournalNoteEditor(this, false, item.poiId, true, -1);
	}

}
