/*
 * Part of the stand-in for the app's servers (see StandIn): the sync server of the travellers'
 * own guide data, https://guide-sync.example. It holds each account's saved trips, own places and
 * favourites (data/app/trips.json, per account id, with what it is sent): it keeps the favourites
 * and places of a save (new places get an id), and a saved trip with its visits; it answers the
 * trips and places to the trip loader, and the places with the favourites dropped since to the
 * favourites' load. Each call has its case in serve(); the account is the one whose token the
 * request dictionary carries.
 */
package standin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideSync implements StandIn.Site {

    /** The key of the app's guide-sync fetches and favourites' save (their request dictionary). */
    protected static final String KEY = "LPUOKTYJRTHERGYT";
    /** The key of the itinerary's save. */
    private static final String TRIP_KEY = "WYRJSFGHAERYHTHA";

    protected final Accounts accounts;
    /** Per account id: {"trips", "user_pois", "favorites", "dropped_favorites"}. */
    protected final JSONObject userData;
    /** The last id given to a trip or place. */
    private int lastId = 9000;

    GuideSync(Accounts accounts, File folder) throws Exception {
        this.accounts = accounts;
        userData = Accounts.read(folder, "trips.json");
    }

    @Override
    public synchronized void serve(Call call) throws Exception {
        if (!"POST".equals(call.method)) {
            call.reply(405, "");
            return;
        }
        if (call.path.equals(SuggestedItineraries.PATH)) {
            SuggestedItineraries.serve(call);
            return;
        }
        boolean trip = call.path.equals("/save_user_itinerary");
        JSONObject dict = call.dict(trip ? TRIP_KEY : KEY);
        JSONObject account = accounts.byToken(dict.optString("authentication_token"));
        if (!dict.has("udid") || dict.optString("device_type").isEmpty()) {
            call.reply(400, "a device is expected");
        } else if (account == null) {
            // the session is not known (the trip loader logs out)
            call.reply(203, "");
        } else if (call.path.equals("/get_user_itineraries_with_user_pois")) {
            JSONObject data = dataOf(account);
            call.reply(200, new JSONObject().put("trips", data.get("trips")).put("user_pois", data.get("user_pois")));
        } else if (call.path.equals("/get_user_favorites_with_user_pois")) {
            JSONObject data = dataOf(account);
            call.reply(200, new JSONObject().put("user_pois", data.get("user_pois")).put("favorites", data.get("dropped_favorites")));
        } else if (trip || call.path.equals("/save_user_favorites")) {
            save(call, account, trip);
        } else {
            call.reply(404, "no such call");
        }
    }

    /** The account's trips, own places and favourites, made empty on first use. */
    protected JSONObject dataOf(JSONObject account) throws Exception {
        String id = String.valueOf(account.getInt("id"));
        JSONObject data = userData.has(id) ? userData.getJSONObject(id) : new JSONObject();
        for (String list : new String[]{"trips", "user_pois", "favorites", "dropped_favorites"}) {
            if (!data.has(list)) {
                data.put(list, new JSONArray());
            }
        }
        userData.put(id, data);
        return data;
    }

    /** A save of favourites or of the itinerary: the user data part, sealed with the call's key. */
    private void save(Call call, JSONObject account, boolean itinerary) throws Exception {
        Call.Part part = call.part("user_data[data]");
        JSONObject sent = part == null ? null : new JSONObject(Call.decrypt(part.text(), Call.secret(itinerary ? TRIP_KEY : KEY)));
        JSONObject trip = sent == null ? null : sent.optJSONObject("trip");
        if (sent == null || itinerary && (trip == null || trip.optString("name").trim().isEmpty() || trip.optLong("start_date") > trip.optLong("end_date"))) {
            call.reply(400, itinerary ? "a trip with a name and its dates is expected" : "no user data");
            return;
        }
        JSONObject data = dataOf(account);
        JSONObject ids = keepPlaces(data, sent.optJSONArray("user_pois"), sent.optJSONArray("user_deleted_objects"));
        keepFavorites(data, sent.optJSONArray("user_favorites"));
        JSONObject reply = new JSONObject().put("user_poi_ids", ids);
        if (itinerary) {
            JSONObject kept = keepTrip(data, trip, account);
            reply.put("trip_id", kept.getInt("id")).put("trip_url", "https://guide-sync.example/trip/" + kept.getString("share_code"));
        }
        call.reply(200, reply);
    }

    /** Keeps the places sent (a new one gets an id) and drops the deleted ones; answers {id_local: id}. */
    private JSONObject keepPlaces(JSONObject data, JSONArray sent, JSONArray deleted) throws Exception {
        JSONArray places = data.getJSONArray("user_pois");
        JSONObject ids = new JSONObject();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject place = sent.getJSONObject(i);
            if (place.optString("name").trim().isEmpty()) {
                continue;
            }
            int index = indexOf(places, "id", place.optInt("id", -1));
            index = index >= 0 ? index : indexOf(places, "id_local", place.optString("id_local"));
            place.put("id", index >= 0 ? places.getJSONObject(index).getInt("id") : ++lastId);
            places.put(index >= 0 ? index : places.length(), place);
            ids.put(place.optString("id_local"), place.getInt("id"));
        }
        for (int i = 0; deleted != null && i < deleted.length(); i++) {
            int index = indexOf(places, "id", deleted.getJSONObject(i).optInt("id", -1));
            if (index >= 0 && "UserPoi".equals(deleted.getJSONObject(i).optString("object_class"))) {
                places.remove(index);
            }
        }
        return ids;
    }

    /**
     * The favourites sent replace the account's; those that they no longer name are kept as
     * dropped, for the account's other devices to drop too.
     */
    private void keepFavorites(JSONObject data, JSONArray sent) throws Exception {
        if (sent == null) {
            return;
        }
        JSONArray favorites = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject favorite = sent.getJSONObject(i);
            int place = indexOf(data.getJSONArray("user_pois"), "id_local", favorite.optString("poi_local_id"));
            if (place >= 0) {
                favorite = new JSONObject().put("user_poi_id", data.getJSONArray("user_pois").getJSONObject(place).getInt("id"));
            }
            if (favorite.optInt("poi_id") > 0 || favorite.optInt("user_poi_id") > 0) {
                favorites.put(favorite);
            }
        }
        JSONArray dropped = data.getJSONArray("dropped_favorites");
        JSONArray old = data.getJSONArray("favorites");
        for (int i = 0; i < old.length(); i++) {
            if (indexOf(favorites, old.getJSONObject(i)) < 0 && indexOf(dropped, old.getJSONObject(i)) < 0) {
                dropped.put(old.getJSONObject(i));
            }
        }
        for (int i = 0; i < favorites.length(); i++) {
            int index = indexOf(dropped, favorites.getJSONObject(i));
            if (index >= 0) {
                dropped.remove(index);
            }
        }
        data.put("favorites", favorites);
    }

    /** Keeps the trip (a new one gets an id and a share code) with its visits, as the trip loader reads it. */
    private JSONObject keepTrip(JSONObject data, JSONObject sent, JSONObject account) throws Exception {
        JSONArray trips = data.getJSONArray("trips");
        int index = indexOf(trips, "id", sent.optInt("id", -1));
        JSONObject trip = index >= 0 ? trips.getJSONObject(index)
                : new JSONObject().put("id", ++lastId).put("share_code", UUID.randomUUID().toString().substring(0, 8));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        trip.put("name", sent.getString("name")).put("user_id", account.getInt("id"))
                .put("start_date", format.format(new Date(sent.optLong("start_date") * 1000)))
                .put("end_date", format.format(new Date(sent.optLong("end_date") * 1000)));
        JSONArray visits = new JSONArray();
        JSONArray sentVisits = sent.optJSONArray("visits");
        for (int i = 0; sentVisits != null && i < sentVisits.length(); i++) {
            JSONObject visit = sentVisits.getJSONObject(i);
            int place = indexOf(data.getJSONArray("user_pois"), "id_local", visit.optString("poi_local_id"));
            JSONObject kept = new JSONObject().put("day_number", visit.optInt("day_number")).put("period_type_id", visit.optInt("period_type_id"))
                    .put("order_in_period", visit.optInt("order_in_period"));
            if (visit.optInt("poi_id") > 0) {
                visits.put(kept.put("poi_id", visit.getInt("poi_id")));
            } else if (visit.optInt("user_poi_id") > 0 || place >= 0) {
                visits.put(kept.put("user_poi_id", place >= 0 ? data.getJSONArray("user_pois").getJSONObject(place).getInt("id") : visit.getInt("user_poi_id")));
            }
        }
        trip.put("visits", visits);
        if (index < 0) {
            trips.put(trip);
        }
        return trip;
    }

    /** The index of the first object of the list whose field holds the value, or -1. */
    private static int indexOf(JSONArray list, String field, Object value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(value).equals(list.getJSONObject(i).optString(field, null))) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the favourite (the same place) in the list, or -1. */
    private static int indexOf(JSONArray list, JSONObject favorite) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optInt("poi_id") == favorite.optInt("poi_id")
                    && list.getJSONObject(i).optInt("user_poi_id") == favorite.optInt("user_poi_id")) {
                return i;
            }
        }
        return -1;
    }
}
