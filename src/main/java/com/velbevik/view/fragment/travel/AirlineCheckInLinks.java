package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.tools.AppPreferences;

import org.json.JSONObject;

public final class AirlineCheckInLinks
{

    /**
     * Lien d'enregistrement en ligne de la compagnie, dans la langue courante ou en anglais.
     *
     * @return le lien, ou null s'il n'existe pas
     */
    public static String getCheckInLink(Context context, JSONObject vol) {
        // Returns null when the flight object is null, when there is no links object or it is
        // empty, and when neither the device language nor "en" is present.
        if (vol == null) {return null;}
        String link = null;
        if( vol.has("transport_airline_check_in_links")) {
            JSONObject links = vol.optJSONObject("transport_airline_check_in_links");
            if(links!= null && links.length() > 0){
                String searchKey = AppPreferences.getDefaultInstance(context).locale.getLanguage();
                // Falls back to English when the device language has no link.
                if(!links.has(searchKey)){
                    links.has("en");
                    searchKey = "en";
                }
                if(links.has(searchKey)){
                    link = links.optString(searchKey);
                }
            }
        }
        return link;
    }

}
