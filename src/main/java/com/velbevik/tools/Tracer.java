/*
 * Has no fields and two empty constructors, one of them taking an int it ignores, so creating one
 * has no effect.
 */
package com.velbevik.tools;

/**
 * A debug marker left in the code: created as a statement (with no argument or a byte, short or
 * char 0) and never used. It has no behaviour.
 */
public final class Tracer {

    public Tracer() {
    }

    public Tracer(int unused) {
    }
}
