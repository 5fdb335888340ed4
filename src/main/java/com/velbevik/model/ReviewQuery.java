package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.travel.Voyage;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.util.Date;

public final class ReviewQuery {
	/**
	 * True only when a main voyage exists, today lies in its date range and some reviewable POI on
	 * its main trip has no user review text and no positive share id.
	 */
	public static boolean hasUnreviewedPoi(DatabaseManager db) {
		Cursor cursor = null;
		try {
			Voyage voyage = VoyageQueries.loadMainVoyage(DatabaseManager.getInstance(db.context), null);
			if (voyage == null) {
				return false;
			}

			Date[] dates = voyage.dates;
			// dates[0] and dates[1] are read as range start and end, so the array must hold at
			// least two entries.
			if (dates == null || !StringUtils.isDateInRange(dates[0], dates[1], new Date())) {
				return false;
			}

			cursor = db.rawQuery(" select zpoi.z_pk "
					+ " from zvoyage "
					+ "  left join ztrip on ztrip.zidshare=zvoyage.zmaintrip "
					+ " left join zvisit on zvisit.ztrip=ztrip.z_pk "
					+ " left join zpoi on (zvisit.zpoiidshare>0 and zpoi.zidshare=zvisit.zpoiidshare "
					+ " or zvisit.zpoi>0 and zpoi.zidmtrip=zvisit.zpoi ) "
					+ "  left join zUserReview on zvoyage.zidmtrip=zUserReview.zvoyageid "
					+ " and ZUserReview.ZUSERID=" + AppPreferences.getInstance(db.context).getUserAccount(db.context).rating
					+ " and (ZPOI.ZIDSHARE>0 and zUserReview.ZPOIIDSHARE=ZPOI.ZIDSHARE or ZPOI.ZIDMTRIP>0 and zUserReview.ZPOI=ZPOI.ZIDMTRIP)"
					+ "  where zvoyage.zismain = 1 "
					+ "   and ZPOI.zreviewable=1 and ifnull(zUserReview.ztext,'')==''"
					+ "  and (zUserReview.zidshare <1 or zUserReview.zidshare is null ) "
					+ "limit 1 ", null);

			// With every join being LEFT, a row can exist with a null POI; getInt of null gives 0,
			// so checking > 0 excludes it.
			return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		} finally {
			AppUtils.closeCursor(cursor);
		}
	}

	/**
	 * Returns an open cursor the caller must close, or null after a logged error; unlike
	 * hasUnreviewedPoi it does not check voyage dates.
	 */
	public static Cursor queryUnreviewedPois(DatabaseManager db) {
		try {
			return db.rawQuery("select zpoi.z_pk as _id, coalesce(POITRANSLATION.zname,zpoi.zname) as ZA_ZNAME_TRADUCTION"
					+ " from ztrip  "
					+ " left join zvisit on zvisit.ztrip=ztrip.z_pk "
					+ " left join zpoi on (zvisit.zpoiidshare>0 and zpoi.zidshare=zvisit.zpoiidshare or zvisit.zpoi>0 and zpoi.zidmtrip=zvisit.zpoi ) "
					+ "  left join zvoyage on zvoyage.zismain=1 "
					+ " left join zUserReview on zvoyage.zidmtrip=zUserReview.zvoyageid "
					+ "and ZUserReview.ZUSERID=" + AppPreferences.getInstance(db.context).getUserAccount(db.context).rating
					+ " and (ZPOI.ZIDSHARE>0 and zUserReview.ZPOIIDSHARE=ZPOI.ZIDSHARE or ZPOI.ZIDMTRIP>0 and zUserReview.ZPOI=ZPOI.ZIDMTRIP) "
					+ " left join zcity on zcity.zidmtrip=zpoi.zcity "
					+ " left join zguide on zcity.zguide=zguide.zidmtrip "
					+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF "
					+ " and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
					+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
					+ " left join ZLANGUAGE LANGUAGE on case  when "
					+ " (select ZUSERLANGUAGE "
					+ " from zlanguage "
					+ " where ZUSERLANGUAGE=1 "
					+ " limit 1)==1 then LANGUAGE.ZUSERLANGUAGE =1 "
					+ " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP "
					+ " end "
					+ " left join ZTRANSLATION POITRANSLATION on POITRANSLATION.zlanguage=LANGUAGE.ZCODE"
					+ " and POITRANSLATION.ZMODELTYPE='poi' and (ZPOI.ZIDMTRIP = POITRANSLATION.ZMODELID or ZPOI.ZIDshare = POITRANSLATION.ZMODELIDshare) "
					+ " where ztrip.zismain=1"
					+ " and ZPOI.zreviewable=1 and ifnull(zUserReview.ztext,'')==''"
					+ "  and (zUserReview.zidshare <1 or zUserReview.zidshare is null ) "
					+ " group by _id "
					+ " order by ZA_ZNAME_TRADUCTION", null);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		}
	}

	/**
	 * Returns one reviewable POI by z_pk with its translated name and the current user's review,
	 * if any, for the main voyage; the cursor is empty when the POI is not reviewable.
	 */
	public static Cursor queryPoiName(DatabaseManager db, int poiId) {
		try {

			return db.rawQuery("select coalesce(POITRANSLATION.zname,zpoi.zname)"
					+ " as ZA_ZNAME_TRADUCTION,zpoi.zidshare as ZA_ZIDSHARE,ZUserReview.zrating as ZA_ZRATING,ZUserReview.ztext as ZA_USER_REVIEW ,ZUSERREVIEW.ZUSERID as ZR_ZIDSHARE"
					+ " from zpoi "
					+ " left join zvoyage on zvoyage.zismain=1 "
					+ " left join ZUserReview on zvoyage.zidmtrip=ZUserReview.zvoyageid"
					+ " and ZUserReview.ZUSERID=" + AppPreferences.getInstance(db.context).getUserAccount(db.context).rating
					+ " and ( ZPOI.ZIDSHARE>0 and ZUserReview.ZPOIIDSHARE=ZPOI.ZIDSHARE or ZPOI.ZIDMTRIP>0 and ZUserReview.ZPOI=ZPOI.ZIDMTRIP) "
					+ " left join zcity on zcity.zidmtrip=zpoi.zcity "
					+ " left join zguide on zcity.zguide=zguide.zidmtrip "
					+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF "
					+ " and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
					+ " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
					+ " left join ZLANGUAGE LANGUAGE on case  when "
					+ " (select ZUSERLANGUAGE  from zlanguage  where ZUSERLANGUAGE=1  limit 1)==1"
					+ " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP  end "
					+ " left join ZTRANSLATION POITRANSLATION on POITRANSLATION.zlanguage=LANGUAGE.ZCODE and POITRANSLATION.ZMODELTYPE='poi'"
					+ " and (ZPOI.ZIDMTRIP = POITRANSLATION.ZMODELID or ZPOI.ZIDshare = POITRANSLATION.ZMODELIDshare) "
					+ " where  zpoi.z_pk=" + poiId + " and ZPOI.zreviewable=1 ", null);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		}
	}

}
