/*
 * Builds a Volley string request from an HttpRequestGeneric and queues it on the Grab singleton
 * under a tag, signing it first and showing a working dialog when asked. Volley's success and
 * error listeners feed deliverResponse and deliverError, and cancel() feeds deliverError too. Both
 * build an HttpGenericResponse and end in finish, so the callback, the dialog's dismissal and any
 * error alert happen in one place. The mFinished flag lets only the first outcome count, and since
 * it is never cleared, a handler serves one call.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one HttpRequestGeneric through Grab's request queue and hands the result to the callback
 * on the main thread: the raw body, the body parsed into T (JSONObject, JSONArray or String), or
 * the error. A progress dialog is shown over the activity while the call runs, when asked for.
 */
public class WebserviceHandler<T> {

    private final Class<T> mResponseClass;
    private final FragmentActivity mActivity;
    private final boolean mShowProgress;
    private final boolean mCancelable;
    private final boolean mAlertOnError;
    private final boolean mSignRequest;
    private final Procedure<HttpGenericResponse<T>> mCallback;

    /**
     * Set by execute; if cancel() runs before execute, nothing is cancelled but the cancelled
     * error is still delivered.
     */
    private Request<String> mRequest;
    private CustomProgressDialogFragment mProgressDialog;
    /**
     * Set by finish and never reset; both deliver methods return early once it is true.
     */
    private boolean mFinished = false;
    /**
     * The tag actually used on the queue, which is also given to the working dialog.
     */
    private String mTag;

    /**
     * @param showProgress shows the working dialog while the call runs (needs an activity)
     * @param cancelable   the working dialog has a cancel button, which cancels the call
     * @param alertOnError the error's message is shown in an alert before the callback runs
     * @param signRequest  the request is signed with OAuth 1.0 (CursusOAuth) before it is sent
     */
    public WebserviceHandler(Class<T> responseClass, FragmentActivity activity, boolean showProgress, boolean cancelable,
                             boolean alertOnError, boolean signRequest, Procedure<HttpGenericResponse<T>> callback) {
        mResponseClass = responseClass;
        mActivity = activity;
        mShowProgress = showProgress;
        mCancelable = cancelable;
        mAlertOnError = alertOnError;
        mSignRequest = signRequest;
        mCallback = callback;
    }

    public static String getBaseURL() {
        // A missing flag reads as true, so the PROD base URL is used until the flag is stored as
        // false.
        if (SharedPreferencesKeys.getSharedPreferencesCommon().getBoolean(SharedPreferencesKeys.wsProductionFlag, true)) {
            return CursusData.retrievePRODBaseURL();
        }
        return CursusData.retrieveSTAGEBaseURL();
    }

    public static String getImageUrl() {
        // Same flag and default as getBaseURL, choosing between the two image hosts.
        if (SharedPreferencesKeys.getSharedPreferencesCommon().getBoolean(SharedPreferencesKeys.wsProductionFlag, true)) {
            return CursusData.retrievePRODImageURL();
        }
        return CursusData.retrieveSTAGEImageURL();
    }

    /**
     * The partner key sent as "kobp": the client code the host initialised the SDK with.
     */
    public static String getKOBP() {
        String clientCode = Grab.getClientCode();
        return clientCode == null ? "" : clientCode;
    }

    public void execute(final HttpRequestGeneric httpRequest) {
        // With a null tag, execute picks a random UUID tag, so this call can't be cancelled
        // together with others by tag.
        execute(httpRequest, null);
    }

