/*
 * Part of the stand-in for the app's servers (see StandIn): the push service's bindings, as two
 * hosts serve them. https://api.tourapp.example/v1/bindings/<service> keeps the binding that a
 * device sends (its push token as the address, the user's identity, app, device, language; sealed
 * in the request dictionary with the literal secret of the app's code), one per address, a new one
 * replacing the old; https://api.company.example/v1/bindings/ drops the binding of an address at
 * logout, for the account whose token the Authorization header carries.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class Push implements StandIn.Site {

    /** The secret that the app's binding call seals its dictionary with, as its code gives it. */
    private static final String SECRET = "YOUR_16_BYTE_KEY";
    private static final String[] FIELDS = {"address", "identity", "endpoint", "app_name", "device", "language", "locale"};

    private final Accounts accounts;
    private final Map<String, JSONObject> bindings = new HashMap<>();
    /** The bindings dropped at logout: "<identity> <address>". */
    private final List<String> unbound = new ArrayList<>();

    Push(Accounts accounts) {
        this.accounts = accounts;
    }

    /** The binding of a push address, or null. */
    public synchronized JSONObject binding(String address) {
        return bindings.get(address);
    }

    /** The bindings dropped at logout so far: "<identity> <address>". */
    public synchronized List<String> unbound() {
        return new ArrayList<>(unbound);
    }

    @Override
    public synchronized void serve(Call call) throws Exception {
        if (call.host.equals("api.company.example") && call.path.equals("/v1/bindings/") && "DELETE".equals(call.method)) {
            JSONObject account = accounts.byAuthorization(call.header("Authorization"));
            JSONObject binding = bindings.get(new JSONObject(call.text()).optString("address"));
            if (account == null) {
                call.reply(401, "unknown token");
            } else if (binding == null || !binding.getString("identity").equals("user_" + account.getInt("id"))) {
                call.reply(404, "no binding of this account at that address");
            } else {
                bindings.remove(binding.getString("address"));
                unbound.add(binding.getString("identity") + " " + binding.getString("address"));
                call.reply(200, new JSONObject());
            }
            return;
        }
        if (!call.host.equals("api.tourapp.example") || !call.path.matches("/v1/bindings/\\d+") || !"POST".equals(call.method)) {
            call.reply(404, "no such call");
            return;
        }
        JSONObject binding = call.dictWithSecret(SECRET);
        for (String field : FIELDS) {
            if (binding.optString(field).isEmpty()) {
                call.reply(400, "missing: " + field);
                return;
            }
        }
        if (!"fcm".equals(binding.optString("bindingType")) || !binding.getString("identity").startsWith("user_")
                || !binding.getString("endpoint").endsWith("-" + binding.getString("address"))) {
            call.reply(400, "not an fcm binding of a user");
            return;
        }
        bindings.put(binding.getString("address"), binding);
        call.reply(200, binding);
    }
}
