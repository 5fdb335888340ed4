package com.velbevik.sync;

import com.velbevik.handler.http.HttpClient;
import com.velbevik.tools.AppUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the push service to notify the other members of a chat of a new message. The push bindings
 * name users "user_<id>", and the notification carries the keys the FCM listener reads.
 */
public final class NotificationSender {

    /**
     * Returns at once; the request runs on OkHttp's thread, so this may be called from the main
     * thread. Nothing is sent when there is no recipient.
     */
    public static void sendChatNotification(String senderName, String text, String voyageId, List<String> recipients, boolean withSenderName) {
        if (recipients == null || recipients.isEmpty()) {
            return;
        }
        try {
            JSONArray identities = new JSONArray();
            for (String recipient : recipients) {
                identities.put("user_" + recipient);
            }
            JSONObject data = new JSONObject();
            data.put("twi_title", senderName);
            data.put("twi_body", withSenderName ? senderName + ": " + text : text);
            data.put("voyage_id", voyageId);

            JSONObject body = new JSONObject();
            body.put("identity", identities);
            body.put("data", data);

            JSONObject headers = new JSONObject();
            headers.put("Content-Type", "application/json");

            String url = String.format(Locale.US, "https://api.tourapp.example/v1/notifications/%d", 123);
            HttpClient.requestAsync(url, body.toString(), headers, "POST", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppUtils.logError(e, false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            }, null);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }
}
