/*
 * Reads and maintains the destinations of the main voyage (ZVOYAGE rows with zismain=1) together
 * with their ZTRANSLATION names, airline links and stored visit and JSON data, all through raw
 * SQLite statements on DatabaseManager. queryDestinationList builds the display cursor. It joins
 * each destination to its trip visits and to translations in one resolved language, and packs
 * lists into strings with '---###---' and '_#_' separators; cruiseDayIndex and getFirstVisitInfo
 * then read single columns of that cursor. getUpcomingStartTime and getCurrentStartDate run the
 * same next-24-hours query and read different columns of it. clearDestinations reads the rows to
 * drop their preference keys before deleting them, then deletes the voyages.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.common.DateUtils;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalColumns;
import com.velbevik.dao.query.VoyageColumns;
import com.velbevik.model.travel.SelectedGuides;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;

import java.util.Calendar;

/**
 * Methods that open a Cursor and return it leave closing to the caller; the others close theirs
 * through AppUtils.closeCursor in finally. Methods with a try block log failures with
 * AppUtils.logException and hand back null, false or a fallback value instead of throwing.
 */
public final class DestinationQueries {

    public static int defaultCount = 4;

    /**
     * Returns the main voyage's shown destinations as one cursor with an _id column, or null when
     * building or running the query throws. The inner select yields a row per destination, visit
     * and airline match; the outer select groups and orders them. All translations use one
     * language: the user language (ZUSERLANGUAGE=1) when it belongs to the 'app' guide's language
     * configuration, else that configuration's default language.
     */
    public static Cursor queryDestinationList(DatabaseManager db) {
        try {
            // ZDS_ZNAME takes the POI translation when zpoi_id>0, else the user POI one when
            // zuser_poi>0, else the destination one, each falling back to ZGUIDENAME.
            // ZDS_ZTRIPGEOPOINT joins 'lat;lon' pairs with ':' for stops of the same cruise inside
            // the MapUtils bounds. max_day counts days inclusively: a voyage ending 172800000 ms
            // after its start gives 2+1=3. The three guide lists hold entries split by '_#_', each
            // made of sku, name, id and departure IATA split by '---###---', with -1 for a missing
            // IATA. ZDS_CRUISE_START_DATE is -1 outside cruise stops.
            final StringBuilder query = new StringBuilder(" select * from (  select " + JournalColumns.columns(new String[]{
                    "ZDESTINATIONS.z_pk as _id",
                    "coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME) as ZDS_GUIDENAME",
                    "ZDESTINATIONS.zstartdate as zdestinations_zstartdate",
                    "ZDESTINATIONS.zenddate as ZDESTINATIONS_zenddate",
                    "ZDESTINATIONS.zidmtrip as ZDS_ZIDM",
                    "ZDESTINATIONS.zguidesku as ZGUIDE_SKU",
                    "zvoyage.zidmtrip as ZVOYAGE_ZIDMTRIP",
                    "ZDESTINATIONS.ZARRIVAL_CITY",
                    "ZDESTINATIONS.ZDEPARTURE_CITY",
                    "ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE",
                    " case when zdestinations.zpoi_id>0  then coalesce(DESTINATIONPOITRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  case when zdestinations.zuser_poi>0 then coalesce(DESTINATIONPOIUSERTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  else  coalesce(DESTINATIONTRANSLATION.zname,ZDESTINATIONS.ZGUIDENAME)  end  end as ZDS_ZNAME",
                    "ZDESTINATIONS.ZARRIVAL_IATA",
                    "ZDESTINATIONS.ZDEPARTURE_IATA",
                    "ZDESTINATIONS.ZNAME as ZDS_ZNAME2",
                    "ZDESTINATIONS.ZDEPARTURE_HAS_TIME",
                    "ZAIRLINECOMPANY.ZURL",
                    "ZDESTINATIONS.ZAIRLINE_COMPANY",
                    "ZDESTINATIONS.zstartdate_tzr",
                    "ZVOYAGE.ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION",
                    "ZDESTINATIONS.ZPOI_ID as ZPOI_ID",
                    "ZDESTINATIONS.ZUSER_POI as ZUSER_POI",
                    "ZDESTINATIONS.zaddress",
                    "ZDESTINATIONS.ZVISITS",
                    "ZVOYAGE.zhas_acco_checkin",
                    "ZDESTINATIONS.zrv_code",
                    "ZDESTINATIONS.zrv_phone",
                    "ZDESTINATIONS.ZIDLOCAL",
                    "ZDESTINATIONS.zhasacco as ZHAS_BOOK_ACCO",
                    "ZDESTINATIONS.zhaschecking as ZHAS_CHEKING",
                    "ZDESTINATIONS.zhasbookairport as ZHAS_BOOKING_AIRPORT",
                    "ZDESTINATIONS.ZDATA as ZDATA",
                    "ZDESTINATIONS.ZTO_LAYOVER_REMAINING_TIME as ZTO_LAYOVER_REMAINING_TIME",
                    "ZDESTINATIONS.Z_IS_AIRPORT_TRANSFER_HIDDEN as Z_IS_AIRPORT_TRANSFER_HIDDEN",
                    "ZDESTINATIONS.Z_IS_CHECKING_HIDDEN as Z_IS_CHECKING_HIDDEN",
                    "ZDESTINATIONS.zidmtrip as ZIDSHARE",
                    "ZVOYAGE.zjson as ZZVOYAGEJSON",
                    "ZVOYAGE.ZSTARTDATE as ZVOYAGE_ZSTARTDATE",
                    "ZVOYAGE.ZENDDATE as ZVOYAGE_ZENDDATE",
                    "ZVOYAGE.ZNAME as ZVOYAGE_ZNAME",
                    "ZDESTINATIONS.ZDAY as ZDS_ZDAY",
                    "ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP",
                    " (ZDESTINATIONS.zlatitude || ';'  || ZDESTINATIONS.zlongitude) as  ZDESTINATION_GEOPOINT",
                    "   ( SELECT VISIT.Z_pk  FROM ZVISIT VISIT LEFT JOIN  zpoi poiidshare ON poiidshare.zidshare = VISIT.zpoiidshare  LEFT JOIN zpoi poiidmtrip ON poiidmtrip.zidmtrip = VISIT.ZPOI  LEFT JOIN zpoi poilocal ON poilocal.zidshare = VISIT.ZPOIIDLOCAL  left join zsubject poisharesubject on poisharesubject.zidmtrip=poiidshare.zsubject  left join zsubject poiidmdtripsubject on poiidmdtripsubject.zidmtrip=poiidmtrip.zsubject  left join zsubject poilocalsubject on poilocalsubject.zidmtrip=poilocal.zsubject  WHERE  ztrip.z_pk = VISIT.ztrip AND  VISIT.zdaynumber = ZDESTINATIONS.ZDAY    and  ( poiidshare.z_pk > 0 or  poiidmtrip.z_pk > 0 or  poilocal.z_pk > 0)   AND (  VISIT.zperiodtype != 7  OR (VISIT.zperiodtype = 7 AND ( VISIT.zorderinperiod  > 0  OR    ( select description.z_pk from zdescription description where   (  VISIT.zpoiidshare>0 and description.zlanguage==LANGUAGE.ZCODE and description.zpoiidshare=VISIT.zpoiidshare      OR   VISIT.ZPOI>0  and description.zlanguage==LANGUAGE.ZCODE and description.ZPOI=VISIT.ZPOI      OR   VISIT.ZPOIIDLOCAL!=null  and description.zlanguage==LANGUAGE.ZCODE and description.ZPOIIDLOCAL=VISIT.ZPOIIDLOCAL      ) and ifnull(description.ztexthtml,'')!=''  limit 1    )>0    )          )    )  LIMIT 1              )   AS  ZHASVISIT",
                    "(select CASE when ifnull(POITRANSLATION.zname,'')!='' THEN POITRANSLATION.zname else zpoi.zname end ||'---###---'||ifnull(zpicture.ZIMAGEFILENAME,'') ||'---###---'|| ifnull(zpicture.zidmtrip,'-1')   || '---###---' || ifnull(zpicture.zuri, '') from ZPOI  LEFT JOIN zpicture ON ZPOI.zidshare=zpicture.zpoiidshare  LEFT JOIN ZTRANSLATION POITRANSLATION ON POITRANSLATION.ZMODELTYPE='poi'  AND POITRANSLATION.zlanguage=LANGUAGE.ZCODE  AND POITRANSLATION.zmodelidshare=ZPOI.zidshare  where  ZPOI.zidshare>0 AND ZPOI.zidshare=ZVISIT.zpoiidshare  limit 1) as ZFIRSTVISITINFO",
                    "    CASE WHEN ZDESTINATIONS.ZCRUISEID > 0 AND ifnull(ZDESTINATIONS.Ztransport_type, '') == 'cruise_type'  THEN   (  SELECT group_concat(DEST.zlatitude || ';' || DEST.zlongitude,':')  from zdestinations DEST  WHERE  DEST.zvoyageid = zvoyage.zidmtrip  AND DEST.zshowindestination=1   AND (DEST.ZCRUISEID =ZDESTINATIONS.ZCRUISEID  AND ifnull(DEST.Ztransport_type, '') != 'cruise_type')  AND ( DEST.zlatitude between "
                            + MapUtils.minLatitude + " and " + MapUtils.maxLatitude + " ) AND ( DEST.zlongitude between    "
                            + MapUtils.minLongitude + " and " + MapUtils.maxLongitude
                            + "  )  )    ELSE null  END  as ZDS_ZTRIPGEOPOINT",
                    " zdestinations.ZCRUISEID as ZDS_CRUISEID",
                    "zdestinations.ZENDTIME as ZDS_ENDTIME",
                    "zdestinations.ZSTARTTIME as ZDS_STARTTIME",
                    " (select DEST.z_pk from zdestinations DEST  where  DEST.zvoyageid=zvoyage.zidmtrip  and  (DEST .ZCRUISEID>0 or ifnull(DEST .Ztransport_type,'')=='cruise_type'  ) limit 1  )>0  as "
                            + VoyageColumns.voyageHasCruise,
                    " ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as  " + VoyageColumns.voyageExpiration,
                    " ZVOYAGE.ZUSERSHIPSTOPLAT as  " + VoyageColumns.voyageShipLat,
                    " ZVOYAGE.ZUSERSHIPSTOPLON as  " + VoyageColumns.voyageShipLon,
                    " case when ZDESTINATIONS .ZCRUISEID>0 and ifnull(ZDESTINATIONS .Ztransport_type,'')!='cruise_type' then  (select    DEST.zstartdate    from ZDESTINATIONS DEST where  DEST.zvoyageid=zdestinations.zvoyageid and DEST .ZCRUISEID=ZDESTINATIONS .ZCRUISEID  and DEST .Ztransport_type=='cruise_type'  limit 1 )  else -1 end as ZDS_CRUISE_START_DATE",
                    " ( (( zvoyage.zenddate -zvoyage.zstartdate  )/(60*60*24*1000) )+1) as max_day",
                    " ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || DEST_CONT_zguideid  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1),'_#_') from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid  , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , DEST_CONT.zguidename as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate  or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')   and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_LIST",
                    " ( select group_concat(DEST_CONT_zguidesku  || '---###---' || DEST_CONT_zguidename  || '---###---' || ifnull(DEST_CONT_zguideid,-1)  || '---###---' || ifnull(DEST_CONT_ZDEPARTURE_IATA,-1),'_#_') from (  select DEST_CONT.zidmtrip as DEST_CONT_zguideid , DEST_CONT.zguidesku as DEST_CONT_zguidesku  , case when DEST_CONT.ZGUIDEID>0 then DEST_CONT.zguidename else DEST_CONT.zname end as DEST_CONT_zguidename  , DEST_CONT.ZDEPARTURE_IATA as DEST_CONT_ZDEPARTURE_IATA from ZDESTINATIONS DEST_CONT  where DEST_CONT.zvoyageid=zvoyage.zidmtrip  and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND (  ZDESTINATIONS.zstartdate is null  and DEST_CONT.zstartdate is null  or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate   or ((ZVOYAGE.ZTRAVELTYPE = 'null'  or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')   and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) )  order by DEST_CONT.zstartdate asc , DEST_CONT.zenddate asc  )  ) as ZDS_GUIDE_MAP_LIST",
                    " (select group_concat(DEST_CONT_zguidesku ,'_#_')  from  (select distinct  DEST_CONT.zguidesku as DEST_CONT_zguidesku  from ZDESTINATIONS DEST_CONT  where  DEST_CONT.zvoyageid=zvoyage.zidmtrip   and DEST_CONT.ZSHOWINDESTINATION=1  and DEST_CONT.ZISACCOMMODATION!=1  AND ( ZDESTINATIONS.zstartdate is null and  DEST_CONT.zstartdate is null or DEST_CONT.zstartdate=ZDESTINATIONS.zstartdate  or DEST_CONT.zenddate=ZDESTINATIONS.zstartdate  or ((ZVOYAGE.ZTRAVELTYPE = 'null' or ifnull(ZVOYAGE.ZTRAVELTYPE,'')=='')   and ZDESTINATIONS.zstartdate is null and ZDESTINATIONS.ZIDMTRIP=DEST_CONT.ZIDMTRIP ) ) ))  as ZDS_GUIDE_SKU_LIST",
                    "zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE",
                    "ZDESTINATIONS.ZIDENTIFIER as ZDESTINATIONS_ZIDENTIFIER",
                    "(  select max(zenddate) from ZDESTINATIONS DEST  where  ZDESTINATIONS.zidmtrip=dest.zidmtrip  and ((DEST.ZPOI_ID <1 or  DEST.ZPOI_ID is null)  and (DEST.ZUSER_POI is null or DEST.ZUSER_POI <1)) )  AS REAL_END_DATE",
                    " zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE",
                    " (select zsubject.zidmtrip FROM zsubject                        left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject                       left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf                       left join ZCITY CITY on zguide.zidmtrip=CITY.zguide                         left join zpoi on zpoi.zcity=city.zidmtrip                        WHERE               zguide.zsku=  ZDESTINATIONS.zguidesku                        AND zsubject.ztype='tour'                       AND zsubject.zidmtrip in (select ZACTIVEITEM.zidmtrip from ZACTIVEITEM   where ZACTIVEITEM.zisactive==1 and ZACTIVEITEM.zvoyageid=zvoyage.zidmtrip )                       AND ZPOI.zsubject=zsubject.zidmtrip                        AND ZPOI.ZISACTIVE==1                       AND ifnull(zpoi.ZHIDDEN,0) !=1                        LIMIT 1) AS ZDS_ZSUBJECT_TOUR"})
                    + " from ZVOYAGE  LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip  AND ZDESTINATIONS.ZSHOWINDESTINATION=1  LEFT JOIN ztrip ON ztrip.zidshare=zdestinations.ZMAINTRIP  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  AND zvisit.zdaynumber=ZDESTINATIONS.ZDAY  AND zvisit.zperiodtype="
                    + DateUtils.ALL.value
                    + " LEFT JOIN zguide ON zguide.zguidetype='app'  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZTRANSLATION DESTINATIONTRANSLATION ON DESTINATIONTRANSLATION.ZMODELTYPE='Destination'  AND DESTINATIONTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONTRANSLATION.zmodelid=ZDESTINATIONS.zidmtrip  LEFT JOIN ZTRANSLATION DESTINATIONPOITRANSLATION ON DESTINATIONPOITRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOITRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONPOITRANSLATION.zmodelid=ZDESTINATIONS.zpoi_id  LEFT JOIN ZTRANSLATION DESTINATIONPOIUSERTRANSLATION ON DESTINATIONPOIUSERTRANSLATION.ZMODELTYPE='poi'  AND DESTINATIONPOIUSERTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONPOIUSERTRANSLATION.zmodelidshare=ZDESTINATIONS.zuser_poi LEFT JOIN ZAIRLINECOMPANY ON ZAIRLINECOMPANY.ZDESTINATIONS=ZDESTINATIONS.z_PK  AND ZAIRLINECOMPANY.zlanguage=LANGUAGE.ZCODE  where  zvoyage.zidmtrip>0  AND zvoyage.zismain=1  ORDER BY  ZDESTINATIONS.z_pk desc , ZVISIT.zorderinperiod desc )  group by  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN ZDS_ZIDM else CASE WHEN ZDS_ZDAY >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_ZDAY else _id end end , CASE WHEN ZDS_ZDAY >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_TRANSPORT_TYPE else _id end  ORDER BY CASE WHEN ZDS_TRANSPORT_TYPE ='TT_SS' THEN 1 else 0 end asc , CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN _id  end asc , CASE  WHEN ZDS_ZMAINTRIP>0  AND ( ZDS_ZDAY ==1 or ZDS_ZDAY ==0  )  AND ifnull( ZDS_TRANSPORT_TYPE,'')!='' THEN 0  else 1  end asc , CASE  WHEN ZDS_ZMAINTRIP>0 AND ZDS_ZDAY ==max_day AND ifnull( ZDS_TRANSPORT_TYPE,'')!='' THEN 0  else 1  end desc , CASE WHEN ZDS_ZMAINTRIP>0 THEN ZDS_ZDAY end  asc , CASE  WHEN ZDS_ZMAINTRIP>0 and ZVOYAGE_ZTRAVELTYPE=='organized_trip_2'  AND ZDS_ZDAY !=max_day  AND ZDS_ZDAY !=1  AND ifnull(ZDS_TRANSPORT_TYPE,'')!=''  THEN zdestinations_zstartdate  else 0  end asc ,  CASE  WHEN ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'') =='' THEN  _id end desc  , CASE  WHEN ZDS_ZMAINTRIP<1 THEN  _id end asc "
            );
            // The outer GROUP BY keeps one row per destination server id for 'default_new'
            // voyages, one per day for main-trip rows with a day and no transport type, and one
            // per _id otherwise. The ORDER BY puts 'TT_SS' rows last, then for other travel types
            // places main-trip transport rows of day 0 or 1 first and those of the last day after
            // the rest, sorts main-trip rows by day, and ends with _id as the final key.
            return db.rawQuery(query.toString(), null);
        } catch (final Throwable t) {
            // Catching Throwable means any failure, not only a database error, ends in a log entry
            // and the null below.
            AppUtils.logException(t, false);
        }
        return null;
    }

