/*
 * Extends a flight segment with cruise data: the ship name, the cruise image URL and the file name
 * derived from it, and a supplier logo.
 */
package com.velbevik.model.travel;

import android.content.Context;

import com.velbevik.tools.StringUtils;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public final class CruiseSegment extends FlightSegment {
    public String cruiseImageFile;
    public String cruiseImageUrl;
    public String shipName = "";

    public CruiseSegment(int position, JSONObject j, SimpleDateFormat mysql, Context c) {
        super(position, j, mysql, c);
        JSONObject jShip = j.optJSONObject("ship");
        if (jShip != null) {
            shipName = jShip.optString("name");
        }
        cruiseImageUrl = j.optString("cruise_image_url");
        cruiseImageFile = StringUtils.fileNameFromUrl(this.cruiseImageUrl);

        JSONObject jCruiseLine = j.optJSONObject("supplier");
        // The logo built from the supplier's external id replaces the inherited company_logo_small
        // only when that id is positive; otherwise the parent's value stays.
        if (jCruiseLine != null) {
            int externalId = jCruiseLine.optInt("external_id");
            if (externalId > 0) {
                companyLogo = "https://cdn.travelguide.example/assets/images/manage/cruises-tours/" + externalId + ".jpg";
            }
        }
    }
}
