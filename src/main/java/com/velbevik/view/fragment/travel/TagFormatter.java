/*
 * Turns the JSON of travel items into display text. Every field read goes through text(), so
 * missing, empty and "null" values all become "" and real values are trimmed. flightNumber and
 * getTitle build flight labels. formatTags resolves tag names through the ztranslation table and
 * falls back to each tag's own name. format joins a name, a description and the tags into a small
 * HTML block.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.text.TextUtils;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Texts made from the JSON of travel items (voyages, destinations, flights, transports).
 */
public final class TagFormatter {

    private TagFormatter() {
    }

    private static String text(JSONObject json, String name) {
        String value = json.optString(name);
        // The literal "null" is handled here because optString can return it for a JSON null. The
        // emptiness test runs on the untrimmed value.
        return StringUtils.isEmpty(value) || "null".equalsIgnoreCase(value) ? "" : value.trim();
    }

    /**
     * Flight number as "airline_code flight_number" (e.g. "AF 123"), else transport_number.
     */
    static String flightNumber(JSONObject flight) {
        String airline = text(flight, "airline_code");
        String number = text(flight, "flight_number");
        // Both parts are needed. With airline "AF" and no flight number, the result is the
        // transport_number, or "" when that is missing too.
        if (StringUtils.isEmpty(airline) || StringUtils.isEmpty(number)) {
            return text(flight, "transport_number");
        }
        return airline + " " + number;
    }

    /**
     * Title of a flight page, e.g. "Flight to Paris: AF 123".
     */
    public static String getTitle(JSONObject flight, Context ctx) {
        if (flight == null) {
            return "";
        }
        String city = text(flight, "arrival_city");
        String number = flightNumber(flight);
        // The title always starts with the Flight_to string. With no city and number "AF 123" it
        // reads as that string followed by ": AF 123". With neither, it is the bare string.
        StringBuilder title = new StringBuilder(ctx.getString(R.string.Flight_to));
        if (!StringUtils.isEmpty(city)) {
            title.append(' ').append(city);
        }
        if (!StringUtils.isEmpty(number)) {
            title.append(": ").append(number);
        }
        return title.toString();
    }

    /**
     * The company that runs the transport, or "".
     */
    public static String getProviderName(JSONObject transport) {
        return transport == null ? "" : text(transport, "airline_company");
    }

    /**
     * The names of the tags, in the app's language when a translation was stored, one a line.
     */
    public static String formatTags(DatabaseManager db, JSONArray tags) {
        if (tags == null || tags.length() == 0) {
            return "";
        }
        // Translations are looked up in the language of the locale held by AppPreferences, not the
        // system locale.
        String language = AppPreferences.get(db.context).locale.getLanguage();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            if (tag == null) {
                continue;
            }
            // A stored translation wins over the name in the JSON. A tag that has neither is left
            // out, so it adds no blank line.
            String name = translatedName(db, tag, language);
            if (StringUtils.isEmpty(name)) {
                name = text(tag, "name");
            }
            if (!StringUtils.isEmpty(name)) {
                names.add(name);
            }
        }
        // Joined with newlines and no trailing one; the callers hide the view or turn the newlines
        // into <br/>.
        return TextUtils.join("\n", names);
    }

    public static String formatTags(Context ctx, JSONArray tags) {
        return formatTags(DatabaseManager.getInstance(ctx), tags);
    }

    /**
     * The translation stored by the voyage import: "prod" tags by ZMODELID, the others by
     * ZMODELIDSHARE.
     */
    private static String translatedName(DatabaseManager db, JSONObject tag, String language) {
        // Only the two literal column names can enter the SQL text; the id and the language are
        // bound as parameters. A tag without "id" is looked up as "0" because optInt defaults to
        // 0.
        String column = "prod".equalsIgnoreCase(tag.optString("type")) ? "ZMODELID" : "ZMODELIDSHARE";
        return Poi.stringQuery(db, "SELECT zname FROM ztranslation WHERE ZMODELTYPE='tag_travel' AND " + column + "=? AND ZLANGUAGE=?",
                String.valueOf(tag.optInt("id")), language);
    }

    /**
     * An HTML description of a voyage or destination: its name, its description and its tags.
     */
    public static String format(JSONObject item, Context ctx) {
        StringBuilder html = new StringBuilder();
        String name = text(item, "name");
        if (!StringUtils.isEmpty(name)) {
            // The name is HTML-encoded before being wrapped in <h2>.
            html.append("<h2>").append(TextUtils.htmlEncode(name)).append("</h2>");
        }
        String description = text(item, "description");
        if (!StringUtils.isEmpty(description)) {
            // Newlines in the description become <br/>, since HTML collapses plain line breaks.
            html.append("<p>").append(description.replace("\n", "<br/>")).append("</p>");
        }
        String tags = formatTags(ctx, item.optJSONArray("tags"));
        if (!StringUtils.isEmpty(tags)) {
            // Encoding comes before the newline replacement, so the inserted <br/> tags stay
            // markup while the tag names stay text.
            html.append("<p>").append(TextUtils.htmlEncode(tags).replace("\n", "<br/>")).append("</p>");
        }
        return html.toString();
    }
}
