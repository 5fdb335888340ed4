/*
 * Wraps create, update and delete calls for transport entries under a guide on the REST API. Each
 * call builds a Basic Authorization header from the Base64 of the signed-in account's share text,
 * sends through HttpClient, and returns the response. When anything throws, the error is logged
 * and null is returned instead.
 */
package com.velbevik.sync;

import android.content.Context;

import com.velbevik.handler.http.HttpClient;
import com.velbevik.handler.http.HttpResponse;
import com.velbevik.model.ShareSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Codec;
import com.velbevik.tools.AppPreferences;

import org.json.JSONObject;

public final class TransportApi {

    /**
     * POSTs jsonObject as JSON to the transports collection; the guide path segment is the fixed
     * "-1", not a parameter.
     */
    public static HttpResponse<String> createTransport(Context context, JSONObject jsonObject) {
        try {
            String url = new StringBuilder().append("https://api.tourguide.example/v1/guides/").append("-1").append("/transports").toString();

            JSONObject headerObject = new JSONObject();
            ShareSettings shareSettings = AppPreferences.getInstance(context).getUserAccount(context);
            headerObject.put("Authorization", "Basic " + Base64Codec.encode(shareSettings.getShareText(context).getBytes("UTF-8")));
            headerObject.put("Content-Type", "application/json");

            return HttpClient.send(url, jsonObject, headerObject, true, "POST", context);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    /**
     * Sends jsonObject with PUT to the given guide's transport; the ids are used as given, with no
     * range check.
     */
    public static HttpResponse<String> updateTransport(Context context, JSONObject jsonObject, int guideId, int transportId) {
        try {
            String url = "https://api.tourguide.example/v1/guides/" + guideId + "/transports/" + transportId;

            JSONObject headerObject = new JSONObject();
            ShareSettings shareSettings = AppPreferences.getInstance(context).getUserAccount(context);
            headerObject.put("Authorization", "Basic " + Base64Codec.encode(shareSettings.getShareText(context).getBytes("UTF-8")));
            headerObject.put("Content-Type", "application/json");

            return HttpClient.send(url, jsonObject, headerObject, true, "PUT", context);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    /**
     * Returns null for a non-positive id before any header or request is built.
     */
    public static HttpResponse<String> deleteTransport(Context context, int guideId, int transportId) {
        // Check for valid parameters
        if (transportId <= 0 || guideId <= 0) {
            return null;
        }

        try {
            String url = "https://api.tourguide.example/v1/guides/" + guideId + "/transports/" + transportId;

            JSONObject headerObject = new JSONObject();
            ShareSettings shareSettings = AppPreferences.getInstance(context).getUserAccount(context);
            headerObject.put("Authorization", "Basic " + Base64Codec.encode(shareSettings.getShareText(context).getBytes("UTF-8")));

            // Sends an empty body and no Content-Type header.
            return HttpClient.send(url, "", headerObject, "DELETE", context);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }
}