    /**
     * Returns the 1-based day of the cruise that contains time, for a cursor positioned on a
     * queryDestinationList row. Both instants go through StringUtils.normalizeDay and the
     * millisecond gap is turned into days and rounded up: a gap of 1.5 days gives ceil 2, plus 1
     * is day 3, and a gap of exactly 0 gives day 1.
     */
    public static int cruiseDayIndex(final Cursor cursor, final long time) {
        // ZDS_CRUISE_START_DATE is the start date of the cruise_type row sharing this row's
        // ZCRUISEID, so the cursor must contain that column.
        final long startCruiseDate = StringUtils.convertDate(cursor.getLong(cursor.getColumnIndex("ZDS_CRUISE_START_DATE")));
        // Dividing by 1000.0d makes the arithmetic floating-point, so a partial day survives until
        // Math.ceil instead of being truncated first.
        return (int) Math.ceil(((StringUtils.normalizeDay(time) - StringUtils.normalizeDay(startCruiseDate)) / 1000.0d / 60.0d / 60.0d / 24.0d)) + 1;
    }

    /**
     * Returns the POI name packed first into ZFIRSTVISITINFO, or null when the column is null or
     * holds no name.
     */
    public static String getFirstVisitInfo(final Cursor cursor) {
        //poiName + "---###---" + imageName + "---###---" + imageIdmtrip + "---###---" + imageUri;
        final String firstVisitInfo = cursor.getString(cursor.getColumnIndex("ZFIRSTVISITINFO"));
        // Null becomes an empty string, which splits into one empty element. String.split drops
        // trailing empty parts, so 'Museum---###---a.jpg---###---12---###---' yields three parts
        // when the URI is empty.
        final String[] info = StringUtils.nullToEmpty(firstVisitInfo).split("---###---");
        // More than one part is required, so a value with text but no separator also returns null.
        if (info.length > 1 && !StringUtils.isEmpty(info[0])) {
            return info[0];
        }
        return null;
    }

