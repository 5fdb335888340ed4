package com.velbevik.tools;

/**
 * A debug marker left in the code: callers create it as a statement (with no argument or with a
 * byte, short, char or int 0) and keep nothing from it. It has no behaviour.
 */
public final class ConstructorOverloads {

    public ConstructorOverloads() {
    }

    public ConstructorOverloads(int unused) {
    }
}
