/*
 * Shortcut for a header set holding one name and value.
 */
package com.velbevik.handler.http;

/**
 * Request headers made of a single header.
 */
public class HttpHeader extends RequestHeaders {

    public HttpHeader(String name, String value) {
        add(name, value);
    }
}
