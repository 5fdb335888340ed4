/*
 * Before each test, every guide is deselected and guide 70 is made the selected one. Its city, 71,
 * uses currency 501 (EUR, rate 1.0), and USD is stored with rate 1.1. chooseHomeCurrency stores a
 * currency code under "currencyKey" and clears three AppState fields.
 * GuideUtils.formatApproxPrice(price, db) then formats the price from that currency and the
 * selected guide's city.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velbevik.dao.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Prices of the guide are in its city's currency; when the user's home currency differs, the
 * lists show the price converted into it (price x home rate / city rate), else the price with
 * the city currency's symbol.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyConversionTest {

    private Context context;
    private DatabaseManager db;

    @Before
    public void guideInEuros() {
        context = RuntimeEnvironment.getApplication();
        db = DatabaseManager.getInstance(context);
        // Deselecting every guide first leaves guide 70 as the only selected one.
        db.execSql("update ZGUIDE set ZISSELECTED=0");
        db.execSql("insert or replace into ZCURRENCY (ZIDMTRIP, ZNAME, ZLONGNAME, ZSYMBOL, ZRATE) values (?,?,?,?,?)",
                new String[]{"501", "EUR", "Euro", "\u20ac", "1.0"});
        db.execSql("insert or replace into ZCURRENCY (ZIDMTRIP, ZNAME, ZLONGNAME, ZSYMBOL, ZRATE) values (?,?,?,?,?)",
                new String[]{"502", "USD", "US dollar", "$", "1.1"});
        db.execSql("insert or replace into ZREGIONTYPE (ZIDMTRIP, ZSKU) values (?,?)", new String[]{"3", "city"});
        db.execSql("insert or replace into ZGUIDE (ZIDMTRIP, ZSKU, ZISSELECTED) values (?,?,1)", new String[]{"70", "euroguide"});
        // The city row ties guide 70, region type 3 (sku "city") and currency 501 together.
        db.execSql("insert or replace into ZCITY (ZIDMTRIP, ZGUIDE, ZREGIONTYPE, ZCURRENCY) values (?,?,?,?)", new String[]{"71", "70", "3", "501"});
    }

    /** As the settings screen does when the user picks a home currency. */
    private void chooseHomeCurrency(String code) {
        AppState state = AppState.getInstance(context);
        state.setDistanceFormat(null);
        state.setCurrentRoute(null);
        state.setSelectedRoute(null);
        AppPreferences.getInstance(context).setString2("currencyKey", code);
    }

    @Test
    public void aPriceIsShownInTheHomeCurrency() {
        chooseHomeCurrency("USD");
        // The price is converted as 100 × 1.1 / 1.0 = 110. It is shown with a leading space, "≈"
        // and the $ symbol, with no decimals.
        assertEquals(" \u2248$110", GuideUtils.formatApproxPrice(100, db));
    }

    @Test
    public void aPriceInTheHomeCurrencyKeepsItsSymbol() {
        chooseHomeCurrency("EUR");
        // When the home currency is the city's, the amount is not converted and is followed by a
        // space and the city currency's symbol.
        assertEquals("100 \u20ac", GuideUtils.formatApproxPrice(100, db));
        // no price below one unit
        assertEquals("", GuideUtils.formatApproxPrice(0.5, db));
    }
}
