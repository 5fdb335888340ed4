/*
 * Offers one blocking send per body kind (JSON, text, multipart or none). Each builds an OkHttp
 * request and passes it to call(), which runs it on the shared client and turns either the answer
 * or an IOException into an HttpResponse. The request, post, postMultipart and execute methods
 * only forward to the send with the same parameters. requestAsync builds the same request as the
 * text send but hands it to OkHttp's queue. The other methods block the calling thread until the
 * answer arrives.
 */
package com.velbevik.handler.http;

import android.content.Context;

import com.velbevik.net.HttpClientProvider;
import com.velbevik.tools.AppUtils;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.json.JSONObject;

/**
 * Sends requests through the shared OkHttp client and returns the status and, when asked for, the
 * body as text. A request that gets no answer returns a response with status
 * {@link HttpResponse#OFFLINE} instead of throwing.
 *
 * The readBody flag of some calls says whether the body of the answer is read; when false only the
 * status is returned.
 */
public final class HttpClient {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType TEXT_TYPE = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Sends the JSON object as the body with the given method and headers.
     */
    public static HttpResponse<String> send(String url, JSONObject body, JSONObject headers, boolean readBody, String method, Context context) {
        Request.Builder builder = new Request.Builder().url(url);
        addHeaders(builder, headers);
        // A null JSON body becomes emptyBody(method). A non-null body with a method that allows
        // none, such as GET, makes OkHttp's method() throw IllegalArgumentException, which is not
        // caught here.
        builder.method(method, body == null ? emptyBody(method) : RequestBody.create(JSON_TYPE, body.toString()));
        return call(builder.build(), readBody);
    }

    /**
     * Sends the text body, or none when it is empty, with the given method and headers; the body
     * is read.
     */
    public static HttpResponse<String> send(String url, String body, JSONObject headers, String method, Context context) {
        return call(textRequest(url, body, headers, method), true);
    }

    /**
     * POSTs the text as the body, or GETs the url when the text is null; the body is read.
     */
    public static HttpResponse<String> send(String url, String body, Context context) {
        // Without a post() call the builder keeps GET, so a null body gives a GET; an empty string
        // still gives a POST with an empty text body.
        Request.Builder builder = new Request.Builder().url(url);
        if (body != null) {
            builder.post(RequestBody.create(TEXT_TYPE, body));
        }
        return call(builder.build(), true);
    }

    /**
     * POSTs the multipart form, or an empty body when the form is null, with the given headers.
     */
    public static HttpResponse<String> send(String url, boolean readBody, MultipartForm form, RequestHeaders headers, Context context) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (String[] header : headers.entries) {
                builder.addHeader(header[0], header[1]);
            }
        }
        // An empty MultipartForm is not the same as null: MultipartBody.Builder.build() throws
        // IllegalStateException when no part was added.
        builder.post(form == null ? RequestBody.create(null, new byte[0]) : form.build());
        return call(builder.build(), readBody);
    }

    public static HttpResponse<String> request(String url, boolean readBody, MultipartForm form, RequestHeaders headers, Context context) {
        return send(url, readBody, form, headers, context);
    }

    public static HttpResponse<String> request(String url, JSONObject body, JSONObject headers, boolean readBody, String method, Context context) {
        return send(url, body, headers, readBody, method, context);
    }

    public static HttpResponse<String> request(String url, String body, Context context) {
        return send(url, body, context);
    }

    public static HttpResponse<String> post(String url, String body, Context context) {
        return send(url, body, context);
    }

    public static HttpResponse<String> post(String url, boolean readBody, MultipartForm form, RequestHeaders headers, Context context) {
        return send(url, readBody, form, headers, context);
    }

    public static HttpResponse<String> postMultipart(String url, boolean readBody, MultipartForm form, RequestHeaders headers, Context context) {
        return send(url, readBody, form, headers, context);
    }

    public static HttpResponse<String> execute(String url, JSONObject body, JSONObject headers, boolean readBody, String method, Context context) {
        return send(url, body, headers, readBody, method, context);
    }

    public static HttpResponse<String> execute(String url, String body, JSONObject headers, String method, Context context) {
        return send(url, body, headers, method, context);
    }

    public static HttpResponse<String> execute(String url, String body, Context context) {
        return send(url, body, context);
    }

    public static HttpResponse<String> execute(String url, boolean readBody, MultipartForm form, RequestHeaders headers, Context context) {
        return send(url, readBody, form, headers, context);
    }

    /**
     * Like {@link #send(String, String, JSONObject, String, Context)}, but returns at once; the
     * callback gets the answer on OkHttp's thread.
     */
    public static void requestAsync(String url, String body, JSONObject headers, String method, Callback callback, Context context) {
        // Nothing is caught here; failures reach the callback's onFailure, and the callback must
        // close the response it gets in onResponse.
        HttpClientProvider.getClient().newCall(textRequest(url, body, headers, method)).enqueue(callback);
    }

    /**
     * The text goes with the Content-Type named in the headers, or as plain text.
     */
    private static Request textRequest(String url, String body, JSONObject headers, String method) {
        Request.Builder builder = new Request.Builder().url(url);
        addHeaders(builder, headers);
        // An empty text is treated like null, so a POST with "" sends a zero-length body with no
        // type, and a GET sends none.
        if (body == null || body.length() == 0) {
            builder.method(method, emptyBody(method));
        } else {
            // The lookup is by exact name, so a header written "content-type" is not seen and the
            // text goes as plain text; a type MediaType.parse cannot read gives null, leaving the
            // body without a type.
            String type = headers == null ? null : headers.optString("Content-Type", null);
            builder.method(method, RequestBody.create(type == null ? TEXT_TYPE : MediaType.parse(type), body));
        }
        return builder.build();
    }

    private static RequestBody emptyBody(String method) {
        // OkHttp rejects POST, PUT and similar methods without a body, and GET or HEAD with one,
        // so the empty body is supplied only when the method needs it.
        return HttpMethod.requiresRequestBody(method) ? RequestBody.create(null, new byte[0]) : null;
    }

    private static void addHeaders(Request.Builder builder, JSONObject headers) {
        if (headers == null) {
            return;
        }
        Iterator<String> names = headers.keys();
        while (names.hasNext()) {
            String name = names.next();
            // optString turns non-text values into text, so a number 3 becomes the header value
            // "3".
            builder.addHeader(name, headers.optString(name));
        }
    }

    private static HttpResponse<String> call(Request request, boolean readBody) {
        // The try-with-resources closes the response and its connection; the body is read inside
        // it because it cannot be read once closed.
        try (Response response = HttpClientProvider.getClient().newCall(request).execute()) {
            return new HttpResponse<String>(response.code(), readBody ? HttpClientProvider.readBody(response) : null);
        } catch (IOException e) {
            AppUtils.logError(e, false);
            return new HttpResponse<String>(HttpResponse.OFFLINE, null);
        }
    }
}
