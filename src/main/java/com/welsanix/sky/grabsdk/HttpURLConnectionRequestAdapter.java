/*
 * Adapts an HttpURLConnection to signpost's HttpRequest interface. An OAuth signer can then read
 * the method, URL and headers from the connection and write its signature header back onto it.
 * Header reads and writes go straight to the connection's request properties, so they must happen
 * before the connection is opened.
 */
package com.welsanix.sky.grabsdk;

import oauth.signpost.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpURLConnectionRequestAdapter implements HttpRequest {

    protected HttpURLConnection connection;

    public HttpURLConnectionRequestAdapter(HttpURLConnection connection) {
        this.connection = connection;
    }
    public String getMethod() {
        return connection.getRequestMethod();
    }

    public String getRequestUrl() {
        return connection.getURL().toExternalForm();
    }

    public void setRequestUrl(String url) {
    }

    public void setHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    public String getHeader(String name) {
        return connection.getRequestProperty(name);
    }

    /**
     * Collapses each multi-valued property to its first value and skips names whose value list is
     * empty. For example, Accept=[a, b] becomes Accept=a.
     */
    public Map<String, String> getAllHeaders() {
        Map<String, List<String>> properties = connection.getRequestProperties();
        Map<String, String> headers = new HashMap<>(properties.size());

        for (final String name: properties.keySet()) {
            final List<String> values = properties.get(name);
            if (!values.isEmpty()){
                headers.put(name, values.get(0));
            }
        }

        return headers;
    }

    /**
     * Reports what was set on the connection's Content-Type property, not a value derived from any
     * body.
     */
    public String getContentType() {
        return connection.getRequestProperty("Content-Type");
    }


    public InputStream getMessagePayload() throws IOException {
        return null;
    }

    @Override
    public HttpURLConnection unwrap() {
        return connection;
    }
}
