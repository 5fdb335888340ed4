package com.velbevik.tools;

/**
 * Log util
 */
public final class LogUtil {
    public static void printLong(final String message) {
        printChunks(message);
    }

    private static void printChunks(final String message) {
        final int chunkSize = 2000;
        final int length = message.length();
        for (int i = 0; i <= length / chunkSize; i++) {
            // Calculate the end index for this chunk
            // The last chunk will only ever contain the number of remaining characters
            int end = (i + 1) * chunkSize;
            if (end > message.length()) end = message.length();
            // Print this chunk
            System.out.println(message.substring(i * chunkSize, end));
        }
    }

    public static void printLongText(final String message) {
        printChunks(message);
    }
}
