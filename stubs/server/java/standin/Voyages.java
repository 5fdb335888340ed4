/*
 * Part of the stand-in for the app's servers (see StandIn): the agency's voyages, as two hosts
 * serve them. https://voyages.tourguide.example lists an account's voyages and answers one voyage
 * in full; https://api.tourguide.example/v1 adds, changes and deletes the traveller's own
 * transports and accommodations in a voyage, and answers the voyage's tracking page. It holds the
 * voyages of data/app/voyages.json (per account id) with what it is sent, and the documents of
 * data/app/documents/. A voyage id of -1 names the account's current voyage: the one that the app
 * fetched last, else the first.
 */
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Voyages implements StandIn.Site {

    /** The key of the app's voyage calls (their request dictionary). */
    private static final String KEY = "PLGRGNNDDAR";
    /** The fields of a voyage that its list carries; get_voyage answers all of them. */
    private static final String[] LISTED = {"id", "name", "start_date", "end_date", "first_guide_sku", "voyage_type", "user_can_edit_destination_itinerary", "group_infos"};
    private static final Pattern API = Pattern.compile("/v1/guides/(-?\\d+)/(transports|accommodations|tracking)(?:/(\\d+))?");

    private final Accounts accounts;
    private final File folder;
    private final JSONObject voyages;
    private final Map<Integer, Integer> current = new HashMap<>();
    private int lastId;

    Voyages(Accounts accounts, File folder) throws Exception {
        this.accounts = accounts;
        this.folder = folder;
        voyages = Accounts.read(folder, "voyages.json");
    }

    @Override
    public synchronized void serve(Call call) throws Exception {
        if (call.path.startsWith("/documents/") && "GET".equals(call.method)) {
            File document = new File(new File(folder, "documents"), call.path.substring(11));
            if (document.isFile() && !call.path.substring(11).contains("/")) {
                call.reply(200, Files.readAllBytes(document.toPath()), "text/plain; charset=utf-8");
            } else {
                call.reply(404, "no such document");
            }
            return;
        }
        Matcher api = API.matcher(call.path);
        if (api.matches()) {
            serveApi(call, api);
            return;
        }
        if (!"POST".equals(call.method)) {
            call.reply(405, "");
            return;
        }
        JSONObject dict = call.dict(KEY);
        JSONObject account = accounts.byToken(dict.optString("authentication_token"));
        if (account == null) {
            call.reply(401, "unknown token");
        } else if (call.path.equals("/get_user_voyages_with_transport")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < voyagesOf(account).length(); i++) {
                JSONObject listed = new JSONObject();
                for (String field : LISTED) {
                    listed.putOpt(field, voyagesOf(account).getJSONObject(i).opt(field));
                }
                list.put(listed);
            }
            call.reply(list.length() == 0 ? 204 : 200, list.length() == 0 ? new JSONObject() : new JSONObject().put("voyages", list));
        } else if (call.path.equals("/get_voyage")) {
            JSONObject voyage = voyage(account, dict.optInt("voyage_id", -1));
            if (voyage == null) {
                call.reply(404, "no such voyage");
                return;
            }
            current.put(account.getInt("id"), voyage.getInt("id"));
            // a voyage that has not changed since the app's copy is answered as an update (202)
            boolean unchanged = dict.has("timestamp") && dict.getLong("timestamp") >= voyage.optLong("timestamp");
            call.reply(unchanged ? 202 : 200, new JSONObject().put("voyage", withLinks(voyage)).put("tags", new JSONArray()));
        } else {
            call.reply(404, "no such call");
        }
    }

    private JSONArray voyagesOf(JSONObject account) throws Exception {
        JSONArray list = voyages.optJSONArray(String.valueOf(account.getInt("id")));
        return list == null ? new JSONArray() : list;
    }

    /** The account's voyage of that id (-1: the current one), or null. */
    private JSONObject voyage(JSONObject account, int id) throws Exception {
        JSONArray list = voyagesOf(account);
        if (id < 0) {
            id = current.getOrDefault(account.getInt("id"), list.length() == 0 ? 0 : list.getJSONObject(0).getInt("id"));
        }
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The voyage as the app gets it: its menu's links in the app's own scheme. */
    private JSONObject withLinks(JSONObject voyage) throws Exception {
        JSONObject answer = new JSONObject(voyage.toString());
        JSONArray menu = answer.optJSONArray("menu_items");
        for (int i = 0; menu != null && accounts.appScheme() != null && i < menu.length(); i++) {
            JSONObject item = menu.getJSONObject(i);
            if (!item.getString("url").contains(":")) {
                item.put("url", accounts.appScheme() + "://" + item.getString("url"));
            }
        }
        return answer;
    }

    /** The transports, accommodations and tracking page of a voyage, for the account of the Authorization header. */
    private void serveApi(Call call, Matcher api) throws Exception {
        JSONObject account = accounts.byAuthorization(call.header("Authorization"));
        JSONObject voyage = account == null ? null : voyage(account, Integer.parseInt(api.group(1)));
        if (account == null) {
            call.reply(401, "");
            return;
        }
        if (voyage == null) {
            call.reply(404, "no such voyage");
            return;
        }
        String kind = api.group(2);
        if (kind.equals("tracking")) {
            if ("GET".equals(call.method) && voyage.has("tracking_url")) {
                call.reply(200, voyage.getString("tracking_url").getBytes("UTF-8"), "text/plain; charset=utf-8");
            } else {
                call.reply("GET".equals(call.method) ? 204 : 405, "");
            }
            return;
        }
        int id = api.group(3) == null ? 0 : Integer.parseInt(api.group(3));
        boolean transport = kind.equals("transports");
        JSONObject[] found = id > 0 ? find(voyage, transport, id) : null;
        if (id > 0 && found == null) {
            call.reply(404, "no such " + kind);
            return;
        }
        if (found != null && found[1].optInt("creator_id") != account.getInt("id")) {
            call.reply(403, "made by the agency");
            return;
        }
        JSONObject sent = call.text().trim().isEmpty() ? new JSONObject() : new JSONObject(call.text());
        if (call.method.equals("DELETE") && found != null) {
            JSONArray from = transport ? voyage.getJSONArray("voyage_items") : found[0].getJSONArray("accommodations");
            for (int i = 0; i < from.length(); i++) {
                if (from.get(i) == found[1]) {
                    from.remove(i);
                }
            }
            changed(voyage);
            call.reply(200, new JSONObject());
        } else if (call.method.equals("POST") && found == null || call.method.equals("PUT") && found != null) {
            String missing = transport ? (sent.optString("transport_type").isEmpty() ? "transport_type" : sent.has("departure_date") ? null : "departure_date")
                    : (sent.optString("name").isEmpty() ? "name" : sent.has("from_date") && sent.has("to_date") ? null : "from_date, to_date");
            if (missing != null) {
                call.reply(422, "missing: " + missing);
                return;
            }
            if (transport && !sent.getString("departure_date").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ?")) {
                call.reply(422, "departure_date is not a date of the form 2030-04-05T12:00:00Z");
                return;
            }
            if (found == null) {
                id = nextId();
            }
            JSONObject saved = transport ? transport(sent, id, voyage) : accommodation(sent, id);
            saved.put("creator_id", account.getInt("id"));
            if (transport && found != null) {
                found[1].put("transports", saved);
            } else if (transport) {
                voyage.getJSONArray("voyage_items").put(new JSONObject().put("transport_id", id).put("creator_id", account.getInt("id")).put("transports", saved));
            } else if (found != null) {
                for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    found[1].put(key, saved.get(key));
                }
            } else {
                JSONObject destination = destinationOf(voyage, sent.getString("from_date")).getJSONObject("destinations");
                destination.put("accommodations", destination.optJSONArray("accommodations") == null ? new JSONArray() : destination.getJSONArray("accommodations"));
                destination.getJSONArray("accommodations").put(saved);
            }
            changed(voyage);
            call.reply(found == null ? 201 : 200, saved);
        } else {
            call.reply(405, "");
        }
    }

    /** {the voyage or destination holding it, the transport's item or the accommodation} of that id, or null. */
    private static JSONObject[] find(JSONObject voyage, boolean transport, int id) throws Exception {
        JSONArray items = voyage.getJSONArray("voyage_items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (transport && item.optInt("transport_id") == id) {
                return new JSONObject[]{voyage, item};
            }
            JSONArray stays = transport || !item.has("destinations") ? null : item.getJSONObject("destinations").optJSONArray("accommodations");
            for (int j = 0; stays != null && j < stays.length(); j++) {
                if (stays.getJSONObject(j).optInt("id") == id) {
                    return new JSONObject[]{item.getJSONObject("destinations"), stays.getJSONObject(j)};
                }
            }
        }
        return null;
    }

    /** A transport as the voyage holds it, from the form's fields. */
    private static JSONObject transport(JSONObject sent, int id, JSONObject voyage) throws Exception {
        JSONObject transport = new JSONObject(sent.toString()).put("id", id).put("voyage_id", voyage.getInt("id"));
        transport.put("departure", sent.getString("departure_date").replace("Z", ""));
        transport.putOpt("arrival", sent.has("arrival_date") ? sent.getString("arrival_date").replace("Z", "") : null);
        // a date sent with a time of day other than midnight keeps that time; a picked day is a date
        transport.put("departure_has_time", hasTime(transport.getString("departure")));
        transport.put("arrival_has_time", hasTime(transport.optString("arrival")));
        for (String end : new String[]{"departure", "arrival"}) {
            JSONObject location = sent.optJSONObject(end + "_location");
            if (location != null) {
                transport.put(end + "_lat", location.getDouble("latitude")).put(end + "_lng", location.getDouble("longitude"));
            }
        }
        JSONArray travelers = sent.optJSONArray("travelers_details");
        JSONObject traveler = travelers == null || travelers.length() == 0 ? new JSONObject() : travelers.getJSONObject(0);
        transport.put("user_infos", new JSONObject().putOpt("reservation_reference", traveler.opt("reservation_reference"))
                .putOpt("seat_number", traveler.opt("seat_number")).putOpt("transport_class", traveler.opt("class")));
        return transport;
    }

    private static boolean hasTime(String date) {
        return date.contains("T") && !date.contains("T00:00:00");
    }

    /** An accommodation as a destination holds it, from the form's fields. */
    private static JSONObject accommodation(JSONObject sent, int id) throws Exception {
        return new JSONObject().put("id", id).put("name", sent.getString("name")).put("address", sent.optString("address"))
                .put("start_date", sent.getString("from_date")).put("end_date", sent.getString("to_date")).put("phone", sent.optString("phone"))
                .put("reservation_code", sent.optString("booking_number")).put("type_of_room", sent.optString("type_of_room"))
                .put("info", sent.optString("info")).putOpt("location", sent.opt("location")).putOpt("city", sent.opt("city"));
    }

    /** The destination of the voyage whose stay holds the day, else its first one. */
    private static JSONObject destinationOf(JSONObject voyage, String day) throws Exception {
        JSONObject first = null;
        JSONArray items = voyage.getJSONArray("voyage_items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject destination = items.getJSONObject(i).optJSONObject("destinations");
            if (destination != null && first == null) {
                first = items.getJSONObject(i);
            }
            if (destination != null && destination.optString("start_date").compareTo(day) <= 0 && destination.optString("end_date").compareTo(day) >= 0) {
                return items.getJSONObject(i);
            }
        }
        return first;
    }

    /** A new id, above every id that the voyages hold. */
    private int nextId() throws Exception {
        if (lastId == 0) {
            Matcher ids = Pattern.compile("\"(?:id|transport_id)\":(\\d+)").matcher(voyages.toString());
            while (ids.find()) {
                lastId = Math.max(lastId, Integer.parseInt(ids.group(1)));
            }
        }
        return ++lastId;
    }

    private static void changed(JSONObject voyage) throws Exception {
        voyage.put("timestamp", voyage.optLong("timestamp") + 1);
    }
}
