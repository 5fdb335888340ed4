/*
 * Wraps Android's Base64 encoder with the NO_WRAP flag, so the output never contains line breaks.
 */
package com.velbevik.tools;

import android.util.Base64;

/**
 * Base64 text of bytes, on one line, as the request headers, the multipart form values and the
 * HTTP Basic credentials need it.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
