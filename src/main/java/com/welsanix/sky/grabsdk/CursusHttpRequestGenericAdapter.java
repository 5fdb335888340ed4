/*
 * Presents an HttpRequestGeneric through signpost's HttpRequest interface, so the OAuth signer can
 * read its method, URL, headers and content type and set headers on it. Reads go straight to the
 * wrapped object. setHeader writes a header map back through setHeaderParams, so headers the
 * signer adds end up on the wrapped request. The URL cannot be changed and no body is exposed.
 * unwrap opens a fresh connection rather than handing over one the wrapped request already has.
 */
package com.welsanix.sky.grabsdk;

import oauth.signpost.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter class to wrap a generic HTTP request as an {@link HttpRequest}.
 */
public class CursusHttpRequestGenericAdapter implements HttpRequest {

    /**
     * The wrapped request; every getter reads from it and setHeader writes to it.
     */
    protected HttpRequestGeneric connection;

    public CursusHttpRequestGenericAdapter(HttpRequestGeneric connection) {
        this.connection = connection;
    }

    /**
     * Returns the HTTP method for the given request, "GET" or "POST".
     */
    public String getMethod() {
        String method = "GET";

        // Request types other than the four listed keep the "GET" default.
        switch (this.connection.getRequestType()) {
            case HTTP_POST:
            case HTTP_POST_CONCUR:
                method = "POST";
                break;
            case HTTP_GET:
            case HTTP_GET_CONCUR:
                method = "GET";
                break;
        }

        return method;
    }

    /**
     * Returns the URL of the wrapped request.
     */
    public String getRequestUrl() {
        return this.connection.getUrl();
    }

    /**
     * Not supported; the URL of the wrapped request stays unchanged.
     */
    public void setRequestUrl(String requestUrl) {
        // not implemented
    }

    public void setHeader(String headerName, String value) {
        // getHeaderParams must return a HashMap or null, since any other Map type fails this cast.
        HashMap<String,String> headers = (HashMap<String,String>) this.connection.getHeaderParams();
        // With no map yet, a new one is created and attached by setHeaderParams below; an existing
        // map is edited in place and then set again.
        if ( headers == null ) {
            headers = new HashMap<String,String>();
        }
        // Either branch leaves exactly one entry for the name, holding the new value.
        if ( headers.containsKey(headerName) ) {
            headers.remove(headerName);
            headers.put(headerName, value);
        }
        else {
            headers.put(headerName, value);
        }
        this.connection.setHeaderParams(headers);
    }

    /**
     * Returns the request header with the given name.
     * Returns an empty string if the request has no headers.
     */
    public String getHeader(String headerName) {
        Map<String,String> headers = this.connection.getHeaderParams();
        if ( headers != null ) {
            // Returns null, not an empty string, when headers exist but none has this name.
            return headers.get(headerName);
        }
        else {
            return "";
        }
    }

    /**
     * Returns all the request headers as Map&lt;String, String&gt; instance for the given request.
     */
    public Map<String,String> getAllHeaders() {
        // Returns the wrapped request's own map, or null when it has no headers.
        return (Map<String, String>) this.connection.getHeaderParams();
    }

    /**
     * No message body is provided; always returns null.
     */
    public InputStream getMessagePayload() throws IOException {
        return null;
    }

    /**
     * Retrieve the Content Type of the HTTP Request (or Content-Type header).
     */
    public String getContentType() {
        String requestType = "application/json; charset=UTF-8";

        // Content types other than FORM, JSON and OCTET keep the JSON default.
        switch ( this.connection.getContentType() ) {
            case FORM:
                requestType = "application/x-www-form-urlencoded; charset=UTF-8";
                break;
            case JSON:
                requestType = "application/json; charset=UTF-8";
                break;
            case OCTET:
                requestType = "application/octet-stream";
                break;
        }

        return requestType;
    }

    /**
     * Opens a new {@link HttpURLConnection} to the request URL, or returns null if that fails.
     */
    public HttpURLConnection unwrap() {
        HttpURLConnection urlConnection = null;

        try {
            // Any failure, such as a malformed URL or an error opening the connection, is
            // swallowed and null returned. The connection is not yet connected and carries none of
            // the wrapped request's headers or method.
            URL urlToUse = new URL(this.connection.getUrl());

            urlConnection = (HttpURLConnection) urlToUse.openConnection();
        }
        catch ( Exception ex ) {
        }

        return urlConnection;
    }
}
