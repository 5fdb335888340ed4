/*
 * Feeds JSON answers, shaped like the server's, to VoyageImporter and checks the voyage, visit,
 * tag and destination rows through VoyageQueries, DestinationQueries and raw SQL. Each test first
 * imports a voyage list, because the details call works on a voyage that is already listed. The
 * list import returns 0 when it accepts an answer and -501 when it refuses one. A details import
 * is expected to return -10.
 */
package com.velbevik.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.VoyageQueries;
import com.velbevik.view.BaseMtripActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The agency's voyages as the server sends them: the list replaces the stored voyages and makes
 * the first one the main voyage; one voyage's details become its destination and transport rows,
 * which the trip screens read back.
 */
@RunWith(RobolectricTestRunner.class)
public class VoyageImportTest {

    private DatabaseManager db;
    private BaseMtripActivity activity;

    @Before
    public void open() {
        db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // The activity is built but not created, so no lifecycle runs; it is only the context that
        // importVoyages takes.
        activity = Robolectric.buildActivity(BaseMtripActivity.class).get();
    }

    /**
     * Reads the first column of the first row as a string, whatever its SQL type, so counts and
     * numbers are compared as text. Returns null when there is no row, and closes the cursor in
     * every case.
     */
    private String text(String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A full voyage with its guide sku, type and identifier. PAST carries only an id, name and
     * dates, to show that the other fields are optional.
     */
    private static final String SPRING = "{\"id\":41,\"name\":\"Kurdistan spring\",\"start_date\":\"2030-04-01\",\"end_date\":\"2030-04-10\","
            + "\"first_guide_sku\":\"erbil\",\"voyage_type\":\"default\",\"identifier\":\"KS-41\"}";
    private static final String PAST = "{\"id\":42,\"name\":\"Old trip\",\"start_date\":\"2020-01-02\",\"end_date\":\"2020-01-05\"}";

    @Test
    public void theListReplacesTheVoyagesAndTheFirstIsMain() throws Exception {
        // Both voyages are stored, and the first in the array becomes main.
        assertEquals(0, VoyageImporter.importVoyages(new JSONObject("{\"voyages\":[" + SPRING + "," + PAST + "]}"), activity));

        assertEquals(41, VoyageQueries.getMainVoyageId(db));
        assertEquals("KS-41", VoyageQueries.getMainIdentifier(db));
        // whole days, read as GMT midnight
        assertEquals("1577923200000", text("select ZSTARTDATE from ZVOYAGE where ZIDMTRIP=42"));
        // every listed voyage waits for its details
        assertTrue(VoyageQueries.needsUpdate(db, 41));
        // The main voyage here is SPRING, whose end date lies ahead, so it has not ended.
        assertFalse(VoyageQueries.loadMainVoyage(db, null).hasEnded());

        // a voyage missing from the next list is gone, and the new first one is main
        assertEquals(0, VoyageImporter.importVoyages(new JSONObject("{\"voyages\":[" + PAST + "]}"), activity));
        // After a list holding only PAST, voyage 41 is deleted and 42, now first, is main.
        assertEquals(42, VoyageQueries.getMainVoyageId(db));
        assertEquals("0", text("select count(*) from ZVOYAGE where ZIDMTRIP=41"));

        // an answer without a list is refused and keeps what is stored
        assertEquals(-501, VoyageImporter.importVoyages(new JSONObject("{}"), activity));
        // A refused answer leaves 42 as main, so nothing was cleared before the check failed.
        assertEquals(42, VoyageQueries.getMainVoyageId(db));

        // so is a list with a date that can't be read, and the database stays free for a sync
        // on another thread
        assertEquals(-501, VoyageImporter.importVoyages(new JSONObject("{\"voyages\":[{\"id\":43,\"start_date\":\"1 April 2030\"}]}"), activity));
        // The delete runs on a separate thread and must answer within ten seconds, or get throws a
        // TimeoutException. A hold on the database left by the refused import would surface here,
        // and the answer expected is false.
        assertEquals(Boolean.FALSE, Executors.newSingleThreadExecutor().submit(() -> db.delete("ZVOYAGE", "ZIDMTRIP=43")).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void anOrganizedVoyageKeepsEachVisitOfItsDaysWithItsTimeAndTags() throws Exception {
        // The bare voyage is listed first so that its details can be saved against id 44.
        VoyageImporter.importVoyages(new JSONObject("{\"voyages\":[{\"id\":44,\"name\":\"Zagros tour\"}]}"), activity);
        String details = "{\"voyage\":{\"id\":44,\"voyage_type\":\"organized_trip\",\"start_date\":\"2030-05-01\",\"end_date\":\"2030-05-03\","
                + "\"main_trip\":{\"trip_id\":4400,\"timestamp\":1,\"destinations\":{\"start_date\":\"2030-05-01T00:00:00\",\"end_date\":\"2030-05-03T00:00:00\","
                + "\"visits\":[{\"poi_id\":4501,\"day_number\":1,\"period_type_id\":1,\"start_t\":\"12:30\",\"reminder\":{\"minutes\":30},\"tags\":[71]},"
                + "{\"poi_id\":4502,\"day_number\":2,\"period_type_id\":1,\"start_t\":\"09:00\"},"
                + "{\"poi_id\":4503,\"day_number\":3,\"period_type_id\":1,\"reminder\":{}}]}}}}";

        // The three visits cover a reminder with minutes and a tag, a start time with no reminder,
        // and an empty reminder with no start time.
        assertEquals(-10, VoyageImporter.saveVoyageDetails(db, new JSONObject(details), 44, true, null));

        // a visit without a reminder is kept, and so are the ones after it
        assertEquals("3", text("select count(*) from ZVISIT where ZPOI in (4501,4502,4503)"));
        // a start in the noon hour
        assertEquals("12:30 PM", text("select ZSTART_TIME from ZVISIT where ZPOI=4501"));
        // the first day's tags, as its visits
        assertEquals("1", text("select count(*) from ZMODELTRAVELTAG where ZMODELID=4501 and ZTAG=71"));
    }

    /**
     * The details hold one destination, a flight and a second transport with only a departure and
     * airports. That makes three listed rows, of which only the destination has a guide.
     */
    @Test
    public void theDetailsBecomeDestinationAndTransportRows() throws Exception {
        VoyageImporter.importVoyages(new JSONObject("{\"voyages\":[" + SPRING + "]}"), activity);
        String details = "{\"voyage\":{\"id\":41,\"voyage_type\":\"default\",\"description\":\"Ten days\",\"allow_uber\":true,"
                + "\"voyage_items\":["
                + "{\"destinations\":{\"id\":7001,\"name\":\"Erbil\",\"guide_id\":7,\"guide_name\":\"Erbil\",\"guide_sku\":\"erbil\","
                + "\"start_date\":\"2030-04-01T00:00:00\",\"end_date\":\"2030-04-05T00:00:00\","
                + "\"coordinate\":{\"latitude\":36.19,\"longitude\":44.01}}},"
                + "{\"transport_id\":9001,\"creator_id\":3,\"transports\":{\"id\":9001,\"transport_type\":\"flight\","
                + "\"departure\":\"2030-04-01T10:00:00\",\"arrival\":\"2030-04-01T15:30:00\",\"airline_company\":\"Air\","
                + "\"departure_city\":\"Paris\",\"arrival_city\":\"Erbil\","
                + "\"transport_departure_airport\":{\"iata\":\"CDG\",\"time_zone_region_name\":\"Europe/Paris\"},"
                + "\"transport_arrival_airport\":{\"iata\":\"EBL\"}}},"
                + "{\"transport_id\":9002,\"transports\":{\"id\":9002,\"departure\":\"2030-04-05T09:00:00\","
                + "\"transport_departure_airport\":{\"iata\":\"EBL\"},\"transport_arrival_airport\":{\"iata\":\"CDG\"}}}]}}";

        assertEquals(-10, VoyageImporter.saveVoyageDetails(db, new JSONObject(details), 41, true, null));

        // Once its details are saved, voyage 41 no longer waits for an update.
        assertFalse(VoyageQueries.needsUpdate(db, 41));
        assertTrue(VoyageQueries.hasUber(db));
        // The allow_uber flag in the details is what hasUber reports.
        assertTrue(DestinationQueries.hasDestinationsForVoyage(db, 41));
        // each airport once, in the order met
        assertEquals("cdg_airport,ebl_airport", text("select ZAIRPORT from ZVOYAGE where ZIDMTRIP=41"));
        // the departure read in the airport's own zone (Paris, summer time) and as GMT
        assertEquals(2 * 3600 * 1000L, Long.parseLong(text("select ZSTARTDATE - ZSTARTDATE_TZR from ZDESTINATIONS where ZIDMTRIP=9001")));
        assertEquals("CDG", text("select ZDEPARTURE_IATA from ZDESTINATIONS where ZIDMTRIP=9001"));
        assertEquals("1", text("select ZHASCHECKING from ZDESTINATIONS where ZIDMTRIP=9001"));

        Cursor guides = DestinationQueries.queryDistinctGuides(db);
        try {
            assertTrue(guides.moveToFirst());
            assertEquals("erbil", guides.getString(guides.getColumnIndex("ZGUIDE_SKU")));
            assertEquals(7001, guides.getInt(guides.getColumnIndex("ZDS_ZIDM")));
            // Transports carry no guide, so Erbil is the only distinct guide.
            assertFalse(guides.moveToNext());
        } finally {
            guides.close();
        }

        Cursor list = DestinationQueries.queryDestinationList(db);
        try {
            int shown = 0;
            boolean erbil = false;
            while (list.moveToNext()) {
                shown++;
                erbil |= "erbil".equals(list.getString(list.getColumnIndex("ZGUIDE_SKU")))
                        && "36.19;44.01".equals(list.getString(list.getColumnIndex("ZDESTINATION_GEOPOINT")));
            }
            // One destination plus two transports gives three rows. The Erbil row is found by its
            // sku and its coordinate joined as "latitude;longitude".
            assertEquals(3, shown);
            assertTrue(erbil);
        } finally {
            list.close();
        }
    }
}
