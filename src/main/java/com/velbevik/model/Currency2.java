/*
 * Loads currencies from the ZCURRENCY table into plain value objects, either as a full list, by
 * ZIDMTRIP id, by ZNAME code, or as the currency of the city of the selected guide. Lookups by id
 * or code fall back to the USD row when nothing matches or the query throws. If USD is missing
 * too, they return a blank object with id 0, which isValid rejects. loadSelected and loadCached
 * keep their results in two separate AppState slots unless ignoreCache is set. Equality compares
 * the "name(symbol)" text case-insensitively.
 */
package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Locale;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalColumns;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

public final class Currency2 {
	
	/**
	 * Filled from ZIDMTRIP; it stays 0 when no row was found or the object came from loadSelected,
	 * and isValid then reports false.
	 */
	public int currencyId;
	public String longName;
	public String name;
	public String symbol;
	public double rate;
	
	public Currency2() {
		
	}
	
	public Currency2(int currencyIdMtrip) {
		this.currencyId = currencyIdMtrip;
	}
	
	/**
	 * Errors are logged and the rows read before the failure are returned, so the list may be
	 * partial or empty but is never null.
	 */
	public static ArrayList<Currency2> loadAll(DatabaseManager db) {
		ArrayList<Currency2> currencies = new ArrayList<Currency2>();
		Cursor curPlace = null;
		try{
			// No selection is given, so every currency row is read.
			curPlace = db.query("zcurrency", JournalColumns.COLUMNS, null, new String[] {}, "zname");
			while (curPlace!=null && curPlace.moveToNext()) {
				Currency2 currency = new Currency2();
				currency.name = curPlace.getString(curPlace.getColumnIndex("ZNAME"));
				currency.longName = curPlace.getString(curPlace.getColumnIndex("ZLONGNAME"));
				currency.symbol = curPlace.getString(curPlace.getColumnIndex("ZSYMBOL"));
				currency.rate = curPlace.getDouble(curPlace.getColumnIndex("ZRATE"));
				currency.currencyId = curPlace.getInt(curPlace.getColumnIndex("ZIDMTRIP"));
				currencies.add(currency);
			}
		}
		catch(Throwable e){
			AppUtils.logError(e, false);
		}
		finally{			
			AppUtils.closeQuietly(curPlace);
		}
		
		return currencies;
	}
	
	/**
	 * Never returns null: a missing code or a query error is answered with the result of findUsd.
	 */
	private static Currency2 findByName(DatabaseManager db, String currencyCode) {
		Currency2 currency = new Currency2();
		Cursor cur = null;
		try{	
			cur = db.query("ZCURRENCY", JournalColumns.COLUMNS, "ZNAME=?", new String[]{ currencyCode });
			if(cur != null && cur.moveToFirst()) {
				
				String name = cur.getString(cur.getColumnIndex("ZNAME"));
				String longName = cur.getString(cur.getColumnIndex("ZLONGNAME"));
				String symbol = cur.getString(cur.getColumnIndex("ZSYMBOL"));
				
				currency.name = name;
				currency.longName = longName;
				currency.symbol = symbol;
				currency.rate = cur.getDouble(cur.getColumnIndex("ZRATE"));
				currency.currencyId = cur.getInt(cur.getColumnIndex("ZIDMTRIP"));
				
			} else {
				// For example, a code such as "XYZ" that has no row yields the USD currency
				// instead.
				currency = findUsd(db);
			}
		}
		catch(Throwable e){
			AppUtils.logError(e, false);
			currency = findUsd(db);
		}
		finally{		
		
			AppUtils.closeQuietly(cur);
		}	
		return currency;
	}
	
	/**
	 * Last-resort lookup with no further fallback. On a miss or an error it returns a Currency2
	 * with id 0 and null name, symbol and long name.
	 */
	private static Currency2 findUsd(DatabaseManager db) {
		Currency2 currency = new Currency2();
		Cursor cur = null;
		try{	
			String currencyCode = "USD";
			cur = db.query("ZCURRENCY", JournalColumns.COLUMNS, "ZNAME=?", new String[]{ currencyCode });
			if(cur != null && cur.moveToFirst()) {
				
				String name = cur.getString(cur.getColumnIndex("ZNAME"));
				String longName = cur.getString(cur.getColumnIndex("ZLONGNAME"));
				String symbol = cur.getString(cur.getColumnIndex("ZSYMBOL"));
				
				currency.name = name;
				currency.longName = longName;
				currency.symbol = symbol;
				currency.rate = cur.getDouble(cur.getColumnIndex("ZRATE"));
				currency.currencyId = cur.getInt(cur.getColumnIndex("ZIDMTRIP"));
				
			}
		}
		catch(Throwable e){
			AppUtils.logError(e, false);
		}
		finally{		
			AppUtils.closeQuietly(cur);
		}	
		return currency;
	}
	