    /**
     * @param tag the queue tag; requests sharing a tag are cancelled together by Grab.cancelPendingRequests
     */
    public void execute(final HttpRequestGeneric httpRequest, String tag) {
        // An empty or null tag becomes a fresh UUID, so the call shares its tag with no other.
        mTag = StringHelpers.isNullOrEmpty(tag) ? UUID.randomUUID().toString() : tag;

        if (mSignRequest) {
            try {
                Context context = Grab.getApplicationContext();
                // The query goes into the URL first, so that the signature covers it.
                httpRequest.set_Url(buildUrl(httpRequest));
                // Clearing the query matters because buildUrl runs again below: with no params
                // left, it returns the already-built URL as is instead of appending them a second
                // time.
                httpRequest.setQueryParams(null);
                new CursusOAuth(context.getString(R.string.grab_oauth_consumer_key), context.getString(R.string.grab_oauth_consumer_secret), context).sign(httpRequest);
            } catch (Exception ex) {
                // Any failure here, including a missing context or string resource, is delivered
                // as the call's error and nothing is queued.
                deliverError(ex, null);
                return;
            }
        }

        // The headers are copied at this point, so later changes to the request's map don't reach
        // the queued request.
        final Map<String, String> headers = new HashMap<>();
        if (httpRequest.getHeaderParams() != null) {
            headers.putAll(httpRequest.getHeaderParams());
        }
        final String contentType = new CursusHttpRequestGenericAdapter(httpRequest).getContentType();
        // Only the two POST types send POST; every other request type is sent as GET.
        int method = (httpRequest.getRequestType() == HttpRequestGeneric.RequestType.HTTP_POST
                || httpRequest.getRequestType() == HttpRequestGeneric.RequestType.HTTP_POST_CONCUR) ? Request.Method.POST : Request.Method.GET;

        mRequest = new StringRequest(method, buildUrl(httpRequest), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                deliverResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and connection failures have no networkResponse, which leaves body
                // null.
                String body = null;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    body = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                }
                // Traced: the body {"exception":"Card declined"} gives "Card declined". An HTML
                // body is not JSON and stays as the whole message. A JSON body without "exception"
                // keeps the body. A null body makes the JSONObject constructor throw and keeps
                // error.getMessage(). If that is empty too, the cause's toString or the error's
                // class name, such as TimeoutError, is used.
                String message = !StringHelpers.isNullOrEmpty(body) ? body : error.getMessage();
                try {
                    // a refusal's own message is the reply's "exception"
                    message = new JSONObject(body).optString("exception", message);
                } catch (Exception notJson) {
                }
                if (StringHelpers.isNullOrEmpty(message)) {
                    message = (error.getCause() != null) ? error.getCause().toString() : error.getClass().getSimpleName();
                }
                // The VolleyError stays attached as the cause, so the callback can still inspect
                // its type or network response.
                deliverError(new Exception(message, error), body);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return contentType;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                if (httpRequest.getContent() == null) {
                    // A null content sends no body at all.
                    return null;
                }
                try {
                    return httpRequest.getContent().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Java guarantees UTF-8, so this fallback only satisfies the checked
                    // exception.
                    return httpRequest.getContent().getBytes();
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The service answers in UTF-8 whether or not it names a charset.
                return Response.success(new String(response.data, Charset.forName("UTF-8")), HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // One attempt only: with a retry count of 0, a timeout is reported as an error instead of
        // being resent. The timeout comes from the request, in milliseconds.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(httpRequest.getTimeout(), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Responses are not stored in Volley's cache.
        mRequest.setShouldCache(false);

        // No dialog is shown without an activity or once it is finishing, but the call still runs.
        if (mShowProgress && mActivity != null && !mActivity.isFinishing()) {
            mProgressDialog = CursusActivityBase.raiseWorkingDialog(mActivity, mCancelable, new CustomProgressDialogFragment.DialogCancelListener() {
                @Override
                public void OnDialogCancelled() {
                    // Cancelling from the dialog goes through cancel(), so the callback gets the
                    // cancelled error.
                    cancel();
                }
            }, mTag, false, -1, -1, "", true);
        }

        Grab.getInstance().addToRequestQueue(mRequest, mTag);
    }

    /**
     * Stops the call; the callback then gets an error whose message is
     * R.string.common_webserivce_error_cancelled.
     */
    public void cancel() {
        if (mRequest != null) {
            // Volley does not call the listeners of a cancelled request, so the error below is
            // what the callback sees. If the call had already finished, deliverError returns at
            // once.
            mRequest.cancel();
        }
        Context context = Grab.getApplicationContext();
        deliverError(new Exception(context.getString(R.string.common_webserivce_error_cancelled)), null);
    }

    private static String buildUrl(HttpRequestGeneric httpRequest) {
        // Example: ".../Login" with {email: "x y"} gives ".../Login?email=x%20y". A null value
        // becomes "email=". Parameters already in the URL stay, and new ones follow in the map's
        // iteration order.
        String url = httpRequest.getUrl();
        Map<String, String> query = httpRequest.getQueryParams();
        if (query == null || query.isEmpty()) {
            // An empty map leaves the URL untouched, which is what the second call in execute
            // relies on for signed requests.
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return builder.build().toString();
    }

    private void deliverResponse(String body) {
        if (mFinished) {
            return;
        }
        HttpGenericResponse<T> response = new HttpGenericResponse<>();
        response.ResponseString = body;
        try {
            // A body that can't be parsed into T still reaches the callback, with Error set and
            // ResponseString holding the raw text, so callers must check Error and not only
            // ResponseObject.
            response.ResponseObject = parse(body);
        } catch (Exception ex) {
            response.Error = ex;
        }
        finish(response);
    }

    private void deliverError(Exception error, String body) {
        if (mFinished) {
            return;
        }
        HttpGenericResponse<T> response = new HttpGenericResponse<>();
        response.Error = error;
        response.ResponseString = body;
        // Error bodies are parsed too, so a JSON refusal reaches the callback both as text and as
        // T.
        if (!StringHelpers.isNullOrEmpty(body)) {
            try {
                response.ResponseObject = parse(body);
            } catch (Exception ignored) {
                // an error page that is not in the asked-for form leaves ResponseObject null
            }
        }
        // The alert comes before the callback, and only while the activity can still show it.
        if (mAlertOnError && mActivity != null && !mActivity.isFinishing()) {
            CursusData.alertMessage(error.getMessage(), mActivity);
        }
        finish(response);
    }

    private void finish(HttpGenericResponse<T> response) {
        // The flag is set before the callback runs, so a reply or cancel() that arrives during the
        // callback is ignored.
        mFinished = true;
        if (mProgressDialog != null) {
            // Allowing state loss lets the dialog close even after the activity has saved its
            // state.
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
        if (mCallback != null) {
            mCallback.execute(response);
        }
    }

    @SuppressWarnings("unchecked")
    private T parse(String body) throws Exception {
        if (mResponseClass == String.class) {
            return (T) body;
        }
        if (mResponseClass == JSONArray.class) {
            return (T) new JSONArray(body);
        }
        if (mResponseClass == JSONObject.class) {
            return (T) new JSONObject(body);
        }
        // Any other T needs a public constructor taking one String; getConstructor sees only
        // public ones and otherwise throws NoSuchMethodException. Likewise, JSONObject.class with
        // body "[1]" throws. Either exception becomes Error or is dropped, depending on the
        // caller.
        return mResponseClass.getConstructor(String.class).newInstance(body);
    }
}
