/*
 * Holds no state and does nothing: its only constructor has an empty body.
 */
package com.velbevik.tools;

/**
 * A debug timing marker left in the code: created as a statement and never read. It has no
 * behaviour.
 */
public final class Stopwatch {

    public Stopwatch() {
    }
}
