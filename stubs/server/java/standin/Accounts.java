/*
 * Part of the stand-in for the app's servers (see StandIn): the travel agency's accounts server,
 * https://accounts.example. It holds the accounts of data/app/accounts.json and those that it is
 * sent, logs an account in (e-mail and password, last name and booking number, or the id and token
 * of an invitation link) and keeps the e-mails that it would send (confirmation, password reset).
 * The other sites of the agency find an account by the token that a login handed out.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Accounts implements StandIn.Site {

    /** The key of the app's account calls (their request dictionary). */
    private static final String KEY = "GNVBOAKREWQGTEQO";
    private static final String[] PROFILE = {"authentication_token", "first_name", "last_name", "username", "email", "urlname", "avatar", "id"};

    private final JSONArray accounts;
    /** The e-mails that the server would send: "reset|confirm <address>". */
    final List<String> outbox = new ArrayList<>();
    /** The app's own name for itself, the token of its header names (its links use it as their scheme). */
    private String appToken;

    Accounts(File folder) throws Exception {
        accounts = read(folder, "accounts.json").getJSONArray("accounts");
    }

    static JSONObject read(File folder, String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8));
    }

    /** The account that a login gave this token to, or null. */
    public synchronized JSONObject byToken(String token) throws Exception {
        for (int i = 0; token != null && !token.isEmpty() && i < accounts.length(); i++) {
            if (token.equals(accounts.getJSONObject(i).optString("authentication_token"))) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    /** The account whose token the Authorization header carries (Base64, with or without "Basic "), or null. */
    public JSONObject byAuthorization(String header) throws Exception {
        try {
            return byToken(new String(Base64.getDecoder().decode(header.replaceFirst("^Basic ", "").trim()), "UTF-8"));
        } catch (RuntimeException e) {
            // no or a malformed header: no account
            return null;
        }
    }

    private JSONObject byEmail(String email) throws Exception {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.optString("email").equalsIgnoreCase(email) || account.optString("username").equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    /** The scheme of the app's own links, as its requests name it (null before its first account call). */
    synchronized String appScheme() {
        return appToken == null ? null : appToken.toLowerCase(Locale.ROOT);
    }

    @Override
    public synchronized void serve(Call call) throws Exception {
        String dictHeader = call.headerName("-Dict");
        if (dictHeader == null) {
            call.reply(400, "no request dictionary");
            return;
        }
        appToken = dictHeader.replaceFirst("(?i)^x-", "").replaceFirst("(?i)-dict$", "");
        JSONObject dict = call.dict(KEY);
        boolean post = "POST".equals(call.method);
        if (!dict.has("udid") || !dict.has("device_type") || dict.optInt("guide_id") <= 0) {
            call.reply(400, "device unknown");
        } else if (call.path.equals("/verify_user_login") && post) {
            logIn(call, dict);
        } else if (call.path.equals("/create_new_user_account") && post) {
            create(call, dict);
        } else if (call.path.equals("/send_reset_password") && !post) {
            JSONObject account = byEmail(dict.optString("email"));
            call.reply(account == null ? 203 : mail(account, "reset") ? 200 : 201, "");
        } else if (call.path.equals("/resend_user_confirmation") && !post) {
            JSONObject account = byEmail(dict.optString("email"));
            call.reply(account == null ? 203 : !account.optBoolean("confirmed") && mail(account, "confirm") ? 200 : 201, "");
        } else {
            call.reply(404, "no such call");
        }
    }

    /** 200 with the profile; 203 an unknown e-mail, 201 a wrong password, 202 not confirmed, 230 a wrong booking. */
    private void logIn(Call call, JSONObject dict) throws Exception {
        JSONObject account;
        if (dict.has("user_name_or_email")) {
            account = byEmail(dict.getString("user_name_or_email"));
            if (account == null) {
                call.reply(203, "");
                return;
            }
            if (!account.getString("password").equals(dict.optString("user_password"))) {
                call.reply(201, "");
                return;
            }
        } else if (dict.has("booking_reference")) {
            account = null;
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject each = accounts.getJSONObject(i);
                if (each.optString("booking_reference").equalsIgnoreCase(dict.getString("booking_reference"))
                        && each.optString("last_name").equalsIgnoreCase(dict.optString("last_name"))) {
                    account = each;
                }
            }
            if (account == null) {
                call.reply(230, "");
                return;
            }
        } else {
            // an invitation link: the account's id and the token that it was sent
            account = byToken(dict.optString("authentication_token"));
            if (account == null || account.getInt("id") != dict.optInt("id")) {
                call.reply(201, "");
                return;
            }
        }
        if (!account.optBoolean("confirmed")) {
            call.reply(202, "");
            return;
        }
        call.reply(200, profile(account).put("group_infos_array", account.optJSONArray("group_infos_array")));
    }

    /** 200 a new account (to confirm); 201 the address waits for its confirmation; 203 it has an account. */
    private void create(Call call, JSONObject dict) throws Exception {
        String email = dict.optString("email");
        if (!email.contains("@") || dict.optString("password").length() < 6) {
            call.reply(400, "an e-mail and a password of six characters are needed");
            return;
        }
        JSONObject account = byEmail(email);
        if (account != null) {
            call.reply(account.optBoolean("confirmed") ? 203 : 201, "");
            return;
        }
        int id = 1;
        for (int i = 0; i < accounts.length(); i++) {
            id = Math.max(id, accounts.getJSONObject(i).getInt("id") + 1);
        }
        String username = dict.optString("username").isEmpty() ? email : dict.getString("username");
        account = new JSONObject().put("id", id).put("email", email).put("password", dict.getString("password")).put("confirmed", false)
                .put("username", username).put("first_name", username).put("last_name", "").put("urlname", username).put("avatar", "");
        accounts.put(account);
        mail(account, "confirm");
        call.reply(200, profile(account));
    }

    private JSONObject profile(JSONObject account) throws Exception {
        if (!account.has("authentication_token")) {
            account.put("authentication_token", UUID.randomUUID().toString());
        }
        JSONObject profile = new JSONObject();
        for (String field : PROFILE) {
            profile.put(field, account.get(field));
        }
        return profile;
    }

    /** Sends (keeps) the e-mail; a reset goes only to a confirmed account. */
    private boolean mail(JSONObject account, String what) throws Exception {
        if (what.equals("reset") && !account.optBoolean("confirmed")) {
            return false;
        }
        outbox.add(what + " " + account.getString("email"));
        return true;
    }
}
