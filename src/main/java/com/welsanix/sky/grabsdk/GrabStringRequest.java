package com.welsanix.sky.grabsdk;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * Subclass of Volley's StringRequest to deal with a need to get the HTTP response code.
 */
public class GrabStringRequest extends StringRequest {
    /**
     * The current status code.
     */
    private int mStatusCode;

    /**
     * Method to create a StringRequest object.
     * @param method The request method.
     * @param url The request URL.
     * @param listener The listener to receive the String response.
     * @param errorListener Error listener, or null to ignore errors.
     */
    public GrabStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /**
     * Get the current status code or zero if there is none.
     * @return The current status code.
     */
    public int getStatusCode() {
        // Stays 0 until a response has been parsed, for example before completion or when the
        // request failed without a response.
        return mStatusCode;
    }

    /**
     * Override the network response parser to grab the HTTP code before calling the parent.
     * @param response The NetworkResponse that comes from the request.
     * @return The Response<String> after parent method has done some element of parsing.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Get the network statuscode
        mStatusCode = response.statusCode;

        // Allow parent to parse the response data.
        return super.parseNetworkResponse(response);
    }
}
