/*
 * Writes a small guide index into a temporary folder, reads it into a GuideBundle through
 * GuideDao.MAPPER, and runs syncGuide for English. Each index entry points to a JSON file by file
 * URI with a timestamp. Three syncs run in order against the same database: the first stores
 * everything, the second with equal timestamps must reload nothing, and the third raises only the
 * city's places file to 200 so that file alone is stored again. ZDATADOWNLOAD, cleared before each
 * test, is where the sync records the file versions it has stored.
 */
package com.velbevik.dao.db.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.CoreDataStack;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.GuideDao;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The guide content: the index and its JSON files become rows of the guide tables, and a file
 * that did not change is not loaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private DatabaseManager db;

    @Before
    public void openDatabase() {
        context = RuntimeEnvironment.getApplication();
        db = DatabaseManager.getInstance(context);
        // the database outlives a test (the app keeps it in a singleton): files that an earlier
        // test recorded would count as unchanged here
        db.execSql("DELETE FROM ZDATADOWNLOAD");
    }

    /**
     * Writes the JSON as UTF-8 into the temporary folder and returns its file: URI for the index's
     * url field, so the sync reads local files.
     */
    private String file(String name, String json) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return file.toURI().toString();
    }

    /**
     * Builds one index entry: the file's URI and the timestamp the sync compares with the one
     * recorded in ZDATADOWNLOAD.
     */
    private String entry(String name, long timestamp, String json) throws Exception {
        return "{\"url\":\"" + file(name, json) + "\",\"timestamp\":" + timestamp + "}";
    }

    /**
     * Only the places file takes cityTimestamp; every other file stays at 100, so changing the
     * argument changes exactly one file between syncs.
     */
    private String index(long cityTimestamp) throws Exception {
        String main = entry("main.json", 100, "{\"Guide\":{\"id\":7,\"name\":\"Erbil\",\"product_sku\":\"erbil\",\"filter_by_city\":1,"
                + "\"has_genius\":0,\"filter_by_city_area\":0,\"is_app\":1,\"subject_conf_id\":3,\"language_conf_id\":4,\"timestamp\":100,"
                + "\"City\":[{\"id\":11,\"name\":\"Erbil\",\"guide_id\":7,\"position\":1,"
                + "\"BoundingBox\":{\"id\":21,\"center_latitude\":36.19,\"center_longitude\":44.01,\"min_latitude\":36.1,\"max_latitude\":36.3,"
                + "\"min_longitude\":43.9,\"max_longitude\":44.1},\"CityArea\":[{\"id\":12,\"name\":\"Citadel\"}]}],"
                + "\"GuideTranslation\":[{\"id\":31,\"lang\":\"en\",\"name\":\"Erbil guide\"}]}}");
        String languages = entry("language_conf.json", 100, "{\"Language\":[{\"id\":1,\"code\":\"en\",\"name\":\"English\",\"position\":1}],"
                + "\"LanguageConfItem\":[{\"id\":1,\"language_conf_id\":4,\"language_id\":1}]}");
        String subjects = entry("subject_conf.json", 100, "{\"SubjectConfItem\":[{\"id\":5,\"subject_conf_id\":3,\"subject_id\":9,\"position\":1}],"
                + "\"SubjectConfCategoryItem\":[{\"id\":6,\"subject_conf_id\":3,\"category_id\":2}]}");
        String subjectNames = entry("subject_conf_en.json", 100, "{\"Subject\":[{\"id\":9,\"name\":\"Sights\",\"is_active\":0}],"
                + "\"Category\":[{\"id\":2,\"subject_id\":9,\"name\":\"Museums\"}]}");
        // Place 100 is in category 2, which subject conf 3 lists; place 101 is in category 77,
        // which it does not, and that is why 101 is later expected hidden.
        String pois = entry("city_main.json", cityTimestamp, "{\"Poi\":[{\"id\":100,\"name\":\"Qal\u00e2t\",\"latitude\":36.19,\"longitude\":44.009,"
                + "\"city_id\":11,\"subject_id\":9,\"category_id\":2},{\"id\":101,\"name\":\"Bazaar\",\"latitude\":36.19,\"longitude\":44.01,"
                + "\"city_id\":11,\"subject_id\":9,\"category_id\":77}]}");
        String poiNames = entry("city_en.json", 100, "{\"PoiTranslation\":[{\"id\":500,\"lang\":\"en\",\"name\":\"Erbil Citadel\",\"poi_id\":100}],"
                + "\"Description\":[{\"id\":600,\"lang\":\"en\",\"text_html\":\"<p>Old</p>\",\"Attraction\":100}]}");
        // Place files sit under cities, then city id 11, then subjects, then subject id 9, with
        // their language files under languages.
        return "{\"timestamp\":100,\"main\":" + main + ",\"language_conf\":{\"id\":4,\"main\":" + languages + "},"
                + "\"subject_conf\":{\"id\":3,\"main\":" + subjects + ",\"languages\":{\"en\":" + subjectNames + "}},"
                + "\"cities\":{\"11\":{\"subjects\":{\"9\":{\"id\":40,\"main\":" + pois + ",\"languages\":{\"en\":" + poiNames + "}}}}}}";
    }

    /**
     * Each sync gets a new GuideDao over a fresh folder on the same CoreDataStack singleton; the
     * returned dao holds the error count the tests assert.
     */
    private GuideDao sync(long cityTimestamp) throws Exception {
        GuideBundle bundle = GuideDao.MAPPER.readValue(index(cityTimestamp), GuideBundle.class);
        GuideDao dao = new GuideDao(CoreDataStack.getInstance(context), folder.newFolder().getPath());
        bundle.syncGuide(new String[]{"en"}, "erbil", "en", dao, null, false, false, true);
        return dao;
    }

    /**
     * Returns the first column of the first row as a string, or null when the query returns no
     * rows.
     */
    private String text(String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void theGuideFilesBecomeRowsAndUnchangedOnesAreNotLoadedAgain() throws Exception {
        assertEquals(0, sync(100).getSyncErrors());

        assertEquals("erbil", text("select ZSKU from ZGUIDE where ZIDMTRIP=7"));
        // The area with id 12 is stored in ZCITY as a row of region type 6 whose parent region is
        // city 11.
        assertEquals("11", text("select ZPARENTREGION from ZCITY where ZIDMTRIP=12 and ZREGIONTYPE=6"));
        assertEquals("city", text("select ZMODELTYPE from ZBOUNDINGBOX where ZMODELID=11"));
        assertEquals("Erbil guide", text("select ZNAME from ZTRANSLATION where ZMODELTYPE='guide' and ZMODELID=7 and ZLANGUAGE='en'"));
        assertEquals("Erbil Citadel", text("select ZNAME from ZTRANSLATION where ZMODELTYPE='poi' and ZMODELID=100"));
        assertEquals("<p>Old</p>", text("select ZTEXTHTML from ZDESCRIPTION where ZPOI=100"));
        // The accented source name is expected in ZNAME_NFD as lowercase with its accent removed.
        assertEquals("qalat", text("select ZNAME_NFD from ZPOI where ZIDMTRIP=100"));
        // the guide's subjects are switched on
        assertEquals("1", text("select ZISACTIVE from ZSUBJECT where ZIDMTRIP=9"));
        // every file is recorded, the skipped preview under the guide's sku
        assertEquals("100", text("select ZTIMESTAMP from ZDATADOWNLOAD where ZFILE='cities' and ZCITYID=11 and ZISMAIN=1"));
        assertEquals("erbil", text("select ZSKU from ZDATADOWNLOAD where ZFILE='preview_pois'"));

        // A favourite mark, the row's primary key and a hand-edited translation are recorded, so
        // the later syncs show what they rewrite.
        db.execSql("update ZPOI set ZFAVORITE=1 where ZIDMTRIP=100");
        String rowId = text("select Z_PK from ZPOI where ZIDMTRIP=100");
        db.execSql("update ZTRANSLATION set ZNAME='edited' where ZMODELTYPE='poi' and ZMODELID=100");

        // same timestamps: nothing is loaded again; the guide's flags are set again, which hides
        // the place outside the guide's categories
        assertEquals(0, sync(100).getSyncErrors());
        // The edit survives, which shows the translation file was not loaded again.
        assertEquals("edited", text("select ZNAME from ZTRANSLATION where ZMODELTYPE='poi' and ZMODELID=100"));
        assertEquals("0", text("select ZHIDDEN from ZPOI where ZIDMTRIP=100"));
        assertEquals("1", text("select ZHIDDEN from ZPOI where ZIDMTRIP=101"));

        // a newer file of the city's places is stored again; the user's marks stay on the place
        assertEquals(0, sync(200).getSyncErrors());
        // The newer places file is recorded with its new timestamp.
        assertEquals("200", text("select ZTIMESTAMP from ZDATADOWNLOAD where ZFILE='cities' and ZCITYID=11 and ZISMAIN=1"));
        // The same Z_PK and the kept favourite mark show the newer file updated place 100's row
        // instead of deleting and inserting it.
        assertEquals(rowId, text("select Z_PK from ZPOI where ZIDMTRIP=100"));
        assertEquals("1", text("select ZFAVORITE from ZPOI where ZIDMTRIP=100"));
        assertEquals("1", text("select ZHIDDEN from ZPOI where ZIDMTRIP=101"));
        // The reloaded place stays active.
        assertTrue(db.exists("ZPOI", "ZIDMTRIP=100 and ZISACTIVE=1"));
    }
}