	/**
	 * Same mapping and USD fallback as findByName, keyed on ZIDMTRIP; the int id is passed as a
	 * string argument.
	 */
	public static Currency2 findById(DatabaseManager db_, int currencyId) {
		Currency2 currency = new Currency2();
		Cursor cur = null;
		try{	
			cur = db_.query("ZCURRENCY", JournalColumns.COLUMNS, "ZIDMTRIP=?", new String[]{ String.valueOf(currencyId) });
			if(cur != null && cur.moveToFirst()) {
				
				String name = cur.getString(cur.getColumnIndex("ZNAME"));
				String longName = cur.getString(cur.getColumnIndex("ZLONGNAME"));
				String symbol = cur.getString(cur.getColumnIndex("ZSYMBOL"));
				
				currency.name = name;
				currency.longName = longName;
				currency.symbol = symbol;
				currency.rate = cur.getDouble(cur.getColumnIndex("ZRATE"));
				currency.currencyId = cur.getInt(cur.getColumnIndex("ZIDMTRIP"));
			} else {
				currency = findUsd(db_);
			}
		}
		catch(Throwable e){
			AppUtils.logError(e, false);
			currency = findUsd(db_);
		}
		finally{	
			AppUtils.closeQuietly(cur);
		}	
		
		return currency;
	}

	/**
	 * Goes through the AppState cache, using the context held by the DatabaseManager.
	 */
	public static Currency2 findForUser(DatabaseManager db_) {
		return loadSelected(db_, db_.context, false);
	}

	
	/**
	 * Joins the selected guide to its city-type city and to that city's currency. The result may
	 * be null, and currencyId is never set here because the query does not read it.
	 */
	public static Currency2 loadSelected(DatabaseManager db_, Context context, boolean ignoreCache) {
		// Only a non-null cached value counts as a hit; a cached null makes the query run again.
		if(!ignoreCache && AppState.getInstance(context).getSelectedRoute() != null)
        	return AppState.getInstance(context).getSelectedRoute();
		String query = " SELECT zcurrency.zname,zcurrency.zlongname,zcurrency.zsymbol,zcurrency.zrate "
				+ "FROM zguide "
				+ "LEFT JOIN zregiontype ON zregiontype.zsku='city' "
				+ "LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype "
				+ "LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency "
				+ "WHERE  zguide.zisselected=1 "
				+ "LIMIT 1 ";
		Cursor cur = null;
		Currency2 currency = null;
		try{
			cur = db_.rawQuery(query, null);
			// LIMIT 1 gives at most one row. When its currency name is NULL or empty because a
			// left join matched nothing, the loop ends and currency stays null.
			while(cur != null && cur.moveToNext())
			{
				String name = cur.getString(0);
				if(StringUtils.isEmpty(name))
					continue;
				
				currency = new Currency2();
				currency.name = name;
				currency.longName = cur.getString(1);
				currency.symbol = cur.getString(2);
				currency.rate = cur.getDouble(3);
				// the first row with a currency name wins
				break;
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally{
			AppUtils.closeQuietly(cur);
		}
		// With ignoreCache the fresh result is returned without overwriting the cached value.
		if (!ignoreCache) 
			AppState.getInstance(context).setSelectedRoute(currency);
		return currency;
	}
	
	/**
	 * Uses the AppState "current" slot, which is separate from the slot loadSelected uses, and
	 * resolves misses through findByLocale. It returns null only when something here throws.
	 */
	public static Currency2 loadCached(DatabaseManager db_, boolean ignoreCache) {
		try {
			Currency2 currency = null;
			if(!ignoreCache){
	        	currency = AppState.getInstance(db_.context).getCurrentRoute();
	        	if(currency!=null)
	        		return currency;
	        }
	        currency = findByLocale(db_);
	        if(!ignoreCache)
	        	AppState.getInstance(db_.context).setCurrentRoute(currency);
	        return currency;
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
        return null;
	}
	
    /**
     * The "currencyKey" preference overrides the default, which is the code of the currency
     * GuideUtils derives from Locale.getDefault().
     */
    public static Currency2 findByLocale(DatabaseManager db) {
    	Currency2 currency = null;
		try {
			String currencyCode = AppPreferences.getInstance(db.context).getString("currencyKey", GuideUtils.getCurrencyFromLocale(Locale.getDefault()).getCurrencyCode());
			currency = findByName(db, currencyCode);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			// Reached only when the preference or locale lookup throws, because findByName catches
			// its own query errors.
			if(db!=null)
			try {
				currency = findUsd(db);
			} catch (Exception e1) {
				AppUtils.logError(e, false);
			}
		}
        return currency;
    }
	
	
	
	@Override
	public boolean equals(Object o) {
		// Matches any object whose toString text is equal ignoring case. So ("usd","$") equals
		// ("USD","$"), and two blank objects both render "null(null)" and are equal.
		if ((o==null) || !(toString().equalsIgnoreCase(o.toString())))
			return false;
		else
			return true;
	}
	
	@Override
	public String toString() {
		return name + "("+symbol+")";
	}
	
	/**
	 * Requires both a positive id and a non-empty name.
	 */
	public final boolean isValid() {		
		return currencyId>0 && !StringUtils.isEmpty(name);
	}
	
}
