/*
 * Single-method callback that a Concur call invokes once it has finished, passing its outcome as
 * text.
 */
package com.welsanix.sky.grabsdk;

/**
 * Result of a Concur call: an empty or null message means it went through, any other text is
 * the error to show.
 */
public interface ConcurAPICallbacks {
    void finishedCall(String message);
}
