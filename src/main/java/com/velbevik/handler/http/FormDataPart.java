/*
 * Lets a single part be posted as a form with one constructor call.
 */
package com.velbevik.handler.http;

import okhttp3.MultipartBody;

/**
 * A multipart form holding one part.
 */
public class FormDataPart extends MultipartForm {

    public FormDataPart(MultipartBody.Part part) {
        addPart(part);
    }
}
