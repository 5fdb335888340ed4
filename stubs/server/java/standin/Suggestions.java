/*
 * Part of the stand-in for the app's servers (see StandIn): the guide's suggestion box,
 * https://suggest.tourguide.example/suggestions. Each POST is one multipart upload: its product
 * header names the city and the app's version, its request dictionary (the suggestion key) the
 * device; the parts are the kind of data (a place suggested, corrections, ratings, reviews), the
 * data itself ({"<kind>": a place, or a list}) and its pictures. It checks each item (a suggested
 * place has a name and a position, a correction a place, a rating a place and 1 to 5 stars, a
 * review its text) and keeps them per city with the pictures' files; it answers the ids kept.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Suggestions implements StandIn.Site {

    /** Per city: the items kept, each {"kind", "data", "pictures": [file names]}. */
    private final JSONObject kept = new JSONObject();
    /** The pictures' files, by "<city>/<file name>". */
    private final Map<String, byte[]> pictures = new HashMap<>();

    /** The items kept for the city, in the order they came; empty for none. */
    public synchronized JSONArray kept(String city) {
        JSONArray items = kept.optJSONArray(city);
        return items != null ? items : new JSONArray();
    }

    @Override
    public synchronized void serve(Call call) throws Exception {
        String product = call.headerEndingWith("-Prod");
        JSONObject dict = call.dict("sek");
        Call.Part kind = call.part("suggestion[data_type]");
        Call.Part data = call.part("suggestion[data]");
        if (!"POST".equals(call.method) || !call.path.equals("/suggestions")) {
            call.reply(404, "a POST to /suggestions is expected");
            return;
        }
        if (product == null || !product.matches("[^|]+\\|.+") || dict.optInt("schema_version") != 4 || !dict.has("udid")) {
            call.reply(400, "a product (city|version) and a request dictionary of schema 4 are expected");
            return;
        }
        if (kind == null || !kind.text().matches("poi_(suggestion|correction|rating|review)")) {
            call.reply(422, "a kind of data is expected");
            return;
        }
        String city = product.substring(0, product.indexOf('|'));
        Object sent = data == null ? null : new JSONObject(data.text()).opt(kind.text());
        JSONArray items = sent instanceof JSONArray ? (JSONArray) sent : new JSONArray().put(sent == null ? new JSONObject() : sent);
        JSONArray files = new JSONArray();
        for (Call.Part part : call.parts()) {
            if (part.name.startsWith("suggestion[pictures_attributes]") && part.fileName != null && part.data.length > 0) {
                files.put(part.fileName);
                pictures.put(city + "/" + part.fileName, part.data);
            }
        }
        for (int i = 0; i < items.length(); i++) {
            // a correction's picture comes without data
            if (!valid(kind.text(), items.getJSONObject(i)) && !(sent == null && files.length() > 0)) {
                call.reply(422, "not a " + kind.text() + ": " + items.get(i));
                return;
            }
        }
        JSONArray ids = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            kept.append(city, new JSONObject().put("kind", kind.text()).put("data", items.get(i)).put("pictures", files));
            ids.put(kept.getJSONArray(city).length());
        }
        call.reply(201, new JSONObject().put("ids", ids));
    }

    private static boolean valid(String kind, JSONObject item) {
        switch (kind) {
            case "poi_suggestion":
                return !item.optString("name").trim().isEmpty() && item.has("latitude") && item.has("longitude");
            case "poi_correction":
                return item.optInt("poi_id") > 0;
            case "poi_rating":
                return item.optInt("poi_id") > 0 && item.optDouble("value") >= 1 && item.optDouble("value") <= 5;
            default:
                return !item.optString("text").trim().isEmpty();
        }
    }
}
