/*
 * Joins a picture id and a file name onto the pictures base, and escapes whole addresses while
 * keeping the characters that give them their structure.
 */
package com.velbevik.net;

import android.net.Uri;

/**
 * Builds the addresses of remote images and makes built addresses safe to open.
 */
public final class ImageUrlBuilder {

    private static final String PICTURES_URL = "https://cdn.travelguide.example/assets/images/manage/pictures/";

    /**
     * Address of a picture from its server id and file name, or null without a name.
     */
    public static String build(int pictureId, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return null;
        }
        // Only the file name is escaped, so a space in the name becomes %20; the id goes in as
        // decimal digits.
        return PICTURES_URL + pictureId + "/" + Uri.encode(fileName);
    }

    public static String buildUrl(int pictureId, String fileName) {
        return build(pictureId, fileName);
    }

    /**
     * Escapes the characters an address may not hold as they are, such as the spaces of query
     * values, and keeps those that give it its form.
     */
    public static String build(String url) {
        // Because % is one of the kept characters, escapes already in the address are not escaped
        // a second time.
        return url == null ? null : Uri.encode(url, ":/?&=#[]@!$'()*+,;%~");
    }
}
