/*
 * Checks how UserRating stores place ratings, grouped by city sku. Setup adds two cities with one
 * place in each. pending lists the ratings still waiting for one city as "rating@guideId" pairs.
 * The test rates a place, rates it again, marks one city as sent and checks that the other city is
 * untouched.
 */
package com.velbevik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The user's ratings of places: one rating per place (a new one replaces it), waiting for the
 * upload of its city's suggestions, sent with the place's guide id, then marked as sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiRatingTest {

    private DatabaseManager db;
    private int citadel;
    private int park;

    @Before
    public void places() {
        db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        db.execSql("insert or replace into ZCITY (ZIDMTRIP, ZSKU, ZNAME) values (8500, 'rating_city', 'Erbil')");
        db.execSql("insert or replace into ZCITY (ZIDMTRIP, ZSKU, ZNAME) values (8510, 'other_city', 'Duhok')");
        db.execSql("insert or replace into ZPOI (ZIDMTRIP, ZNAME, ZCITY) values (8501, 'Citadel', 8500)");
        db.execSql("insert or replace into ZPOI (ZIDMTRIP, ZNAME, ZCITY) values (8511, 'Park', 8510)");
        citadel = db.findRowId(8501, "ZPOI");
        park = db.findRowId(8511, "ZPOI");
    }

    /**
     * Column 0 is the rating as a float and column 1 is the place's guide id, so a 5 for place
     * 8501 prints as "5.0@8501".
     */
    private String pending(String city) {
        Cursor c = UserRating.findUnsuggestedRatings(db, city);
        StringBuilder rows = new StringBuilder();
        try {
            while (c.moveToNext()) {
                rows.append(c.getFloat(0)).append('@').append(c.getInt(1)).append(' ');
            }
        } finally {
            c.close();
        }
        return rows.toString().trim();
    }

    @Test
    public void aRatingWaitsForItsCitysUploadUntilSent() {
        // 1 is returned for a new rating.
        assertEquals(1, UserRating.saveRating(db, citadel, 4f));
        // rating the place again replaces its rating
        assertEquals(-1, UserRating.saveRating(db, citadel, 5f));
        UserRating.saveRating(db, park, 2f);

        assertTrue(UserRating.hasUnsuggestedRating(db, "rating_city"));
        // sent under the place's guide id
        assertEquals("5.0@8501", pending("rating_city"));

        // markAsSuggested works per city sku and returns true after marking this city's rating.
        assertTrue(UserRating.markAsSuggested(db, "rating_city"));
        assertFalse(UserRating.hasUnsuggestedRating(db, "rating_city"));
        assertEquals("", pending("rating_city"));
        // the other city's rating still waits
        assertEquals("2.0@8511", pending("other_city"));
    }
}
