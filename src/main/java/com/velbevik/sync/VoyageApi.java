/*
 * Fetches tracking and voyage data for the signed-in user. fetchTracking calls the REST API with
 * an Authorization header. The voyage calls instead build a JSON payload of device, udid,
 * language, optional push info and the account's share text. That payload is encrypted with a key
 * built from three string resources, Base64-encoded and sent as the request body. Every method
 * logs failures and returns null instead of throwing.
 */
package com.velbevik.sync;

import android.content.Context;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.handler.http.HttpClient;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.model.ShareSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Codec;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

public final class VoyageApi {

    public static HttpResponse<String> fetchTracking(Context context) {
        try {
            ShareSettings shareSettings = AppPreferences.getInstance(context).getUserAccount(context);
            // Formats the fixed guide id -1 into the tracking path.
            String url = String.format("https://api.tourguide.example/v1/guides/%d/tracking", Integer.valueOf(-1));

            JSONObject headerObject = new JSONObject();
            // The header value is the bare Base64 text, without the "Basic " prefix that
            // TransportApi adds.
            headerObject.put("Authorization", Base64Codec.encode(shareSettings.getShareText(context).getBytes("UTF-8")));
            headerObject.put("Content-Type", "application/json");

            return HttpClient.send(url, "", headerObject, "GET", context);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    public static HttpResponse<String> sendUserVoyages(Context context) {
        try {
            JSONObject jsonObject = new JSONObject();
            AppPreferences settingsStore = AppPreferences.getInstance(context);

            jsonObject.put("device_type", settingsStore.deviceInfo);
            jsonObject.put("udid", AppUtils.getUdid(context));
            jsonObject.put("app_language", AppPreferences.normalizeLanguage(AppPreferences.getLocale(context).getLanguage()));

            // Push info is added only when a binding payload is returned.
            JSONObject bindingPayload = PushBindings.buildBindingPayload(context);
            if (bindingPayload != null) {
                jsonObject.put("push_notification_info", bindingPayload);
            }

            // The guide id 123 and voyage_content_list "1" are fixed values, not parameters.
            jsonObject.put("guide_id", 123);
            jsonObject.put("voyage_content_list", "1");
            jsonObject.put("authentication_token", settingsStore.getUserAccount(context).getShareText(context));

            String url = "https://voyages.tourguide.example/get_user_voyages_with_transport";

            // The key is rebuilt from resources on every call; the encrypted bytes are
            // Base64-encoded and sent as the body.
            return HttpClient.send(url, Base64Codec.encode(StringUtils.encrypt(jsonObject.toString().getBytes("UTF-8"), StringUtils.buildSecret(context.getString(R.string.PLGRGNNDDAR_sk), context.getString(R.string.PLGRGNNDDAR_em), context.getString(R.string.PLGRGNNDDAR_ss)))), context);
        } catch (Exception e) {
            // The logged context is the endpoint followed by "|gid:123".
            AppUtils.logError(e, AppUtils.getAppTag(context), new StringBuilder().append("https://voyages.tourguide.example/get_user_voyages_with_transport").append("|gid:123").toString());
        }

        return null;
    }

    /**
     * Fetches one voyage with its visits; the last-accommodation flag and the optional timestamp
     * are added to the encrypted payload.
     */
    public static HttpResponse<String> fetchVoyage(Context context, int voyageId, boolean includeTimestamp) {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONObject pushData = PushBindings.buildBindingPayload(context);
            if (pushData != null) {
                jsonObject.put("push_notification_info", pushData);
            }

            AppPreferences settingsStore = AppPreferences.getInstance(context);
            jsonObject.put("device_type", settingsStore.deviceInfo);
            jsonObject.put("udid", AppUtils.getUdid(context));
            jsonObject.put("voyage_id", voyageId);
            jsonObject.put("app_language", AppPreferences.normalizeLanguage(AppPreferences.getLocale(context).getLanguage()));
            jsonObject.put("with_visits", 1);
            jsonObject.put("remove_last_accommodation_visit", 1);
            jsonObject.put("authentication_token", settingsStore.getUserAccount(context).getShareText(context));

            // Key is the prefix joined with the id, e.g. voyage 42 reads
            // "LAST_TIME_DESTINATION_FETCHED_N142"; the default -1 means no stored time.
            long lastFetchTime = settingsStore.getLong("LAST_TIME_DESTINATION_FETCHED_N1".concat(String.valueOf(voyageId)), -1L);
            // Both a positive stored time and includeTimestamp are required; otherwise no
            // timestamp key is sent.
            if (lastFetchTime > 0 && includeTimestamp) {
                jsonObject.put("timestamp", lastFetchTime);
            }

            String url = "https://voyages.tourguide.example/get_voyage";
            return HttpClient.send(url, Base64Codec.encode(StringUtils.encrypt(jsonObject.toString().getBytes("UTF-8"), StringUtils.buildSecret(context.getString(R.string.PLGRGNNDDAR_sk), context.getString(R.string.PLGRGNNDDAR_em), context.getString(R.string.PLGRGNNDDAR_ss)))), context);
        } catch (Exception e) {
            // Logs the endpoint with "|v_id:" and the voyage id appended, e.g. "|v_id:42".
            AppUtils.logError(e, AppUtils.getAppTag(context), "https://voyages.tourguide.example/get_voyage|v_id:" + String.valueOf(voyageId));
        }

        return null;
    }
}
