/*
 * Part of the stand-in for the app's servers (see StandIn): the sync server of the travellers'
 * own guide data, https://guide-sync.example. It holds each account's saved trips and own places
 * (data/app/trips.json, per account id) and answers them to the trip loader. Each call has its
 * case in serve(); the account is the one whose token the request dictionary carries.
 */
package standin;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideSync implements StandIn.Site {

    /** The key of the app's guide-sync fetches (their request dictionary). */
    protected static final String KEY = "LPUOKTYJRTHERGYT";

    protected final Accounts accounts;
    /** Per account id: {"trips": [...], "user_pois": [...]}. */
    protected final JSONObject userData;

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
        switch (call.path) {
            case "/get_user_itineraries_with_user_pois": {
                JSONObject account = accounts.byToken(call.dict(KEY).optString("authentication_token"));
                // 203: the session is not known (the app logs out)
                call.reply(account == null ? 203 : 200, account == null ? new JSONObject() : dataOf(account));
                break;
            }
            case SuggestedItineraries.PATH:
                SuggestedItineraries.serve(call);
                break;
            default:
                call.reply(404, "no such call");
        }
    }

    /** The account's trips and own places, made empty on first use. */
    protected JSONObject dataOf(JSONObject account) throws Exception {
        String id = String.valueOf(account.getInt("id"));
        if (!userData.has(id)) {
            userData.put(id, new JSONObject().put("trips", new JSONArray()).put("user_pois", new JSONArray()));
        }
        return userData.getJSONObject(id);
    }
}
