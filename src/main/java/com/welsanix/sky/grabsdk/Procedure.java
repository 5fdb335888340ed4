/*
 * A generic one-argument callback with no return value; the result arrives only through execute.
 */
package com.welsanix.sky.grabsdk;

/**
 * A callback that takes one value; the web-service layer hands its result to one of these.
 */
public interface Procedure<T> {
    void execute(T param);
}
