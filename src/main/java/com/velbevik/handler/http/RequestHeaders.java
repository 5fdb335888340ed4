/*
 * Stores headers as name-value pairs that HttpClient adds to a multipart request one by one.
 */
package com.velbevik.handler.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Headers added to a request, in the order given.
 */
public class RequestHeaders {

    final List<String[]> entries = new ArrayList<String[]>();

    public RequestHeaders() {
    }

    public final RequestHeaders add(String name, String value) {
        entries.add(new String[] { name, value });
        return this;
    }
}
