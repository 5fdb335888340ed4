/*
 * Part of the stand-in for the app's servers (see StandIn): the guide profile API,
 * https://prod-profile.travel-app.example/api/v1. It holds the profiles of data/profile/users.json
 * (each with the guides that it owns) and those that it is sent: it registers a profile (/user),
 * signs one in (/user/auth: a new token each time, kept), keeps the password reset mails that it would
 * send (/user/request_user_password_reset) and answers a profile's guides (/user/guides, for its
 * uuid and token). Each call needs the app's API key header; errors come as {"result":{"message"}}.
 */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Profiles implements StandIn.Site {

    private static final String BASE = "/api/v1";
    private static final String[] REQUIRED = {"email", "first_name", "last_name", "password", "home_city", "country"};

    private final JSONArray users;
    /** The password reset mails that the service would send: their addresses. */
    final List<String> outbox = new ArrayList<>();
    /** The tokens handed out at sign-in: the uuid of each one's profile. */
    private final Map<String, String> sessions = new HashMap<>();

    Profiles(File folder) throws Exception {
        users = Accounts.read(folder, "users.json").getJSONArray("users");
    }

    @Override
    public synchronized void serve(Call call) throws Exception {
        String path = call.path.startsWith(BASE) ? call.path.substring(BASE.length()) : "";
        boolean post = "POST".equals(call.method);
        if (call.header("X-API-KEY") == null || call.header("X-API-KEY").isEmpty()) {
            failure(call, 401, "An API key is needed");
        } else if (path.equals("/user/guides") && "GET".equals(call.method)) {
            JSONObject user = find("uuid", call.header("uuid"));
            if (user == null || !user.getString("uuid").equals(sessions.get(call.header("user-auth-token")))) {
                failure(call, 401, "Please sign in again");
            } else {
                call.reply(200, new JSONObject().put("guides", user.getJSONArray("guides")));
            }
        } else if (path.equals("/user/auth") && post) {
            JSONObject asked = new JSONObject(call.text()).optJSONObject("auth_request");
            JSONObject user = asked == null ? null : find("email", asked.optString("email"));
            if (user == null || !user.getString("password").equals(asked.optString("password"))) {
                failure(call, 401, "The e-mail or the password is wrong");
            } else {
                call.reply(200, signIn(user));
            }
        } else if (path.equals("/user") && post) {
            register(call, new JSONObject(call.text()));
        } else if (path.equals("/user/request_user_password_reset") && post) {
            JSONObject user = find("email", new JSONObject(call.text()).optString("email"));
            if (user == null) {
                failure(call, 404, "No profile uses this e-mail");
            } else {
                outbox.add(user.getString("email"));
                call.reply(200, new JSONObject());
            }
        } else {
            call.reply(404, "no such call");
        }
    }

    /** 201 with the new profile's sign-in; 422 when a field is missing or the e-mail has a profile. */
    private void register(Call call, JSONObject sent) throws Exception {
        JSONObject user = sent.optJSONObject("user");
        for (int i = 0; user != null && i < REQUIRED.length; i++) {
            if (user.optString(REQUIRED[i]).isEmpty()) {
                user = null;
            }
        }
        if (user == null || sent.optJSONObject("device") == null || user.getString("password").length() < 8) {
            failure(call, 422, "Please fill every field");
        } else if (find("email", user.getString("email")) != null) {
            failure(call, 422, "A profile uses this e-mail already");
        } else {
            users.put(user.put("uuid", UUID.randomUUID().toString()).put("guides", new JSONArray()));
            call.reply(201, signIn(user));
        }
    }

    private JSONObject signIn(JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.getString("uuid"));
        return new JSONObject().put("auth_data", new JSONObject().put("uuid", user.getString("uuid")).put("user_auth_token", token));
    }

    private JSONObject find(String field, String value) throws Exception {
        for (int i = 0; value != null && i < users.length(); i++) {
            if (users.getJSONObject(i).getString(field).equalsIgnoreCase(value)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static void failure(Call call, int status, String message) throws Exception {
        call.reply(status, new JSONObject().put("result", new JSONObject().put("message", message)));
    }
}
