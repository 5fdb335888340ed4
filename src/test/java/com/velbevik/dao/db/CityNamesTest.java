/*
 * Feeds one language file through Localization.parse into a GuideDao, commits, and reads
 * ZTRANSLATION back with raw SQL through DatabaseManager. The SyncCallback decides whether
 * anything is stored: with isReady false the city gets no row, and with isReady true the city and
 * its area each get a name in 'ku'.
 */
package com.velbevik.dao.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.CoreDataStack;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.services.SyncCallback;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A language file of the guide names its cities and city areas: while the sync runs, they become
 * translation rows of the city and of the area; a stopped sync stores none.
 */
@RunWith(RobolectricTestRunner.class)
public class CityNamesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One City with id 8711 holds one CityArea with id 8712, each with a single 'ku' translation;
     * these ids match the rows the test deletes first.
     */
    private static final String FILE = "{\"City\":[{\"id\":8711,\"CityTranslation\":{\"id\":8741,\"lang\":\"ku\",\"name\":\"Hewl\u00ear\"},"
            + "\"CityArea\":[{\"id\":8712,\"CityAreaTranslation\":{\"id\":8742,\"lang\":\"ku\",\"name\":\"Qelat\"}}]}]}";

    /**
     * Builds a callback whose isReady always returns the given flag and whose onDataReady does
     * nothing.
     */
    private static SyncCallback sync(final boolean running) {
        return new SyncCallback() {
            @Override
            public boolean isReady() {
                return running;
            }

            @Override
            public void onDataReady(int[] id, String city, GuideFileStatus result) {
            }
        };
    }

    /**
     * Returns the first ZNAME for the model type and id in 'ku', or null when no row matches, and
     * always closes the cursor.
     */
    private String name(DatabaseManager db, String type, int id) {
        Cursor c = db.rawQuery("select ZNAME from ZTRANSLATION where ZMODELTYPE=? and ZMODELID=? and ZLANGUAGE='ku'",
                new String[]{type, String.valueOf(id)});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void cityAndAreaNamesAreStoredWhileTheSyncRuns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager db = DatabaseManager.getInstance(context);
        // Rows left in the shared database by an earlier run are removed, so the null check after
        // the stopped parse sees only what that parse stored.
        db.execSql("delete from ZTRANSLATION where ZMODELID in (8711, 8712)");

        // folder.newFolder gives the dao its own empty directory.
        GuideDao dao = new GuideDao(CoreDataStack.getInstance(context), folder.newFolder().getPath());
        Localization.parse(new JSONObject(FILE), dao, sync(false));
        dao.commit();
        assertEquals(null, name(db, "city", 8711));

        // The same file parsed again with a running sync stores both names, the city under model
        // type 'city' and the area under 'city_area'.
        Localization.parse(new JSONObject(FILE), dao, sync(true));
        dao.commit();
        assertEquals("Hewl\u00ear", name(db, "city", 8711));
        assertEquals("Qelat", name(db, "city_area", 8712));
    }
}
