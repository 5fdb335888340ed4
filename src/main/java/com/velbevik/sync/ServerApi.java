package com.velbevik.sync;

import android.content.Context;

import com.velbevik.handler.http.HttpClient;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.model.ShareSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Codec;

import org.json.JSONObject;

/**
 * Create, update and delete calls for the accommodations of the user's voyage, on the same service
 * and with the same authorization as the transport calls. Every failure is logged and returned as
 * null.
 */
public final class ServerApi {

    private static final String ACCOMMODATIONS_URL = "https://api.tourguide.example/v1/guides/-1/accommodations";

    public static HttpResponse<String> addAccommodation(Context context, JSONObject jsonObject) {
        try {
            return HttpClient.send(ACCOMMODATIONS_URL, jsonObject, buildHeaders(context), true, "POST", context);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    public static HttpResponse<String> updateAccommodation(Context context, JSONObject jsonObject, int accommodationId) {
        try {
            return HttpClient.send(ACCOMMODATIONS_URL + "/" + accommodationId, jsonObject, buildHeaders(context), true, "PUT", context);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    /**
     * Returns the JSON the server answered, an empty object for an empty answer, or null when the
     * deletion failed.
     */
    public static JSONObject deleteAccommodation(Context context, int accommodationId) {
        try {
            HttpResponse<String> response = HttpClient.send(ACCOMMODATIONS_URL + "/" + accommodationId, "", buildHeaders(context), "DELETE", context);
            if (response.isSuccessful()) {
                return response.body == null || response.body.trim().length() == 0 ? new JSONObject() : new JSONObject(response.body);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    private static JSONObject buildHeaders(Context context) throws Exception {
        JSONObject headerObject = new JSONObject();
        ShareSettings shareSettings = AppPreferences.getInstance(context).getUserAccount(context);
        headerObject.put("Authorization", "Basic " + Base64Codec.encode(shareSettings.getShareText(context).getBytes("UTF-8")));
        headerObject.put("Content-Type", "application/json");
        return headerObject;
    }
}
