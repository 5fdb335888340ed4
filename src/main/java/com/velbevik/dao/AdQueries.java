/*
 * Builds SQL fragments that are pasted into larger queries. Two are left joins of a city or city
 * area with its translation in the language joined as LANGUAGE, and one is a condition that
 * narrows a ZPOI join to one subject. The arguments are column expressions spliced into the text,
 * not bound values.
 */
package com.velbevik.dao;

import com.velbevik.dao.db.RegionType;

/**
 * Join clauses shared by the region and home screen queries. They need the language joined as
 * LANGUAGE.
 */
public final class AdQueries {

    private AdQueries() {
    }

    /**
     * Joins the city (region rows that are not city areas) with the given id as CITY, and its
     * name as CITYTRANSLATION.
     */
    public static String joinCity(String idColumn) {
        // A row counts as a city when its ZREGIONTYPE differs from the city-area type id. ifnull
        // turns a missing type into 0, so untyped rows count as cities as long as that id is not
        // 0. Both joins are left joins, so a missing city leaves nulls rather than dropping the
        // outer row.
        return " left join ZCITY CITY on CITY.zidmtrip=" + idColumn + " and ifnull(CITY.ZREGIONTYPE,0)!=" + RegionType.createCityAreaType().id
                + " left join ZTRANSLATION CITYTRANSLATION on CITYTRANSLATION.ZMODELTYPE='city' and CITYTRANSLATION.zlanguage=LANGUAGE.ZCODE and CITY.zidmtrip=CITYTRANSLATION.ZMODELID ";
    }

    /**
     * Joins the city area with the given id as CITYAREA, and its name as CITYAREATRANSLATION.
     */
    public static String joinCityArea(String idColumn) {
        return " left join ZCITY CITYAREA on CITYAREA.zidmtrip=" + idColumn + " and CITYAREA.ZREGIONTYPE=" + RegionType.createCityAreaType().id
                + " left join ZTRANSLATION CITYAREATRANSLATION on CITYAREATRANSLATION.ZMODELTYPE='city_area' and CITYAREATRANSLATION.zlanguage=LANGUAGE.ZCODE and CITYAREA.zidmtrip=CITYAREATRANSLATION.ZMODELID ";
    }

    /**
     * Placed after a join of ZPOI: keeps the shown places of the subject with the given id, and
     * joins the subject's configuration item as ZSUBJECTCONFITEM.
     */
    public static String subjectFilter(String subjectIdColumn) {
        // The fragment starts with and, so it extends the ON clause of the ZPOI join it follows,
        // and ifnull makes a null ZHIDDEN count as shown. Appended to a join on zpoi.zcity, it
        // adds the subject, active and hidden tests to that join and then opens a new left join.
        return " and zpoi.zsubject=" + subjectIdColumn + " and zpoi.zisactive=1 and ifnull(zpoi.zhidden,0)!=1 "
                + " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.zsubject=" + subjectIdColumn + " ";
    }
}
