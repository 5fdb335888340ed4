/*
 * Part of the stand-in for the app's servers (see StandIn): the travel journals' server,
 * https://travelapp.example/publish_user_journal. It opens the request dictionary (the account's
 * token) and the journal part, both sealed with the journal key, checks the journal (a name,
 * entries of a known type, each picture with its file name), and keeps it per account with its
 * entries, places and pictures: what is new gets an id, what it knows keeps its id, and the answer
 * maps each local id to the id kept.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class Journals implements StandIn.Site {

    private static final String KEY = "share_m_publish_journal_key";

    private final Accounts accounts;
    /** Per account id: {"journal": the journal published, "user_pois": {id_local: id}, "pictures": {file: id}}. */
    private final JSONObject kept = new JSONObject();
    private int lastId = 700;

    Journals(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public synchronized void serve(Call call) throws Exception {
        Call.Part part = call.part("user_data[data]");
        if (!"POST".equals(call.method) || !call.path.equals("/publish_user_journal") || part == null) {
            call.reply(404, "a POST of user_data[data] to /publish_user_journal is expected");
            return;
        }
        JSONObject account = accounts.byToken(call.dict(KEY).optString("authentication_token"));
        JSONObject sent = new JSONObject(Call.decrypt(part.text(), Call.secret(KEY)));
        JSONObject journal = sent.optJSONObject("journal");
        if (account == null) {
            call.reply(401, "unknown token");
        } else if (journal == null || journal.optString("name").trim().isEmpty() || !entriesValid(journal.optJSONArray("entries"))) {
            call.reply(422, "a journal with a name and entries (notes, pictures with their file) is expected");
        } else {
            String id = String.valueOf(account.getInt("id"));
            JSONObject mine = kept.optJSONObject(id) != null ? kept.getJSONObject(id)
                    : new JSONObject().put("journal", new JSONObject()).put("user_pois", new JSONObject()).put("pictures", new JSONObject());
            kept.put(id, mine);
            JSONObject known = mine.getJSONObject("journal");
            boolean same = known.optString("id_local").equals(journal.optString("id_local")) || known.optInt("id") == journal.optInt("id");
            journal.put("id", same && known.has("id") ? known.getInt("id") : ++lastId);
            JSONObject entryIds = new JSONObject();
            JSONObject knownEntries = same ? known.optJSONObject("entry_ids") : null;
            for (int i = 0; i < journal.getJSONArray("entries").length(); i++) {
                String local = journal.getJSONArray("entries").getJSONObject(i).optString("id_local");
                entryIds.put(local, knownEntries != null && knownEntries.has(local) ? knownEntries.getInt(local) : ++lastId);
            }
            mine.put("journal", journal.put("entry_ids", entryIds));
            call.reply(200, new JSONObject().put("journal_id", journal.getInt("id")).put("journal_entry_ids", entryIds)
                    .put("user_poi_ids", ids(mine.getJSONObject("user_pois"), sent.optJSONArray("user_pois"), "id_local"))
                    .put("user_poi_picture_ids", ids(mine.getJSONObject("pictures"), sent.optJSONArray("user_poi_pictures"), "image_file_name")));
        }
    }

    /** Notes, and pictures that name their file. */
    private static boolean entriesValid(JSONArray entries) throws Exception {
        for (int i = 0; entries != null && i < entries.length(); i++) {
            String type = entries.getJSONObject(i).optString("type");
            if (!type.equals("note") && !(type.equals("picture") && entries.getJSONObject(i).optString("image_file_name").length() >= 3)) {
                return false;
            }
        }
        return entries != null;
    }

    /** Gives each object of the list that the map doesn't know by its key an id; answers {key: id} of the list. */
    private JSONObject ids(JSONObject known, JSONArray list, String key) throws Exception {
        JSONObject ids = new JSONObject();
        for (int i = 0; list != null && i < list.length(); i++) {
            String name = list.getJSONObject(i).optString(key);
            if (!name.isEmpty()) {
                known.put(name, known.has(name) ? known.getInt(name) : ++lastId);
                ids.put(name, known.getInt(name));
            }
        }
        return ids;
    }
}
