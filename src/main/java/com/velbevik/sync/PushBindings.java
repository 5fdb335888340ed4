/*
 * Registers this device for push messages with a remote bindings service, and skips the upload
 * when nothing relevant has changed. syncBinding gets its JSON from buildBindingPayload and
 * compares it with the last payload it sent, cached under "UFT_WEROIGER3". When they differ, it
 * encrypts the payload, Base64-encodes it and sends it in an "X-mTrip-Dict" header.
 * buildBindingPayload reads and fills shared preferences: the language, the Firebase token and a
 * generated anonymous id.
 */
package com.velbevik.sync;

import android.content.Context;

import com.Kurdistan_tourism.guide.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velbevik.handler.http.HttpClient;
import com.velbevik.handler.http.HttpHeader;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Codec;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;

import java.util.Locale;

import org.json.JSONObject;

public final class PushBindings {

    public static void syncBinding(Context ctx) {
        try {
            if(!AppUtils.isPushEnabled(ctx)) return;
            // Locale.US keeps the formatted number in ASCII digits, so the path becomes
            // ".../bindings/123".
            String endpoint = String.format(Locale.US, "https://api.tourapp.example/v1/bindings/%d", 123);
            JSONObject body = buildBindingPayload(ctx);
            // Null comes only from the early returns for a missing language or token; if an
            // exception is thrown while building, a partly filled object is returned instead.
            if(body == null) return;
            
            // Skip the upload when the stored binding already matches
            AppPreferences prefs = AppPreferences.getInstance(ctx);
            String cached = prefs.getFbSharePicName("UFT_WEROIGER3");
            if(!StringUtils.isEmpty(cached)) {
                JSONObject stored = new JSONObject(cached);
                // Six fields are compared case-insensitively, and optString gives "" for missing
                // keys. A change only to app_name, bindingType or location_tag does not trigger a
                // new upload, and an empty stored object never matches.
                if((stored.length() > 0) && (stored.optString("endpoint").equalsIgnoreCase(body.optString("endpoint")) && (stored.optString("locale").equalsIgnoreCase(body.optString("locale")) && (stored.optString("device").equalsIgnoreCase(body.optString("device")) && (stored.optString("identity").equalsIgnoreCase(body.optString("identity")) && (stored.optString("language").equalsIgnoreCase(body.optString("language")) && stored.optString("address").equalsIgnoreCase(body.optString("address")))))))) return;
            }
            
            String cipher = "YOUR_16_BYTE_KEY";
            // The plaintext JSON is turned into UTF-8 bytes before StringUtils.encrypt runs with
            // the key string above.
            byte[] encrypted = StringUtils.encrypt(body.toString().getBytes("UTF-8"), cipher);
            JSONObject headerJson = new JSONObject();
            headerJson.put("X-mTrip-Dict", Base64Codec.encode(encrypted));
            
            HttpHeader hdr = new HttpHeader("X-mTrip-Dict", Base64Codec.encode(encrypted));
            // The cache is updated only on status 200, so any other status makes the next call
            // compare and send again.
            HttpResponse<String> resp = HttpClient.execute(endpoint, false, null, hdr, ctx);
            if(resp.statusCode == 200) {
                // The plaintext body is stored under the same key that getFbSharePicName reads
                // above, and is what the next comparison uses.
                prefs.setString("UFT_WEROIGER3", body.toString());
            }
        }
        catch(Throwable e) {
            // Any Throwable is logged and swallowed, including a JSON parse error from a corrupt
            // cached value; no upload happens then.
            AppUtils.logError(e,true);
        }
    }

    /**
     * Returns null when no language is stored or no Firebase token can be found.
     */
    public static JSONObject buildBindingPayload(Context ctx) {
        JSONObject payload = new JSONObject();
        
        try {            
            AppPreferences prefs = AppPreferences.getInstance(ctx);
            String lang = prefs.getString("UFT_WEROIGER2");
            if(StringUtils.isEmpty(lang)) return null;
            
            String fbToken = prefs.getString("UFT_WEROIGER");
            if(StringUtils.isEmpty(fbToken)) {
                // A fresh token is fetched only when none is cached; if Firebase has no token yet,
                // the method gives up until a later call.
                fbToken = FirebaseInstanceId.getInstance().getToken();
                if(StringUtils.isEmpty(fbToken)) return null;
                
                // The token is persisted so later payloads reuse the same address.
                prefs.setString2("UFT_WEROIGER", fbToken);
            }
            
            String appName = ctx.getString(R.string.app_icone_name);            
            // The account's rating field serves as the user id; zero or negative selects the
            // anonymous identity branch.
            int userId = prefs.getUserAccount(ctx).rating;

            String identity;
            if(userId <= 0) {
                identity = prefs.getString("UFT_WEROIGER4");
                if(StringUtils.isEmpty(identity)) {
                    // The random id is created once and saved, so the anonymous identity stays
                    // stable across calls.
                    identity = StringUtils.randomString();
                    prefs.setString2("UFT_WEROIGER4", identity);
                }
                // For example, stored "ab12" gives "user_ab12", and userId 42 in the else branch
                // gives "user_42".
                identity = String.format("user_%s", identity);
            }
            else identity = String.format("user_%d", userId);
                       
            payload.put("address", fbToken);
            payload.put("identity", identity);
            payload.put("bindingType", "fcm");
            
            String device = prefs.deviceInfo;
            // The endpoint joins four values with hyphens, for example "user_42-Guide-Pixel-tok".
            payload.put("endpoint", String.format("%s-%s-%s-%s", identity, appName, device, fbToken));
            payload.put("app_name", appName);
            payload.put("device", device);
            payload.put("language", String.format("language_%s", lang));
            
            
            // Without a stored state, -1 falls to the default branch and no location_tag is added.
            int currentState = prefs.getInt("cur_sub_userAtDestination_trilio", -1);
            switch(currentState) {
                case 1 : {
                    payload.put("location_tag", "isAtDestination");
                    break;
                }
                case 2 : {
                    payload.put("location_tag", "wasAtDestination");
                    break;
                }
                default:
                    break;
            }
            
            // Only the ISO language code is sent, for example "en".
            payload.put("locale", Locale.getDefault().getLanguage());
        }
        catch(Throwable e) {
            AppUtils.logError(e,true);
        }
        return payload;
    }
}
