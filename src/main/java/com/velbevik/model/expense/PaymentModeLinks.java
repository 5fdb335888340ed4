/*
 * Writes payment-mode links into the ZPMCRELATION table and reads them back with localized names.
 * Both methods log and swallow exceptions, returning false or null instead of throwing.
 */
package com.velbevik.model.expense;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalColumns;
import com.velbevik.tools.AppUtils;

import org.json.JSONObject;

public final class PaymentModeLinks {
    /**
     * Shares its table with expense-category links; loadPaymentModes filters on ZPAYMENTMODES
     * above zero, and only rows inserted with a voyageId of -1 are returned by it.
     */
    public static boolean insertPaymentModeLink(DatabaseManager db, JSONObject j, int voyageId) {
        try {
            ContentValues relValues = new ContentValues();
            relValues.put("ZPAYMENTMODES", j.optInt("id"));
            relValues.put("ZVOYAGEID", voyageId);
            relValues.put("ZACTIVE", j.optBoolean("active") ? 1 : 0);

            return db.insert("ZPMCRELATION", relValues) > 0l;
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return false;
    }

    public static Cursor loadPaymentModes(DatabaseManager db) {
        try {
            // The name comes from the translation in the resolved language: the user-flagged
            // language when it matches a code in the selected guide's language config, otherwise
            // the guide's default language. The translation join falls back to the default code
            // when the resolved code is empty. Results are sorted by name.
            String sql = "select  " + JournalColumns.translatedName("ztranslation.zname", "ZPAYMENTMODES.ZNAME")
                    + " as ZPAYMENTMODES_ZNAME ,ZPAYMENTMODES.ZIDMTRIP as ZPAYMENTMODES_ZIDMTRIP,  ZPAYMENTMODES.ZSYMBOL as ZPAYMENTMODES_ZSYMBOL from ZPMCRELATION  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZPAYMENTMODES on ZPAYMENTMODES.zidmtrip=ZPMCRELATION.ZPAYMENTMODES  left join ZTRANSLATION on ZTRANSLATION.ZMODELID=ZPAYMENTMODES.zidmtrip and ztranslation.zmodeltype='payment_modes'  and case when ifnull( LANGUAGE.ZCODE , '') = ''  then  ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE else ztranslation.zlanguage=LANGUAGE.ZCODE end  where  ZPMCRELATION.ZPAYMENTMODES>0 and ZPMCRELATION.ZVOYAGEID=-1 order by ZPAYMENTMODES_ZNAME asc ";
            // The caller owns the returned cursor and must close it; null means the query threw.
            return db.rawQuery(sql, null);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        return null;
    }


}
