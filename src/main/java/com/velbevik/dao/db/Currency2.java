/*
 * Maps currency records and writes each as an active ZCURRENCY row; parseCurrencies splits a JSON
 * document into per-currency JSON strings and feeds them to dao.insertJson as Currency2.
 */
package com.velbevik.dao.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.db.model.DbEntity;
import com.velbevik.dao.sqlite.BatchStatement;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Currency2 extends DbEntity {

    @JsonProperty("id")
    public int id;

    @JsonProperty("symbol")
    public String symbol;

    @JsonProperty("rate")
    public double rate;

    @JsonProperty("name")
    public String name;

    @JsonProperty("long_name")
    public String longName;

    @Override
    public final void bind(BatchStatement stmt, int recordIndex, GuideDao dao) throws Exception {

        stmt.bind(1, id);
        // A negative rate is stored as 0, e.g. -1.5 becomes 0.0 while 0.92 stays 0.92; ZISACTIVE
        // is 1 for every row written here.
        stmt.bind(2, Math.max(0, rate));
        stmt.bind(3, longName);
        stmt.bind(4, name);
        stmt.bind(5, symbol);
        stmt.bind(6, 1);

    }

    @Override
    public final String insertSql() {
        return " INSERT OR REPLACE into ZCURRENCY (ZIDMTRIP, ZRATE, ZLONGNAME, ZNAME, ZSYMBOL,ZISACTIVE) VALUES (?,?,?,?,?,?) ";
    }

    public static void parseCurrencies(String currencyStr, GuideDao dao) throws Exception {
        // Empty input returns before any parsing.
        if (StringUtils.isEmpty(currencyStr)) {
            return;
        }
        JSONArray currenciesArray = new JSONObject(currencyStr).optJSONArray("Currency");
        for (int i = 0; i < currenciesArray.length(); i++) {
            // optString yields each element's JSON text, which insertJson deserializes into a
            // Currency2 and stores.
            dao.insertJson(currenciesArray.optString(i), Currency2.class);
        }
    }
}
