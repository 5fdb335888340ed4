/*
 * Declares an empty class whose two constructors take nothing or an ignored int and keep no state.
 */
package com.velbevik.tools;

/**
 * A debug marker left in the code: some handlers take one and LocationService makes one per
 * request, with no argument or with a byte 0. It has no behaviour.
 */
public final class ConstructorOverloads {

    public ConstructorOverloads() {
    }

    public ConstructorOverloads(int unused) {
    }
}