    /**
     * Returns ZSTARTTIME of the main-voyage destination starting between now and 24 hours from now
     * that is closest to now, leaving out 'cruise_type' rows; null when no row matches, its time
     * is empty or the query fails.
     */
    public static String getUpcomingStartTime(final DatabaseManager db) {
        // zstartdate is held in milliseconds and divided by 1000 to compare with strftime('%s')
        // seconds. The GROUP BY repeats the one in queryDestinationList, so day rows collapse the
        // same way before LIMIT 1 takes the nearest.
        final StringBuilder query = new StringBuilder(" select   zdestinations.z_pk as _id    , zdestinations.ZSTARTTIME as ZDS_STARTTIME, ZDESTINATIONS.zstartdate as zdestinations_zstartdate  , abs(strftime('%s',datetime('now' ))) as NOW_TIME  , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE , ZDESTINATIONS.zidmtrip as ZDS_ZIDM ,  ZDESTINATIONS.ZDAY as ZDS_ZDAY ,  ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP  , ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE from zvoyage   left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zismain=1  and zdestinations.zstartdate/1000>=NOW_TIME and zdestinations.zstartdate/1000<=abs(strftime('%s',datetime('now' ,'+24 hours'))) AND ifnull( ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='cruise_type'   group by  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN ZDS_ZIDM else CASE WHEN ZDS_ZDAY >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_ZDAY else _id end end , CASE WHEN ZDS_ZDAY >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_TRANSPORT_TYPE else _id end  order by   abs(NOW_TIME- strftime('%s',  datetime(zdestinations.zstartdate/1000,'unixepoch') ))  asc limit 1 "
        );
        // Declared outside the try so the finally block can close it whether the query succeeded
        // or not.
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query.toString(), null);
            // moveToFirst is false on an empty result, which falls through to the null at the end.
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex("ZDS_STARTTIME");
                final String startTime = cursor.getString(columnIndex);
                if (!StringUtils.isEmpty(startTime)) {
                    return startTime;
                }
            }
        } catch (final Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Returns the start date in milliseconds of the same nearest upcoming destination as
     * getUpcomingStartTime, falling back to today from todayMillis when no row matches, the stored
     * date is below 1 or the query fails.
     */
    public static long getCurrentStartDate(final DatabaseManager db) {
        // Identical to the query in getUpcomingStartTime; both methods refer to the same
        // destination only while the two strings stay identical.
        final StringBuilder query = new StringBuilder(" select   zdestinations.z_pk as _id    , zdestinations.ZSTARTTIME as ZDS_STARTTIME, ZDESTINATIONS.zstartdate as zdestinations_zstartdate  , abs(strftime('%s',datetime('now' ))) as NOW_TIME  , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE , ZDESTINATIONS.zidmtrip as ZDS_ZIDM ,  ZDESTINATIONS.ZDAY as ZDS_ZDAY ,  ZDESTINATIONS.ZMAINTRIP as ZDS_ZMAINTRIP  , ZDESTINATIONS.ZTRANSPORT_TYPE as ZDS_TRANSPORT_TYPE from zvoyage   left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  where  zvoyage.zismain=1  and zdestinations.zstartdate/1000>=NOW_TIME and zdestinations.zstartdate/1000<=abs(strftime('%s',datetime('now' ,'+24 hours'))) AND ifnull( ZDESTINATIONS.ZTRANSPORT_TYPE,'')!='cruise_type'   group by  CASE WHEN ZVOYAGE_ZTRAVELTYPE=='default_new' THEN ZDS_ZIDM else CASE WHEN ZDS_ZDAY >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_ZDAY else _id end end , CASE WHEN ZDS_ZDAY >0 AND ZDS_ZMAINTRIP>0 AND ifnull( ZDS_TRANSPORT_TYPE,'')=='' THEN ZDS_TRANSPORT_TYPE else _id end  order by   abs(NOW_TIME- strftime('%s',  datetime(zdestinations.zstartdate/1000,'unixepoch') ))  asc limit 1 "
        );
        Cursor cursor = null;
        try {

            cursor = db.rawQuery(query.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {

                final int columnIndex = cursor.getColumnIndex("zdestinations_zstartdate");
                final long startDate = cursor.getLong(columnIndex);

                // Values below 1 are treated as no date and replaced by today.
                if (startDate < 1) {
                    return todayMillis();
                } else {
                    return startDate;
                }
            }
        } catch (final Exception e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }

        // Reached when the cursor is null or empty and after a caught exception.
        return todayMillis();
    }

    /**
     * The current time passed through StringUtils.truncateTime and read back through a Calendar;
     * getCurrentStartDate uses it for every fallback.
     */
    private static long todayMillis() {
        final Calendar calendar = Calendar.getInstance();
        final long timeInMillis = calendar.getTimeInMillis();
        calendar.setTimeInMillis(StringUtils.truncateTime(timeInMillis));
        return calendar.getTimeInMillis();
    }

    /**
     * Builds a SelectedGuides from every zguide row with zisselected=1, packed in the '_#_' and
     * '---###---' format of ZDS_GUIDE_LIST with '-1' in the IATA slot. Returns null when the
     * cursor is missing or the query fails.
     */
    public static SelectedGuides getSelectedGuides(final DatabaseManager db) {
        final SelectedGuides selectedGuides = new SelectedGuides();
        Cursor cursor = null;
        try {
            selectedGuides.fromSelection = true;
            // group_concat without GROUP BY aggregates the whole table, so the result has exactly
            // one row; with no selected guide that row's value is NULL.
            cursor = db.rawQuery(" select group_concat( zguide. zsku  ||'---###---' || zguide.zname  || '---###---' || zguide.zidmtrip  || '---###---' || '-1','_#_') from zguide where zguide.zisselected=1 ",
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                selectedGuides.guideList = cursor.getString(0);
                // empty is cleared whenever a row was read, including the single-row NULL case
                // above.
                selectedGuides.empty = false;
            } else {
                return null;
            }
        } catch (final Exception e) {
            AppUtils.logException(e, false);
            return null;
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return selectedGuides;
    }

    /**
     * Returns a cursor over main-voyage destinations with a transport type, each paired with its
     * airline company URL in the resolved language, ordered by z_pk ascending; the caller closes
     * it, and null is returned on failure.
     */
    public static Cursor queryAirlineCompanies(final DatabaseManager db) {
        try {
            // Uses the same language resolution as queryDestinationList. The non-empty zurl
            // condition sits inside the LEFT JOIN, so destinations without a URL still appear with
            // a null zurl.
            final StringBuilder clauseJoin = new StringBuilder(
                    " LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip left join zguide on zguide.zguidetype='app'  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end LEFT JOIN ZTRANSLATION DESTINATIONTRANSLATION ON DESTINATIONTRANSLATION.ZMODELTYPE='Destination' AND DESTINATIONTRANSLATION.zlanguage=LANGUAGE.ZCODE AND DESTINATIONTRANSLATION.zmodelid=ZDESTINATIONS.zidmtrip  left join ZAIRLINECOMPANY on ZAIRLINECOMPANY.zdestinations=ZDESTINATIONS.z_pk AND ZAIRLINECOMPANY.zlanguage=LANGUAGE.ZCODE  AND ifnull(ZAIRLINECOMPANY.zurl,'')!='' "
            );
            // ZTRANSPORT_TYPE must be non-null and, as this LIKE has no wildcard, different from a
            // single space; an empty string still passes.
            final Cursor query = db.queryWithJoin("ZDESTINATIONS",
                    clauseJoin.toString(),
                    new String[]{
                            "ZDESTINATIONS.ZARRIVAL_CITY",
                            "ZDESTINATIONS.ZDEPARTURE_CITY",
                            "ZDESTINATIONS.ZAIRLINE_COMPANY",
                            "ZDESTINATIONS.zidmtrip",
                            "ZDESTINATIONS.zstartdate",
                            "ZDESTINATIONS.zenddate",
                            "ZDESTINATIONS.z_pk",
                            "ZDESTINATIONS.zstartdate_tzr",
                            "ZAIRLINECOMPANY.zurl",
                            "zvoyage.zidmtrip"
                    },
                    "zvoyage.zidmtrip>0 AND zvoyage.zismain=1 "
                            + "AND ZDESTINATIONS.ZTRANSPORT_TYPE is not null "
                            + "AND ZDESTINATIONS.ZTRANSPORT_TYPE not like ' '",
                    null,
                    "ZDESTINATIONS.z_pk asc"
            );
            return query;
        } catch (final Throwable e) {
            AppUtils.logException(e, false);
        }
        return null;
    }

    /**
     * The stored JSON of the destination row with the local id, or null.
     */
    public static String getDestinationJsonByLocalId(final DatabaseManager db, final String localId) {
        // String.valueOf turns a null localId into the text 'null', which is then matched as a
        // literal ZIDLOCAL value.
        return Poi.stringQuery(db, "SELECT ZDESTINATIONS.ZDATA FROM ZDESTINATIONS WHERE ZDESTINATIONS.ZIDLOCAL=? LIMIT 1", new String[]{String.valueOf(localId)});
    }

    /**
     * The stored JSON of the destination with the server id in the voyage, or null when the voyage
     * has not brought it yet.
     */
    public static String loadDestinationJson(final DatabaseManager db, final int destinationId, final int voyageId) {
        // Both ids are bound as string arguments; LIMIT 1 keeps the first match when several rows
        // share them.
        return Poi.stringQuery(db, "SELECT ZDESTINATIONS.ZDATA FROM ZDESTINATIONS WHERE ZDESTINATIONS.ZIDMTRIP=? AND ZDESTINATIONS.ZVOYAGEID=? LIMIT 1",
                new String[]{String.valueOf(destinationId), String.valueOf(voyageId)});
    }

    /**
     * True when at least one ZDESTINATIONS row has this voyage id. Negative ids return false
     * without a query, while 0 is still looked up.
     */
    public static boolean hasDestinationsForVoyage(final DatabaseManager db, final int voyage_id) {
        Cursor cursor = null;
        try {
            if (voyage_id < 0) {
                return false;
            }
            cursor = db.rawQuery("SELECT ZDESTINATIONS.Z_PK FROM ZDESTINATIONS WHERE ZDESTINATIONS.ZVOYAGEID=" + voyage_id, null);
            if (cursor == null) {
                return false;
            } else {
                return cursor.getCount() > 0;
            }
        } catch (final Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Returns the zvisits text of the destination with this server id in the main voyage, or null
     * when no row matches, the value has two characters or fewer, or the query fails.
     */
    public static String getVisitsByDestinationId(final DatabaseManager db, final int destinationId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT ZDESTINATIONS.zvisits FROM zvoyage "
                    + " left join ZDESTINATIONS on zvoyage.zidmtrip=zdestinations.zvoyageid "
                    + " WHERE zvoyage.zismain=1 "
                    + " and ZDESTINATIONS.zidmtrip=" + destinationId, null);
            if (cursor != null && cursor.moveToFirst()) {
                final String string = cursor.getString(0);
                // Values of at most two characters count as having no visits; with several
                // matching rows only the first is read.
                if (string != null && string.length() > 2) {
                    return string;
                }
            }
        } catch (final Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Like getVisitsByDestinationId, but filtered by the given voyage id instead of zismain=1, so
     * destinations of any voyage can be read.
     */
    public static String getVisitsByDestinationAndVoyage(final DatabaseManager db, final int destinationId, final int voyage_id) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT ZDESTINATIONS.zvisits "
                    + "FROM ZDESTINATIONS "
                    + "WHERE ZDESTINATIONS.zidmtrip=" + destinationId
                    + " AND ZDESTINATIONS.ZVOYAGEID=" + voyage_id, null);
            if (cursor != null && cursor.moveToFirst()) {
                final String string = cursor.getString(0);
                if (string != null && string.length() > 2) {
                    return string;
                }
            }
        } catch (final Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * True when ZTRANSLATION holds a 'Destination' row whose ZMODELID equals the id, the shape
     * insertTranslation writes; errors give false.
     */
    public static boolean hasDestinationTranslation(final DatabaseManager db, final int destinationId) {
        try {
            return db.exists("ZTRANSLATION",
                    "ZMODELID=" + destinationId + " AND zmodeltype='Destination'");
        } catch (final Throwable e) {
            AppUtils.logException(e, false);
        }
        return false;
    }

    /**
     * Builds an Itinerary from the ZDESTINATIONS row whose ZIDMTRIP equals itineraryId. An
     * Itinerary is returned in every case; when no row matches or the read fails it carries only
     * idShare set to itineraryId plus its defaults.
     */
    public static Itinerary loadTrip(final DatabaseManager db, final int itineraryId) {
        Cursor cursor = null;
        final Itinerary itinerary = new Itinerary();
        itinerary.idShare = itineraryId;
        try {
            // ZGUIDE_ZNAME is the name of the guide with the row's zguidesku, translated through
            // the same language resolution as the other queries. The order clause ranks
            // ZISACCOMMODATION=1 as 0 and others as 1, descending, so a non-accommodation row
            // comes first and is the one read.
            cursor = db.query("ZDESTINATIONS", new String[]{
                            "ZDESTINATIONS.z_pk as Z_PK",
                            "ZDESTINATIONS.ZGUIDENAME as ZNAME",
                            "(ZDESTINATIONS.zstartdate) as ZSTARTDATE",
                            "(ZDESTINATIONS.zenddate) as ZENDDATE",
                            "ZDESTINATIONS.zidmtrip as ZIDSHARE",
                            "ZDESTINATIONS.ZIDLOCAL as ZIDLOCAL",
                            "ZNBDAYS",
                            "ZNBHOURS",
                            "ZNBMINUTES",
                            " (SELECT " + JournalColumns.coalesce("GUIDETRANSLATION.zname", "zguide.zname")
                                    + " FROM zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide'  and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE  and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID  WHERE zguide.zsku="
                                    + "ZDESTINATIONS.zguidesku LIMIT 1) as ZGUIDE_ZNAME ",
                            "ZDESTINATIONS.ZCREATEDAT as ZCREATEDAT",
                            "ZDESTINATIONS.ZUPDATEDAT as ZUPDATEDAT",
                            "ZDESTINATIONS.zguideid as ZGUIDE"
                    }, "ZIDMTRIP=" + itineraryId, null, "  case when " +
                            "ZISACCOMMODATION==1 " +
                            "then 0 else 1 end desc ");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    itinerary.setEndTime(cursor.getLong(cursor.getColumnIndex("ZENDDATE")));
                    itinerary.setStartTime(cursor.getLong(cursor.getColumnIndex("ZSTARTDATE")));
                    itinerary.name = cursor.getString(cursor.getColumnIndex("ZNAME"));
                    // When the stored guide name is empty, the name is built from the
                    // R.string.My_Itinerary___STRING resource with the guide name as its argument.
                    if (StringUtils.isEmpty(itinerary.name) && !"ghost_city".equalsIgnoreCase(null)) {
                        itinerary.name = db.context.getString(R.string.My_Itinerary___STRING, cursor.getString(cursor.getColumnIndex("ZGUIDE_ZNAME")));
                    }
                    itinerary.fromDestination = true;
                    itinerary.idLocal = cursor.getString(cursor.getColumnIndex("ZIDLOCAL"));
                    itinerary.index = -1;
                    itinerary.kind = 1;
                    itinerary.status = 1;
                    itinerary.duration = StringUtils.toDuration(cursor.getInt(cursor.getColumnIndex("ZNBDAYS")), cursor.getInt(cursor.getColumnIndex("ZNBHOURS")), cursor.getInt(cursor.getColumnIndex("ZNBMINUTES")));
                    // Overwrites the preset idShare with the stored zidmtrip, which equals
                    // itineraryId through the selection.
                    itinerary.idShare = cursor.getInt(cursor.getColumnIndex("ZIDSHARE"));
                    itinerary.createdAt = StringUtils.convertDate(cursor.getLong(cursor.getColumnIndex("ZCREATEDAT")));
                    itinerary.updatedAt = StringUtils.convertDate(cursor.getLong(cursor.getColumnIndex("ZUPDATEDAT")));
                }
            }
        } catch (final Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return itinerary;
    }

    /**
     * Returns distinct (destination id, guide sku, voyage id) triples of the main voyage whose sku
     * is neither -1 nor empty. The CASE ranks 'TT_SS' rows 0 and sorts descending, so they follow
     * the others, then z_pk ascending. The caller closes the cursor; null on failure.
     */
    public static Cursor queryDistinctGuides(DatabaseManager db) {
        try {
            String c = "select distinct "
                    + "  ZDESTINATIONS.zidmtrip as ZDS_ZIDM"
                    + ",ZDESTINATIONS.zguidesku as ZGUIDE_SKU"
                    + ",zvoyage.zidmtrip as ZDESTINATIONS_ZVOYAGEID "
                    + "from ZDESTINATIONS LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip  "
                    + "where zvoyage.zidmtrip>0 "
                    + "AND zvoyage.zismain=1 "
                    + "AND ZDESTINATIONS.zguidesku!=-1 "
                    + "and ifnull(ZDESTINATIONS.zguidesku,'')!='' "
                    + "ORDER BY  "
                    + "CASE WHEN zdestinations.ztransport_type ='TT_SS'"
                    + " THEN 0 else 1 end"
                    + " desc, ZDESTINATIONS.z_pk asc";
            return db.rawQuery(c, null);
        } catch (final Throwable t) {
            AppUtils.logException(t, false);
        }
        return null;
    }

    /**
     * Deletes every ZDESTINATIONS row with this ZIDLOCAL. Single quotes are doubled so the id
     * stays one SQL string literal, and a null id becomes the text 'null'.
     */
    public static void deleteByLocalId(final DatabaseManager db, final String guideLocalId) {
        try {
            db.delete("ZDESTINATIONS",
                    "ZIDLOCAL='" + String.valueOf(guideLocalId).replace("'", "''") + "'", null);
        } catch (final Throwable e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Inserts a ZTRANSLATION row of model type 'Destination' keyed by ZMODELID, with ZMODELIDSHARE
     * set to -1, and returns true when the insert reports a positive row id.
     * hasDestinationTranslation and the DESTINATIONTRANSLATION join in queryDestinationList read
     * rows of this shape.
     */
    public static boolean insertTranslation(final DatabaseManager db, final String translatedName, final String language, final int destinationId) {
        final ContentValues values = new ContentValues();
        try {
            values.put("zname", translatedName);
            values.put("zmodeltype", "Destination");
            values.put("ZMODELID", destinationId);
            values.put("ZMODELIDSHARE", -1);
            values.put("zlanguage", language);
            final long id = db.insert("ZTRANSLATION", values);
            return id > 0;
        } catch (final Throwable ex) {
            AppUtils.logException(ex, false);
        } finally {
            values.clear();
        }
        return false;
    }

    /**
     * Like getVisitsByDestinationId, but selects the main-voyage destination by ZIDLOCAL, with
     * quotes doubled so the id stays inside the literal.
     */
    public static String getVisitsByLocalId(final DatabaseManager db, final String localId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT ZDESTINATIONS.zvisits FROM zvoyage "
                    + " left join ZDESTINATIONS on zvoyage.zidmtrip=zdestinations.zvoyageid "
                    + " WHERE zvoyage.zismain=1"
                    + " and ZDESTINATIONS.ZIDLOCAL='" + String.valueOf(localId).replace("'", "''") + "'", null);
            if (cursor != null && cursor.moveToFirst()) {
                final String string = cursor.getString(0);
                if (string != null && string.length() > 2) {
                    return string;
                }
            }
        } catch (final Throwable e) {
            AppUtils.logException(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Runs DestinationCleaner.cleanVoyage for the voyage first, then deletes that voyage's
     * destination rows that have no local id.
     */
    public static boolean deleteUnsyncedByVoyage(final DatabaseManager db, final int voyage_id) {
        final ContentValues values = new ContentValues();
        try {
            DestinationCleaner.cleanVoyage(db, voyage_id);
            final String idSelectionColumn = "zvoyageid=" + voyage_id;
            // ZIDLOCAL counts as missing when it is null, the empty string or the literal text
            // 'null'; LIKE without wildcards matches only these exact values, ignoring case.
            final String o = idSelectionColumn + " AND (ZIDLOCAL is null or ZIDLOCAL like '' "
                    + "or ZIDLOCAL like 'null' )";
            // The result is whatever DatabaseManager.delete reports. False also covers the error path.
            final boolean affected = db.delete("zdestinations", o, null);
            return affected;
        } catch (final Throwable throwable) {
            AppUtils.logException(throwable, false);
        } finally {
            values.clear();
        }
        return false;
    }

    /**
     * Sets Z_IS_CHECKING_HIDDEN and Z_IS_AIRPORT_TRANSFER_HIDDEN to 0 through
     * DatabaseManager.update with a null second argument; queryDestinationList returns both flags
     * for each row.
     */
    public static void resetHiddenFlags(final DatabaseManager db) {
        final ContentValues values = new ContentValues();
        try {
            values.put("Z_IS_CHECKING_HIDDEN", 0);
            values.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", 0);
            db.update("ZDESTINATIONS", null, values);
        } catch (final Throwable t) {
            AppUtils.logException(t, false);
        } finally {
            values.clear();
        }
    }

    /**
     * Deletes the destination rows and then all voyages through VoyageQueries.deleteAllVoyages,
     * whose result is returned. A failed destination delete is only logged and does not stop the
     * voyage delete.
     */
    public static boolean clearDestinations(final DatabaseManager db) {
        // Must run before the delete: it reads the destination rows to build the preference keys
        // it removes, and after the delete there would be no rows to read.
        updateFetchTimestamps(db);
        final String deleteSelection = null;
        final String[] deleteSelectionArgs = null;
        try {
            // Both the selection and its arguments are null, so no row filter is given.
            db.delete("zdestinations", deleteSelection, deleteSelectionArgs);
        } catch (final Throwable throwable) {
            AppUtils.logException(throwable, false);
        }
        return VoyageQueries.deleteAllVoyages(db);
    }

    // Removes the stored fetch and pop-up markers of every destination.
    private static boolean updateFetchTimestamps(final DatabaseManager db) {
        final AppPreferences prefs = AppPreferences.getInstance(db.context);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT distinct  "
                    + "ZDESTINATIONS.zidmtrip, "
                    + "ZDESTINATIONS.ZGUIDESKU, "
                    + "ZDESTINATIONS.zvoyageid "
                    + "FROM ZDESTINATIONS "
                    + "where ZDESTINATIONS.zidmtrip>0 ", null);

            // Each distinct destination with a positive zidmtrip gives keys from its id (column
            // 0), guide sku (column 1) and voyage id (column 2); the pop-up key is only removed
            // when the sku is non-empty.
            while (cursor != null && cursor.moveToNext()) {
                final String guideSku = cursor.getString(1);
                if (!StringUtils.isEmpty(guideSku)) {
                    prefs.removeKeys(false, new String[]{
                            "LAST_TIME_DESTINATION_FETCHED_N1" + cursor.getInt(0),
                            "KY_LAST_POP_UP_DISPLAY_" + guideSku,
                            "LAST_VOYAGE_FETCH_CURRENT1_" + cursor.getInt(2)});
                } else {
                    prefs.removeKeys(false, new String[]{
                            "LAST_TIME_DESTINATION_FETCHED_N1" + cursor.getInt(0),
                            "LAST_VOYAGE_FETCH_CURRENT1_" + cursor.getInt(2)});
                }
            }
        } catch (final Throwable ex) {
            AppUtils.logException(ex, false);
        } finally {
            // clearAll sits in finally, so it is called even when the query or a removeKeys call
            // throws.
            prefs.clearAll();
            AppUtils.closeCursor(cursor);
        }
        // The result is true in every case, whatever happened above.
        return true;
    }

}
