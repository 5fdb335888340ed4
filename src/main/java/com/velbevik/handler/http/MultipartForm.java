/*
 * Collects form parts for HttpClient, which calls build() to turn them into one
 * multipart/form-data body.
 */
package com.velbevik.handler.http;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

/**
 * Parts of a multipart/form-data body, in the order added.
 */
public class MultipartForm {

    final List<MultipartBody.Part> parts = new ArrayList<MultipartBody.Part>();

    public MultipartForm() {
    }

    public final MultipartForm addPart(MultipartBody.Part part) {
        parts.add(part);
        return this;
    }

    final MultipartBody build() {
        // Parts keep their insertion order; with no parts OkHttp's build() throws
        // IllegalStateException.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (MultipartBody.Part part : parts) {
            builder.addPart(part);
        }
        return builder.build();
    }
}
