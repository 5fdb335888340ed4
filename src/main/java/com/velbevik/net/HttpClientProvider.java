/*
 * Hands out one OkHttpClient, created on first use, and reads response bodies as text.
 */
package com.velbevik.net;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The one OkHttp client of the app. Clients derived from it with newBuilder() share its
 * dispatcher, so cancelling the dispatcher's calls stops their requests too.
 */
public final class HttpClientProvider {

    private static OkHttpClient client;

    /**
     * synchronized, so threads that call it at the same time still share a single client.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Reads the whole body of the response as text and closes it; null when there is no body.
     */
    public static String readBody(Response response) throws IOException {
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        // The finally block closes the body even when reading it throws.
        try {
            return body.string();
        } finally {
            body.close();
        }
    }
}
