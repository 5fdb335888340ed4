/*
 * Turns a code point into a String of one char, or of two chars (a surrogate pair) above 0xFFFF.
 */
package com.velbevik.tools;

/**
 * Symbols of the icon font: a code point as a one-character text.
 */
public final class HexCharDecoder {

    private HexCharDecoder() {
    }

    public static String hexToChar(int codePoint) {
        return new String(Character.toChars(codePoint));
    }
}
